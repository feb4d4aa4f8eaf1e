/*
 * Lists purchase order headers of the STOCK_LOCATION type, which the constructor sets before any
 * lifecycle method runs.
 */
package app.blanket.orders;

import com.belroren.mgrn.model.PurchaseOrderHeaderType;

public class StockLocationPurchaseOrdersFragment extends PurchaseOrderListFragment {
    public StockLocationPurchaseOrdersFragment() {
        headerType = PurchaseOrderHeaderType.STOCK_LOCATION;
    }
}
