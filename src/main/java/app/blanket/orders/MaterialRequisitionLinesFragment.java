/*
 * Shows the lines of the requisition given in the fragment arguments. LinesLoader loads them on a
 * background thread and returns a cursor with a group field and a multi-dimension flag, which
 * showLines swaps into the adapter. Search criteria live in a SearchHelper built in onAttach.
 * onActivityCreated starts loader 1 when criteria exist, and each filter change restarts it with
 * the new criteria, except the first change after a restore, which skipNextLoad suppresses. In
 * two-pane mode the add and search menu is drawn in a header ActionMenuView instead of the options
 * menu. The nested Event classes delete or soft-delete one line in the cache and notify observers
 * of lines and requisitions.
 */
package app.blanket.orders;

import android.content.ContentValues;
import android.content.Context;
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
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;

import app.adapters.MaterialRequisitionLineAdapter;
import app.auth.ui.BaseApplication;
import app.auth.ui.BaseDataFragment;
import app.auth.ui.SearchFragmentHolder;
import app.search.SearchHost;
import app.cache.CacheHelper;
import app.cache.MaterialRequisitionColumns;
import app.cache.MaterialRequisitionLineColumns;
import app.cache.PurchaseOrderSync;
import app.grn.model.ReceiptPermissions;
import app.grn.model.Requisition;
import app.grn.model.RequisitionLine;
import app.grn.receipt.GrnReceiptActivity;
import app.model.SearchConfig;
import app.model.SearchCriteria;
import app.search.SearchHelper;
import app.search.SearchListener;
import app.ui.support.LoadingIndicator;
import app.util.AppHelpers;
import app.util.AsyncDataLoader;
import app.util.ConfigResult;
import app.util.Event;

import com.coinsglobal.poreceipts.R;
import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.activity.MaterialRequisitionLineEditActivity;

