package app.blanket.orders;

import app.adapters.ContractCardAdapter;
import app.adapters.PurchaseOrderHeaderAdapter;

import com.belroren.mgrn.model.PurchaseOrderHeaderType;

public class GrnOrderListFragment extends PurchaseOrderListFragment implements ContractCardAdapter.ContractCardListener {
    public GrnOrderListFragment() {
        headerType = PurchaseOrderHeaderType.CONTRACT;
    }

    @Override
    public PurchaseOrderHeaderAdapter createAdapter(boolean distanceInMiles) {
        // hidePoReceipts is true when PO receipts are hidden or GRN for contracts is off. Example:
        // GRNHIDEPORECEIPTS false and GRNFORCONTRACTS true gives false.
        boolean hidePoReceipts = application.getConfigBoolean("GRNHIDEPORECEIPTS", null)
                || !application.getConfigBoolean("GRNFORCONTRACTS", null);
        boolean hideRequisitions = application.getConfigBoolean("GRNHIDEREQUISITIONS", null);
        return new ContractCardAdapter(getContext(), distanceInMiles, headerType, this,
                hidePoReceipts, hideRequisitions);
    }
}
