/*
 * Shows one goods-receipt item as a RecyclerView list: row 0 is the item's own detail card, and
 * each later row is a split card for one SplitWbs entry of that item. The adapter's split list is
 * the same list object as the item's splitWbsArrayList, so adding or removing a split changes the
 * item's data directly; setItems and notifyDataSetChanged then bring the rows back in step.
 * Watchers and listeners write user edits straight into the GrnItem or into the SplitWbs bound to
 * a card. Binding detaches these listeners, fills the views, and then attaches them again. Edits
 * on one card trigger notify calls for other rows so totals shown elsewhere are redrawn.
 */
package app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import android.support.v7.widget.RecyclerView;

import app.auth.ui.BaseDataFragment;
import app.mobile.commons.ui.BaseListAdapter;
import app.mobile.commons.text.BaseTextWatcher;
import app.util.CommonUtils;
import app.blanket.orders.GrnItemDetailFragment;
import app.grn.model.GoodsReceiptItemState;

import com.coinsglobal.poreceipts.R;
import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.model.GrnItem;
import com.belroren.mgrn.model.PurchaseOrderHeaderType;
import com.belroren.mgrn.model.PurchaseOrderItem;
import com.belroren.mgrn.model.RejectionReason;
import com.belroren.mgrn.model.SplitWbs;
import com.belroren.mgrn.model.Wbs;

import java.util.ArrayList;


/**
 * Row positions are shifted by one against the split list: adapter row 0 is the item card, and
 * adapter row n is split index n - 1.
 */
public class SplitWbsCardsAdapter extends BaseListAdapter implements View.OnClickListener {
    /**
     * Tag used when a stored WBS code has no matching entry in the WBS spinner.
     */
    protected final static String TAG = "SplitWbsCardsArrayAdpt";
    public Context context;
    /**
     * Backs the item card's rejection reason spinner; bind finds the stored reason by probing with
     * a RejectionReason built from the item's exception code.
     */
    public ArrayAdapter<RejectionReason> rejectionAdapter;
    /**
     * One instance is shared by the item card's WBS spinner and by every split card's spinner, so
     * positions mean the same entry in all of them, and position 0 is treated as "no WBS" by their
     * listeners.
     */
    public ArrayAdapter<Wbs> wbsAdapter;
    public GoodsReceiptItemState itemData;
    /**
     * Alias of itemData.grnItem.splitWbsArrayList, assigned in the constructor, so removing an
     * entry here also removes it from the item.
     */
    public ArrayList<SplitWbs> splitWbsList;
    public BaseDataFragment dialogHelper;
    /**
     * Computed once from the item's quantity dimensions and copied into each card's WBS label when
     * the holder is created.
     */
    public final String wbsLabel;
    /**
     * Besides the null check, the split button handler casts this to GrnItemDetailFragment to
     * reach its list and adapter.
     */
    public SplitAddedListener splitAddedListener;
    public CostHeadClickListener costHeadListener;
    public CostCategoryClickListener costCategoryListener;
    public ItemNavigationListener navigationListener;

    /**
     * Declares no methods. The split button handler casts a non-null listener to
     * GrnItemDetailFragment, so any other non-null implementation would throw ClassCastException
     * there.
     */
    public interface SplitAddedListener {
    }

    /**
     * Called by the item card's previous and next buttons; each call is skipped when no listener
     * was given.
     */
    public interface ItemNavigationListener {
         void previousItem();
         void nextItem();
    }

    /**
     * The position is -1 for the item's own cost head and otherwise a split list index. The
     * holders call it through a cast to GrnItemDetailFragment.
     */
    public interface CostHeadClickListener {
        void showCostHeadPicker(int position);
    }

    /**
     * Uses the same position rule as CostHeadClickListener: -1 for the item, otherwise a split
     * list index.
     */
    public interface CostCategoryClickListener {
        void showCostCategoryPicker(int position);
    }


    /**
     * itemData must carry grnItem, wbsList, rejectionReasons and quantityDims, because they are
     * read here. Holders created later read itemData and the listener fields through the outer
     * instance, so all of them must be set before the first onCreateViewHolder.
     */
    public SplitWbsCardsAdapter(
            Context context, GoodsReceiptItemState itemData, SplitAddedListener splitAddedListener,
            BaseDataFragment dialogHelper, ItemNavigationListener  navigationListener,
            CostHeadClickListener costHeadListener, CostCategoryClickListener costCategoryListener) {
        // The base adapter starts with an empty list; the split list is handed over by the
        // setItems call below.
        super(new ArrayList<>());
        this.context = context;
        this.wbsLabel = Wbs.getWbsLabel(context, itemData.quantityDims);
        // Aliasing rather than copying lets split edits land in the GrnItem without any write-back
        // step.
        this.splitWbsList = itemData.grnItem.splitWbsArrayList;
        // Relies on splitWbsList already being assigned on the line above.
        setItems(this.splitWbsList);

        // Both spinner adapters use the same simple item layout and wrap the item's lists without
        // copying them.
        this.wbsAdapter = new ArrayAdapter<>(context, R.layout.mcm_simple_spinner_item, itemData.wbsList);
        this.rejectionAdapter = new ArrayAdapter<>(context, R.layout.mcm_simple_spinner_item, itemData.rejectionReasons);
        this.itemData = itemData;
        this.splitAddedListener = splitAddedListener;
        this.dialogHelper = dialogHelper;
        this.navigationListener = navigationListener;
        this.costHeadListener = costHeadListener;
        this.costCategoryListener = costCategoryListener;
    }

