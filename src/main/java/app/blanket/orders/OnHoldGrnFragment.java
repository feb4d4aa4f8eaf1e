/*
 * Shows the session user's on-hold goods receipts as cards and lets each one be resumed or sent
 * through a dialog. Loader 0 builds an OnHoldGrnLoader, and its joined cursor reaches
 * OnHoldGrnAdapter through showCursor. Each card carries an OnHoldGrnTag that onClick reads. A
 * click stores the receipt's history id in selectedGrnId and then either opens a dialog under
 * source -7, event 1, or requests event 12. handleEvent answers both. A dialog param of "OK" runs
 * async task 13 for the stored id. A loaded GoodsReceiptBundle is copied into the application's
 * GrnActions before GrnOrderItemListActivity opens.
 */
package app.blanket.orders;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;

import app.auth.ui.BaseActivity;
import app.auth.ui.BaseFragment;
import app.mobile.commons.adapters.BaseCursorAdapter;
import app.util.BaseCursorLoader;
import app.cache.CacheHelper;
import app.ui.support.LoadingIndicator;
import app.grn.model.GoodsReceiptBundle;
import app.cache.SubmittedGrnColumns;

import com.coinsglobal.poreceipts.R;
import com.belroren.mcommons.model.User;
import com.belroren.mcommons.widget.BaseCardView;
import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.activity.GrnOrderItemListActivity;
import com.belroren.mgrn.activity.MainActivity;
import com.belroren.mgrn.controller.datahandling.GrnActions;
import com.belroren.mgrn.controller.datahandling.MgrnSession;
import com.belroren.mgrn.model.GrnItem;
import com.belroren.mgrn.model.GrnPhoto;
import com.belroren.mgrn.model.GrnSignature;
import com.belroren.mgrn.model.PurchaseOrderHeaderType;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lists the on-hold goods receipts of the session user.
 */
