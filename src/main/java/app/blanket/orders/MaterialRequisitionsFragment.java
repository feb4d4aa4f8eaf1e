/*
 * Shows the material requisitions of the selected purchase order in a list, driven by a search
 * panel whose criteria feed a loader. onAttach builds the search configuration and SearchHelper;
 * onCreate attaches the child fetch fragment, reads the order code, WBS flag and company id from
 * the application, and restores saved ids and indicator state. onActivityCreated starts the loader
 * when restored criteria exist, and later criteria changes restart it through onFilterChanged.
 * Each RequisitionsLoader run reads the cache in the background and returns a RequisitionsResult,
 * which onRequisitionsLoaded swaps into the adapter. On wide layouts (hasTwoPanes) the list
 * highlights the selection and carries its own action menu instead of the options menu, and
 * confirmed deletions are posted as DeleteRequisitionAction events.
 */
package app.blanket.orders;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import android.support.v7.widget.ActionMenuView;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;

import app.auth.ui.BaseApplication;
import app.search.SearchHost;
import app.auth.ui.SearchFragmentHolder;
import app.model.SearchConfig;
import app.model.SearchCriteria;
import app.model.SearchFilter;
import app.search.SearchHelper;
import app.search.SearchListener;
import app.util.AppHelpers;
import app.util.AsyncDataLoader;
import app.util.ConfigResult;
import app.util.Event;
import app.ui.support.LoadingIndicator;
import app.grn.receipt.GrnReceiptActivity;
import app.adapters.MaterialRequisitionAdapter;
import app.cache.CacheHelper;
import app.cache.MaterialRequisitionColumns;
import app.cache.PurchaseOrderSync;
import app.grn.model.CodeDescription;
import app.grn.model.Requisition;

import com.coinsglobal.poreceipts.R;
import com.belroren.comms.model.M1xWebServiceUser;
import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.activity.MaterialRequisitionEditActivity;
import com.belroren.mgrn.model.PurchaseOrderHeader;

import java.util.ArrayList;

