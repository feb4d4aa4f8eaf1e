/*
 * Binds GRN items to cards in a RecyclerView, showing each purchase order line's description,
 * accepted against ordered quantity, item type, WBS description, optional price and a delivery
 * status color. applyFilter may sort the held list by WBS, narrows it by search text and a
 * due-date filter, hands the result to the base adapter and then recounts the selection state.
 * Binding reads the base adapter's current list and shows a WBS header wherever the code changes
 * from the row above. The view holder handles taps, long taps and accept-all toggles by casting
 * the listener to the items fragment and calling into it.
 */
package app.adapters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import android.support.v7.widget.RecyclerView;

import app.model.SearchCriteria;
import app.mobile.commons.ui.BaseListAdapter;
import app.util.CommonUtils;

import app.blanket.orders.GrnOrderItemsFragment;

import com.coinsglobal.poreceipts.R;
import com.belroren.mcommons.widget.BaseCardView;
import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.model.GrnItem;
import com.belroren.mgrn.model.PurchaseOrderItem;
import com.belroren.mgrn.model.Wbs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

/**
 * An adapter for the items for a {@link app.blanket.orders.GrnOrderItemsFragment}.
 * <p>
 * Displays {@link GrnItem} objects.
 */
public class GrnOrderAdapter extends BaseListAdapter {

    /** A Context to perform UI operations. */
    public Context context;

    /** The items to display. */
    public ArrayList<GrnItem> items;

    /** Interface to callback to the fragment. */
    public GrnOrderListener listener;

    /** Label for Plant items. */
    public final String plantLabel;

    /** Label for non-plant items. */
    public final String otherPlantLabel;

    /** The position of the active item - to be highlighted. */
    public int activePosition = -1;

    /** Whether the active item is highlighted. */
    public boolean highlightActive = false;

    /** Label for the WBS prefix. */
    public String wbsLabel;

    /** Flag to show group headers by WBS. */
    public boolean groupByWbs;

    /**
     * Number of rows whose accept-all toggle is on; rebuilt by updateSelectAllState and moved by
     * one on each toggle change.
     */
    public int selectedCount;
    /**
     * True when selectedCount equals the item count, so an empty list counts as all selected (0 ==
     * 0).
     */
    public boolean allSelected;

