/*
 * Renders the lines of the selected purchase order: item number, description with an optional
 * extra description, WBS code, plant or material type, outstanding quantity and, when enabled, the
 * price. A WBS group header appears when grouping by wbs_code. The constructor reads the selected
 * header from the application, so one must be set before the adapter is created.
 * refreshColumnIndices caches column positions for onBindViewHolder, and onCreateViewHolder looks
 * up each view once and passes it to the holder. A long press rebuilds the full description from
 * the fragment adapter's cursor and shows it in a dialog.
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
import com.belroren.mcommons.widget.BaseCardView;
import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.fragment.PurchaseOrderFragment;
import com.belroren.mgrn.model.PurchaseOrderHeader;
import com.belroren.mgrn.model.PurchaseOrderItem;
import com.belroren.mgrn.model.Wbs;

/**
 * This is the adapter for the items of a purchase order, which displays the item details.
 *
 */
public class PurchaseOrderItemAdapter extends BaseCursorAdapter {
    /**
     * Resolved once at construction; the contract-type label prefixes each WBS group header.
     */
    public final String contractTypeLabel, plantLabel, materialLabel;
    /**
     * Empty means no grouping; "wbs_code" is the only value acted on, and this class never assigns
     * it beyond this default.
     */
    public String groupByField = "";
    public int itemNumberIndex, itemDescriptionIndex, extraDescriptionIndex, wbsCodeIndex,
        plantIndex, quantityBalanceIndex, uoqIndex, altDeliveryQtyFactorIndex, altDeliveryUnitIndex, priceIndex;
    /**
     * While null, long presses are not consumed.
     */
    public OnItemLongClickListener itemListener;

    /**
     * Basic constructor.
     * @param context android.content.Context
     */
    public PurchaseOrderItemAdapter(Context context) {
        super(context, null);
        // Stable ids let RecyclerView match rows to their item ids when the cursor changes.
        setHasStableIds(true);

        MgrnApplication app = (MgrnApplication) context.getApplicationContext();
        // The header must be non-null, since its contractType is read two lines below.
        PurchaseOrderHeader header = app.getSelectedPurchaseOrderHeader();
        plantLabel = app.getLabel("pc plant", R.string.plant);
        materialLabel = context.getString(R.string.purchase_order_type_material);
        contractTypeLabel = Wbs.getWbsLabel(context, header.contractType);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.purchase_order_item, parent, false);

        // Each view is found once here and handed to the holder, so binding does no lookups.
        TextView numberView = (TextView) view.findViewById(R.id.purchase_order_item_number);
        TextView descriptionView = (TextView) view.findViewById(R.id.purchase_order_item_description);
        TextView typeView = (TextView) view.findViewById(R.id.purchase_order_item_type);
        TextView quantityView = (TextView) view.findViewById(R.id.purchase_order_item_quantity);
        TextView wbsView = (TextView) view.findViewById(R.id.purchase_order_item_wbs);
        TextView groupHeaderView = (TextView) view.findViewById(R.id.po_item_group_header);
        BaseCardView cardView = (BaseCardView) view.findViewById(R.id.po_item_card);
        View priceRowView = view.findViewById(R.id.purchase_order_item_price_row);
        TextView priceView = (TextView) view.findViewById(R.id.purchase_order_item_price);

        return new PurchaseOrderItemViewHolder(view,
                numberView, descriptionView, typeView, quantityView, wbsView, groupHeaderView, cardView,
                priceRowView, priceView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, Cursor cursor) {
        PurchaseOrderItemViewHolder poiHolder = (PurchaseOrderItemViewHolder) holder;
        String itemNumber = cursor.getString(itemNumberIndex);
        String description = cursor.getString(itemDescriptionIndex);
        String extraDescription = cursor.getString(extraDescriptionIndex);
        String wbsCode = cursor.getString(wbsCodeIndex);
        // Any non-zero plant flag selects the plant label; zero selects material.
        boolean plant = cursor.getInt(plantIndex) != 0;
        double quantityBalance = cursor.getDouble(quantityBalanceIndex);
        String uoq = cursor.getString(uoqIndex);
        double altDeliveryQtyFactor = cursor.getDouble(altDeliveryQtyFactorIndex);
        String altDeliveryUnitOfQty = cursor.getString(altDeliveryUnitIndex);
        double price = cursor.getDouble(priceIndex);

        boolean displayGroupHeader = false;
        // moveToPrevious runs after all columns are read. A header shows on the first row or when
        // the WBS code changes ignoring case: codes A, A, B give headers on rows 0 and 2, the
        // second reading "<contract label>: B".
        switch (groupByField) {
            case "wbs_code":
                displayGroupHeader = cursor.moveToPrevious()
                        ? ! wbsCode.equalsIgnoreCase(cursor.getString(wbsCodeIndex)) : true;
                break;
        }
        if (displayGroupHeader) {
            poiHolder.groupHeaderView.setVisibility(View.VISIBLE);
            poiHolder.groupHeaderView.setText(String.format("%s: %s", contractTypeLabel, wbsCode));
        } else {
            poiHolder.groupHeaderView.setVisibility(View.GONE);
        }

        // Every item card uses the same blue status colour.
        poiHolder.cardView.setStatusColorResource(R.color.coins_card_blue);
        // The extra description, when present, is appended after a single space.
        String displayName = !TextUtils.isEmpty(extraDescription)
                ? description + " " + extraDescription
                : description;
        poiHolder.numberView.setText(itemNumber.trim());
        poiHolder.descriptionView.setText(displayName);
        poiHolder.wbsView.setText(wbsCode);
        poiHolder.typeView.setText((plant) ? plantLabel : materialLabel);

        MgrnApplication app = (MgrnApplication) context.getApplicationContext();
        String quantityDisplay;
        // When the application reports an alternative delivery unit, the balance is divided by its
        // factor and shown in that unit: a balance of 24 with a factor of 12 shows 2 in the
        // alternative unit. Otherwise the raw balance is shown in uoq.
        if (app.usesAltDeliveryQty(altDeliveryQtyFactor, altDeliveryUnitOfQty)) {
            quantityDisplay = context.getString(R.string.purchase_order_item_quantity,
                    PurchaseOrderItem.formatTrimmed(quantityBalance / altDeliveryQtyFactor),
                    altDeliveryUnitOfQty);
        } else {
            quantityDisplay = context.getString(R.string.purchase_order_item_quantity,
                    PurchaseOrderItem.formatTrimmed(quantityBalance),
                    uoq);
        }
        poiHolder.quantityView.setText(quantityDisplay);
        // The price row follows an application-wide setting and is hidden otherwise.
        if (app.isShowPoLinePrice()) {
            poiHolder.priceRowView.setVisibility(View.VISIBLE);
            poiHolder.priceView.setText(PurchaseOrderItem.decimalFormat.format(price));
        } else {
            poiHolder.priceRowView.setVisibility(View.GONE);
        }
    }

