/*
 * Shows one tab of purchase orders for the application's selected header, filtered by the tab's
 * filter text and by search criteria shared with sibling tabs. The fragment lives under a
 * PurchaseOrdersFragment2 parent: it joins the parent's listeners list in onCreate, leaves it in
 * onDetach, and drives the parent's blanketPoButton. Loads go through loadOrders to loader 0,
 * whose PurchaseOrderLoader returns a PurchaseOrdersResult to onLoadFinished. loadingPending,
 * restoring and the criteria kept by processQuery decide when a load actually runs. Creating a
 * receipt requests events 17 and 6, which handleEvent uses to store wbsResolved and to open the
 * order items.
 */
package app.blanket.orders;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.support.v4.widget.SwipeRefreshLayout;

import app.auth.ui.BaseActivity;
import app.auth.ui.BaseFragment;
import app.search.SearchHost;
import app.model.SearchConfig;
import app.model.SearchCriteria;
import app.util.AsyncDataLoader;
import app.cache.CacheHelper;
import app.util.CommonUtils;
import app.util.ConfigResult;
import app.search.SearchListener;
import app.search.SearchHelper;
import app.adapters.PurchaseOrderAdapter;
import app.grn.receipt.GrnReceiptActivity;
import app.cache.PurchaseOrderColumns;
import app.cache.PurchaseOrderSync;

import com.coinsglobal.poreceipts.R;
import com.belroren.mcommons.model.User;
import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.activity.GrnOrderItemListActivity;
import com.belroren.mgrn.activity.PurchaseOrderActivity;
import com.belroren.mgrn.model.PurchaseOrder;
import com.belroren.mgrn.model.PurchaseOrderHeader;
import com.belroren.mgrn.model.PurchaseOrderHeaderType;

import java.util.ArrayList;

/**
 * Lists the selected header's purchase orders inside a PurchaseOrdersFragment2 parent. Events it
 * does not handle go to the search helper.
 */
