/*
 * Binds rows of a purchase-order cursor into RecyclerView cards and sends button taps back to a
 * listener. refreshColumnIndices caches column positions, which onBindViewHolder then reads for
 * each row. setCursorAndFilter swaps in a new cursor, closes the old one and sets groupByField
 * from the search criteria; that field decides whether a type group header appears above a row.
 * The view holder either dials the attention phone number kept as a view tag, or rebuilds a
 * PurchaseOrder from the shared cursor at its adapter position and hands it to the view-items or
 * create-receipt callback.
 */
package app.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.widget.RecyclerView;

import app.mobile.commons.adapters.BaseCursorAdapter;
import app.log.AppLogger;
import app.model.SearchCriteria;

import com.coinsglobal.poreceipts.R;
import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.model.PurchaseOrder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This is the adapter for the list of purchase orders, which displays the order details,
 * along with a "View Items" button.
 *
 */
public class PurchaseOrderAdapter extends BaseCursorAdapter {
    /**
     * Cast from the application context, so the application must be a MgrnApplication or
     * construction throws ClassCastException; used for configurable label lookups during binding.
     */
    public MgrnApplication app;
    /**
     * Filled by refreshColumnIndices from the current cursor; getColumnIndex gives -1 for a column
     * the query lacks, and the fields stay 0 until a cursor has been seen.
     */
    public int orderNumberIndex, orderDateIndex, nameIndex, descriptionIndex,
                attentionIndex, attentionPhoneIndex, typeIndex;
    /**
     * While null, taps on the view-items and create-receipt buttons do nothing.
     */
    public OnPurchaseOrderActionListener actionListener;
    /**
     * Empty means no grouping; the only value onBindViewHolder acts on is "type".
     */
    public String groupByField = "";

