/*
 * Shows the items of the selected purchase order as a searchable list that can be grouped by WBS,
 * and starts a goods receipt from them. onAttach reads the selected header and builds the search
 * helper, which onCreate and the later callbacks need. onCreate takes the order number. Each
 * filter change runs loader 0, whose background work asks executeOperation for the rows, and
 * onLoadFinished swaps the cursor into the adapter. The create button sends requests 17 and 6, and
 * handleEvent applies their results.
 */
package com.belroren.mgrn.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;

import app.util.BaseCursorLoader;
import app.util.CommonUtils;
import app.util.ConfigResult;
import app.model.SearchConfig;
import app.model.SearchFilter;
import app.model.SearchCriteria;
import app.auth.ui.BaseDataFragment;
import app.auth.ui.BaseFragment;
import app.search.SearchHelper;
import app.search.SearchListener;
import app.ui.support.LoadingIndicator;
import app.adapters.PurchaseOrderItemAdapter;
import app.cache.PurchaseOrderColumns;

import com.coinsglobal.poreceipts.R;
import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.activity.GrnOrderItemListActivity;
import com.belroren.mgrn.activity.PurchaseOrderActivity;
import com.belroren.mgrn.model.PurchaseOrder;
import com.belroren.mgrn.model.PurchaseOrderHeader;
import com.belroren.mgrn.model.Wbs;

import java.util.ArrayList;