    /**
     * The list kept in items is the unfiltered source that applyFilter reads, while the same list
     * passed to super is what is displayed until the first filter; the WBS label is resolved once
     * for the project.
     */
    public GrnOrderAdapter(Context context, ArrayList<GrnItem> items, String plantLabel,
                           String otherPlantLabel, int projectId) {
        super(items);

        this.context = context;
        this.items = items;

        this.plantLabel = plantLabel;
        this.otherPlantLabel = otherPlantLabel;
        wbsLabel = Wbs.getWbsLabel(context, projectId);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.grn_order_list_item, parent, false);
        return new GrnOrderViewHolder(v);
    }

    /**
     * The displayed list can only be replaced through applyFilter, which calls super.setItems
     * directly, so this override always throws.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void setItems(Collection items) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final GrnOrderViewHolder vh = (GrnOrderViewHolder) holder;

        // Reset the listeners since they are reused for recycled items.
        vh.card.setOnClickListener(null);
        vh.card.setOnLongClickListener(null);
        vh.acceptAllToggle.setOnCheckedChangeListener(null);

        final GrnItem item = (GrnItem) getItem(position);

        PurchaseOrderItem poItem = item.purchaseOrderItem;
        // The application decides from the alternative factor and unit whether quantities show in
        // the alternative delivery unit; both branches use the same format and differ only in the
        // unit shown.
        boolean useAltDelivery = ((MgrnApplication) context.getApplicationContext())
                .usesAltDeliveryQty(poItem.altDeliveryQtyFactor, poItem.altDeliveryUnitOfQty);

        vh.description.setText(poItem.getFullDescription());

        String quantity;

        if (useAltDelivery) {
            quantity = context.getString(R.string.order_item_quantity_with_unit,
                    PurchaseOrderItem.formatTrimmed(item.getQuantityAccepted()), poItem.altDeliveryUnitOfQty,
                    PurchaseOrderItem.formatTrimmed(poItem.getConvertedQuantity(context)), poItem.altDeliveryUnitOfQty);
        } else {
            quantity = context.getString(R.string.order_item_quantity_with_unit,
                    PurchaseOrderItem.formatTrimmed(item.getQuantityAccepted()), poItem.uoq,
                    PurchaseOrderItem.formatTrimmed(poItem.getConvertedQuantity(context)), poItem.uoq);
        }

        vh.quantity.setText(quantity);
        vh.itemNumber.setText(poItem.itemNumber.trim());
        vh.itemType.setText(poItem.plant? plantLabel: otherPlantLabel);

        String wbsCode = item.wbsCode;
        Wbs wbs = item.wbs;
        if (wbs != null) {
            vh.wbsText.setText(wbs.description);
        } else {
            vh.wbsText.setText(null);
        }

        // Any delivered quantity above zero makes the status green; zero or less leaves it blue.
        boolean orderHasDelivery = item.quantityDelivered > 0;
        if (orderHasDelivery) {
            // The order is being delivered.
            vh.card.setStatusColorResource(R.color.coins_card_green);
        } else {
            // The order is being received.
            vh.card.setStatusColorResource(R.color.coins_card_blue);
        }

        // The background is set only while highlighting is on; otherwise the card's background is
        // left untouched.
        if (highlightActive) {
            boolean isActiveCard = position == activePosition;
            vh.card.setCardBackgroundColorResource(isActiveCard? R.color.coins_active_background:
                    R.color.coins_white);
        }

        // Because the change listener was removed above, this setChecked does not run
        // onCheckedChanged, so binding never alters quantities or selectedCount.
        vh.acceptAllToggle.setChecked(item.isFullyDelivered(context));

        // Determine if the group header should display
        boolean showGroupHeader = false;
        // Codes are compared ignoring case with the row above in display order, so codes "A1",
        // "a1", "B2" give headers on rows 0 and 2 only; equal codes share one header only when
        // they are adjacent.
        if (groupByWbs) {
            if (position == 0) {
                // Always display for the first item.
                showGroupHeader = true;
            } else {
                GrnItem previous = (GrnItem) getItem(position - 1);
                // Only display the group header if the previous item has a different group.
                showGroupHeader = !wbsCode.equalsIgnoreCase(previous.wbsCode);
            }
        }

        if (showGroupHeader) {
            vh.groupHeader.setVisibility(View.VISIBLE);
            vh.groupHeader.setText(context.getString(R.string.wbs_group_label,
                    wbsLabel, wbsCode));

        } else {
            vh.groupHeader.setVisibility(View.GONE);
        }

        // Set the price row as visible per settings.
        if (((MgrnApplication) context.getApplicationContext()).isShowPoLinePrice()) {
            vh.priceRow.setVisibility(View.VISIBLE);
            vh.price.setText(PurchaseOrderItem.decimalFormat.format(poItem.price));
        } else {
            vh.priceRow.setVisibility(View.GONE);
        }

        // Listeners are attached only after every view state is set, so none of the setup above
        // triggers a callback.
        vh.card.setOnClickListener(vh);
        vh.card.setOnLongClickListener(vh);
        vh.acceptAllToggle.setOnCheckedChangeListener(vh);
    }

    /**
     * View holder for {@link GrnOrderAdapter}.
     */
    public class GrnOrderViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener,
            CompoundButton.OnCheckedChangeListener {

        public final BaseCardView card;
        public final ToggleButton acceptAllToggle;

        public final TextView description, quantity, itemNumber,
                itemType, wbsText;
        public final TextView groupHeader, price;
        public final View priceRow;

        public GrnOrderViewHolder(View v) {
            super(v);

            card = (BaseCardView) v.findViewById(R.id.grn_order_item_card);
            acceptAllToggle = (ToggleButton) v.findViewById(R.id.grn_order_item_accept_all_button);

            description = (TextView) v.findViewById(R.id.grn_order_item_description);
            quantity = (TextView) v.findViewById(R.id.grn_order_item_quantity);
            wbsText = (TextView) v.findViewById(R.id.grn_order_item_wbs);
            itemNumber = (TextView) v.findViewById(R.id.grn_order_item_number);
            itemType = (TextView) v.findViewById(R.id.grn_order_item_type);
            groupHeader = (TextView) v.findViewById(R.id.grn_item_group_header);
            priceRow = v.findViewById(R.id.purchase_order_item_price_row);
            price = (TextView) v.findViewById(R.id.purchase_order_item_price);
        }

        @Override
        public void onClick(View v) {
            // Only card taps act, and only with a listener; the adapter position refers to the
            // displayed list, so indexOf finds the same item in the fragment's grnItems to give
            // the callback its index there.
            if (listener != null) {
                if (v.getId() == R.id.grn_order_item_card) {
                    // Select the item.
                    final int position = getAdapterPosition();
                    GrnOrderItemsFragment fragment = (GrnOrderItemsFragment) listener;
                    int index = fragment.actions.grnItems.indexOf(fragment.adapter.getItem(position));
                    boolean shouldSelect = fragment.callbacks.onItemSelected(index);

                    // Autoscroll to the selected item.
                    if (shouldSelect) {
                        fragment.itemsList.smoothScrollToPosition(position);
                    } else {
                        fragment.saveSupplierReference();
                    }

                    // Check if a card should be highlighted.
                    if (shouldSelect && highlightActive) {
                        // The previously active card is redrawn to drop its highlight; -1 means no
                        // card was active yet.
                        if (activePosition != -1) {
                            GrnOrderAdapter.this.notifyItemChanged(activePosition);
                        }
                        activePosition = position;
                        GrnOrderAdapter.this.notifyItemChanged(activePosition);
                    }
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            boolean handled = false;
            // A long press shows the item's full description and is consumed only when a listener
            // exists; otherwise false lets it pass on.
            if (listener != null) {
                final int position = getAdapterPosition();
                GrnOrderItemsFragment fragment = (GrnOrderItemsFragment) listener;
                GrnItem item = (GrnItem) fragment.adapter.getItem(position);
                fragment.showDialog(-7, -1,
                        item.purchaseOrderItem.getFullDescription(), true);

                handled = true;
            }

            return handled;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            // With three rows, two toggled on, switching the third on gives selectedCount 3, and 3
            // == getItemCount() sets allSelected.
            selectedCount += checked ? 1 : -1;
            allSelected = selectedCount == getItemCount();

            if (listener != null) {
                final int position = getAdapterPosition();
                GrnOrderItemsFragment fragment = (GrnOrderItemsFragment) listener;
                GrnItem item = (GrnItem) fragment.adapter.getItem(position);
                // Checking fills the delivered quantity and unchecking resets it; the row is then
                // redrawn so its quantity text and color follow, and the fragment updates its
                // toggle and is told the items changed.
                if (checked) {
                    item.updateQuantityDelivered(fragment.getContext());
                } else {
                    item.resetQuantities();
                }

                fragment.adapter.notifyItemRangeChanged(position, 1);
                fragment.updateAcceptAllToggle();
                fragment.callbacks.onItemsChanged();
            }
        }
    }

    /** Applies the specified filter. */
    public void applyFilter(SearchCriteria filter) {
        // Sorting happens in place on the source list, so the held items stay reordered even after
        // the filter is cleared; it runs only when the group column is "wbs_code", in the
        // direction its ascending flag gives.
        ArrayList<GrnItem> unfilteredItems = items;
        SearchCriteria.SortKey sort = filter.groupKey;
        if ("wbs_code".equals(sort.column)) {
            Collections.sort(unfilteredItems,
                    new GrnItem.WbsComparator(sort.ascending));
        }

        final String searchFilter = filter.searchText.toLowerCase();
        // Stays empty when the criteria have no filters; getFilterValue may return null, which
        // both checks below treat like empty.
        String dueDateFilter = "";
        if (filter.hasFilters()) {
            dueDateFilter = filter.getFilterValue("GRN_ITEMS_FILTER");
        }
        final Date now = new Date();

        ArrayList<GrnItem> filteredGrnItems;

        // With no search text and no due-date filter, the source list itself is displayed rather
        // than a copy.
        if (searchFilter.isEmpty()
                && (dueDateFilter == null || dueDateFilter.isEmpty())) {
            filteredGrnItems = unfilteredItems;
        } else {
            // Filter the list.
            final int size = unfilteredItems.size();
            // Sized to the source, the most items the filter can keep.
            filteredGrnItems = new ArrayList<>(size);

            for (int i = 0; i < size; ++i) {
                GrnItem grnItem = unfilteredItems.get(i);
                PurchaseOrderItem poItem = grnItem.purchaseOrderItem;
                // Search text is lowercased once and matched as a substring of the lowercased item
                // number or description.
                if (searchFilter.isEmpty()
                        || poItem.itemNumber.toLowerCase().contains(searchFilter)
                        || poItem.itemDescription.toLowerCase().contains(searchFilter)) {
                    // Apply the due date filter.

                    if (!TextUtils.isEmpty(dueDateFilter)) {
                        Date dueDate = poItem.dueDate;
                        // Any due-date value other than these two types keeps no items at all.
                        if (dueDateFilter.equalsIgnoreCase("TODAY_FILTER_TYPE")
                                && CommonUtils.isSameDay(dueDate)) {
                            filteredGrnItems.add(grnItem);
                        } else if (dueDateFilter
                                .equalsIgnoreCase("OVERDUE_FILTER_TYPE")
                                && !CommonUtils.isSameDay(dueDate)
                                && !dueDate.after(now)) {
                            filteredGrnItems.add(grnItem);
                        }

                    } else {
                        filteredGrnItems.add(grnItem);
                    }
                }
            }
        }
        super.setItems(filteredGrnItems);

        // Grouping follows whether any group key is set, regardless of which column it names.
        groupByWbs = !filter.groupKey.isEmpty();
        // Counts depend on the displayed rows, so they are rebuilt after the list changes.
        updateSelectAllState();
    }


    /**
     * Saves the selection state of the adapter, parcellable.
     */
    public static class SelectionState implements Parcelable {
        /**
         * Written as one byte, 1 or 0.
         */
        public final boolean selected;
        public final int count;

        public SelectionState(boolean selected, int count) {
            this.selected = selected;
            this.count = count;
        }

        public static final Parcelable.Creator<SelectionState> CREATOR
                = new Parcelable.Creator<SelectionState>() {
            @Override
            public SelectionState createFromParcel(Parcel in) {
                return new SelectionState(in);
            }

            @Override
            public SelectionState[] newArray(int size) {
                return new SelectionState[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Fields are written selected then count; the Parcel constructor reads them in that
            // same order, which both sides must keep.
            dest.writeByte((byte) (selected ? 1 : 0));
            dest.writeInt(count);
        }

        public SelectionState (Parcel in) {
            selected = (in.readByte() != 0);
            count = in.readInt();
        }
    }

    /** The callback interface for the GRN order item list. */
    public interface GrnOrderListener {
    }

    /**
     * Makes the card at the position the highlighted active one and redraws it and the card that
     * was active before.
     */
    public void selectPosition(int position) {
        // The old position is saved before being overwritten so both the old and the new card are
        // redrawn.
        int previous = activePosition;
        activePosition = position;
        if (previous != -1) {
            notifyItemChanged(previous);
        }
        notifyItemChanged(position);
    }

    /**
     * Walks the displayed rows counting fully delivered ones; five rows with three delivered give
     * selectedCount 3 and allSelected false.
     */
    public void updateSelectAllState() {
        allSelected = false;
        selectedCount = 0;

        final int itemCount = getItemCount();
        for (int i = 0; i < itemCount; i++) {
            GrnItem grnItem = (GrnItem) getItem(i);
            grnItem.isFullyDelivered(context);

            if (grnItem.isFullyDelivered(context)) {
                // Count the fully delivered items.
                selectedCount++;
            }
        }

        allSelected = (itemCount == selectedCount);
    }
}
