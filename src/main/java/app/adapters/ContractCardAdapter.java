/*
 * Shows purchase-order headers as contract cards that add two links, one for receipts and one for
 * requisitions. Each view holder reads the constructor's hide flags as it is built, so they apply
 * to every card of this adapter. A link tap needs an active session. With one, it stores the
 * header on the application and launches PurchaseOrdersMaterialRequisitionsActivity with false for
 * receipts or true for requisitions. Without one, the host activity is asked to validate the
 * session. Other action ids fall through to the base header handling.
 */
package app.adapters;

import android.content.Context;
import android.view.View;

import app.blanket.orders.GrnOrderListFragment;
import app.grn.receipt.GrnReceiptActivity;

import com.coinsglobal.poreceipts.R;
import com.belroren.mgrn.activity.PurchaseOrdersMaterialRequisitionsActivity;
import com.belroren.mgrn.model.PurchaseOrderHeader;
import com.belroren.mgrn.model.PurchaseOrderHeaderType;

public class ContractCardAdapter extends PurchaseOrderHeaderAdapter {

    public interface ContractCardListener {
    }

    /**
     * Must be a GrnOrderListFragment for the link actions, because onItemAction casts it; any
     * other type fails with a ClassCastException on the first link tap.
     */
    public ContractCardListener listener;

    public boolean hidePoReceiptsLink;
    public boolean hideRequisitionsLink;

    public ContractCardAdapter(Context context, boolean distanceInMiles, PurchaseOrderHeaderType type,
                               ContractCardListener listener, boolean hidePoReceiptsLink, boolean
                                       hideRequisitionsLink) {
        super(context, distanceInMiles, type);
        this.listener = listener;
        this.hidePoReceiptsLink = hidePoReceiptsLink;
        this.hideRequisitionsLink = hideRequisitionsLink;
    }

    @Override
    public HeaderViewHolder createViewHolder(View view) {
        return new ContractCardViewHolder(view);
    }

    public class ContractCardViewHolder extends HeaderViewHolder {
        public final View requisitionsLink;
        public final View poReceiptsLink;

        public ContractCardViewHolder(View view) {
            super(view);
            requisitionsLink = view.findViewById(R.id.requisitions_link);
            poReceiptsLink = view.findViewById(R.id.po_receipts_link);

            if(hidePoReceiptsLink) {
                poReceiptsLink.setVisibility(View.GONE);
            }

            if(hideRequisitionsLink) {
                requisitionsLink.setVisibility(View.GONE);
            }
            // Listeners are attached even to a link that was just hidden; a GONE view receives no
            // taps, so hiding is enough to disable it.
            requisitionsLink.setOnClickListener(this);
            poReceiptsLink.setOnClickListener(this);
        }

        @Override
        public void onItemAction(int id, PurchaseOrderHeader header) {
            switch (id) {
                case R.id.po_receipts_link:
                    GrnOrderListFragment fragment = (GrnOrderListFragment) listener;
                    if(fragment.application.isSessionActive()) {
                        fragment.application.setSelectedPurchaseOrderHeader
                                (header);

                        PurchaseOrdersMaterialRequisitionsActivity.launch
                                (fragment.getContext(), false);
                    } else {
                        ((GrnReceiptActivity)fragment.host).validateSession();
                    }
                    break;
                case R.id.requisitions_link:
                    // Same steps as the receipts case except that the launch flag is true, which
                    // selects requisitions.
                    fragment = (GrnOrderListFragment) listener;
                    if(fragment.application.isSessionActive()) {
                        fragment.application.setSelectedPurchaseOrderHeader
                                (header);

                        PurchaseOrdersMaterialRequisitionsActivity.launch
                                (fragment.getContext(), true);
                    } else {
                        ((GrnReceiptActivity)fragment.host).validateSession();
                    }

                    break;
                default:
                    super.onItemAction(id, header);
            }
        }
    }

    /**
     * The listener passed in is dropped, so no receipts callback is ever registered on contract
     * cards.
     */
    @Override
    public void setReceiptsListener(OnReceiptsClickListener listener) {
        // do nothing
    }

    @Override
    public int getLayoutResId() {
        return R.layout.contract_card;
    }
}