    /**
     * Cache the column indices.
     */
    @Override
    public void refreshColumnIndices() {
        // The base refresh runs first; with no cursor the indices stay as they were. The two
        // delivery columns use camelCase names, unlike the rest.
        super.refreshColumnIndices();
        Cursor cursor = this.cursor;
        if (cursor != null) {
            itemNumberIndex = cursor.getColumnIndex("item_number");
            itemDescriptionIndex = this.cursor.getColumnIndex("item_description");
            extraDescriptionIndex = this.cursor.getColumnIndex("extra_description");
            wbsCodeIndex = this.cursor.getColumnIndex("wbs_code");
            plantIndex = this.cursor.getColumnIndex("plant");
            quantityBalanceIndex = this.cursor.getColumnIndex("quantity_balance");
            uoqIndex = this.cursor.getColumnIndex("uoq");
            altDeliveryQtyFactorIndex = this.cursor.getColumnIndex("altDeliveryQtyFactor");
            altDeliveryUnitIndex = this.cursor.getColumnIndex("altDeliveryUnitOfQty");
            priceIndex = this.cursor.getColumnIndex("price");
        }
    }

    /////////////////////////////////////////////////////////
    //  RecyclerView implementation
    /////////////////////////////////////////////////////////

    public class PurchaseOrderItemViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        public final TextView numberView, descriptionView, typeView, quantityView, wbsView, groupHeaderView;
        public final BaseCardView cardView;
        public final View priceRowView;
        public final TextView priceView;

        public PurchaseOrderItemViewHolder(View view, TextView numberView, TextView descriptionView,
                TextView typeView, TextView quantityView, TextView wbsView, TextView groupHeaderView,
                BaseCardView cardView, View priceRowView, TextView priceView) {
            super(view);
            this.numberView = numberView;
            this.descriptionView = descriptionView;
            this.typeView = typeView;
            this.quantityView = quantityView;
            this.wbsView = wbsView;
            this.groupHeaderView = groupHeaderView;
            this.cardView = cardView;
            this.priceRowView = priceRowView;
            this.priceView = priceView;
            // The whole row listens for long presses.
            view.setOnLongClickListener(this);
        }

        /**
         * Needs itemListener to be a PurchaseOrderFragment. The text is read from that fragment's
         * adapter cursor, moved to this row first.
         */
        @Override
        public boolean onLongClick(View v) {
            // Someone long clicked on the item: show its full description
            if (itemListener != null) {
                // Reads through fragment.adapter's cursor, not this adapter's, moving it to this
                // row first.
                int position = getAdapterPosition();
                PurchaseOrderFragment fragment = (PurchaseOrderFragment) itemListener;
                PurchaseOrderItemAdapter adapter = fragment.adapter;
                Cursor itemCursor = adapter.cursor;
                String text;
                if (itemCursor != null) {
                    itemCursor.moveToPosition(position);
                    text = adapter.cursor.getString(adapter.itemDescriptionIndex);
                    String extra = adapter.cursor.getString(adapter.extraDescriptionIndex);
                    if (!TextUtils.isEmpty(extra)) {
                        text = text + " " + extra;
                    }
                } else {
                    text = null;
                }
                // With no cursor there is no text and no dialog, yet the press is still consumed
                // below.
                if (text != null) {
                    fragment.showDialog(-7, -1, text, Boolean.TRUE);
                }
                // True whenever a listener is set, so the long press is consumed even when no
                // dialog was shown.
                return true;
            }
            return false;
        }
    }

    /**
     * Interface for a long click listener.
     */
    public interface OnItemLongClickListener {
    }
}
