/*
 * Shows one card per GRN summary row and opens the detail screen when a card is tapped.
 * refreshColumnIndices caches column positions. onBindViewHolder fills a card from the current row
 * and, when showStatus is set, colours it red, blue or green from the error and submission
 * columns. The contract type is stored in the card's tag. The click handler reads it back, along
 * with the displayed texts and the stable item id, to build the intent for SubmittedGrnActivity.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;

import app.auth.ui.BaseActivity;
import app.auth.ui.BaseFragment;
import app.blanket.orders.SummaryFragment;
import app.mobile.commons.adapters.BaseCursorAdapter;
import app.util.CommonUtils;

import com.coinsglobal.poreceipts.R;
import com.belroren.mcommons.widget.BaseCardView;
import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.activity.SubmittedGrnActivity;
import com.belroren.mgrn.model.PurchaseOrderHeaderType;

import java.text.DateFormat;
import java.util.Date;

public class SummaryAdapter extends BaseCursorAdapter {

    public MgrnApplication application;
    /**
     * Card colours are resolved once here and reused by every bind.
     */
    public final int blueColor;
    public final int greenColor;
    public final int redColor;
    /**
     * When false, the submitted and error rows are both hidden and the card's status colour is not
     * touched.
     */
    public boolean showStatus;
    public final DateFormat dateTimeFormat;
    public final DateFormat dateFormat;

    /**
     * Default to 0 before the first cursor, and become -1 for any column the query does not
     * return.
     */
    public int headerCodeIndex;
    public int typeIndex;
    public int contractTypeIndex;
    public int orderNumberIndex;
    public int errorMessageIndex;
    public int supplierReferenceIndex;
    public int submissionDateTimeIndex;
    public int deliveryDateIndex;
    public int creationDateTimeIndex;
    public int orderNameIndex;
    public int itemsCountIndex;

    /**
     * Only tested for null in onClick, where it is also cast to SummaryFragment, so any other
     * implementation fails with a ClassCastException on the first tap.
     */
    public SummaryClickListener listener;

    public SummaryAdapter(Context context, boolean showStatus) {
        super(context, null);
        blueColor = ContextCompat.getColor(context, R.color.coins_card_blue);
        greenColor = context.getColor(R.color.coins_card_green);
        redColor = context.getColor(R.color.coins_card_red);
        this.showStatus = showStatus;
        this.application = (MgrnApplication) context.getApplicationContext();
        // Declares stable ids; the holder's getItemId() is what onClick passes to
        // SubmittedGrnActivity to identify the row.
        setHasStableIds(true);
        dateTimeFormat = CommonUtils.getLocaleDateTimeFormat(context);
        // Date-only format following the device's date setting, used for the delivery date;
        // dateTimeFormat covers the creation time.
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.summary_item, parent, false);
        return new SummaryViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, Cursor cursor) {
        SummaryViewHolder viewHolder = (SummaryViewHolder) holder;

        String contract = cursor.getString(headerCodeIndex);
        String poNumber = cursor.getString(orderNumberIndex);
        String poName = cursor.getString(orderNameIndex);
        long poDate = cursor.getLong(deliveryDateIndex);
        long completedDate = cursor.getLong(creationDateTimeIndex);
        long itemsCount = cursor.getLong(itemsCountIndex);
        String poSdn = cursor.getString(supplierReferenceIndex);
        String errorMessage = cursor.getString(errorMessageIndex);
        int contractType = cursor.getInt(contractTypeIndex);
        // Only a NULL submission time means not submitted; any stored value, even 0, counts as
        // submitted.
        boolean submitted = !cursor.isNull(submissionDateTimeIndex);
        // A null and an empty message both mean no error.
        boolean hasError = errorMessage != null && !errorMessage.isEmpty();

        if (showStatus) {
            viewHolder.errorRowView.setVisibility(hasError ? View.VISIBLE : View.GONE);
            viewHolder.submittedRowView.setVisibility(View.VISIBLE);

            // The cast happens only when status is shown, so the item layout's root must be a
            // BaseCardView for showStatus to work.
            BaseCardView card = (BaseCardView) viewHolder.itemView;

            // Error takes precedence: a row with an error message and a submission time still
            // turns red and shows the error label. Without an error, a NULL submission time gives
            // blue and the no label, and otherwise green and yes.
            if (hasError) {
                card.setStatusColor(redColor);
                viewHolder.submittedView.setText(R.string.error_label);
                viewHolder.errorMessageView.setText(errorMessage);
            } else if (!submitted) {
                card.setStatusColor(blueColor);
                viewHolder.submittedView.setText(R.string.no);
            } else {
                card.setStatusColor(greenColor);
                viewHolder.submittedView.setText(R.string.yes);
            }
        } else {
            viewHolder.submittedRowView.setVisibility(View.GONE);
            viewHolder.errorRowView.setVisibility(View.GONE);
        }

        // The type code becomes a label through the application, and onClick later reads this same
        // label back from the view.
        PurchaseOrderHeaderType headerType = PurchaseOrderHeaderType.fromTypeCode(cursor.getString(typeIndex));
        String purchaseOrderHeader = headerType.getTypeLabel(application);

        viewHolder.purchaseOrderHeaderView.setText(purchaseOrderHeader);
        viewHolder.contractView.setText(contract);
        viewHolder.poNumberView.setText(poNumber);
        viewHolder.poNameView.setText(poName);
        viewHolder.supplierView.setText(application.getLabel("pl supplier", R.string.supplier));
        // Both stored values are treated as milliseconds since the epoch, as new Date(long)
        // expects.
        viewHolder.poDateView.setText(dateFormat.format(new Date(poDate)));
        viewHolder.completedDateView.setText(dateTimeFormat.format(new Date(completedDate)));
        viewHolder.itemsCountView.setText(String.valueOf(itemsCount));
        viewHolder.poSdnView.setText(poSdn);
        // The contract type is not displayed, so it is kept as a boxed Integer tag, which onClick
        // unboxes.
        viewHolder.itemView.setTag(contractType);
    }

    @Override
    public void refreshColumnIndices() {
        super.refreshColumnIndices();
        // Names match the SubmittedGrnColumns constants, including items_count, the alias produced
        // by its ITEMS_COUNT aggregate.
        if (this.cursor != null) {
            headerCodeIndex = this.cursor.getColumnIndex("header_code");
            orderNumberIndex = this.cursor.getColumnIndex("order_number");
            orderNameIndex = this.cursor.getColumnIndex("order_name");
            errorMessageIndex = this.cursor.getColumnIndex("error_message");
            supplierReferenceIndex = this.cursor.getColumnIndex("supplier_reference");
            submissionDateTimeIndex = this.cursor.getColumnIndex("submission_date_time");
            deliveryDateIndex = this.cursor.getColumnIndex("delivery_date");
            creationDateTimeIndex = this.cursor.getColumnIndex("creation_date_time");
            itemsCountIndex = this.cursor.getColumnIndex("items_count");
            typeIndex = this.cursor.getColumnIndex("type");
            contractTypeIndex = this.cursor.getColumnIndex("contract_type");
        }
    }

    /**
     * Inner, not static, so onClick can reach the adapter's listener field.
     */
    public class SummaryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final TextView contractView;
        public final TextView poNumberView;
        public final TextView poNameView;
        public final TextView supplierView;
        public final TextView poSdnView;
        public final TextView poDateView;
        public final TextView completedDateView;
        public final TextView itemsCountView;
        public final TextView submittedView;
        public final TextView purchaseOrderHeaderView;
        public final View submittedRowView;
        public final View errorRowView;
        public final TextView errorMessageView;

        public SummaryViewHolder(View itemView) {
            super(itemView);

            contractView = (TextView) itemView.findViewById(R.id.summary_contract);
            purchaseOrderHeaderView = (TextView) itemView.findViewById(R.id.purchase_order_header_label);
            poNumberView = (TextView) itemView.findViewById(R.id.summary_po_number);
            poNameView = (TextView) itemView.findViewById(R.id.summary_po_name);
            supplierView = (TextView) itemView.findViewById(R.id.summary_supplier_label);
            poSdnView = (TextView) itemView.findViewById(R.id.summary_po_sdn);
            poDateView = (TextView) itemView.findViewById(R.id.summary_po_date);
            completedDateView = (TextView) itemView.findViewById(R.id.summary_completed_date);
            itemsCountView = (TextView) itemView.findViewById(R.id.summary_po_items_count);
            submittedView = (TextView) itemView.findViewById(R.id.summary_po_submitted);
            submittedRowView = itemView.findViewById(R.id.summary_po_submitted_row);
            errorRowView = itemView.findViewById(R.id.error_row);
            errorMessageView = (TextView) itemView.findViewById(R.id.error_message);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // With no listener set, taps do nothing.
            if (listener != null) {
                long itemId = getItemId();
                BaseFragment fragment = (SummaryFragment) listener;
                // The intent carries the texts as currently shown, including the translated header
                // label, not values re-read from the cursor.
                String contract = contractView.getText().toString();
                String purchaseOrderHeader = purchaseOrderHeaderView.getText().toString();
                String poNumber = poNumberView.getText().toString();
                String poSdn = poSdnView.getText().toString();
                int contractType = (Integer) itemView.getTag();
                // The fragment's context is used to build the intent and is then cast to
                // BaseActivity to start it, so the fragment must be attached to such an activity.
                Intent intent = SubmittedGrnActivity.createIntent(fragment.getContext(), itemId, contract,
                        purchaseOrderHeader, poNumber, poSdn, contractType);
                ((BaseActivity) fragment.getContext()).startActivity(intent);
            }
        }
    }

    /**
     * Empty marker type; a listener matters only by being non-null and being a SummaryFragment.
     */
    public interface SummaryClickListener {
    }
}
