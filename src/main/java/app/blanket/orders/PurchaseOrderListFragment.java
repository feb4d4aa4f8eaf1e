/*
 * Shows the purchase order headers of one header type as a card list, with search, sorting, swipe
 * or menu refresh and distance from the last known location. Subclasses set headerType in their
 * constructor. onAttach builds the search helper and loading indicator, onCreate builds the
 * adapter, and onActivityCreated either starts a fetch or, after a restore, reconnects to the
 * loader. A fetch sets fetchPending. The matching event in handleEvent, or failure dialog -3 in
 * showDialog, clears it and restarts loader 0, whose PurchaseOrderLoader queries the sync object
 * with the current search criteria. onLoadFinished hands the cursor to onCursorLoaded, which swaps
 * it into the adapter and updates the empty state.
 */
package app.blanket.orders;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.content.ContextCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.support.v4.widget.SwipeRefreshLayout;

import app.util.BaseCursorLoader;
import app.util.ConfigResult;
import app.model.SearchConfig;
import app.model.SearchCriteria;
import app.search.SearchHelper;
import app.search.SearchListener;
import app.auth.ui.BaseActivity;
import app.auth.ui.BaseFragment;
import app.search.SearchHost;
import app.auth.ui.SearchFragmentHolder;
import app.ui.support.LoadingIndicator;
import app.grn.receipt.GrnReceiptActivity;
import app.adapters.PurchaseOrderHeaderAdapter;
import app.cache.HeaderColumns;
import app.cache.PurchaseOrderSync;

import com.coinsglobal.poreceipts.R;
import com.belroren.mcommons.location.LocationService;
import com.belroren.mcommons.model.User;
import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.model.PurchaseOrderHeaderType;

/**
 * Abstract so that subclasses pick the header type; headerType must be set before onCreate,
 * because createAdapter and onCreateLoader pass it on.
 */