    /**
     * Example: with two splits the base count is 2, so the list shows 3 rows.
     */
    @Override
    public int getItemCount() {
        // the item itself comes first, followed by the split cards
        return super.getItemCount() + 1;
    }

    /**
     * The view type comes from getItemViewType, so row 0 gets an ItemHolder and every other row a
     * SplitCardHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                View itemView = LayoutInflater.from(context).inflate(
                        R.layout.grn_order_item_detail_body, parent, false);
                return new ItemHolder(itemView, context);

            case 1:
                View cardView = LayoutInflater.from(context).inflate(
                        R.layout.grn_split_card, parent, false);
                // The adapter itself is passed as the click listener, so each card's remove button
                // ends up in the outer onClick.
                return new SplitCardHolder(
                        cardView, wbsAdapter, this, wbsLabel);

            default:
                // Not reached through getItemViewType, which returns only 0 or 1.
                throw new RuntimeException("There is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
    }

    /**
     * Recycled holders still carry listeners from their previous binding. Each case removes them
     * first, sets values from the model, and attaches them again at the end.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Resources resources = context.getResources();
        // Used for configuration checks and label overrides further down.
        MgrnApplication app = (MgrnApplication) context.getApplicationContext();
        switch (getItemViewType(position)) {
            case 0:
                ItemHolder itemHolder = (ItemHolder) holder;
                GrnItem grnItem = itemData.grnItem;
                // Without this detaching, the setText calls below would fire the watchers, which
                // would write the formatted text back into the GrnItem and send notify calls to
                // other rows while binding.
                itemHolder.deliveredEdit.removeTextChangedListener(itemHolder.deliveredWatcher);
                itemHolder.rejectedEdit.removeTextChangedListener(itemHolder.rejectedWatcher);
                itemHolder.serialEdit.removeTextChangedListener(itemHolder.serialWatcher);
                itemHolder.notesEdit.removeTextChangedListener(itemHolder.notesWatcher);
                // Clearing the spinner listeners keeps setSelection from writing a WBS or
                // rejection reason back into the item during bind.
                itemHolder.wbsSpinner.setOnItemSelectedListener(null);
                itemHolder.reasonSpinner.setOnItemSelectedListener(null);
                if (itemHolder.acceptAllToggle != null) {
                    itemHolder.acceptAllToggle.setOnCheckedChangeListener(null);
                }
                itemHolder.deliveredToggle.setOnCheckedChangeListener(null);
                itemHolder.rejectedToggle.setOnCheckedChangeListener(null);


                // For plant items the serial number is shown; for other items the whole serial row
                // is hidden.
                if (itemData.plant) {
                    itemHolder.serialEdit.setText(grnItem.serialNumber);
                } else {
                    itemHolder.serialRow.setVisibility(View.GONE);
                }

                PurchaseOrderItem poi = grnItem.purchaseOrderItem;
                // When the application uses an alternate delivery quantity for this line, the
                // quantities are labeled with the alternate unit instead of the order unit.
                boolean showAlternateUoM = (((MgrnApplication) context.getApplicationContext()).
                        usesAltDeliveryQty(poi.altDeliveryQtyFactor, poi.altDeliveryUnitOfQty));
                // Single items are entered with toggles, and any non-zero quantity shows as
                // checked. Other items show the delivered quantity as trimmed text.
                if (poi.single) {
                    itemHolder.deliveredToggle.setChecked(grnItem.quantityDelivered != 0.0);
                    itemHolder.rejectedToggle.setChecked(grnItem.quantityRejected != 0.0);
                } else {
                    itemHolder.deliveredEdit.setText(PurchaseOrderItem.formatTrimmed(
                            grnItem.quantityDelivered));
                }

                // Both branches format the same converted quantity; only the unit attached to it
                // differs.
                final String total;
                if (showAlternateUoM) {
                    total = resources.getString(R.string.item_quantity_total_of_with_unit,
                            PurchaseOrderItem.formatTrimmed(itemData.purchaseOrderItem.getConvertedQuantity(context)),
                            itemData.purchaseOrderItem.altDeliveryUnitOfQty);
                } else {
                    total = resources.getString(R.string.item_quantity_total_of_with_unit,
                            PurchaseOrderItem.formatTrimmed(itemData.purchaseOrderItem.getConvertedQuantity(context)),
                            itemData.purchaseOrderItem.uoq);
                }

                // The alternate unit is shown in braces; the order unit is shown as it is.
                itemHolder.unitText.setText(showAlternateUoM ? resources.getString(
                        R.string.alt_delivery_unit_in_braces,
                        itemData.purchaseOrderItem.altDeliveryUnitOfQty)
                        : itemData.purchaseOrderItem.uoq);

                itemHolder.totalText.setText(total);

                // The rejected quantity text is set for both single and non-single items.
                itemHolder.rejectedEdit.setText(PurchaseOrderItem.formatTrimmed(grnItem.quantityRejected));
                itemHolder.notesEdit.setText(grnItem.notes);
                // The WBS spinner is synced only when the WBS may be edited. The lookup uses a
                // probe Wbs built from the stored code, so it finds an entry only if Wbs equality
                // matches on that code.
                if (itemData.allowEdit && !grnItem.isWbsLocked()) {
                    String wbsCode = grnItem.wbsCode;
                    int index = wbsAdapter.getPosition(new Wbs(wbsCode, wbsCode, "", "", "", ""));
                    if (index != -1) {
                        itemHolder.wbsSpinner.setSelection(index);
                    } else {
                        // When the code is not found, the spinner keeps whatever selection it had.
                        Log.e(TAG, "Wbs item code '" + wbsCode + "' not present in the possible values");
                    }

                    // Once splits exist, each split card carries its own WBS, so the item-level
                    // WBS row is hidden.
                    if (!itemData.grnItem.splitWbsArrayList.isEmpty()) {
                        itemHolder.wbsRow.setVisibility(View.GONE);
                    } else {
                        itemHolder.wbsRow.setVisibility(View.VISIBLE);
                    }
                }

                // Overhead department and stock location orders never show item cost objects. The
                // rows are also hidden once splits exist, because each split card then shows its
                // own cost head and category.
                boolean displayCostHead = (itemData.headerType != PurchaseOrderHeaderType.OVERHEAD_DEPARTMENT
                        && itemData.headerType != PurchaseOrderHeaderType.STOCK_LOCATION);
                if (displayCostHead && itemData.grnItem.splitWbsArrayList.isEmpty()
                        && (itemData.purchaseOrder.allowsCostObjects() || app.getConfigBoolean("PO/ALWCHOV2", null))) {
                    itemHolder.costHeadRowItem.setVisibility(View.VISIBLE);
                    itemHolder.costCategoryRowItem.setVisibility(View.VISIBLE);
                    itemHolder.costHeadTextItem.setText(itemData.describeCostHead(context, grnItem.costHead));
                    itemHolder.costCategoryTextItem.setText(itemData.describeCostCategory(context, grnItem.costCategory));
                } else {
                    itemHolder.costHeadRowItem.setVisibility(View.GONE);
                    itemHolder.costCategoryRowItem.setVisibility(View.GONE);
                }

                // The reason row and its spinner sync only while something is rejected, so a zero
                // rejection hides the row.
                boolean showReason = (grnItem.quantityRejected > 0);
                if (showReason) {
                    itemHolder.rejectedReasonRow.setVisibility(View.VISIBLE);

                    String exc = grnItem.exception;
                    final RejectionReason reasonToFind = new RejectionReason(exc);
                    int index = rejectionAdapter.getPosition(reasonToFind);
                    itemHolder.reasonSpinner.setSelection(index);
                } else {
                    itemHolder.rejectedReasonRow.setVisibility(View.GONE);
                }

                int nbSplits = getItemCount() - 1;  // because first element returned by getItemCount() is item, then split cards
                // Matches the cap in the split button handler, which refuses a seventh split.
                // INVISIBLE keeps the button's space in the layout, where GONE would not.
                itemHolder.splitButton.setVisibility(nbSplits < 6 ? View.VISIBLE : View.INVISIBLE);

                // Example: splits of 2 and 3.5 show a total row reading "5.5"; with no splits the
                // row is hidden.
                itemHolder.totalRow.setVisibility((nbSplits > 0) ? View.VISIBLE : View.GONE);
                String totalSplitValue = PurchaseOrderItem.formatTrimmed(itemData.grnItem.getSplitQuantityDelivered());
                itemHolder.totalValue.setText(totalSplitValue);

                // A single item never shows the split header, because it is entered with toggles.
                if (itemData.allowEdit && !itemData.grnItem.isWbsLocked() && !poi.single) {
                    // This allows to display the label for the WBS split section, only when appropriate
                    itemHolder.wbsHeaderRow.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.wbsHeaderRow.setVisibility(View.GONE);
                }

                // Set up the header with position, description and type
                if (itemHolder.positionText != null) {
                    itemHolder.positionText.setText(itemData.purchaseOrderItem.itemNumber.trim());
                }
                if (itemHolder.descriptionText != null) {
                    itemHolder.descriptionText.setText(itemData.purchaseOrderItem.getFullDescription());
                }
                if (itemHolder.typeText != null) {
                    // The application may override the plant label; the material label always
                    // comes from resources.
                    String plant = app.getLabel("pc plant", R.string.plant);
                    String material = resources.getString(R.string.purchase_order_type_material);
                    itemHolder.typeText.setText(itemData.plant ? plant : material);
                }

                if (itemHolder.acceptAllToggle != null) {
                    // Reflects whether the item currently counts as fully delivered, so the toggle
                    // tracks quantities edited elsewhere.
                    itemHolder.acceptAllToggle.setChecked(itemData.grnItem.isFullyDelivered(context));
                }

                // Attached only after every value is set, so from here on only user edits reach
                // the model.
                itemHolder.deliveredEdit.addTextChangedListener(itemHolder.deliveredWatcher);
                itemHolder.rejectedEdit.addTextChangedListener(itemHolder.rejectedWatcher);
                itemHolder.serialEdit.addTextChangedListener(itemHolder.serialWatcher);
                itemHolder.notesEdit.addTextChangedListener(itemHolder.notesWatcher);
                itemHolder.wbsSpinner.setOnItemSelectedListener(itemHolder.spinnerListener);
                itemHolder.reasonSpinner.setOnItemSelectedListener(itemHolder.spinnerListener);
                if (itemHolder.acceptAllToggle != null) {
                    itemHolder.acceptAllToggle.setOnCheckedChangeListener(itemHolder.acceptAllListener);
                }
                itemHolder.deliveredToggle.setOnCheckedChangeListener(itemHolder.deliveredToggleListener);
                itemHolder.rejectedToggle.setOnCheckedChangeListener(itemHolder.rejectedToggleListener);
                break;

            case 1:  // SplitWbsCard
                // super.getItem is called directly with the list index, bypassing this class's
                // getItem override, which would subtract one again.
                SplitWbs splitWbs = (SplitWbs) super.getItem(position - 1);
                SplitCardHolder cardHolder = (SplitCardHolder) holder;
                cardHolder.quantityEdit.removeTextChangedListener(cardHolder.quantityWatcher);
                cardHolder.wbsSpinner.setOnItemSelectedListener(null);

                // The holder keeps the split and its list index because recycled holders move
                // between splits, and the watchers and cost clicks must act on the split currently
                // shown.
                cardHolder.splitWbs = splitWbs;
                cardHolder.position = position - 1; // Avoid taking into account the first element

                cardHolder.quantityEdit.setText(PurchaseOrderItem.formatTrimmed(splitWbs.qtyDelivered));
                Wbs wbs = splitWbs.wbs;
                // The selection is found through Wbs equality against the shared adapter.
                cardHolder.wbsSpinner.setSelection(wbsAdapter.getPosition(wbs));

                // Every card shows the item's accepted quantity as its total, not the split's own
                // share.
                cardHolder.totalQuantityText.setText(
                        resources.getString(
                                R.string.item_quantity_total,
                                PurchaseOrderItem.formatTrimmed(itemData.grnItem.getQuantityAccepted())));

                // The tag holds the list index that the outer onClick removes. It is refreshed on
                // every bind, so it stays right after earlier cards are removed.
                cardHolder.removeButton.setTag(position - 1);

                // Uses the same condition the holder constructor used to bind the cost text views,
                // so those views are non-null whenever this branch sets them.
                boolean allowCostObject = itemData.purchaseOrder.allowsCostObjects() ||
                        app.getConfigBoolean("PO/ALWCHOV2", null);
                if (allowCostObject) {
                    cardHolder.costHeadRow.setVisibility(View.VISIBLE);
                    cardHolder.costCategoryRow.setVisibility(View.VISIBLE);
                    cardHolder.costHeadText.setText(itemData.describeCostHead(context, splitWbs.costHead));
                    cardHolder.costCategoryText.setText(itemData.describeCostCategory(context, splitWbs.costCategory));
                } else {
                    cardHolder.costHeadRow.setVisibility(View.GONE);
                    cardHolder.costCategoryRow.setVisibility(View.GONE);
                }

                cardHolder.quantityEdit.addTextChangedListener(cardHolder.quantityWatcher);
                cardHolder.wbsSpinner.setOnItemSelectedListener(cardHolder.wbsSelectedListener);
                break;
        }
    }

    /**
     * Only the first row is the item card; every other row is a split card.
     */
    @Override
    public int getItemViewType(int row) {
        switch (row) {
            case 0:
                return 0;

            default:
                return 1;
        }
    }

