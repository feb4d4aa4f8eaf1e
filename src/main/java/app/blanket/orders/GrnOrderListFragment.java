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
        // cardSort is true when PO receipts are hidden or GRN for contracts is off. Example:
        // GRNHIDEPORECEIPTS false and GRNFORCONTRACTS true gives false.
        boolean cardSort = application.getConfigBoolean("GRNHIDEPORECEIPTS", null)
                || !application.getConfigBoolean("GRNFORCONTRACTS", null);
        boolean hideReqCard = application.getConfigBoolean("GRNHIDEREQUISITIONS", null);
        ContractCardAdapter adapter = new ContractCardAdapter(getContext(), distanceInMiles, headerType, this,
                cardSort, hideReqCard);
        return adapter;
    }
}