    /**
     * Starts with no cursor, so the list is empty until setCursorAndFilter supplies one.
     */
    public PurchaseOrderAdapter(Context context) {
        super(context, null);
        app = (MgrnApplication) context.getApplicationContext();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.purchase_orders_item, parent, false);
        return new PurchaseOrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, Cursor cursor) {
        PurchaseOrderViewHolder poHolder = (PurchaseOrderViewHolder) holder;
        String orderNumber = cursor.getString(orderNumberIndex);
        // order_date is read as epoch milliseconds and shown in the device locale as
        // day/month/year.
        long orderDateInMillis = cursor.getLong(orderDateIndex);
        Date orderDate = new Date(orderDateInMillis);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        String date = sdf.format(orderDate);
        String description = cursor.getString(descriptionIndex);
        String name = cursor.getString(nameIndex);
        String attention = cursor.getString(attentionIndex);
        String attentionPhone = cursor.getString(attentionPhoneIndex);
        String type = cursor.getString(typeIndex);

        // See if we need to display the group header
        boolean displayGroupHeader = false;
        String groupLabel = null;
        // Every column is read before moveToPrevious moves the shared cursor. A header shows on
        // the first row, or when the previous row's type differs ignoring case: types M, M, P give
        // headers on rows 0 and 2 only.
        if (groupByField.equals("type")) {
            displayGroupHeader = cursor.moveToPrevious()
                    ? ! type.equalsIgnoreCase(cursor.getString(typeIndex)) : true;
            if (displayGroupHeader) {
                switch (type) {
                    case "M":
                        groupLabel = context.getString(R.string.purchase_order_type_material);
                        break;
                    case "P":
                        groupLabel = app.getLabel("pc plant", R.string.plant);
                        break;
                    case "O":
                        groupLabel = context.getString(R.string.purchase_order_type_overhead);
                        break;
                    case "I":
                        groupLabel = app.getLabel("st stock", R.string.stock);
                        break;
                    default:
                        groupLabel = "";
                        break;
                }
            }
        }

        if (displayGroupHeader) {
            poHolder.groupHeaderView.setVisibility(View.VISIBLE);
            poHolder.groupHeaderView.setText(context.getString(R.string.order_type_group_header,
                    groupLabel));
        } else {
            // Hidden explicitly because holders are recycled and may still show a header from an
            // earlier row.
            poHolder.groupHeaderView.setVisibility(View.GONE);
        }
        poHolder.descriptionView.setText(description);
        poHolder.orderNumberView.setText(orderNumber);
        poHolder.dateView.setText(date);
        poHolder.nameView.setText(name);
        // The supplier caption comes from getLabel, falling back to R.string.supplier.
        poHolder.supplierLabel.setText(app.getLabel("pl supplier", R.string.supplier));
        // Three cases: a phone number shows the attention row with the dial button and keeps the
        // number in its tag for onClick; a name only shows the row with the button hidden; neither
        // hides the row. The tag is reset in the last two because recycled holders keep it.
        if (! TextUtils.isEmpty(attentionPhone)) {
            poHolder.attentionView.setText(attention);
            poHolder.attentionPhoneView.setTag(attentionPhone);
            poHolder.attentionPhoneView.setVisibility(View.VISIBLE);
            poHolder.attentionRow.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(attention)) {
            poHolder.attentionView.setText(attention);
            poHolder.attentionPhoneView.setTag(null);
            poHolder.attentionPhoneView.setVisibility(View.GONE);
            poHolder.attentionRow.setVisibility(View.VISIBLE);
        } else {
            poHolder.attentionView.setText(null);
            poHolder.attentionPhoneView.setTag(null);
            poHolder.attentionRow.setVisibility(View.GONE);
        }
    }

    /**
     * Cache the column indices.
     */
    @Override
    public void refreshColumnIndices() {
        // The base refresh runs first; with no cursor the previously cached indices are left as
        // they were.
        super.refreshColumnIndices();
        Cursor cursor = this.cursor;
        if (cursor != null) {
            orderNumberIndex = cursor.getColumnIndex("order_number");
            orderDateIndex = this.cursor.getColumnIndex("order_date");
            nameIndex = this.cursor.getColumnIndex("order_name");
            descriptionIndex = this.cursor.getColumnIndex("order_description");
            attentionIndex = this.cursor.getColumnIndex("attention");
            attentionPhoneIndex = this.cursor.getColumnIndex("attention_phone");
            typeIndex = this.cursor.getColumnIndex("type");
        }
    }

    /**
     * Set the cursor, and the filter.
     * @param cursor db cursor
     * @param filter the search filter
     */
    public void setCursorAndFilter(Cursor cursor, SearchCriteria filter) {
        // swapCursor hands back the previous cursor, which is closed here, so callers must not
        // keep using a cursor they passed in earlier.
        Cursor oldCursor = swapCursor(cursor);
        if (oldCursor != null) {
            oldCursor.close();
        }

        // filter.isEmpty() is checked before groupKey is touched. A null filter, an empty filter
        // or an empty group key all give "", which turns grouping off.
        groupByField = (filter == null || filter.isEmpty()
                || filter.groupKey.isEmpty()) ? ""
                : filter.groupKey.column;
    }

    /**
     * Inner class, so it reads the adapter's context, shared cursor and actionListener directly.
     */
    public class PurchaseOrderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView orderNumberView, dateView, nameView,
                supplierLabel, descriptionView, attentionView, groupHeaderView;
        public final Button viewItemsButton, createReceiptButton;
        public final View attentionRow, attentionPhoneView;

        public PurchaseOrderViewHolder(View view) {
            super(view);
            orderNumberView = (TextView) view.findViewById(R.id.purchase_order_number);
            dateView = (TextView) view.findViewById(R.id.purchase_order_date);
            nameView = (TextView) view.findViewById(R.id.purchase_order_name);
            supplierLabel = (TextView) view.findViewById(R.id.supplier_label);
            descriptionView = (TextView) view.findViewById(R.id.purchase_order_description);
            attentionView = (TextView) view.findViewById(R.id.purchase_order_attention);
            attentionRow = view.findViewById(R.id.purchase_order_attention_row);
            attentionPhoneView = view.findViewById(R.id.purchase_order_attention_phone);
            groupHeaderView = (TextView) view.findViewById(R.id.po_group_header);
            viewItemsButton = (Button) view.findViewById(R.id.purchase_order_view_items);
            createReceiptButton = (Button) view.findViewById(R.id.purchase_order_create_receipt);
            viewItemsButton.setOnClickListener(this);
            createReceiptButton.setOnClickListener(this);
            // Only these three views forward clicks; the rest of the card does not react.
            attentionPhoneView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int viewId = v.getId();

            // The number comes from the tag set in onBindViewHolder; a null tag means the row had
            // no phone and is only logged.
            if (viewId == R.id.purchase_order_attention_phone) {
                // Dial the attention phone number
                String number = (String) v.getTag();
                if (number != null) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Opens a "tel:" URI with ACTION_VIEW; if no app can handle it, a long
                        // toast is shown instead.
                        intent.setData(Uri.parse("tel:" + number));
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(context, R.string.no_phone_application, Toast.LENGTH_LONG).show();
                    }
                } else {
                    AppLogger.log("GenericUtils", "Null number");
                }
            } else if (viewId == R.id.purchase_order_view_items) {
                // Clicks are ignored until a listener is set. Before the order is built, the
                // shared cursor is moved to the row returned by getAdapterPosition().
                if (actionListener != null) {
                    int position = getAdapterPosition();
                    Cursor ordersCursor = cursor;
                    ordersCursor.moveToPosition(position);
                    PurchaseOrder order = PurchaseOrder.fromCursor(ordersCursor);
                    actionListener.onViewItems(order);
                }
            } else if (viewId == R.id.purchase_order_create_receipt) {
                if (actionListener != null) {
                    // Same steps as the view-items branch, ending in onCreateReceipt.
                    int position = getAdapterPosition();
                    Cursor ordersCursor = cursor;
                    ordersCursor.moveToPosition(position);
                    PurchaseOrder order = PurchaseOrder.fromCursor(ordersCursor);
                    actionListener.onCreateReceipt(order);
                }
            }
        }
    }

    /**
     * Both callbacks receive an order built by PurchaseOrder.fromCursor from the tapped row.
     */
    public interface OnPurchaseOrderActionListener {
        void onViewItems(PurchaseOrder purchaseOrder);
        void onCreateReceipt(PurchaseOrder purchaseOrder);
    }
}