    /**
     * Maps an adapter row to the split it shows. Example: row 2 returns split index 1.
     */
    @Override
    public Object getItem(int position) {
        // the first card corresponds to GrnItem
        return super.getItem(position - 1);
    }

    /**
     * Removal goes through the index stored in the button's tag. A full refresh follows because
     * every later card's index and tag shift down by one and are only reassigned during bind.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.delete_split_wbs_button) {
            int position = (Integer) view.getTag();
            // Since the list is shared, this also removes the split from the GrnItem.
            splitWbsList.remove(position);
            setItems(splitWbsList);

            notifyDataSetChanged();
        }
    }

    /**
     * Holds one split card. Its listeners write into whichever SplitWbs was last bound through the
     * splitWbs field.
     */
    public class SplitCardHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public View costHeadRow;
        public View costCategoryRow;
        public TextView costHeadText;
        public TextView costCategoryText;
        public EditText quantityEdit;
        public Spinner wbsSpinner;
        public Button removeButton;
        public TextView totalQuantityText;
        /**
         * List index, not adapter row; set to row minus one during bind.
         */
        public int position;
        public SplitWbs splitWbs;

        public AdapterView.OnItemSelectedListener wbsSelectedListener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 of the shared WBS adapter stores null as the split's WBS, the same
                // rule the item card's spinner uses.
                Wbs wbs = (Wbs) wbsSpinner.getSelectedItem();