public abstract class PurchaseOrderListFragment extends BaseFragment<GrnReceiptActivity> implements LoaderManager.LoaderCallbacks<Cursor>,
        PurchaseOrderHeaderAdapter.OnReceiptsClickListener, SearchListener, SearchHost,
        PurchaseOrderHeaderAdapter.OnDistanceClickListener, LoadingIndicator.Callback {

    /**
     * Static, so it is shared by every instance in the process; onStart sets it before asking for
     * location permission, and nothing here resets it.
     */
    public static boolean permissionRequested;

    /**
     * Its ordinal picks the type value passed in fetchData, and the same value goes to the adapter
     * and to every PurchaseOrderLoader.
     */
    public PurchaseOrderHeaderType headerType;
    public PurchaseOrderHeaderAdapter adapter;

    public MgrnApplication application;
    public SearchHelper searchHelper;
    public RecyclerView cardsList;
    public LoadingIndicator swipeHelper;

    public SearchFragmentHolder<GrnReceiptActivity> fragmentHolder;

    /**
     * fetchPending is true from fetchData until an event of type -2 arrives. While it is
     * set, filter changes do not restart the loader and loaded cursors are dropped.
     */
    public boolean fetchPending = false;
    /**
     * Set by onActivityCreated when state is restored, and cleared by the next onFilterChanged.
     */
    public boolean skipNextRefresh = false;

    @Override
    public void onSearchCleared() {
        fragmentHolder.reset();
    }

    @Override
    public void onFilterChanged(SearchCriteria filter) {
        searchHelper.setCriteria(filter);
        // The first filter change after a state restore does not reload.
        if (skipNextRefresh) {
            skipNextRefresh = false;
            return;
        }
        // The criteria are already stored in searchHelper above, so the restart made when the
        // pending fetch ends loads with this filter even though nothing reloads now.
        if (fetchPending) {
            return;
        }
        swipeHelper.showLoading();
        startLoader(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        searchHelper.release();
        // onAttach creates a new indicator each time, so the next attach does not reuse this one.
        swipeHelper = null;
    }

    /**
     * Called once from onCreate; being public and not final, a subclass can override it to supply
     * another adapter from the same settings.
     */
    public PurchaseOrderHeaderAdapter createAdapter(boolean distanceInMiles) {
        return new PurchaseOrderHeaderAdapter(getContext(), distanceInMiles, headerType);
    }

    public final void fetchData(boolean silent) {
        // A second call while a fetch is pending does nothing, so repeated refreshes start only
        // one fetch; silent is passed through unchanged, for example true for the first fetch and
        // false from the refresh menu item.
        if (!fetchPending) {
            swipeHelper.showLoading();
            fetchPending = true;
            // The header type's ordinal is passed on as the search type.
            switch (headerType.ordinal()) {
                case 0:
                    showLoading(false, 0, silent);
                    break;
                case 1:
                    showLoading(false, 1, silent);
                    break;
                case 2:
                    showLoading(false, 2, silent);
                    break;
            }
        }
    }

    /**
     * Called after each load and whenever a fetch ends, so the indicator's empty flag follows the
     * adapter's current item count.
     */
    public final void updateEmptyState() {
        int itemCount = adapter.getItemCount();
        swipeHelper.setEmpty(itemCount == 0);
    }

    @Override
    public void onSearchDismissed() {
        searchHelper.setSearchVisible(false, cardsList);
    }

    @Override
    public ConfigResult unsupportedOperation(Object... params) {
        return searchHelper.executeOperation(params);
    }

    @Override
    public void showDialog(int dialogId, int cause, Object... params) {
        // Dialog id -3 (a failed fetch) ends the fetch like its result would, then refreshes the
        // empty state before the dialog is shown.
        if (dialogId == -3) {
            if (fetchPending) {
                fetchPending = false;
                startLoader(true);
            }
            updateEmptyState();
        }
        // host can be null once the fragment is detached; the dialog is then not shown and the
        // missing activity is reported under the given name.
        BaseActivity activity = this.host;
        if (activity != null) {
            activity.showDialogInternal(this, dialogId, cause, params);
        } else {
            reportMissingActivity("showMCommonsDialog");
        }
    }

    @Override
    public void onSearchRefresh() {
        searchHelper.setSearchVisible(true, cardsList);
    }

    @Override
    public boolean handleEvent(int type, int key, Object data) {
        boolean handled = false;
        // Type -2 with key 0, 1 or 2 ends the fetch started by fetchData. Any other event is
        // left to the search helper.
        if (type == -2 && (key == 0 ||
                key == 1 || key == 2)) {
            if (fetchPending) {
                fetchPending = false;
                startLoader(true);
            }
            updateEmptyState();
            handled = true;
        }
        // Because of the short-circuit, the search helper sees only events that this method did
        // not take as the end of a fetch.
        return handled || searchHelper.handleEvent(type, key, data);
    }

    @Override
    public ConfigResult executeOperation(Object... params) {
        // The base fragment gets the first try; the search helper is asked only when that returns
        // null.
        ConfigResult result = super.executeOperation(params);
        if (result == null) {
            result = searchHelper.executeOperation(params);
        }
        return result;
    }

    /**
     * Loader id 0 is the only one used, and criteria are read at call time, so the newest filter
     * goes into the bundle. restartLoader drops the current loader and builds a new one through
     * onCreateLoader, while initLoader keeps an existing loader and its bundle, which is what a
     * restore needs.
     */
    public final void startLoader(boolean restart) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("searchCriteria", searchHelper.criteria);
        if (restart) {
            getLoaderManager().restartLoader(0, bundle, this);
        } else {
            getLoaderManager().initLoader(0, bundle, this);
        }
    }

    public void onCursorLoaded(Cursor cursor) {
        // While a fetch is pending the cursor is not shown; the loader restart made when the fetch
        // ends brings the newer data.
        if (fetchPending) {
            return;
        }
        // swapCursor hands back the previous cursor, which this fragment closes itself.
        Cursor oldCursor = adapter.swapCursor(cursor);
        if (oldCursor != null) {
            oldCursor.close();
        }
        // The adapter is attached on the first load only, so the list has none until data arrives.
        if (cardsList.getAdapter() ==
                null) {
            cardsList.setAdapter(adapter);
        }
        updateEmptyState();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fresh start runs a silent fetch. A restore takes back the saved pending flag, so
        // cursors keep being dropped until that fetch's event arrives, and uses initLoader to keep
        // the existing loader's data.
        if (savedInstanceState == null) {
            fetchData(true);
        } else {
            fetchPending = savedInstanceState.getBoolean("fetchPending");
            skipNextRefresh = true;
            startLoader(false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Three sort keys with labels in the same order, defaulting to distance; the option label
        // is set on the builder's config directly.
        SearchConfig.Builder builder = new SearchConfig.Builder();
        builder.setSortKeys("distance", "code", "name");
        builder.setSortLabels(R.string.distance, R.string.code, R.string.name);
        builder.setDefaultSortKey("distance");
        builder.config.optionLabel = R.string.show_conrtracts_with_po_label;
        SearchConfig searchConfig = builder.build();
        searchHelper = new SearchHelper(this, 2L, searchConfig);
        searchHelper.listener = this;
        // With swipe-refresh: pulling the list refreshes like the menu item (callback = this).
        swipeHelper = new LoadingIndicator(true, true);
        // The helper is attached only after its listener is set and the indicator exists.
        searchHelper.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // host.getApplication() must return a MgrnApplication, or this cast throws
        // ClassCastException.
        application = (MgrnApplication) host.getApplication();
        searchHelper.onCreate(savedInstanceState);
        // The config flag, read once here, decides whether the adapter shows distances in miles; a
        // later change takes effect only when the fragment is created again.
        final boolean distanceInMiles = application.getConfigBoolean("GRNSHOWDISTANCEINMILES", null);
        adapter = createAdapter(distanceInMiles);

        // The location is read once at creation and handed to the adapter along with both
        // listeners.
        final Location lastLocation = LocationService.getLastKnownLocation(getContext());
        adapter.lastLocation = lastLocation;
        adapter.setReceiptsListener(this);
        adapter.distanceListener = this;

        // The indicator exists since onAttach, but its callback is set only here; swipeRefresh is
        // enabled only when the indicator has one.
        swipeHelper.callback = this;
        SwipeRefreshLayout refreshLayout = swipeHelper.swipeRefresh;
        if (refreshLayout != null) {
            refreshLayout.setEnabled(true);
        }
        swipeHelper.restoreState(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // startLoader always passes a bundle, so the branch without criteria runs only for loaders
        // created without one.
        if (args != null) {
            SearchCriteria criteria = args.getParcelable("searchCriteria");
            return new PurchaseOrderLoader(application, headerType, criteria);
        }
        return new PurchaseOrderLoader(application, headerType, null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contracts_menu, menu);
        searchHelper.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.purchase_order_headers, container, false);
        cardsList = view.findViewById(R.id.contracts_cards);
        cardsList.setHasFixedSize(true);
        searchHelper.setupList(cardsList);
        GrnReceiptActivity.configureLayoutTransition((ViewGroup) view);
        // The view returned is the result of swipeHelper.wrap for the layout and list, not
        // necessarily the inflated layout itself.
        return swipeHelper.wrap(view, cardsList);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener set in onAttach is cleared so the helper keeps no reference to this
        // fragment after destroy.
        searchHelper.listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            fetchData(false);
            return true;
        }
        return searchHelper.onOptionsItemSelected(item);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 matches the request made in onStart; results for other codes go to the
        // base class. An empty grantResults, as when the request is cancelled, counts as denied.
        if (requestCode == 1) {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager
                    .PERMISSION_GRANTED;
            if (granted) {
                LocationService.start(getContext());
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("loading", swipeHelper.loading);
        outState.putBoolean("empty", swipeHelper.empty);
        outState.putBoolean(SearchHelper.STATE_VISIBLE, searchHelper.searchVisible);
        outState.putParcelable(SearchHelper.STATE_CRITERIA, searchHelper.criteria);
        // Saved so that after recreation, loaded cursors are still dropped until the pending
        // fetch's event arrives.
        outState.putBoolean("fetchPending", fetchPending);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onStart() {
        super.onStart();
        boolean granted = ContextCompat.checkSelfPermission(getContext(), Manifest.permission
                .ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Without the permission, it is requested only once per process. If it is already granted,
        // LocationService.start is called instead.
        if (!granted) {
            if (!permissionRequested) {
                permissionRequested = true;
                requestPermissions(new String[]{Manifest.permission
                        .ACCESS_FINE_LOCATION}, 1);
            }
        } else {
            LocationService.start(getContext());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Location updates run only while started: onStart starts the service when permission is
        // granted, and onStop stops updates.
        LocationService.stopUpdates(getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View placeholder = view.findViewById(R.id.search_fragment_placeholder);
        // The holder is built only once the view exists; onSearchOpened, onSearchCleared and
        // onSearchConfigChanged use it and rely on this having run.
        fragmentHolder = new SearchFragmentHolder<>(getChildFragmentManager(), this, placeholder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor) {
        onCursorLoaded(newCursor);
    }

    @Override
    public void onSearchOpened() {
        fragmentHolder.show();
    }

    @Override
    public void onSearchConfigChanged(SearchConfig config, SearchCriteria criteria) {
        fragmentHolder.setSearchFilter(config, criteria);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Loads the headers of one type for the sync object's user, filtered by the given criteria,
     * which may be null.
     */
    public static class PurchaseOrderLoader extends BaseCursorLoader {
        public final PurchaseOrderSync sync;
        public final SearchCriteria criteria;
        public final PurchaseOrderHeaderType headerType;
        public final User user;

        public PurchaseOrderLoader(MgrnApplication application, PurchaseOrderHeaderType headerType,
                            SearchCriteria criteria) {
            // The base loader gets a content URI built from the header type's typeValue.
            super(application, HeaderColumns.buildHeaderUri(headerType.typeValue));
            // The application's communicationHelper must be a PurchaseOrderSync, or this cast
            // throws ClassCastException; its user is captured once, at construction.
            this.sync = (PurchaseOrderSync) application.communicationHelper;
            this.criteria = criteria;
            this.headerType = headerType;
            this.user = sync.user;
        }

        @Override
        public Cursor loadInBackground() {
            final ConfigResult result = sync.queryPurchaseOrderHeaders(user, headerType,
                    criteria);
            // On error the loader yields null, which onCursorLoaded swaps into the adapter like
            // any other cursor unless a fetch is pending.
            return result.hasError() ? null : (Cursor) result.data;
        }
    }
}