public class MaterialRequisitionLinesFragment extends ScannerBaseFragment<GrnReceiptActivity> implements
        LoaderManager.LoaderCallbacks<MaterialRequisitionLinesFragment.LinesResult>, SearchListener, SearchHost,
        ActionMenuView.OnMenuItemClickListener,
        MaterialRequisitionLineAdapter.MaterialRequisitionLineListener {
    public RecyclerView linesList;
    public MaterialRequisitionLineAdapter linesAdapter;
    public Requisition requisition;
    public MgrnApplication app;
    public LoadingIndicator stateView;
    public SearchFragmentHolder searchHolder;
    public SearchHelper searchHelper;
    public boolean hasEditPermission;
    public MenuItem addMenuItem;
    /**
     * Set when restoring from saved state. The next onFilterChanged then stores the criteria
     * without restarting the loader that initLoader has just reconnected.
     */
    public boolean skipNextLoad;
    public boolean twoPanes;

    public void onSearchRefresh() {

    }

    public boolean handleEvent(int keyCode, int command, Object data) {
        // All key and scanner events are passed to the SearchHelper.
        return searchHelper.handleEvent(keyCode, command, data);
    }

    @Override
    public Loader<LinesResult> onCreateLoader(int id, Bundle bundle) {
        // The bundle keys match those written by onFilterChanged and onActivityCreated. The id
        // argument is not read, and this fragment only uses loader id 1.
        long requisitionId = bundle.getLong("material_requisition_id");
        SearchCriteria filter = bundle.getParcelable("search_criteria");
        int kco = bundle.getInt("kco");
        String poHeaderCode = bundle.getString("po_header_code");
        return new LinesLoader(host, kco, poHeaderCode, requisitionId, filter);
    }

    public static class LinesLoader extends AsyncDataLoader<LinesResult> {
        public long requisitionId;
        public BaseDataFragment host;
        public SearchCriteria criteria;
        public int kco;
        public String headerCode;

        public LinesLoader(BaseDataFragment host, int kco, String headerCode,
                    long requisitionId, SearchCriteria criteria) {
            super(host.getContext(), MaterialRequisitionColumns.CONTENT_URI);
            this.requisitionId = requisitionId;
            this.host = host;
            this.criteria = criteria;
            this.kco = kco;
            this.headerCode = headerCode;
        }

        @Override
        public LinesResult loadInBackground() {
            // configResult.data is cast to Cursor below, so this operation must return a cursor
            // over the lines matching the criteria.
            ConfigResult configResult = host.executeOperation(22, kco, headerCode, requisitionId, criteria);
            MgrnApplication application = (MgrnApplication) getContext().getApplicationContext();
            CacheHelper cacheHelper = (CacheHelper) application.communicationHelper.cache;
            // The requisition's own flag decides first. If it is false, the requisition-type check
            // for kco with "N" must pass and the PO/MDIM config flag must also be true.
            // Requisition false, type true and config false gives false. Requisition true gives
            // true without the other checks.
            boolean allowMDim = cacheHelper.isAllowMDim(requisitionId);
            if (!allowMDim) {
                allowMDim = cacheHelper.isRequisitionTypeAllowMDim(kco, "N");
                if (allowMDim) {
                    allowMDim = application.getConfigBoolean("PO/MDIM", null);
                }
            }
            // criteria must not be null here. The group field is the group key's column, or "" when
            // the lines are not grouped.
            return new LinesResult((Cursor) configResult.data, criteria.groupKey.column, allowMDim);
        }
    }

    @Override
    public void onLoadFinished(Loader<LinesResult> loader, LinesResult result) {
        showLines(result);
    }

    @Override
    public void onLoaderReset(Loader<LinesResult> loader) {

    }

    @Override
    public void onSearchOpened() {
        searchHolder.show();
    }

    @Override
    public void onSearchConfigChanged(SearchConfig searchConfig, SearchCriteria searchFilter) {
        searchHolder.setSearchFilter(searchConfig, searchFilter);
    }

    @Override
    public void onFilterChanged(SearchCriteria searchFilter) {
        // The criteria are stored even when the load is skipped, so onSaveInstanceState still
        // saves the latest ones.
        searchHelper.setCriteria(searchFilter);
        if (skipNextLoad) {
            skipNextLoad = false;
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putLong("material_requisition_id", requisition.id);
        bundle.putParcelable("search_criteria", searchFilter);
        bundle.putString("po_header_code", requisition.poHeaderCode);
        bundle.putInt("kco", app.getSessionUser().kco);
        // restartLoader discards any running load and starts again with the new criteria under the
        // same id 1 that initLoader uses.
        LoaderManager.getInstance(this).restartLoader(1, bundle, this);
    }

    @Override
    public void onSearchCleared() {
        searchHolder.reset();
    }

    @Override
    public void onSearchDismissed() {
        searchHelper.searchVisible = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            skipNextLoad = true;
        }
        SearchCriteria criteria = searchHelper.criteria;
        // Without criteria no loader starts here, and the first load waits for onFilterChanged.
        if (criteria != null) {
            Bundle bundle = new Bundle();
            bundle.putLong("material_requisition_id", requisition.id);
            bundle.putParcelable("search_criteria", criteria);
            bundle.putString("po_header_code", requisition.poHeaderCode);
            bundle.putInt("kco", app.getSessionUser().kco);
            LoaderManager.getInstance(this).initLoader(1, bundle, this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle bundle = getArguments();
        // The arguments must carry the requisition and pane flag that the container fragment sets.
        twoPanes = bundle.getBoolean("is_on_two_panes", false);
        requisition = bundle.getParcelable("material_requisition");
        app = (MgrnApplication) getActivity().getApplication();
        // Editing is allowed when the PO/ALWADRQL config flag is set or when the requisition is
        // open.
        hasEditPermission = app.getConfigBoolean("PO/ALWADRQL", null) || requisition.isOpen();
        SearchConfig.Builder builder = new SearchConfig.Builder();
        // Four group keys, with labels given in the same order. Sorting is by code only.
        builder.setGroupKeys("MaterialRequisitionLines.code", "MaterialRequisitionLines.description",
                "MaterialRequisitionLines.quantity", "MaterialRequisitionLines.ordered");
        builder.setGroupLabels(R.string.code, R.string.description, R.string.quantity, R.string.ordered);
        builder.setSortKeys("MaterialRequisitionLines.code");
        builder.setSortLabels(R.string.code);
        searchHelper = new SearchHelper(this, 5L, builder.build());
        searchHelper.listener = this;
        if (twoPanes) {
            int color = getResources().getColor(R.color.coins_flat_grey);
            // The tint is reapplied only when it actually changes.
            if (searchHelper.tintColor != color) {
                searchHelper.tintColor = color;
                searchHelper.applyTintColor();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        searchHelper.onCreate(savedInstanceState);
        // This later call overrides the earlier setHasOptionsMenu(true). In two-pane mode the
        // fragment adds no options menu, because onCreateView builds the menu into the header
        // instead.
        setHasOptionsMenu(!twoPanes);
        stateView = LoadingIndicator.create(true);
        // Receives the same bundle in which onSaveInstanceState stores the loading and empty
        // flags.
        stateView.restoreState(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        searchHelper.onCreateOptionsMenu(menu, inflater);
        // The add item exists only with edit permission. mutate() gives this icon its own drawable
        // state, so the grey tint does not spread to other users of the same drawable.
        if (hasEditPermission) {
            inflater.inflate(R.menu.menu_add, menu);
            addMenuItem = menu.findItem(R.id.menu_add);
            addMenuItem.setVisible(true);
            if (twoPanes) {
                Context context = getContext();
                Drawable menuIcon = addMenuItem.getIcon();
                int color = ContextCompat.getColor(context, R.color.coins_flat_grey);
                menuIcon.mutate().setTint(color);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.material_requisition_lines_fragment, container, false);
        // Whether lines may be deleted comes from the PO/ALWDLRQL config flag and is passed to the
        // adapter with the requisition status.
        boolean allowDel = ((MgrnApplication) host.getApplication()).getConfigBoolean("PO/ALWDLRQL", null);
        linesAdapter = new MaterialRequisitionLineAdapter(getContext(), this, allowDel, requisition.status);
        linesList = view.findViewById(R.id.material_requisition_lines_list);
        View placeholder = view.findViewById(R.id.search_fragment_placeholder);
        searchHolder = new SearchFragmentHolder<>(getChildFragmentManager(), this, placeholder);
        ViewGroup headerGroup = view.findViewById(R.id.material_requisition_lines_header);
        if (twoPanes) {
            headerGroup.setVisibility(View.VISIBLE);
            ActionMenuView menuView = view.findViewById(R.id.material_requisition_lines_action_menu);
            // In two-pane mode the same menu-building code fills the header's ActionMenuView, and
            // its clicks come back through onMenuItemClick.
            onCreateOptionsMenu(menuView.getMenu(), host.getMenuInflater());
            menuView.setOnMenuItemClickListener(this);
        } else {
            headerGroup.setVisibility(View.GONE);
        }
        // wrap returns the root that is actually shown. Loading stays visible until showLines
        // reports the result.
        view = stateView.wrap(view, linesList);
        stateView.showLoading();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        searchHelper.release();
    }

    @Override
    public ConfigResult executeOperation(Object... params) {
        ConfigResult result = super.executeOperation(params);
        // As in the GRN items fragment, the superclass answers first and the SearchHelper handles
        // only what it returns null for.
        return result != null ? result : searchHelper.executeOperation(params);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add) {
            // A new line starts from the requisition's id and required date. The edit permissions
            // come from config, and a PO/UNITWARN value of "E" in any case turns on the fourth
            // flag.
            RequisitionLine line = new RequisitionLine(requisition.id, requisition.requiredDate);
            ReceiptPermissions permissions = new ReceiptPermissions(true, true,
                    true, app.getConfigString("PO/UNITWARN", null).equalsIgnoreCase("E"),
                    app.getConfigBoolean("PO/ALWCHOV6", null),
                    false
            );
            MaterialRequisitionLineEditActivity.startAdd(getContext(), line, permissions);
        }
        // The add item opens the editor, and the returned value still comes from the SearchHelper.
        return searchHelper.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mcm:search_visible", searchHelper.searchVisible);
        outState.putParcelable("mcm:search_criteria", searchHelper.criteria);
        outState.putBoolean("loading", stateView.loading);
        outState.putBoolean("empty", stateView.empty);
    }

    public void showLines(LinesResult result) {
        // swapCursor hands back the previous cursor, which is closed here, while the adapter keeps
        // the new one.
        Cursor oldCursor = linesAdapter.swapCursor(result.cursor);
        if (oldCursor != null) {
            oldCursor.close();
        }
        linesAdapter.groupField = result.groupField;
        linesAdapter.expandAll = result.allowMDim;
        // The adapter is attached on the first result only, so the list stays empty until data
        // arrives.
        if (linesList.getAdapter() == null) {
            linesList.setAdapter(linesAdapter);
        }
        // The empty state is shown whenever the loaded cursor yields no items.
        stateView.setEmpty(linesAdapter.getItemCount() == 0);
        if (hasEditPermission && addMenuItem != null) {
            addMenuItem.setVisible(true);
        }
    }

    public abstract static class LineAction extends Event {
        /**
         * The ids are copied at construction so that execute needs only a Context and not the
         * RequisitionLine.
         */
        public final long requisitionId;
        public final long lineId;

        public LineAction(RequisitionLine line) {
            requisitionId = line.requisitionId;
            lineId = line.rowId;
        }
    }

    public static class DeleteLineAction extends LineAction {
        public DeleteLineAction(RequisitionLine line) {
            super(line);
        }

        @Override
        public void execute(Context context) {
            // The context passed in must be the BaseApplication, because it is cast directly.
            PurchaseOrderSync communicationHelper = (PurchaseOrderSync) ((BaseApplication) context).communicationHelper;
            // Removes the row by its _id, marks the parent requisition updated and notifies both
            // content URIs so observers of lines and of requisitions reload.
            communicationHelper.cache.db.delete("MaterialRequisitionLines", "_id=?", new String[]{String.valueOf(lineId)});
            communicationHelper.cache.markRequisitionUpdated(requisitionId);
            AppHelpers.notifyDataChanged(communicationHelper.application, MaterialRequisitionLineColumns.CONTENT_URI);
            AppHelpers.notifyDataChanged(communicationHelper.application, MaterialRequisitionColumns.CONTENT_URI);
        }
    }

    public static class SoftDeleteLineAction extends LineAction {
        public SoftDeleteLineAction(RequisitionLine line) {
            super(line);
        }

        @Override
        public void execute(Context context) {
            PurchaseOrderSync communicationHelper = (PurchaseOrderSync) ((BaseApplication) context).communicationHelper;
            CacheHelper cacheHelper = communicationHelper.cache;
            // Marks the line as deleted instead of removing the row
            ContentValues values = new ContentValues();
            values.put("deleted", 1);
            // The row is matched by _id. The requisition is then marked updated and both URIs are
            // notified, as in the hard delete.
            cacheHelper.db.update("MaterialRequisitionLines", values, "_id=?", new String[]{String.valueOf(lineId)});
            communicationHelper.cache.markRequisitionUpdated(requisitionId);
            AppHelpers.notifyDataChanged(communicationHelper.application, MaterialRequisitionLineColumns.CONTENT_URI);
            AppHelpers.notifyDataChanged(communicationHelper.application, MaterialRequisitionColumns.CONTENT_URI);
        }
    }

    /**
     * Carries a loaded cursor together with the group field and the multi-dimension flag to the UI
     * thread.
     */
    public static class LinesResult {
        public final Cursor cursor;
        public final String groupField;
        public final boolean allowMDim;

        /**
         * Built on the loader thread and read by showLines on the UI thread.
         */
        public LinesResult(Cursor cursor, String groupField, boolean allowMDim) {
            this.cursor = cursor;
            this.groupField = groupField;
            this.allowMDim = allowMDim;
        }
    }
}