public class PurchaseOrdersFragment extends BaseFragment<GrnReceiptActivity>
        implements LoaderManager.LoaderCallbacks, PurchaseOrderAdapter.OnPurchaseOrderActionListener,
        SearchListener, SwipeRefreshLayout.OnRefreshListener
{
    public RecyclerView cardList;
    public SwipeRefreshLayout refreshLayout;
    public View emptyLabel;
    public MgrnApplication app;
    public PurchaseOrderAdapter adapter;
    public PurchaseOrderHeaderType headerType;
    public String headerCode;
    /**
     * Copied from the selected header. When true, event 6 opens the items only after event 17 has
     * set wbsResolved to true.
     */
    public boolean useWbs;
    /**
     * Set when the fragment is recreated from saved state; it makes the next onFilterChanged skip
     * its load once.
     */
    public boolean restoring;
    /**
     * True while a load is awaited. It is set on a fresh onCreate or restored from saved state,
     * and cleared by processQuery or by onFilterChanged on a tab that is not resumed. While it
     * holds, loadOrders loads only when forced.
     */
    public boolean loadingPending;
    public SearchHelper searchController;
    /**
     * Starts false and is replaced by the param of each event 17.
     */
    public boolean wbsResolved;
    /**
     * The tab's fixed filter from the "filter" argument; it is added to a copy of the criteria on
     * every load.
     */
    public String filterText;
    /**
     * The criteria this instance last queried. It is read and replaced only under the
     * PurchaseOrder.class lock in processQuery.
     */
    public SearchCriteria cachedCriteria;

    public static Fragment newInstance(String filter)
    {
        // The filter goes into the arguments and is read back in onCreate.
        Fragment fragment = new PurchaseOrdersFragment();
        Bundle args = new Bundle();
        args.putString("filter", filter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean handleEvent(int source, int event, Object param)
    {
        // Only source -2 events 6 and 17 are handled here; every other pair, including other -2
        // events, goes to the search controller.
        if (source == -2)
        {
            if (event == 6)
            {
                // When the header uses WBS and event 17 has not reported true, an alert shows
                // instead of the item list; event 6 is still consumed.
                if (useWbs && !wbsResolved)
                {
                    showDialog(-7, -1, getString(R.string.alert_wbses_not_available), Boolean.TRUE);
                    return true;
                }
                ArrayList orderList = (ArrayList) param;
                // The param of event 6 is the list handed to
                // GrnOrderItemListActivity.startOrderItems.
                GrnOrderItemListActivity.startOrderItems(app, this, orderList);
                return true;
            }
            else if (event == 17)
            {
                wbsResolved = (Boolean) param;
                return true;
            }

        }
        return searchController.handleEvent(source, event, param);
    }

    @Override
    public void onRefresh()
    {
        // The swipe asks the parent to run openPurchaseOrderScreens and keeps the spinner on;
        // onLoadFinished turns it off.
        PurchaseOrdersFragment2 parentFragment = (PurchaseOrdersFragment2) this.getParentFragment();
        parentFragment.openPurchaseOrderScreens();
        refreshLayout.setRefreshing(true);
    }

    @Override
    public void onSearchDismissed()
    {
        searchController.setSearchVisible(false, cardList);
    }

    /**
     * Loads one header's purchase orders, plus a flag for the blanket button, from the
     * PurchaseOrderSync cache. onLoadFinished reads back the criteria it was built with to filter
     * the adapter.
     */
    public static class PurchaseOrderLoader extends AsyncDataLoader
    {
        public final PurchaseOrderHeaderType headerType;
        public final String headerCode;
        public final PurchaseOrderSync dataSource;
        public final SearchCriteria criteria;

        public final User user;

        public PurchaseOrderLoader(MgrnApplication application,
                       PurchaseOrderHeaderType headerType, String headerCode, SearchCriteria criteria)
        {
            super(application, PurchaseOrderColumns.CONTENT_URI);
            this.headerType = headerType;
            this.headerCode = headerCode;
            // application.communicationHelper must be a PurchaseOrderSync, and the user is taken
            // from it once, at construction.
            this.dataSource = (PurchaseOrderSync) application.communicationHelper;
            this.criteria = criteria;
            this.user = dataSource.user;
        }

        @Override
        public Object loadInBackground()
        {
            ConfigResult cursorResult = dataSource.queryPurchaseOrders(this.user, headerType, headerCode, criteria);
            // An error result yields a null cursor, which still reaches the adapter in
            // onLoadFinished.
            Cursor cursor = cursorResult.hasError() ? null : (Cursor) cursorResult.data;
            CacheHelper cacheHelper = (CacheHelper) dataSource.cache;
            User user = this.user;
            String domain = user.domain;
            int kco = user.kco;
            SQLiteDatabase database = cacheHelper.db;
            // The check is a SELECT EXISTS over a LIMIT 1 select, so it returns 1 or 0 for this
            // user's domain and kco without counting rows.
            String[] args = {domain, Integer.toString(kco)};
            // Checks whether the user has any purchase order without a header code
            boolean empty = DatabaseUtils.longForQuery(database,
                    "SELECT EXISTS("
                    + SQLiteQueryBuilder.buildQueryString(false, "Purchase_Orders", new String[]{"1"},
                    "domain=? AND kco=? AND header_code = ''", null, null, null, "1")
                    + ")", args) == 0L;
            // The flag is inverted into hasContract. One matching row gives EXISTS 1, so empty is
            // false and hasContract is true; no matching row gives hasContract false.
            return new PurchaseOrdersResult(cursor, !empty);
        }
    }

    @Override
    public void onViewItems(PurchaseOrder po)
    {
        // Without an active session the tap does nothing. Otherwise the order is stored on the
        // application before PurchaseOrderActivity starts.
        if (!this.app.isSessionActive()) {
            return;
        }
        this.app.setSelectedPurchaseOrder(po);
        Intent intent = new Intent(this.getContext(), PurchaseOrderActivity.class);
        ((BaseActivity)this.getContext()).startActivity(intent);
    }

    @Override
    public ConfigResult executeOperation(Object... params)
    {
        // The base class handles the operation first; only a null result falls through to
        // processQuery.
        ConfigResult retVal = super.executeOperation(params);
        if (retVal == null)
        {
            retVal = processQuery(params);
        }
        return retVal;
    }

    @Override
    public void onFilterChanged(SearchCriteria criteria)
    {
        // The criteria are stored on the controller first, because loadOrders reads them from
        // there.
        this.searchController.setCriteria(criteria);
        // The first change after a restore is skipped because onActivityCreated has already
        // loaded. While the fragment is not resumed (a tab the pager detached), onResume does the
        // load: its loader, which holds the old criteria, is dropped and no load is pending any
        // more, so initLoader makes a new one.
        if (this.restoring)
            this.restoring = false;
        else if (this.isResumed())
            loadOrders(true);
        else {
            this.loadingPending = false;
            getLoaderManager().destroyLoader(0);
        }
    }

    public final void loadOrders(boolean forceRestart)
    {
        // While a load is pending, only a forced call proceeds. For example, after a fresh
        // onCreate sets loadingPending, onResume's loadOrders(false) returns here, and a load must
        // come from a forced call such as onFilterChanged on a resumed tab.
        if (this.loadingPending && !forceRestart)
            return;
        Bundle args = new Bundle();
        SearchCriteria criteria = this.searchController.criteria;
        // A copy is filtered so that the controller's own criteria never hold filterText; without
        // criteria the tab's filter still applies.
        criteria = criteria != null ? new SearchCriteria(criteria) : new SearchCriteria();
        criteria.setFilterValue("", filterText);
        // The criteria travel in the loader args, and onCreateLoader reads them under the same
        // key.
        args.putParcelable("searchCriteria", criteria);
        // restartLoader drops loader 0 and builds a new one from these args; initLoader keeps an
        // existing loader 0 and ignores the new args.
        if (forceRestart)
            getLoaderManager().restartLoader(0, args, this);
        else
            getLoaderManager().initLoader(0, args, this);
    }

    /**
     * The cursor is null when the query failed. hasContract is true when PurchaseOrderLoader's
     * EXISTS check found a row.
     */
    public static class PurchaseOrdersResult
    {
        public final Cursor cursor;
        public final boolean hasContract;

        public PurchaseOrdersResult(Cursor cursor, boolean hasContract)
        {
            this.cursor = cursor;
            this.hasContract = hasContract;
        }
    }

    @Override
    public void onCreateReceipt(PurchaseOrder po)
    {
        // Requires an active session. Event 17 is requested before event 6; handleEvent reads
        // wbsResolved, which event 17 sets, when event 6 arrives.
        if (!this.app.isSessionActive()) {
            return;
        }
        this.app.setSelectedPurchaseOrder(po);
        this.showLoading(false, 17, headerCode);
        this.showLoading(true, 6, po);
    }

    @Override
    public void onSearchRefresh()
    {
        // Only a resumed tab shows its search UI, so tabs that are not resumed stay hidden.
        if (isResumed())
        {
            searchController.setSearchVisible(true, cardList);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // On a fresh start, only the spinner is switched on and no load starts here. On a restore,
        // restoring is set before loadOrders(false), which still returns early if the saved
        // loadingPending is true.
        if (savedInstanceState == null)
            this.refreshLayout.setRefreshing(true);
        else
        {
            this.restoring = true;
            this.loadOrders(false);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The search controller is built here so that it exists before onCreate copies criteria
        // into it. Sort labels pair by position with the sort keys: supplier with order_name,
        // order number with order_number.
        app = (MgrnApplication) (((GrnReceiptActivity)activity).getApplication());
        SearchConfig.Builder builder = new SearchConfig.Builder();
        builder.setGroupKeys("type");
        builder.setGroupLabels(R.string.order_type);
        builder.setSortKeys("order_name", "order_number");
        String[] searchLabels = {app.getCapitalizedString("pl supplier", R.string.supplier), this.getString(R.string.order_number)};
        CommonUtils.checkElements(searchLabels);
        builder.config.sortLabels = searchLabels;
        builder.setDefaultSortKey("order_number");
        SearchConfig config = builder.build();
        this.searchController = new SearchHelper(this, 0L, config);
        // The parent fragment must be a SearchHost.
        searchController.listener = (SearchHost) this.getParentFragment();
        searchController.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        PurchaseOrdersFragment2 parentFragment = (PurchaseOrdersFragment2) this.getParentFragment();
        // A tab made after the search changed starts from the criteria the other tabs show.
        for (PurchaseOrdersFragment tab : parentFragment.listeners)
            searchController.setCriteria(tab.searchController.criteria);
        // Runs after the criteria were copied from each sibling tab in turn, so the last tab in
        // the list wins.
        searchController.onCreate(savedInstanceState);
        // The tab joins the listeners list only after the copy, so it never copies from itself.
        parentFragment.listeners.add(this);
        // A selected header is required; its code, type and useWbs stay fixed for this fragment's
        // life.
        PurchaseOrderHeader header = app.getSelectedPurchaseOrderHeader();
        this.headerCode = header.code;
        this.headerType = header.type;
        this.useWbs = header.useWbs;
        this.filterText = this.getArguments().getString("filter", "");
        if (savedInstanceState == null)
            this.loadingPending = true;
        else
        {
            // On a restore the saved pending flag is kept, so a load that was awaited before
            // recreation is still awaited.
            this.loadingPending = savedInstanceState.getBoolean("loadingPending");
        }
    }

    @Override
    public Loader<PurchaseOrdersResult> onCreateLoader(int id, Bundle args)
    {
        // The criteria come from the args built in loadOrders; headerType and headerCode come from
        // onCreate.
        SearchCriteria criteria = args.getParcelable("searchCriteria");
        return new PurchaseOrderLoader(app, headerType, headerCode, criteria);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        searchController.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.purchase_orders, container, false);
        this.cardList = (RecyclerView) view.findViewById(R.id.purchase_orders_cards);
        this.refreshLayout = (SwipeRefreshLayout) CommonUtils.requireChildView(view, R.id.swipeRefreshLayout);
        this.emptyLabel = CommonUtils.requireChildView(view, R.id.noItemsLabel);
        this.refreshLayout.setOnRefreshListener(this);
        this.refreshLayout.setColorSchemeResources(R.color.coins_flat_orange);
        // The spinner starts in the pending state. The adapter is attached to cardList only in
        // onLoadFinished.
        this.refreshLayout.setRefreshing(loadingPending);
        this.adapter = new PurchaseOrderAdapter(this.getContext());
        this.adapter.actionListener = this;
        searchController.setupList(cardList);
        return view;
    }

    @Override
    public void onDetach()
    {
        PurchaseOrdersFragment2 parentFragment = (PurchaseOrdersFragment2) this.getParentFragment();
        // The tab leaves the parent's listeners list before super.onDetach, while
        // getParentFragment still returns the parent; the controller is released last.
        parentFragment.listeners.remove(this);
        super.onDetach();
        searchController.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return searchController.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A non-forced load: it reuses loader 0, or makes one when none exists, and does nothing
        // while a load is pending.
        this.loadOrders(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Search visibility and criteria are saved under SearchHelper's keys for the controller;
        // loadingPending is read back in onCreate.
        outState.putBoolean(SearchHelper.STATE_VISIBLE, searchController.searchVisible);
        outState.putParcelable(SearchHelper.STATE_CRITERIA, searchController.criteria);
        outState.putBoolean("loadingPending", this.loadingPending);
    }

    public ConfigResult processQuery(Object... params)
    {
        int requestCode = (int) params[0];
        // A query runs only when the criteria differ from the last ones queried by this instance;
        // equal criteria return null. loadingPending is cleared either way.
        if (requestCode == SearchHelper.OP_SEARCH)
        {
            // params[0] is the request code and params[2] the criteria; the whole array goes on to
            // searchController.executeOperation.
            SearchCriteria criteria = (SearchCriteria) params[2];
            boolean shouldReloadPo;
            // The lock is the PurchaseOrder class object, so it is shared by every instance and by
            // any other code that locks on it. Different criteria replace cachedCriteria with a
            // new SearchCriteria built from them.
            synchronized (PurchaseOrder.class)
            {
                if (!criteria.equals(cachedCriteria))
                {
                    cachedCriteria = new SearchCriteria(criteria);
                    shouldReloadPo = true;
                }
                else
                    shouldReloadPo = false;
            }
            this.loadingPending = false;
            if (shouldReloadPo)
                return searchController.executeOperation(params);
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        PurchaseOrdersResult result = (PurchaseOrdersResult) data;
        Cursor cursor = result.cursor;
        // The criteria come from the loader that produced this result, so the adapter filters with
        // the same criteria the query used.
        SearchCriteria criteria = ((PurchaseOrderLoader) loader).criteria;
        adapter.setCursorAndFilter(cursor, criteria);
        if (cardList.getAdapter() == null)
            cardList.setAdapter(adapter);
        PurchaseOrdersFragment2 parentFragment = (PurchaseOrdersFragment2) this.getParentFragment();
        // Example: a CONTRACT header with hasContract true shows the parent's blanket button; any
        // other type, or no matching row, hides it.
        boolean showBlanketOption = result.hasContract && this.headerType == PurchaseOrderHeaderType.CONTRACT;
        parentFragment.blanketPoButton.setVisibility(showBlanketOption ? View.VISIBLE : View.GONE);
        int count = adapter.getItemCount();
        emptyLabel.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        // Ends the spinner started by onRefresh, by onActivityCreated or by a pending load.
        this.refreshLayout.setRefreshing(false);
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
    }
}
