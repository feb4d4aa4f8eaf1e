/*
 * Shows the goods-received items held by the application's GrnActions and lets the user accept all
 * of them with one toggle. It also takes a supplier reference, typed or scanned with the camera,
 * and passes search, filter and grouping to a SearchHelper. onAttach must build the SearchHelper
 * before onCreate, onCreateOptionsMenu and the event methods use it. onCreateView then builds the
 * adapter over the same GrnItem objects that GrnActions holds. A scan result is written straight
 * into GrnActions and flagged through hasScanned, and onResume later uses that flag to refresh the
 * list, the reference field and the toggle.
 */
package app.blanket.orders;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import android.support.v4.app.LoaderManager;
import android.support.v7.widget.RecyclerView;

import app.adapters.GrnOrderAdapter;
import app.grn.receipt.GrnReceiptActivity;
import app.model.SearchConfig;
import app.model.SearchFilter;
import app.model.SearchCriteria;
import app.search.SearchHelper;
import app.search.SearchListener;
import app.util.AppHelpers;
import app.util.CommonUtils;
import app.util.ConfigResult;

import com.coinsglobal.poreceipts.R;
import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.controller.datahandling.GrnActions;
import com.belroren.mgrn.model.GrnItem;
import com.belroren.mgrn.model.Wbs;

import java.util.ArrayList;

public class GrnOrderItemsFragment extends ScannerBaseFragment<GrnReceiptActivity> implements GrnOrderAdapter.GrnOrderListener,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, SearchListener {

    /**
     * Bundle key under which onSaveInstanceState stores the adapter's allSelected flag and
     * selectedCount, and which onCreateView reads back on recreation.
     */
    private static final String ORDER_ITEM_ADAPTER_STATE = "order_item_adapter_state";

    public SearchHelper searchHelper;

    public interface Callbacks {
        boolean onItemSelected(int position);
        void onItemsChanged();
    }

    public static Callbacks noOpCallbacks = new Callbacks() {
        @Override
        public boolean onItemSelected(int position) {
            return false;
        }

        @Override
        public void onItemsChanged() {
        }
    };

    public Callbacks callbacks = noOpCallbacks;
    public RecyclerView itemsList;
    public GrnOrderAdapter adapter;
    public EditText supplierReferenceField;
    public ToggleButton acceptAllToggle;
    public GrnActions actions;
    public MgrnApplication app;
    /**
     * Set by onActivityResult when a scan returned a reference. onResume clears it, so each scan
     * causes exactly one UI refresh.
     */
    public boolean hasScanned;

    @Override
    public ConfigResult unsupportedOperation(Object... parameters) {
        return searchHelper.executeOperation(parameters);
    }

    @Override
    public ConfigResult executeOperation(Object... parameters) {
        // The superclass gets the first chance. The SearchHelper is asked only when that result is
        // null, so a non-null superclass result always wins.
        ConfigResult result = super.executeOperation(parameters);
        if (result == null) {
            return searchHelper.executeOperation(parameters);
        }
        return result;
    }

    @Override
    public boolean handleEvent(int type, int key, Object data) {
        return searchHelper.handleEvent(type, key, data);
    }

    @Override
    public void onFilterChanged(SearchCriteria searchFilter) {
        // The criteria are stored before the adapter filters, and the toggle is synced last so it
        // reflects adapter.allSelected after the list changed.
        searchHelper.setCriteria(searchFilter);
        adapter.applyFilter(searchFilter);
        adapter.notifyDataSetChanged();
        updateAcceptAllToggle();
    }

    /**
     * The reference is written back only when the text differs from the stored value under a
     * null-safe comparison. Re-saving an unchanged "ABC" therefore triggers no notifyChanged.
     */
    public void saveSupplierReference() {
        String supplierReference = supplierReferenceField.getText().toString();
        if (!GrnActions.equalsNullSafe(actions.supplierReference, supplierReference)) {
            actions.supplierReference = supplierReference;
            actions.notifyChanged();
        }
    }