public class OnHoldGrnFragment extends BaseFragment<MainActivity> implements
        View.OnClickListener, LoaderManager.LoaderCallbacks
{
    /**
     * Created in onCreate, but attached to cardList only when showCursor receives the first
     * cursor.
     */
    public OnHoldGrnAdapter adapter;
    public RecyclerView cardList;
    public MgrnApplication app;
    /**
     * Wraps the card list in onCreateView and shows the loading and empty states; its flags are
     * saved in onSaveInstanceState.
     */
    public LoadingIndicator stateHelper;
    /**
     * History id of the card last clicked. handleEvent passes it to task 13 on an "OK" answer and
     * resets it to 0 after any dialog answer.
     */
    public long selectedGrnId;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // data is the cursor returned by OnHoldGrnLoader.loadInBackground.
        showCursor((Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
        // Drops the adapter's cursor when the loader discards its data, so no card keeps reading
        // from it.
        adapter.changeCursor(null);
    }

    public void showCursor(Cursor cursor)
    {
        // swapCursor hands back the replaced cursor instead of closing it, so it is closed here;
        // the first call returns null.
        Cursor oldCursor = adapter.swapCursor(cursor);
        if (oldCursor != null)
            oldCursor.close();
        // The adapter is attached on the first result only, so the list is never shown without
        // data.
        if (cardList.getAdapter() == null)
            cardList.setAdapter(adapter);
        int count = adapter.getItemCount();
        // Example: a cursor with 0 rows calls setEmpty(true), and one with 3 rows calls
        // setEmpty(false).
        stateHelper.setEmpty(count == 0);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loading state is shown before initLoader. With id 0, an existing loader is reused
        // after recreation and its last cursor is delivered again; otherwise onCreateLoader builds
        // a new one.
        stateHelper.showLoading();
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean handleEvent(int source, int event, Object param) {
        // (-7, 1) is the pair passed by every showDialog call in this class, so the answer to any
        // of its dialogs lands here. Only a param of "OK" runs task 13, with the stored id and
        // TRUE. Any answer then clears selectedGrnId, so a later dialog cannot act on an old card.
        if (source == -7 && event == 1)
        {
            if ("OK".equals(param))
            {
                Object[] params = new Object[] { 13, selectedGrnId, Boolean.TRUE };
                BaseActivity activity = this.host;
                // runAsyncTask needs the host; without one, reportMissingActivity is called and
                // nothing runs.
                if (activity != null)
                    activity.runAsyncTask(this, params);
                else
                    reportMissingActivity("saveData");
            }
            selectedGrnId = 0;
            return true;
        }
        else if (source == -2 && event == 12)
        {
            // Event 12 carries the GoodsReceiptBundle requested by showLoading(true, 12, historyId) in
            // onClick.
            GoodsReceiptBundle data = (GoodsReceiptBundle) param;
            // The bundle counts as empty only when all five parts are null. The user then gets the
            // not-possible-to-resume dialog, and its "OK" answer goes through the branch above
            // with the id that onClick stored.
            boolean isEmpty = data.header == null
                    && data.purchaseOrder == null
                    && data.receiptHeader == null
                    && data.photos == null
                    && data.items == null;
            if (isEmpty)
            {
                showDialog(-7, 1, getString(R.string.not_possible_to_resume_onhold_grn), Boolean.FALSE, Boolean.TRUE);
            }
            else
            {
                // Unlike the dialog branch, this runs task 13 with the receipt header's id and
                // FALSE before the receipt is reopened.
                Object[] params = new Object[]{13, data.receiptHeader.id, Boolean.FALSE};
                BaseActivity activity = this.host;
                if (activity != null)
                    activity.runAsyncTask(this, params);
                else
                    reportMissingActivity("saveData");
                // host is cast to MainActivity to reach the MgrnApplication that holds the
                // selected header, the selected order and the session GrnActions.
                MgrnApplication application = (MgrnApplication)(((MainActivity)this.host).getApplication());
                // Set the selected purchase order and purchase order header and initialize grn actions
                application.setSelectedPurchaseOrderHeader(data.header);
                application.setSelectedPurchaseOrder(data.purchaseOrder);
                // A new GrnActions, built from the purchase order and the receipt's delivery date,
                // replaces the session's; the values below are copied onto the instance that
                // getGrnActions returns.
                application.session.setGrnActions(new GrnActions(
                        data.purchaseOrder,
                        data.receiptHeader.deliveryDate
                ));
                GrnActions actions = application.getGrnActions();
                // Copy the on-hold receipt into the actions, reporting each changed value
                long historyId = data.receiptHeader.id;
                // notifyChanged runs once for each field that differs, so unchanged fields raise no
                // notification.
                if (actions.grnHistoryId != historyId) {
                    actions.grnHistoryId = historyId;
                    actions.notifyChanged();
                }
                Date deliveryDate = data.receiptHeader.deliveryDate;
                if (!MgrnSession.isEqual(actions.deliveryDate, deliveryDate)) {
                    actions.deliveryDate = deliveryDate;
                    actions.notifyChanged();
                }
                String notes = data.receiptHeader.notes;
                if (!MgrnSession.isEqual(actions.notes, notes)) {
                    actions.notes = notes;
                    actions.notifyChanged();
                }
                String unorderedGoods = data.receiptHeader.unorderedGoods;
                if (!MgrnSession.isEqual(actions.unorderedGoods, unorderedGoods)) {
                    actions.unorderedGoods = unorderedGoods;
                    actions.notifyChanged();
                }
                String orderName = data.receiptHeader.orderName;
                if (!MgrnSession.isEqual(actions.orderName, orderName)) {
                    actions.orderName = orderName;
                    actions.notifyChanged();
                }
                String orderNumber = data.receiptHeader.orderNumber;
                if (!MgrnSession.isEqual(actions.orderNumber, orderNumber)) {
                    actions.orderNumber = orderNumber;
                    actions.notifyChanged();
                }
                // The supplier reference goes through its setter, outside the compare-and-notify
                // pattern used for the other fields.
                actions.setSupplierReference(data.receiptHeader.supplierReference);
                String accountNumber = data.receiptHeader.accountNumber;
                if (!MgrnSession.isEqual(actions.accountNumber, accountNumber)) {
                    actions.accountNumber = accountNumber;
                    actions.notifyChanged();
                }
                GrnSignature signature = data.signature;
                if (!MgrnSession.isEqual(actions.signature, signature)) {
                    actions.signature = signature;
                    actions.notifyChanged();
                }
                // The photo and item lists are cast to ArrayList and assigned by reference, so
                // actions shares the bundle's lists.
                ArrayList<GrnPhoto> photos = (ArrayList) data.photos;
                if (!MgrnSession.isEqual(actions.photos, photos)) {
                    actions.photos = photos;
                    actions.notifyChanged();
                }
                ArrayList<GrnItem> items = (ArrayList) data.items;
                if (!MgrnSession.isEqual(actions.grnItems, items)) {
                    actions.grnItems = items;
                    actions.notifyChanged();
                }
                // Open GrnOrderItemListActivity
                Intent intent = new Intent(getContext(), GrnOrderItemListActivity.class);
                intent.putExtra("from_on_hold", true);
                ((BaseActivity)getContext()).startActivity(intent);
            }
            // Event 12 is consumed whether or not the receipt could be reopened.
            return true;
        }
        // Any other source and event pair is left for the caller.
        return false;
    }

    /**
     * Binds one row of the on-hold cursor to a card. Column indices are cached by
     * refreshColumnIndices so that binding reads by index. Each card's root and delete button
     * carry an OnHoldGrnTag for onClick.
     */
    public static class OnHoldGrnAdapter extends BaseCursorAdapter {
        public int historyIdColumn;
        public int headerCodeColumn;
        public int orderNumberColumn;
        public int orderNameColumn;
        public int supplierReferenceColumn;
        public int deliveryDateColumn;
        public int typeColumn;
        public int unavailableColumn;

        /**
         * The date format follows the device's locale settings. The two colours mark cards whose
         * purchase order is available or unavailable.
         */
        public final DateFormat dateFormat;
        public final int availableColor;
        public final int unavailableColor;
        /**
         * The fragment itself; every view holder registers it on both the item and its delete
         * button.
         */
        public View.OnClickListener clickListener;
        public MgrnApplication app;

        public OnHoldGrnAdapter(MgrnApplication app, Context context, View.OnClickListener clickListener) {
            super(context, null);
            this.app = app;
            this.clickListener = clickListener;
            this.dateFormat = android.text.format.DateFormat.getDateFormat(context);
            this.availableColor = ContextCompat.getColor(context, R.color.coins_card_blue);
            this.unavailableColor = context.getColor(R.color.coins_card_gray);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(this.context);
            View view = layoutInflater.inflate(R.layout.on_hold_grn_item , parent, false);
            return new OnHoldGrnViewHolder(view, clickListener);
        }

        @Override
        public void refreshColumnIndices()
        {
            // Indices are refreshed only when a cursor is present; getColumnIndex gives -1 for a
            // missing name. These names must match the column names produced by OnHoldGrnLoader's
            // projection.
            super.refreshColumnIndices();
            if (this.cursor != null)
            {
                this.historyIdColumn = this.cursor.getColumnIndex("GRN_History__id");
                this.headerCodeColumn = this.cursor.getColumnIndex("GRN_History_header_code");
                this.orderNumberColumn = this.cursor.getColumnIndex("GRN_History_order_number");
                this.orderNameColumn = this.cursor.getColumnIndex("GRN_History_order_name");
                this.supplierReferenceColumn = this.cursor.getColumnIndex("GRN_History_supplier_reference");
                this.deliveryDateColumn = this.cursor.getColumnIndex("GRN_History_delivery_date");
                this.typeColumn = this.cursor.getColumnIndex("GRN_History_type");
                // Comes from the left-joined purchase order, so it is null when no matching order
                // row exists.
                this.unavailableColumn = this.cursor.getColumnIndex("Purchase_Orders_unavailable");
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos, Cursor cursor)
        {
            OnHoldGrnViewHolder vh = (OnHoldGrnViewHolder) viewHolder;
            app.getCapitalizedString("jc contract", R.string.contract);
            // Null or any positive value counts as unavailable: no joined order (null) gives true,
            // 0 gives false and 1 gives true. The flag picks the card colour and travels in the
            // tag, so onClick shows the not-available dialog instead of loading.
            boolean unavailable = cursor.isNull(unavailableColumn) || cursor.getInt(unavailableColumn) > 0;
            // Both views get a tag with the same history id and flag, so a click on either the
            // card or its delete button identifies the row.
            vh.root.setTag(new OnHoldGrnTag(cursor.getLong(historyIdColumn), unavailable));
            vh.deleteButton.setTag(new OnHoldGrnTag(cursor.getLong(historyIdColumn), unavailable));
            vh.card.setStatusColor(cursor.isNull(unavailableColumn) || cursor.getInt(unavailableColumn) > 0
                    ? unavailableColor
                    : availableColor);

            // The type code column maps to a PurchaseOrderHeaderType, whose label is resolved
            // through app.
            PurchaseOrderHeaderType type = PurchaseOrderHeaderType.fromTypeCode(cursor.getString(typeColumn));
            String headerLabel = type.getTypeLabel(app);
            vh.headerLabel.setText(headerLabel);

            vh.contractText.setText(cursor.getString(headerCodeColumn));
            vh.orderNumberText.setText(cursor.getString(orderNumberColumn));
            vh.supplierText.setText(cursor.getString(orderNameColumn));

            vh.supplierLabel.setText(app.getCapitalizedString("pl supplier", R.string.supplier));

            vh.receiptNumberText.setText(cursor.getString(supplierReferenceColumn));
            // A null date leaves the text empty. Otherwise the stored long is read as milliseconds
            // since the epoch by new Date(long) and formatted with the locale date format.
            if (cursor.isNull(deliveryDateColumn))
            {
                vh.deliveryDateText.setText("");
            }
            else {
                long timestamp = cursor.getLong(deliveryDateColumn);
                Date deliveryDate = new Date(timestamp);
                vh.deliveryDateText.setText(dateFormat.format(deliveryDate));
            }

        }
    }

    /**
     * View tag pairing a GRN_History id with its purchase order's unavailable flag;
     * onBindViewHolder sets it and onClick reads it.
     */
    public static class OnHoldGrnTag
    {
        public long historyId;
        public boolean unavailable;

        public OnHoldGrnTag(long historyId, boolean unavailable)
        {
            this.historyId = historyId;
            this.unavailable = unavailable;
        }
    }

    public static class OnHoldGrnViewHolder extends RecyclerView.ViewHolder
    {
        public final View root;
        public final BaseCardView card;
        public final TextView contractText;
        public final TextView headerLabel;
        public final TextView orderNumberText;
        public final TextView supplierText;
        public final TextView supplierLabel;
        public final TextView receiptNumberText;
        public final TextView deliveryDateText;
        public final View deleteButton;


        /**
         * The whole item and its delete button report to the same listener, and onClick tells them
         * apart by view id.
         */
        public OnHoldGrnViewHolder(View itemView, View.OnClickListener clickListener)
        {
            super(itemView);
            itemView.setOnClickListener(clickListener);
            this.root = itemView;
            // The card is found under R.id.on_hold_grn_item, which is the id onClick matches for
            // item clicks.
            this.card = (BaseCardView) itemView.findViewById(R.id.on_hold_grn_item);
            this.contractText = (TextView) itemView.findViewById(R.id.on_hold_contract);
            this.headerLabel = itemView.findViewById(R.id.purchase_order_header_label);
            this.orderNumberText = (TextView) itemView.findViewById(R.id.on_hold_order_number);
            this.supplierText = (TextView) itemView.findViewById(R.id.on_hold_supplier);
            this.supplierLabel = itemView.findViewById(R.id.supplier_label);
            this.receiptNumberText = (TextView) itemView.findViewById(R.id.on_hold_receipt_number);
            this.deliveryDateText = (TextView) itemView.findViewById(R.id.on_hold_delivery_date);
            this.deleteButton = itemView.findViewById(R.id.grn_delete);
            this.deleteButton.setOnClickListener(clickListener);

        }
    }

    /**
     * Runs the on-hold query for one user off the main thread and returns the raw cursor.
     */
    public static class OnHoldGrnLoader extends BaseCursorLoader {
        public final User user;

        public OnHoldGrnLoader(Context context, User user) {
            // CONTENT_URI goes to the base loader; the query itself goes straight to the cache
            // database.
            super(context, SubmittedGrnColumns.CONTENT_URI);
            this.user = user;
        }

        @Override
        public Cursor loadInBackground() {
            CacheHelper helper = CacheHelper.getInstance(getContext());
            final String domain = user.domain;
            final int kco = user.kco;
            final String userId = user.id;

            // The join string is passed as the table argument, which SQLiteDatabase places in the
            // FROM clause. A LEFT JOIN keeps receipts that have no matching purchase order; their
            // Purchase_Orders columns are null, and the adapter shows them as unavailable.
            final String sql = "GRN_History LEFT JOIN Purchase_Orders ON "
                    + "(Purchase_Orders.domain = GRN_History.domain "
                    + "AND Purchase_Orders.kco = GRN_History.kco "
                    + "AND Purchase_Orders.order_number = GRN_History.order_number)";
            // Rows are limited to the user's domain, kco and id and to on_hold=1, with no
            // ordering. kco is bound as text through String.valueOf.
            return helper.db.query(
                    sql,
                    SubmittedGrnColumns.ALIASED_COLUMNS,
                    "GRN_History.domain=? AND GRN_History.kco=? AND GRN_History.user_id =? AND GRN_History.on_hold=1",
                    new String[]{domain, String.valueOf(kco), userId},
                    null,
                    null,
                    null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The application and the adapter are made here, before onCreateView and onActivityCreated
        // use them. The fragment is the click listener for every card.
        app = (MgrnApplication) getActivity().getApplication();
        adapter = new OnHoldGrnAdapter(app, getContext(), this);
        stateHelper = LoadingIndicator.create(true);
        // savedInstanceState is null on a first creation; the loading and empty flags it may hold
        // are written in onSaveInstanceState.
        stateHelper.restoreState(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The loader is bound to the session user at creation, and initLoader keeps reusing it, so
        // that user stays in effect while the loader lives.
        return new OnHoldGrnLoader(host, app.getSessionUser());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.on_hold_grn_fragment, container, false);
        cardList = (RecyclerView) view.findViewById(R.id.on_hold_grns_cards);
        // Returns the indicator's wrapper around the inflated layout and card list, not the layout
        // itself.
        return stateHelper.wrap(view, cardList);
    }

    @Override
    public void onClick(View v)
    {
        // Both branches read the OnHoldGrnTag set in onBindViewHolder.
        switch (v.getId())
        {
            case R.id.on_hold_grn_item:
                // An unavailable order skips loading: the dialog opens, and an "OK" answer sends
                // the stored id to task 13 in handleEvent.
                if (((OnHoldGrnTag)v.getTag()).unavailable) {
                    this.selectedGrnId = ((OnHoldGrnTag) v.getTag()).historyId;
                    showDialog(-7, 1, getString(R.string.po_is_not_available), Boolean.FALSE, Boolean.TRUE);
                } else {
                    // Resume On Hold GRN. The receipt is kept selected for the delete offered
                    // when it cannot be resumed.
                    this.selectedGrnId = ((OnHoldGrnTag) v.getTag()).historyId;
                    // historyId is the param of the event 12 request, and handleEvent receives the
                    // resulting bundle.
                    showLoading(true, 12, ((OnHoldGrnTag) v.getTag()).historyId);
                }
                break;
            case R.id.grn_delete:
                // The delete button only stores the id and opens the dialog; handleEvent acts on
                // an "OK" answer.
                this.selectedGrnId = ((OnHoldGrnTag)v.getTag()).historyId;
                showDialog(-7, 1, getString(R.string.delete_receipt_confirmation), Boolean.FALSE, Boolean.TRUE);
                break;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("loading", this.stateHelper.loading);
        outState.putBoolean("empty", this.stateHelper.empty);
    }
}
