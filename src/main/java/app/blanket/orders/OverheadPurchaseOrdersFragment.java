/*
 * A PurchaseOrderListFragment whose header type is set to OVERHEAD_DEPARTMENT when constructed.
 */
package app.blanket.orders;

import com.belroren.mgrn.model.PurchaseOrderHeaderType;

public class OverheadPurchaseOrdersFragment extends PurchaseOrderListFragment
{
    public OverheadPurchaseOrdersFragment()
    {
        this.headerType = PurchaseOrderHeaderType.OVERHEAD_DEPARTMENT;
    }
}