    @Override
    public void onSearchDismissed() {
        searchHelper.searchVisible = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 3, the scan started from onClick or onRequestPermissionsResult, is
        // handled, and only with RESULT_OK. A cancelled scan leaves the reference untouched.
        if (requestCode != 3 || resultCode != Activity.RESULT_OK) {
            return;
        }
        // A null parse result leaves hasScanned false, so onResume does no refresh for it.
        String result = ScannerBaseFragment.parseScanResult(resultCode, data, getContext());
        if (result != null) {
            if (!GrnActions.equalsNullSafe(actions.supplierReference, result)) {
                actions.supplierReference = result;
                actions.notifyChanged();
            }
            // The EditText is not touched here. onResume copies actions.supplierReference into the
            // field once the fragment is visible again.
            hasScanned = true;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        app = (MgrnApplication) host.getApplication();
        if (activity instanceof Callbacks) {
            callbacks = (Callbacks) activity;
        } else {
            // Attaching to an activity that does not implement Callbacks fails immediately rather
            // than later at the first callback.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        // The contract type picks the WBS label, which becomes the only sort label.
        int contractType = app.getSelectedPurchaseOrderHeader().contractType;
        // Offers two filter conditions, due today and overdue, labelled from string resources.
        SearchFilter dueDateFilter = new SearchFilter("GRN_ITEMS_FILTER");
        dueDateFilter.addCondition("TODAY_FILTER_TYPE", getString(R.string.due_today));
        dueDateFilter.addCondition("OVERDUE_FILTER_TYPE", getString(R.string.overdue));
        String wbsLabel = Wbs.getWbsLabel(getContext(), contractType);
        SearchConfig.Builder builder = new SearchConfig.Builder();
        builder.setSortKeys("wbs_code");
        String[] sortLabels = {wbsLabel};
        CommonUtils.checkElements(sortLabels);
        builder.config.sortLabels = sortLabels;
        builder.setGroupKeys("wbs_code");
        builder.setFilters(dueDateFilter);
        builder.setGroupTitle(R.string.category);
        // Items are grouped by wbs_code by default only when the GRNGROUPITEMSBYWBS config flag is
        // true. Otherwise the group key is available but not preselected.
        if (app.getConfigBoolean("GRNGROUPITEMSBYWBS", null)) {
            builder.setDefaultGroupKey("wbs_code");
        }
        // Created here because onCreate, which Android calls after onAttach, already calls
        // searchHelper.onCreate.
        searchHelper = new SearchHelper(this, 3L, builder.build());
        searchHelper.onAttach(activity);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Checked makes selectedCount equal the item count and updates each item's delivered
        // quantity. Unchecked sets selectedCount to 0 and resets each item's quantities. For
        // example, with 5 items a check sets selectedCount to 5.
        int itemCount = adapter.getItemCount();
        if (checked) {
            adapter.selectedCount = itemCount;
            for (int i = 0; i < itemCount; i++) {
                ((GrnItem) adapter.getItem(i)).updateQuantityDelivered(getContext());
            }
        } else {
            adapter.selectedCount = 0;
            for (int i = 0; i < itemCount; i++) {
                ((GrnItem) adapter.getItem(i)).resetQuantities();
            }
        }
        adapter.allSelected = checked;
        adapter.notifyDataSetChanged();
        updateAcceptAllToggle();
        // Tells the host activity after the adapter and toggle are consistent.
        callbacks.onItemsChanged();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.grn_complete_scan_sdn) {
            // Request code 1 ties this to onRequestPermissionsResult. If the camera permission is
            // not yet granted, the scan starts from there once it is.
            if (checkPermission("android.permission.CAMERA", 1)) {
                startActivityForResult(AppHelpers.createScanIntent(getContext()), 3);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchHelper.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        searchHelper.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.grn_order_list, container, false);
        MgrnApplication application = (MgrnApplication) host.getApplication();
        actions = application.getGrnActions();
        ArrayList<GrnItem> items = actions.grnItems;
        // The adapter wraps actions.grnItems itself, so quantity changes made through
        // adapter.getItem in onCheckedChanged are seen by GrnActions.
        this.adapter = new GrnOrderAdapter(getContext(), items, app.getCapitalizedString("pc plant", R.string.plant), app.getString(R.string.purchase_order_type_material), app.getSelectedPurchaseOrderHeader().contractType);
        adapter.listener = this;
        // Selection state is restored only on recreation. A missing parcelable is logged and the
        // adapter keeps its initial values.
        if (savedInstanceState != null) {
            GrnOrderAdapter.SelectionState state = savedInstanceState.getParcelable(ORDER_ITEM_ADAPTER_STATE);
            if (state != null) {
                adapter.allSelected = state.selected;
                adapter.selectedCount = state.count;
            } else {
                Log.e("OrderItemAdapter", "Fail to restore state");
            }
        }
        this.acceptAllToggle = view.findViewById(R.id.grn_order_accept_all_button);
        this.itemsList = view.findViewById(R.id.grn_order_items_cards);
        itemsList.setHasFixedSize(true);
        itemsList.setAdapter(this.adapter);
        TextView poNameView = (TextView) view.findViewById(R.id.po_name);
        poNameView.setText(application.getSelectedPurchaseOrder().number);
        view.findViewById(R.id.grn_complete_scan_sdn).setOnClickListener(this);
        supplierReferenceField = view.findViewById(R.id.grn_order_sdn);
        // Strips control characters (other than tab and line breaks) and non-ASCII characters
        supplierReferenceField.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                SpannableStringBuilder builder = source instanceof SpannableStringBuilder ?
                        (SpannableStringBuilder) source : new SpannableStringBuilder(source);
                for (int i = end - 1; i >= start; i--) {
                    char c = source.charAt(i);
                    if (((c < ' ' && c != '\t' && c != '\n' && c != '\r') || c > 0x7f)) {
                        builder.delete(i, i + 1);
                    }
                }
                return builder;
            }
        }});
        // Shows the stored reference. Typed edits reach GrnActions only through
        // saveSupplierReference.
        supplierReferenceField.setText(actions.supplierReference);
        updateAcceptAllToggle();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Resetting to the no-op callbacks stops later toggle changes from reaching the detached
        // activity.
        callbacks = noOpCallbacks;
        searchHelper.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_onhold) {
            // The on-hold item is consumed here and every other item goes to the SearchHelper.
            showDialog(-7, 2, getString(R.string.place_on_hold), Boolean.FALSE, Boolean.TRUE);
            return true;
        }
        return searchHelper.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as after a cancelled request, does nothing. The
                // scan starts only when the first permission is granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(AppHelpers.createScanIntent(getContext()), 3);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The detail container is present only in the two-pane layout. The first resume there
        // turns highlighting on and re-selects any pending activePosition, then clears it to
        // NO_POSITION so it is not applied again.
        if (host.findViewById(R.id.grn_order_item_detail_container) != null) {
            if (!adapter.highlightActive) {
                adapter.highlightActive = true;
                if (adapter.activePosition != RecyclerView.NO_POSITION) {
                    adapter.selectPosition(adapter.activePosition);
                }
                adapter.activePosition = RecyclerView.NO_POSITION;
            }
        }
        // After a scan, brings the select-all state, the list, the reference field and the toggle
        // up to date, once.
        if (hasScanned) {
            hasScanned = false;
            adapter.updateSelectAllState();
            adapter.notifyDataSetChanged();
            supplierReferenceField.setText(actions.supplierReference);
            updateAcceptAllToggle();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the selection state together with the search visibility and criteria, under the
        // keys defined by SearchHelper.
        outState.putParcelable(ORDER_ITEM_ADAPTER_STATE, new GrnOrderAdapter.SelectionState(adapter.allSelected, adapter.selectedCount));
        outState.putBoolean(SearchHelper.STATE_VISIBLE, searchHelper.searchVisible);
        outState.putParcelable(SearchHelper.STATE_CRITERIA, searchHelper.criteria);
    }

    @Override
    public void onSearchRefresh() {
    }

    /**
     * The listener is detached around setChecked because otherwise a programmatic sync would run
     * onCheckedChanged and update or reset every item's quantities.
     */
    public final void updateAcceptAllToggle() {
        acceptAllToggle.setOnCheckedChangeListener(null);
        acceptAllToggle.setChecked(adapter.allSelected);
        acceptAllToggle.setOnCheckedChangeListener(this);
    }
}