public class MaterialRequisitionsFragment extends ScannerBaseFragment<GrnReceiptActivity>
        implements LoaderManager.LoaderCallbacks,
        SearchListener,
        SearchHost,
        ActionMenuView.OnMenuItemClickListener,
        MaterialRequisitionAdapter.RequisitionListener,
        FetchListener.FetchCallback {

    /**
     * Loader id used by both initLoader and restartLoader, so a restart replaces the running query
     * instead of adding a second one.
     */
    private static final int REQUEST_FETCH = 1;

    /**
     * Request code checked in handleEvent; only an event with this code and result code 1 can post
     * a deletion.
     */
    private static final int REQUEST_DELETE = -7;

    /**
     * Bundle keys that carry the order code and criteria from the fragment to onCreateLoader.
     */
    private static final String ARG_PO_HEADER_CODE = "po_header_code";
    private static final String ARG_CRITERIA = "search_criteria";

    public MgrnApplication application;

    public String poHeaderCode;
    public boolean useWbs;
    public int companyId;

    /**
     * Child fragment attached in onCreate; its fetched and restored flags decide in onViewCreated
     * and onRequisitionsLoaded whether loading starts and whether the empty state is shown.
     */
    public FetchListener dataFragment;

    public boolean hasTwoPanes;

    public LoadingIndicator stateView;

    public ArrayList<CodeDescription> priorities;

    public SearchHelper searchController;
    public SearchFragmentHolder searchHolder;

    /**
     * Latest loader output; it stays null until the first load ends, and until then the add menu
     * item does nothing.
     */
    public RequisitionsResult loadResult;

    public MaterialRequisitionAdapter adapter;
    public RecyclerView recyclerView;

    public RequisitionSelectionListener listener;
    /**
     * Id of the highlighted requisition, -1 when none; saved and restored with the instance state
     * and handed to the two-pane adapter.
     */
    public long selectedRequisitionId = -1L;

    /**
     * Id whose deletion awaits confirmation; saved and restored so a confirmation handled after
     * recreation still deletes the right row.
     */
    public long deletedRequisitionId;

    /**
     * Flag used to skip the first query load, since it will be automatically triggered when the
     * search controller is initialized from its saved state.
     */
    public boolean skipNextLoad;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        application = (MgrnApplication) host.getApplication();

        Resources resources = getResources();
        // Per-configuration boolean that switches between a selectable, highlighted list with an
        // inline menu and a plain list using the options menu.
        hasTwoPanes = resources.getBoolean(R.bool.material_requisition_has_two_panes);

        // The single preset filter matches on raisedBy. Its condition key is what the requisition
        // query looks for; the label is what the search panel shows.
        SearchFilter[] filters = new SearchFilter[1];
        SearchFilter raisedByFilter = new SearchFilter("MaterialRequisitions.raisedBy");
        raisedByFilter.addCondition("MY_REQUISITIONS_FILTER", getString(R.string.my_requisitions));
        filters[0] = raisedByFilter;

        SearchConfig.Builder builder = new SearchConfig.Builder();
        builder.setSortKeys("status", "req_no", "requiredDate");
        builder.setSortLabels(R.string.status, R.string.requisition_number, R.string.date_required);
        builder.setGroupKeys("status", "raisedBy", "requiredDate");
        builder.setGroupLabels(R.string.status, R.string.user, R.string.date_required);
        builder.setFilters(filters);
        builder.setGroupTitle(R.string.category);
        SearchConfig config = builder.build();

        // The search helper is created here, before onCreate, because onCreate hands it the saved
        // state.
        searchController = new SearchHelper(this, 4L, config);
        searchController.listener = this;

        // In two-pane mode the search controls are tinted grey; applyTintColor runs only when the
        // colour actually changes.
        if (hasTwoPanes) {
            int color = resources.getColor(R.color.coins_flat_grey);
            if (searchController.tintColor != color) {
                searchController.tintColor = color;
                searchController.applyTintColor();
            }
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        FragmentManager fragmentManager = getChildFragmentManager();
        // The fetch fragment lives in the child manager under a fixed tag and reports to this
        // fragment as its listener; onDestroy clears that listener.
        dataFragment = ImageFetchFragment.attach(
                fragmentManager, "MaterialRequisitionsFetchFragment", MaterialRequisitionColumns.FETCH_URI);
        ((ImageFetchFragment) dataFragment).listener = this;

        Fragment parentFragment = getParentFragment();
        // The parent fragment must implement RequisitionSelectionListener; otherwise creation
        // fails with a RuntimeException naming the parent.
        try {
            listener = (RequisitionSelectionListener) parentFragment;
        } catch (ClassCastException e) {
            throw new RuntimeException(parentFragment.toString()
                    + " must implement RequisitionSelectionListener");
        }

        // Needs a selected purchase order header and a session user; the order code, WBS flag and
        // company id read here feed the loading calls in onViewCreated and the loader arguments.
        PurchaseOrderHeader orderHeader = application.getSelectedPurchaseOrderHeader();
        poHeaderCode = orderHeader.code;
        useWbs = orderHeader.useWbs;

        M1xWebServiceUser user = application.getSessionUser();
        companyId = user.kco;

        searchController.onCreate(state);

        stateView = LoadingIndicator.create(true);
        stateView.restoreState(state);

        // The options menu is used only in single-pane mode; in two-pane mode the same items go
        // into the header's ActionMenuView in onCreateView.
        setHasOptionsMenu(!hasTwoPanes);

        if (state != null) {
            deletedRequisitionId = state.getLong("deleted_requisition_id");
            selectedRequisitionId = state.getLong("selected_requisition_id");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("loading", stateView.loading);
        outState.putBoolean("empty", stateView.empty);

        // Read back in onCreate whenever the state bundle is non-null.
        outState.putLong("deleted_requisition_id", deletedRequisitionId);
        outState.putLong("selected_requisition_id", selectedRequisitionId);

        outState.putBoolean("mcm:search_visible", searchController.searchVisible);
        outState.putParcelable("mcm:search_criteria", searchController.criteria);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.material_requisitions_fragment, container, false);

        View searchView = contentView.findViewById(R.id.search_fragment_placeholder);
        FragmentManager fragmentManager = getChildFragmentManager();
        searchHolder = new SearchFragmentHolder<>(fragmentManager, this, searchView);

        // Amber and red thresholds come from configuration, defaulting to 0, and go to the adapter
        // in both modes.
        int amber = application.getConfigInt("POREQAMBER", null, 0);
        int red = application.getConfigInt("POREQRED", null, 0);
        if (hasTwoPanes) {
            Context context = getContext();
            MaterialRequisitionAdapter selectableAdapter = new MaterialRequisitionAdapter(
                    context, amber, red, this);
            // Only the two-pane adapter is told the selected id and asked to highlight it.
            selectableAdapter.selectedId = selectedRequisitionId;
            selectableAdapter.highlightSelection = true;
            adapter = selectableAdapter;
        } else {
            Context context = getContext();
            adapter = new MaterialRequisitionAdapter(context, amber, red, this);
        }

        recyclerView = contentView.findViewById(R.id.material_requisitions_list);

        ViewGroup headerView = contentView.findViewById(R.id.material_requisitions_header);
        if (hasTwoPanes) {
            headerView.setVisibility(View.VISIBLE);

            ActionMenuView actionMenuView = contentView.findViewById(R.id.material_requisition_action_menu);
            Menu menu = actionMenuView.getMenu();
            MenuInflater menuInflater = host.getMenuInflater();
            // Reuses onCreateOptionsMenu to fill the inline menu, so both modes show the same
            // search and add items; clicks come back through onMenuItemClick to
            // onOptionsItemSelected.
            onCreateOptionsMenu(menu, menuInflater);
            actionMenuView.setOnMenuItemClickListener(this);
        } else {
            headerView.setVisibility(View.GONE);
        }

        // The returned view is the indicator's wrapper around the content, not the inflated layout
        // itself.
        return stateView.wrap(contentView, recyclerView);
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        // Counts as restored only on recreation (state non-null) when the fetch fragment has
        // already fetched or was not itself restored. Example: on first creation state is null, so
        // the value is false and the loading dialogs for the order start.
        boolean dataFragmentRestored = state != null
                && (((ImageFetchFragment) dataFragment).fetched
                || !((ImageFetchFragment) dataFragment).restored);

        if (!dataFragmentRestored) {
            // The extra WBS loading step runs only for orders that use WBS.
            if (useWbs) {
                host.showLoadingDialog(host, false, null, 15, poHeaderCode);
            }

            host.showLoadingDialog(host, false, null, 16, poHeaderCode);
            host.showLoadingDialog(host, false, null, 19, companyId, poHeaderCode);

            stateView.showLoading();
        } else {
            stateView.showLoading();
        }
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);

        // Criteria exist here only when the search helper restored them; the loader then starts
        // directly, and skipNextLoad suppresses the duplicate load from the filter change that
        // restoration triggers. With null criteria the first load waits for onFilterChanged.
        SearchCriteria criteria = searchController.criteria;
        if (criteria != null) {
            skipNextLoad = true;
            Bundle args = new Bundle();
            args.putParcelable(ARG_CRITERIA, criteria);
            args.putString(ARG_PO_HEADER_CODE, poHeaderCode);
            getLoaderManager().initLoader(REQUEST_FETCH, args, this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both references are cleared so neither the parent nor the fetch fragment keeps calling
        // into this destroyed fragment.
        listener = null;
        ((ImageFetchFragment) dataFragment).listener = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Released in onDetach, matching its creation in onAttach.
        searchController.release();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        searchController.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_add, menu);

        MenuItem addItem = menu.findItem(R.id.menu_add);
        addItem.setVisible(true);

        if (hasTwoPanes) {
            Context context = getContext();
            Drawable drawable = addItem.getIcon();
            int color = ContextCompat.getColor(context, R.color.coins_flat_grey);
            // mutate gives this icon its own drawable state, so the grey tint does not spread to
            // other uses of the same icon resource.
            drawable.mutate().setTint(color);
        }
    }

    @Override
    public ConfigResult executeOperation(Object... params) {
        // The base fragment gets the first chance; only a null result passes the operation on to
        // the search helper.
        ConfigResult result = super.executeOperation(params);
        return result != null ? result : searchController.executeOperation(params);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // A load must have completed first, because dimensionsEnabled and the priorities are read
        // from its result; before that the tap does nothing.
        if (id == R.id.menu_add && loadResult != null) {
            // The new requisition takes the configured default priority, the session user's id and
            // the last load's dimension flag; the edit activity also receives the loaded
            // priorities.
            String priority = application.getConfigString("PO/PRDEFPRI", null);

            M1xWebServiceUser user = application.getSessionUser();

            Requisition requisition = new Requisition(poHeaderCode,
                    user.id, priority, loadResult.dimensionsEnabled);

            MaterialRequisitionEditActivity.startEdit(getContext(), false, requisition, priorities);
        }

        // Every item, including add, still goes to the search helper, whose answer is the return
        // value.
        return searchController.onOptionsItemSelected(item);
    }

    @Override
    public boolean handleEvent(int requestCode, int resultCode, Object value) {
        // The first criteria of the search arrive as its operation's result.
        if (searchController.handleEvent(requestCode, resultCode, value)) {
            return true;
        }
        // Any event other than the delete request with result code 1 is left to other handlers by
        // returning false.
        if (requestCode != REQUEST_DELETE || resultCode != 1) {
            return false;
        }

        // Only an "OK" answer posts the deletion; any other value still consumes the event.
        if (value.equals("OK")) {
            postEvent(new DeleteRequisitionAction(deletedRequisitionId));
        }

        return true;
    }

    public void onRequisitionsLoaded(RequisitionsResult result) {
        loadResult = result;

        // The adapter hands back the replaced cursor, which is closed here so each load's cursor
        // is closed when the next one arrives.
        Cursor oldCursor = adapter.swapCursor(result.cursor);
        if (oldCursor != null) {
            oldCursor.close();
        }

        // The sort field is the group key column of the criteria the loader ran with, or empty
        // after a failed query.
        adapter.sortField = result.sortField;

        // The adapter is attached on the first result only, so the list has no adapter until data
        // arrives.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(adapter);
        }

        // The empty state changes only once the fetch fragment has fetched or rows exist; an empty
        // cache before the fetch finishes leaves the indicator as it was.
        if (((ImageFetchFragment) dataFragment).fetched || !result.empty) {
            stateView.setEmpty(result.empty);
        }

        // These priorities are passed to the edit activity when adding.
        priorities = result.priorities;
    }

    @Override
    public Loader<RequisitionsResult> onCreateLoader(int id, Bundle args) {
        // The loader takes its order code and criteria from the arguments built by the caller.
        String poHeaderCode = args.getString(ARG_PO_HEADER_CODE);
        SearchCriteria criteria = args.getParcelable(ARG_CRITERIA);
        return new RequisitionsLoader(application, poHeaderCode, criteria);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        RequisitionsResult result = (RequisitionsResult) data;
        onRequisitionsLoaded(result);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onFilterChanged(SearchCriteria criteria) {
        searchController.setCriteria(criteria);

        // The first change after restoration is skipped because onActivityCreated already started
        // the loader with those criteria; the criteria are still stored above.
        if (skipNextLoad) {
            skipNextLoad = false;
            return;
        }

        Bundle args = new Bundle();
        args.putParcelable(ARG_CRITERIA, criteria);
        args.putString(ARG_PO_HEADER_CODE, poHeaderCode);
        getLoaderManager().restartLoader(REQUEST_FETCH, args, this);
    }

    @Override
    public void onSearchDismissed() {
        // Cleared here so the saved state records the panel as closed.
        searchController.searchVisible = false;
    }

    @Override
    public void onSearchOpened() {
    }

    @Override
    public void onSearchConfigChanged(SearchConfig searchConfig, SearchCriteria criteria) {
        searchHolder.setSearchFilter(searchConfig, criteria);
    }

    @Override
    public void onSearchRefresh() {
    }

    @Override
    public void onSearchCleared() {
        searchHolder.reset();
    }

    /**
     * Posted after a confirmed delete; execute removes the row from the cache and notifies
     * observers of the requisition content URI, the same URI the loader is built with.
     */
    public static class DeleteRequisitionAction extends Event {

        public long requisitionId;

        public DeleteRequisitionAction(long requisitionId) {
            super();
            this.requisitionId = requisitionId;
        }

        @Override
        public void execute(Context context) {
            // The context must be the application, and its communication helper must be a
            // PurchaseOrderSync.
            BaseApplication application = (BaseApplication) context;
            PurchaseOrderSync communicationHelper = (PurchaseOrderSync) application.communicationHelper;

            CacheHelper dbHelper = communicationHelper.cache;
            dbHelper.deleteMaterialRequisition(requisitionId);

            AppHelpers.notifyDataChanged(communicationHelper.application, MaterialRequisitionColumns.CONTENT_URI);
        }
    }

    /**
     * Background loader that gathers the dimension flag, the priorities and the requisition cursor
     * into one RequisitionsResult.
     */
    public static class RequisitionsLoader extends AsyncDataLoader {

        public final String poHeaderCode;
        public final PurchaseOrderSync dataManager;
        public SearchCriteria searchCriteria;

        public RequisitionsLoader(MgrnApplication application, String poHeaderCode, SearchCriteria criteria) {
            super(application, MaterialRequisitionColumns.CONTENT_URI);

            this.poHeaderCode = poHeaderCode;

            dataManager = (PurchaseOrderSync) application.communicationHelper;
            searchCriteria = criteria;
        }

        @Override
        public Object loadInBackground() {
            CacheHelper dbHelper = dataManager.cache;
            MgrnApplication application = (MgrnApplication) getContext();

            M1xWebServiceUser user = application.getSessionUser();
            // Dimensions are enabled only when the cached requisition type "N" allows them for the
            // user's company and the PO/MDIM setting is on.
            boolean mdim = dbHelper.isRequisitionTypeAllowMDim(user.kco, "N");
            boolean dimensionsEnabled = mdim && application.getConfigBoolean("PO/MDIM", null);

            ConfigResult prioritiesResult = dataManager.queryRequisitionPriorities();
            ArrayList<CodeDescription> priorities = new ArrayList<>();
            // If the priorities cannot be read, an empty list is used and the requisition query
            // still runs.
            if (!prioritiesResult.hasError()) {
                priorities = (ArrayList<CodeDescription>) prioritiesResult.data;
            }

            ConfigResult result = dataManager.queryMaterialRequisitions(poHeaderCode, searchCriteria);
            RequisitionsResult ret;
            // On success the criteria and their group key must be non-null, since the group column
            // becomes the sort field. On error the result has a null cursor, so it counts as
            // empty, with an empty sort field and dimensions off, but it keeps the priorities.
            if (!result.hasError()) {
                Cursor cursor = (Cursor) result.data;
                ret = new RequisitionsResult(cursor,
                        searchCriteria.groupKey.column, priorities, dimensionsEnabled);
            } else {
                ret = new RequisitionsResult(null, "", priorities, false);
            }

            return ret;
        }
    }

    /**
     * All fields are final; empty is derived once, true for a null cursor or zero rows, so a
     * cursor with 3 rows gives false.
     */
    public static class RequisitionsResult {

        public final Cursor cursor;
        public final boolean empty;
        public final String sortField;
        public final ArrayList<CodeDescription> priorities;
        public final boolean dimensionsEnabled;

        public RequisitionsResult(Cursor cursor, String sortField,
                                  ArrayList<CodeDescription> priorities, boolean dimensionsEnabled) {
            this.cursor = cursor;
            empty = cursor == null || cursor.getCount() == 0;
            this.sortField = sortField;
            this.priorities = priorities;
            this.dimensionsEnabled = dimensionsEnabled;
        }
    }

    /**
     * Implemented by the parent fragment, as onCreate checks.
     */
    public interface RequisitionSelectionListener {

        void onSelectionCleared();

        void onRequisitionSelected(Requisition requisition);
    }
}
