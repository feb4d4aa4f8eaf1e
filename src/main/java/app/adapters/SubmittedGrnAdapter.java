/*
 * Binds a cursor of submitted GRN items to RecyclerView cards, one card per row. The adapter
 * starts with no cursor. refreshColumnIndices caches the column positions once a cursor is
 * present, and onCreateViewHolder inflates a card and writes the WBS label into it.
 * onBindViewHolder then reads the current row through the cached positions, formats both
 * quantities with one number formatter, and shows or hides the WBS and rejection-reason rows for
 * each item.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import app.mobile.commons.adapters.BaseCursorAdapter;

import com.coinsglobal.poreceipts.R;
import com.belroren.mgrn.model.Wbs;

import java.text.NumberFormat;

public class SubmittedGrnAdapter extends BaseCursorAdapter {

    /**
     * Computed once from the WBS mode given to the constructor and written into each card as it is
     * inflated, so a different mode needs a new adapter.
     */
    public final String wbsLabel;
    /**
     * Default-locale number formatter shared by all rows; for example 1234.5 prints as 1,234.5 in
     * an English locale, and values are rounded to at most three fraction digits.
     */
    public final NumberFormat numberFormat;

    /**
     * Filled by refreshColumnIndices; they stay 0 until a cursor arrives, and getColumnIndex
     * stores -1 for any column the query does not return.
     */
    public int descriptionIndex;
    public int wbsCodeIndex;
    public int quantityDeliveredIndex;
    public int quantityRejectedIndex;
    public int exceptionIndex;

    public SubmittedGrnAdapter(Context context, int wbsMode) {
        // Passing null starts the adapter with no cursor; the overridden refreshColumnIndices
        // skips its lookups while the cursor is null.
        super(context, null);
        numberFormat = NumberFormat.getNumberInstance();
        wbsLabel = Wbs.getWbsLabel(context, wbsMode);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.submitted_grn_item, parent, false);

        TextView nameView = (TextView) itemView.findViewById(R.id.submitted_grn_item_name);
        TextView wbsView = (TextView) itemView.findViewById(R.id.submitted_grn_item_wbs);
        View wbsRowView = itemView.findViewById(R.id.submitted_grn_item_wbs_row);
        TextView qtyReceivedView = (TextView) itemView.findViewById(R.id.submitted_grn_item_qty_received);
        TextView qtyRejectedView = (TextView) itemView.findViewById(R.id.submitted_grn_item_qty_rejected);
        TextView rejectedReasonView = (TextView) itemView.findViewById(R.id.submitted_grn_item_rejected_reason);
        View rejectedReasonRow = itemView.findViewById(R.id.submitted_grn_item_rejected_reason_row);

        TextView wbsLabelView = (TextView) itemView.findViewById(R.id.grn_order_item_wbs_label);
        // The label is the same for every row, so it is set once per inflated card instead of on
        // each bind.
        wbsLabelView.setText(wbsLabel);

        return new SubmittedGrnViewHolder(itemView, nameView, wbsView, wbsRowView, qtyReceivedView,
                qtyRejectedView, rejectedReasonView, rejectedReasonRow);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, Cursor cursor) {
        SubmittedGrnViewHolder viewHolder = (SubmittedGrnViewHolder) holder;

        String itemDescription = cursor.getString(this.descriptionIndex);
        String wbsValue = cursor.getString(this.wbsCodeIndex);
        double qtyReceived = cursor.getDouble(this.quantityDeliveredIndex);
        double qtyRejected = cursor.getDouble(this.quantityRejectedIndex);
        String rejectedReason = cursor.getString(this.exceptionIndex);

        viewHolder.nameView.setText(itemDescription);

        // TextUtils.isEmpty treats null and empty alike, so a missing WBS code hides the whole
        // row; both branches set visibility because a recycled holder keeps the state of its
        // previous row.
        if (TextUtils.isEmpty(wbsValue)) {
            viewHolder.wbsRowView.setVisibility(View.GONE);
        } else {
            viewHolder.wbsRowView.setVisibility(View.VISIBLE);
            viewHolder.wbsView.setText(wbsValue);
        }

        viewHolder.qtyReceivedView.setText(numberFormat.format(qtyReceived));
        viewHolder.qtyRejectedView.setText(numberFormat.format(qtyRejected));

        // Exact comparison with 0: a rejected quantity of 0.0 hides the reason, while 0.5 or a
        // negative value shows it even when the exception column is null, which setText shows as
        // empty text.
        if (qtyRejected == 0) {
            viewHolder.rejectedReasonRow.setVisibility(View.GONE);
        } else {
            viewHolder.rejectedReasonRow.setVisibility(View.VISIBLE);
            viewHolder.rejectedReasonView.setText(rejectedReason);
        }
    }

    @Override
    public void refreshColumnIndices() {
        super.refreshColumnIndices();
        if (this.cursor != null) {
            descriptionIndex = this.cursor.getColumnIndex("item_description");
            wbsCodeIndex = this.cursor.getColumnIndex("wbs_code");
            quantityDeliveredIndex = this.cursor.getColumnIndex("quantity_delivered");
            quantityRejectedIndex = this.cursor.getColumnIndex("quantity_rejected");
            exceptionIndex = this.cursor.getColumnIndex("exception");
        }
    }

    public class SubmittedGrnViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameView;
        public final TextView wbsView;
        public final View wbsRowView;
        public final TextView qtyReceivedView;
        public final TextView qtyRejectedView;
        public final TextView rejectedReasonView;
        public final View rejectedReasonRow;

        public SubmittedGrnViewHolder(View itemView, TextView nameView, TextView wbsView, View wbsRowView,
                               TextView qtyReceivedView, TextView qtyRejectedView,
                               TextView rejectedReasonView, View rejectedReasonRow) {
            super(itemView);

            this.nameView = nameView;
            this.wbsView = wbsView;
            this.wbsRowView = wbsRowView;
            this.qtyReceivedView = qtyReceivedView;
            this.qtyRejectedView = qtyRejectedView;
            this.rejectedReasonView = rejectedReasonView;
            this.rejectedReasonRow = rejectedReasonRow;
        }
    }
}