public class PurchaseOrderFragment extends BaseFragment<PurchaseOrderActivity> implements LoaderManager.LoaderCallbacks<Cursor>,
        PurchaseOrderItemAdapter.OnItemLongClickListener, View.OnClickListener, SearchListener {

    public PurchaseOrderItemAdapter adapter;
    public MgrnApplication application;
    public RecyclerView recyclerView;
    /**
     * Set only when state is restored, and cleared by the next filter change so that it does not
     * reload twice.
     */
    public boolean restoring;
    public int contractType;
    public String headerCode, orderNumber;
    public SearchHelper searchManager;
    public PurchaseOrder purchaseOrder;
    /**
     * Copied from the header. When set, a receipt can only start if the last availability answer
     * was true.
     */
    public boolean useWbs;
    public boolean wbsAvailable;
    public LoadingIndicator loadingIndicator;

    public PurchaseOrderFragment() {
    }

    @Override
    public boolean handleEvent(int type, int key, Object data) {
        boolean consumed = false;
        // Only events of type -2 are handled here. Key 17 records WBS availability. Key 6 opens
        // the receipt item list unless WBS is required and none is available. Anything not
        // consumed goes to the search helper.
        if (type == -2) {
            if (key == 6) {
                if (this.useWbs && !this.wbsAvailable) {
                    showDialog(-7, -1, getString(R.string.alert_wbses_not_available), Boolean.TRUE);
                } else {
                    // For key 6 the payload must be a list, or this cast throws.
                    ArrayList selectedItems = (ArrayList) data;
                    GrnOrderItemListActivity.startOrderItems(this.application, this, selectedItems);
                }
                consumed = true;
            } else if (key == 17) {
                // Unboxing: a null payload for key 17 throws.
                this.wbsAvailable = (Boolean) data;
                consumed = true;
            }
        }

        // Short-circuits, so the search helper sees only events this method did not consume.
        return consumed || searchManager.handleEvent(type, key, data);
    }

    @Override
    public void onSearchDismissed() {
        this.searchManager.setSearchVisible(false, recyclerView);
    }

    @Override
    public ConfigResult executeOperation(Object... params) {
        ConfigResult result = super.executeOperation(params);
        if (result == null) {
            result = this.searchManager.executeOperation(params);
        }
        return result;
    }

    @Override
    public void onFilterChanged(SearchCriteria criteria) {
        this.searchManager.setCriteria(criteria);
        this.searchManager.setSearchVisible(this.searchManager.searchVisible, recyclerView);
        if (this.restoring) {
            // The loader was already re-attached while restoring state; skip this one reload.
            this.restoring = false;
        } else {
            this.loadPurchaseOrders(true);
        }
    }

    /**
     * Both paths use loader id 0 and the current criteria. Restart throws away any running loader,
     * so new criteria take effect. Init reuses an existing loader with the arguments it was first
     * given.
     */
    public final void loadPurchaseOrders(boolean restart) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("searchCriteria", this.searchManager.criteria);
        if (restart) {
            this.getLoaderManager().restartLoader(0, arguments, this);
        } else {
            this.getLoaderManager().initLoader(0, arguments, this);
        }
    }

    @Override
    public void onSearchRefresh() {
        this.searchManager.setSearchVisible(true, recyclerView);
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        // On a fresh start only the spinner shows, and the first load waits for a filter change.
        // After a restore, initLoader re-attaches to the loader that survived.
        if (state == null) {
            this.loadingIndicator.showLoading();
        } else {
            this.restoring = true;
            this.loadPurchaseOrders(false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application must have a selected header, or reading its fields throws.
        this.application = (MgrnApplication) activity.getApplication();
        PurchaseOrderHeader header = this.application.getSelectedPurchaseOrderHeader();
        this.contractType = header.contractType;
        this.headerCode = header.code;
        this.useWbs = header.useWbs;
        // A single filter group with two choices, due today and overdue.
        SearchFilter[] conditions = new SearchFilter[1];
        SearchFilter filter = new SearchFilter("PO_ITEMS_FILTER");
        filter.addCondition("TODAY_FILTER_TYPE", this.getString(R.string.due_today));
        filter.addCondition("OVERDUE_FILTER_TYPE", this.getString(R.string.overdue));
        conditions[0] = filter;
        String wbsLabel = Wbs.getWbsLabel(this.getContext(), this.contractType);
        SearchConfig.Builder builder = new SearchConfig.Builder();
        builder.setGroupKeys("wbs_code");
        // Items are grouped by WBS, labelled with the contract type's WBS label.
        String[] groupLabels = {wbsLabel};
        CommonUtils.checkElements(groupLabels);
        builder.config.groupLabels = groupLabels;
        builder.setSortKeys("wbs_code");
        builder.setFilters(conditions);
        builder.setGroupTitle(R.string.category);
        // Grouping by WBS is on by default only when this configuration flag is true. Sorting by
        // wbs_code always applies.
        if (this.application.getConfigBoolean("GRNGROUPITEMSBYWBS", null)) {
            builder.setDefaultGroupKey("wbs_code");
        }

        // Built here because onCreate and onCreateView use the helper, and onAttach runs before
        // both.
        this.searchManager = new SearchHelper(this, 1L, builder.build());
        this.searchManager.onAttach(activity);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.purchase_order_create_grn) {
            // Does nothing unless a session is active.
            if (this.application.isSessionActive()) {
                // Request 17 goes before request 6. In handleEvent, key 17 sets wbsAvailable, which
                // the key 6 branch reads.
                this.showLoading(false, 17, this.headerCode);
                this.showLoading(true, 6, purchaseOrder);
            }
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        this.searchManager.onCreate(state);
        this.adapter = new PurchaseOrderItemAdapter(this.getContext());
        // The selected order must be non-null. Its number keys the loader and fills the title
        // view.
        this.purchaseOrder = this.application.getSelectedPurchaseOrder();
        this.orderNumber = this.purchaseOrder.number;
        this.loadingIndicator = LoadingIndicator.create(true);
        this.loadingIndicator.restoreState(state);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Shows the spinner on each new loader. The criteria come from the bundle that
        // loadPurchaseOrders built.
        this.loadingIndicator.showLoading();
        SearchCriteria criteria = args.getParcelable("searchCriteria");
        return new PurchaseOrderLoader(this, this.headerCode, this.orderNumber, criteria);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.searchManager.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.purchase_order, container, false);
        root.findViewById(R.id.purchase_order_create_grn).setOnClickListener(this);
        this.recyclerView = root.findViewById(R.id.purchase_order_cards);
        // Long clicks on items come back to this fragment.
        this.adapter.itemListener = this;
        TextView orderNumberView = root.findViewById(R.id.purchase_order_name);
        orderNumberView.setText(this.orderNumber);
        this.searchManager.setupList(recyclerView);
        // The indicator wraps the root so it can switch between loading, empty and the list.
        return this.loadingIndicator.wrap(root, recyclerView);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.searchManager.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return this.searchManager.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // These keys hold the indicator and search state, so they can be rebuilt after a restore.
        state.putBoolean("loading", this.loadingIndicator.loading);
        state.putBoolean("empty", this.loadingIndicator.empty);
        state.putBoolean(SearchHelper.STATE_VISIBLE, this.searchManager.searchVisible);
        state.putParcelable(SearchHelper.STATE_CRITERIA, this.searchManager.criteria);
    }

    @Override
    public ConfigResult unsupportedOperation(Object... arguments) {
        // Operations that are not supported go straight to the search helper.
        return this.searchManager.executeOperation(arguments);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        SearchCriteria criteria = ((PurchaseOrderLoader) loader).searchCriteria;
        // swapCursor hands back the previous cursor, which is closed here so it does not leak. A
        // null data cursor is still swapped in.
        Cursor oldCursor = adapter.swapCursor(data);
        if (oldCursor != null) {
            oldCursor.close();
        }

        String groupCriteria;
        // Groups by the chosen key's column. For example, criteria grouped on wbs_code give
        // "wbs_code". Null or empty criteria, or an empty group key, give "" and no grouping.
        if (criteria != null && !criteria.isEmpty() && !criteria.groupKey.isEmpty()) {
            groupCriteria = criteria.groupKey.column;
        } else {
            groupCriteria = "";
        }

        adapter.groupByField = groupCriteria;
        // The adapter is attached only once. Later loads just swap cursors.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(adapter);
        }

        int count = adapter.getItemCount();
        // A count of 0 shows the empty state instead of the list.
        this.loadingIndicator.setEmpty(count == 0);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    public static class PurchaseOrderLoader extends BaseCursorLoader {

        public final String number;
        public final BaseDataFragment fragment;
        public final String headerCode;
        public final SearchCriteria searchCriteria;

        public PurchaseOrderLoader(BaseDataFragment fragment, String headerCode, String number,
                                   SearchCriteria searchCriteria) {
            // Observes the order under the purchase orders URI, which the order syncs and GRN
            // submissions notify. The number is appended raw and escaped by Uri.Builder.
            super(fragment.getContext(), PurchaseOrderColumns.CONTENT_URI.buildUpon()
                            .appendPath(number).build());
            this.headerCode = headerCode;
            this.number = number;
            this.fragment = fragment;
            this.searchCriteria = searchCriteria;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = null;
            ConfigResult result = this.fragment.executeOperation(10, this.headerCode,
                    this.number, this.searchCriteria);
            if (result != null && !result.hasError()) {
                cursor = (Cursor) result.data;
            }

            return cursor;
        }
    }
}