                splitWbs.wbs = (position == 0) ? null : wbs;
            }

            public void onNothingSelected(AdapterView<?> parent) {}
        };

        /**
         * Writes the parsed quantity into the bound split, then redraws row 0 so the item card's
         * split total picks up the new value.
         */
        public TextWatcher quantityWatcher = new BaseTextWatcher() {
            @Override
            public void onTextChanged(final String text) {
                double delivered = CommonUtils.parseDoubleOrZero(text);
                splitWbs.qtyDelivered = delivered;

                outerAdapter().notifyItemChanged(0);
            }
        };

        /**
         * Runs once per created holder, not once per bind, so setup here is only what stays the
         * same across the splits this holder shows.
         */
        public SplitCardHolder(View itemView, ArrayAdapter<Wbs> wbsAdapter,
                        View.OnClickListener listener, final CharSequence wbsLabel) {
            super(itemView);

            removeButton = (Button) CommonUtils.requireChildView(itemView, R.id.delete_split_wbs_button);
            quantityEdit = (EditText) CommonUtils.requireChildView(
                    itemView, R.id.split_card_quantity_delivered);
            totalQuantityText = (TextView) CommonUtils.requireChildView(
                    itemView, R.id.grn_order_item_quantity_total);
            // Limits the quantity to one decimal point with at most eight digits after it.
            quantityEdit.setFilters(new InputFilter[] { DECIMAL_LIMIT_FILTER});
            wbsSpinner = (Spinner) CommonUtils.requireChildView(itemView, R.id.wbs_split_item_code);
            wbsSpinner.setAdapter(wbsAdapter);
            ((TextView) CommonUtils.requireChildView(itemView, R.id.grn_order_item_wbs_label))
                    .setText(wbsLabel);
            // The cost rows are always looked up, since bind toggles their visibility. The cost
            // text views are only looked up and made clickable when cost objects are allowed, so
            // otherwise they stay null.
            costHeadRow = itemView.findViewById(R.id.grn_item_cost_head_row);
            costCategoryRow =
                    itemView.findViewById(R.id.grn_item_cost_category_row);
            MgrnApplication app = (MgrnApplication) context.getApplicationContext();
            if (itemData.purchaseOrder.allowsCostObjects() ||
                    app.getConfigBoolean("PO/ALWCHOV2", null)) {
                // The cost head label text may be overridden through the application's labels.
                TextView costHeadLabel = (TextView) itemView.findViewById(R.id.grn_item_cost_head_label);
                String label = app.getLabel("cost head", R.string.cost_head);
                costHeadLabel.setText(label);
                costHeadText = (TextView) itemView.findViewById(R.id.grn_item_cost_head);
                costCategoryText = (TextView) itemView.findViewById(R.id.grn_item_cost_category);
                costHeadText.setOnClickListener(this);
                costCategoryText.setOnClickListener(this);
            }
            // Delegates to the adapter's onClick, which reads the tag set during bind.
            removeButton.setOnClickListener(listener);
        }

        /**
         * Passes the card's list index, so the picker knows which split to update.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.grn_item_cost_head:
                    ((GrnItemDetailFragment) costHeadListener).showCostHeadPicker(position);
                    break;

                case R.id.grn_item_cost_category:
                    ((GrnItemDetailFragment) costCategoryListener).showCostCategoryPicker(position);
                    break;
            }
        }

        /**
         * Gives the anonymous listeners in this holder access to the enclosing adapter for notify
         * calls.
         */
        final SplitWbsCardsAdapter outerAdapter() {
            return SplitWbsCardsAdapter.this;
        }
    }

    /**
     * Holds the item card. Its watchers and listeners write into the GrnItem captured when the
     * holder was created.
     */
    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        public View priceRow;
        public TextView priceText;
        public TextView positionText;
        public TextView descriptionText;
        public TextView typeText;
        public EditText deliveredEdit;
        public TextView unitText;
        public ToggleButton deliveredToggle;
        public ToggleButton rejectedToggle;
        public TextView totalText;
        public EditText rejectedEdit;
        public EditText serialEdit;
        public Spinner reasonSpinner;
        public Spinner wbsSpinner;
        public EditText notesEdit;
        public View rejectedReasonRow;
        public View rejectedRow;
        public View wbsRow;
        public View serialRow;

        public Button splitButton;
        public View totalRow;
        public TextView totalValue;
        public View wbsHeaderRow;

        public ToggleButton acceptAllToggle;
        public ImageButton prevButton;
        public ImageButton nextButton;
        public View costHeadRowItem;
        public View costCategoryRowItem;
        public TextView costHeadTextItem;
        public TextView costCategoryTextItem;

        /**
         * The field initializer runs before the constructor body, so the price and single/plant
         * checks in the constructor can already use it.
         */
        public GrnItem grnItem = itemData.grnItem;

        /**
         * Views fetched with requireChildView must exist in the layout. Views fetched with
         * findViewById are optional and are null-checked before use.
         */
        public ItemHolder(View itemView, Context context) {
            super(itemView);

            deliveredEdit = (EditText) CommonUtils.requireChildView(
                    itemView, R.id.grn_order_item_quantity_delivered);
            unitText = (TextView) CommonUtils.requireChildView(itemView, R.id.altUnitOdQty);
            deliveredToggle = (ToggleButton) CommonUtils.requireChildView(
                    itemView, R.id.grn_single_order_item_quantity_delivered);
            rejectedToggle = (ToggleButton) CommonUtils.requireChildView(
                    itemView, R.id.grn_single_order_item_quantity_rejected);
            totalText = (TextView) CommonUtils.requireChildView(itemView, R.id.grn_order_item_quantity_total);
            rejectedEdit = (EditText) CommonUtils.requireChildView(itemView, R.id.grn_order_item_quantity_rejected);
            serialEdit = (EditText) CommonUtils.requireChildView(itemView, R.id.grn_order_item_serial_number);
            reasonSpinner = (Spinner) CommonUtils.requireChildView(itemView, R.id.grn_order_item_rejected_reason);
            wbsSpinner = (Spinner) CommonUtils.requireChildView(itemView, R.id.grn_order_item_wbs_code);
            notesEdit = (EditText) CommonUtils.requireChildView(itemView, R.id.grn_order_item_notes);
            rejectedReasonRow = CommonUtils.requireChildView(itemView, R.id.grn_order_item_rejected_reason_row);
            wbsRow = itemView.findViewById(R.id.grn_order_item_wbs_code_row);
            rejectedRow = itemView.findViewById(R.id.rejectedRow);
            serialRow = itemView.findViewById(R.id.grn_order_item_serial_number_row);
            splitButton = (Button) CommonUtils.requireChildView(itemView, R.id.split_wbs_button);
            totalRow = CommonUtils.requireChildView(itemView, R.id.total_row);
            totalValue = (TextView) CommonUtils.requireChildView(itemView, R.id.total_value);
            wbsHeaderRow = CommonUtils.requireChildView(itemView, R.id.wbs_split_header);
            positionText = (TextView) itemView.findViewById(R.id.grn_order_item_position);
            descriptionText = (TextView) itemView.findViewById(R.id.grn_order_item_description);
            typeText = (TextView) itemView.findViewById(R.id.grn_order_item_type);
            acceptAllToggle = (ToggleButton) itemView.findViewById(R.id.grn_order_item_accept_all_button);
            priceRow = itemView.findViewById(R.id.purchase_order_item_price_row);
            priceText = (TextView) itemView.findViewById(R.id.purchase_order_item_price);

            prevButton = (ImageButton) itemView.findViewById(R.id.prev_grn_item);
            nextButton = (ImageButton) itemView.findViewById(R.id.next_grn_item);
            costHeadRowItem = itemView.findViewById(R.id.grn_item_cost_head_row);
            costCategoryRowItem =
                    itemView.findViewById(R.id.grn_item_cost_category_row);

            MgrnApplication app = (MgrnApplication) context.getApplicationContext();
            // Shows the line price only when the layout has a price row and the application is set
            // to show it.
            if (priceRow != null) {
                if (app.isShowPoLinePrice()) {
                    priceRow.setVisibility(View.VISIBLE);
                    priceText.setText(PurchaseOrderItem.decimalFormat.format(grnItem.purchaseOrderItem.price));
                } else {
                    priceRow.setVisibility(View.GONE);
                }
            }

            // Uses the same cost-object condition as the split cards. When it fails, the cost text
            // views stay null and get no click listener.
            if (itemData.purchaseOrder.allowsCostObjects() ||
                    app.getConfigBoolean("PO/ALWCHOV2", null)) {
                TextView costHeadLabel = (TextView) itemView.findViewById(R.id.grn_item_cost_head_label);
                String label = app.getLabel("cost head", R.string.cost_head);
                costHeadLabel.setText(label);
                costHeadTextItem = (TextView) itemView.findViewById(R.id.grn_item_cost_head);
                costCategoryTextItem = (TextView) itemView.findViewById(R.id.grn_item_cost_category);
                costHeadTextItem.setOnClickListener(this);
                costCategoryTextItem.setOnClickListener(this);
            }

            // The split, previous and next buttons and the cost text views all route to this
            // holder's onClick.
            splitButton.setOnClickListener(this);
            if (descriptionText != null) {
                // A long press on the description opens the full text in a dialog.
                descriptionText.setOnLongClickListener(this);
            }
            if (prevButton != null) {
                prevButton.setOnClickListener(this);
            }
            if (nextButton != null) {
                nextButton.setOnClickListener(this);
            }

            ((TextView) CommonUtils.requireChildView(itemView, R.id.grn_order_item_wbs_label))
                    .setText(wbsLabel);
            reasonSpinner.setAdapter(rejectionAdapter);
            PurchaseOrderItem poi = grnItem.purchaseOrderItem;
            // Single items are entered with toggles; other items use decimal text fields limited
            // by the shared filter.
            if (poi.single) {
                deliveredToggle.setVisibility(View.VISIBLE);
                rejectedToggle.setVisibility(View.VISIBLE);
            } else {
                deliveredEdit.setVisibility(View.VISIBLE);
                rejectedEdit.setVisibility(View.VISIBLE);
                deliveredEdit.setFilters(new InputFilter[] {
                        DECIMAL_LIMIT_FILTER});
                rejectedEdit.setFilters(new InputFilter[] {
                        DECIMAL_LIMIT_FILTER});
            }
            // Plant items hide the rejected row entirely.
            if (poi.plant){
                rejectedRow.setVisibility(View.GONE);
            } else {
                rejectedRow.setVisibility(View.VISIBLE);
            }
            // The WBS spinner gets its adapter only when the WBS may be edited; bind follows the
            // same condition before touching the selection.
            if (!itemData.allowEdit || grnItem.isWbsLocked()) {
                wbsRow.setVisibility(View.GONE);
            } else {
                wbsSpinner.setAdapter(wbsAdapter);
            }
        }

        @Override
        public void onClick(View view) {
            // Read fresh on each click, so it is always the item's current split list.
            final ArrayList<SplitWbs> splitWbsList = itemData.grnItem.splitWbsArrayList;
            switch (view.getId()) {
                case R.id.grn_item_cost_head:
                    ((GrnItemDetailFragment) costHeadListener).showCostHeadPicker(-1);
                    break;

                case R.id.grn_item_cost_category:
                    ((GrnItemDetailFragment) costCategoryListener).showCostCategoryPicker(-1);
                    break;

                case R.id.split_wbs_button:
                    // Caps splits at six, matching the visibility rule for this button during
                    // bind.
                    if (splitWbsList.size() >= 6) {
                        return;
                    }

                    // The item's own WBS is cleared because, once split, each WBS is held by a
                    // split. The cast picks the setWbs overload that takes a Wbs.
                    grnItem.setWbs((Wbs) null);

                    // A new split starts with no WBS and zero quantity, so it adds nothing to the
                    // split total until edited.
                    splitWbsList.add(new SplitWbs(null, 0.0, "", ""));

                    // Re-handing the shared list and doing a full refresh makes the new card
                    // appear and also redraws row 0 so its split controls are updated.
                    setItems(splitWbsList);

                    notifyDataSetChanged();

                    if (splitAddedListener != null) {
                        GrnItemDetailFragment fragment = ((GrnItemDetailFragment) splitAddedListener);

                        // Scrolls the fragment's list toward its end so the new card comes into
                        // view.
                        fragment.splitCardsList.smoothScrollToPosition(fragment.splitCardsAdapter.getItemCount());
                        CommonUtils.hideKeyboard(fragment.getContext(), fragment.splitCardsList,true);
                    }
                    break;

                case R.id.prev_grn_item:
                    if (navigationListener != null) {
                        navigationListener.previousItem();
                    }
                    break;

                case R.id.next_grn_item:
                    if (navigationListener != null) {
                        navigationListener.nextItem();
                    }
                    break;
            }
        }

        /**
         * Returns true only for the description view, which consumes the long press; other views
         * fall through unhandled.
         */
        @Override
        public boolean onLongClick(View v) {
            boolean workDone = false;
            switch (v.getId()) {
                case R.id.grn_order_item_description:
                    String text = itemData.purchaseOrderItem.getFullDescription();
                    // The dialog receives the full description together with Boolean.TRUE.
                    dialogHelper.showDialog(
                            -7, -1,
                            new Object[] {text, Boolean.TRUE});
                    workDone = true;
                    break;

                default:
                    break;
            }
            return workDone;
        }

        /**
         * Writes the delivered quantity, then redraws the split cards. Example: with three splits,
         * rows 1 through 3 are notified; row 0 is left alone so the field being edited is not
         * rebound.
         */
        public TextWatcher deliveredWatcher = new BaseTextWatcher() {
            @Override
            public void onTextChanged(final String text) {
                double delivered = CommonUtils.parseDoubleOrZero(text);
                grnItem.quantityDelivered = delivered;

                ArrayList<SplitWbs> splitWbsList = grnItem.splitWbsArrayList;
                outerAdapter().notifyItemRangeChanged(1, splitWbsList.size());  // updates only the child views from 1 to size (end of list)
            }
        };

        /**
         * Shows the reason row only for a positive rejection and clears the stored reason when the
         * rejection is zero. It sends no notify calls.
         */
        public TextWatcher rejectedWatcher = new BaseTextWatcher() {
            @Override
            public void onTextChanged(final String text) {
                double rejected = CommonUtils.parseDoubleOrZero(text);
                grnItem.quantityRejected = rejected;

                rejectedReasonRow.setVisibility((rejected > 0.0) ? View.VISIBLE : View.GONE);
                if (rejected == 0.0) {
                    grnItem.exception = "";
                }
            }
        };

        /**
         * Copies the text as typed into the item, with no parsing.
         */
        public TextWatcher serialWatcher = new BaseTextWatcher() {
            @Override
            public void onTextChanged(final String text) {
                grnItem.serialNumber = text;
            }
        };

        public TextWatcher notesWatcher = new BaseTextWatcher() {
            @Override
            public void onTextChanged(final String text) {
                grnItem.notes = text;
            }
        };

        /**
         * Shared by the item card's reason and WBS spinners; the spinner that fired is identified
         * by its view id.
         */
        public AdapterView.OnItemSelectedListener spinnerListener
                = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (parent.getId()) {
                    case R.id.grn_order_item_rejected_reason:
                        RejectionReason rejectionReason = (RejectionReason) reasonSpinner.getSelectedItem();
                        // An empty code is stored when no reason is selected.
                        if (rejectionReason != null) {
                            grnItem.exception = rejectionReason.code;
                        } else {
                            grnItem.exception = "";
                        }
                        break;

                    case R.id.grn_order_item_wbs_code:
                        Wbs wbs = (Wbs) wbsSpinner.getSelectedItem();
                        // Position 0 of the WBS adapter clears the item's WBS instead of storing
                        // the first entry.
                        grnItem.setWbs((position == 0) ? null : wbs);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        /**
         * Checking fills in the delivered quantity and unchecking resets the quantities. A full
         * refresh follows because both the item card and every split card show values derived from
         * them.
         */
        public CompoundButton.OnCheckedChangeListener acceptAllListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton unused, boolean isChecked) {
                if (isChecked) {
                    itemData.grnItem.updateQuantityDelivered(context);
                } else {
                    itemData.grnItem.resetQuantities();
                }

                notifyDataSetChanged();
            }
        };

        /**
         * Single items count as exactly 1 or 0 delivered. The split cards are redrawn, as the
         * delivered watcher does.
         */
        public CompoundButton.OnCheckedChangeListener deliveredToggleListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                 grnItem.quantityDelivered = isChecked ? 1.0 : 0.0;
                ArrayList<SplitWbs> splitWbsList = grnItem.splitWbsArrayList;
                outerAdapter().notifyItemRangeChanged(1, splitWbsList.size());  // updates only the child views from 1 to size (end of list)
            }
        };

        /**
         * Single items count as exactly 1 or 0 rejected. Split cards are redrawn, then the reason
         * row's visibility and the stored reason are updated.
         */
        public CompoundButton.OnCheckedChangeListener rejectedToggleListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                grnItem.quantityRejected = isChecked ? 1.0 : 0.0;

                ArrayList<SplitWbs> splitWbsList = grnItem.splitWbsArrayList;
                outerAdapter().notifyItemRangeChanged(1, splitWbsList.size());  // updates only the child views from 1 to size (end of list)

                rejectedReasonRow.setVisibility((isChecked ? View.VISIBLE : View.GONE));
                // Unchecking drops the stored reason; checking takes the reason the spinner shows.
                RejectionReason selected = (RejectionReason) reasonSpinner.getSelectedItem();
                grnItem.exception = isChecked && selected != null ? selected.code : "";
            }
        };

        /**
         * Lets the anonymous listeners in this holder reach the enclosing adapter.
         */
        final SplitWbsCardsAdapter outerAdapter() {
            return SplitWbsCardsAdapter.this;
        }
    }

    /**
     * Rejects an edit when the resulting text would have more than one dot or more than eight
     * characters after the dot. Returning "" drops the insertion and null
     * accepts it unchanged. Example: "3.12345678" is accepted, while "3.123456789" is refused.
     */
    public static InputFilter DECIMAL_LIMIT_FILTER = new InputFilter() {
        @Override
        public CharSequence filter(
                CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {
            // Builds the text the field would hold after the edit by splicing the inserted range
            // into the current content, so pastes and replacements are checked the same way as
            // typed characters.
            String newInsertedText =
                    source.toString().substring(start, end);
            StringBuilder newText = new StringBuilder(dest.toString());
            newText.replace(
                    dstart, dend, newInsertedText);
            String regex = "\\.";
            // A limit of -1 keeps trailing empty parts, so "5." splits into two parts and parts[1]
            // is empty.
            String[] parts = newText.toString().split(regex, -1);
            // Example: "1.2.3" splits into three parts and is refused. "12" has one part and is
            // accepted.
            if ((parts.length > 2) || ((parts.length > 1) && (parts[1].length() > 8))) {
                return "";
            }
            return null;
        }};

}
