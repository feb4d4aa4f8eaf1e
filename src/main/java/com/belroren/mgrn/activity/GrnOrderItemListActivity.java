/*
 * Drives the item list screen for a goods received note built from the selected purchase order.
 * startOrderItems stores a GrnActions for that order in the session and opens this activity, whose
 * list fragment and optional detail pane then work on the application's GrnActions. A tap on an
 * item opens its detail in the second pane on wide layouts, or in a separate activity otherwise.
 * The next button validates the open detail, requires at least one delivered quantity, and starts
 * a duplicate check; its result in handleEvent leads on to CompleteGrnActivity. Confirmation
 * dialogs share dialog id -7 and are told apart by event type.
 */
package com.belroren.mgrn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import app.util.CommonUtils;
import app.model.SearchConfig;
import app.model.SearchCriteria;
import app.auth.ui.BaseDataFragment;
import app.search.SearchHost;
import app.auth.ui.SearchFragmentHolder;
import app.grn.receipt.GrnReceiptActivity;
import app.blanket.orders.GrnItemDetailFragment;
import app.blanket.orders.GrnOrderItemsFragment;

import com.coinsglobal.poreceipts.R;
import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.controller.datahandling.GrnActions;
import com.belroren.mgrn.model.DuplicateGrn;
import com.belroren.mgrn.model.GrnItem;
import com.belroren.mgrn.model.PurchaseOrder;
import com.belroren.mgrn.model.PurchaseOrderHeader;
import com.belroren.mgrn.model.PurchaseOrderItem;

import java.util.ArrayList;
import java.util.Date;

public class GrnOrderItemListActivity extends GrnReceiptActivity implements
        GrnOrderItemsFragment.Callbacks, SearchHost, View.OnClickListener
{
    /**
     * Tag of the detail fragment in the second pane, used to find it again for validation and
     * refreshes.
     */
    private static final String DETAILS_TAG = "GrnOrderItemDetails";

    public GrnOrderItemsFragment listFragment;
    /**
     * True only when the layout holds a detail container, which selects fragment replacement over
     * a separate detail activity.
     */
    public boolean twoPane;
    public SearchFragmentHolder<GrnReceiptActivity> fragmentHolder;
    /**
     * Read from the launching intent and passed on to CompleteGrnActivity, the detail activity and
     * completeReceipt.
     */
    public boolean fromOnHold;

    // Starts a new GRN for the given items of the selected purchase order
    public static void startOrderItems(final MgrnApplication app, final BaseDataFragment dataFragment,
                                       final ArrayList<PurchaseOrderItem> purchaseOrderItems) {
        // When the GRNNODEFAULTDELIVERYDATE config flag is false the GRN starts with today as
        // delivery date; when it is true the date starts as null.
        boolean showDeliveryDate = !app.getConfigBoolean("GRNNODEFAULTDELIVERYDATE", null);
        final PurchaseOrder order = app.getSelectedPurchaseOrder();
        // The chosen items are written onto the selected order object itself before GrnActions is
        // built from it.
        order.purchaseOrderItems = purchaseOrderItems;
        final Date defaultDate = showDeliveryDate ? new Date() : null;
        app.session.setGrnActions(new GrnActions(order, defaultDate));
        dataFragment.startIntent(new Intent(app, GrnOrderItemListActivity.class), false);
    }

    /**
     * Walks every GRN item and ORs together whether any has a quantity above zero, so a single
     * delivered item is enough; an empty list gives false and shows the empty-GRN error.
     */
    public static boolean hasDeliveredItems(GrnReceiptActivity activity) {
        final ArrayList<GrnItem> grnItems = ((MgrnApplication) activity.getApplication()).getGrnActions().grnItems;
        boolean hasDeliveredItems = false;
        for (GrnItem item : grnItems) {
            item.getItemLabel();
            hasDeliveredItems |= item.quantityDelivered > 0;
        }
        if (!hasDeliveredItems) {
            activity.showErrorMessage(R.string.alert_empty_grn_msg);
        }
        return hasDeliveredItems;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.grn_order_items_activity);
        fromOnHold = getIntent().getBooleanExtra("from_on_hold", false);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            PurchaseOrderHeader header = app.getSelectedPurchaseOrderHeader();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setSubtitle(header.toString());
        }
        // Two-pane mode is inferred from the inflated layout, not from configuration values.
        if (findViewById(R.id.grn_order_item_detail_container) != null)
            twoPane = true;

        CommonUtils.requireActivityView(this, R.id.grn_order_items_next).setOnClickListener(this);

        final FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager still holds the list fragment under this tag, so
        // it is reused rather than added a second time.
        listFragment = (GrnOrderItemsFragment) fm.findFragmentByTag("GrnOrderItemListFragment");
        if (listFragment == null) {
            listFragment = new GrnOrderItemsFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.grn_order_item_list, listFragment, "GrnOrderItemListFragment");
            ft.commit();
        }
        // This has to run after listFragment is settled, because the holder keeps that instance.
        fragmentHolder = new SearchFragmentHolder<>(fm, listFragment, findViewById(R.id.search_fragment_placeholder));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The on-hold menu appears only when the GRNONHOLD config flag is set; true is returned
        // either way, so the bar is shown even when empty.
        if(app.getConfigBoolean("GRNONHOLD", null)) {
            inflater.inflate(R.menu.menu_onhold, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_onhold) {
            // Asks for confirmation first; an OK arrives in handleEvent as dialog -7, event 2.
            showDialogInternal(this, -7, 2, getString(R.string.place_on_hold), false, true);
            return true;
        }
        return super.onOptionsItemSelected(item);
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
    public void onSearchCleared() {
        fragmentHolder.reset();
    }

    @Override
    public void onFilterChanged(SearchCriteria filter) {
        // Filter changes are dropped while the holder has no search listener.
        if (fragmentHolder.searchListener != null) {
            fragmentHolder.searchListener.onFilterChanged(filter);
        }
    }

    @Override
    public boolean handleEvent(int dialogId, int eventType, Object data) {
        switch (dialogId) {
            // result of the duplicate GRN check started from onClick
            case -2:
                if (eventType == 14) {
                    DuplicateGrn result = (DuplicateGrn) data;
                    // A duplicate only raises a warning toast; the flow still continues to
                    // CompleteGrnActivity.
                    if (result.duplicate) {
                        Toast.makeText(this, R.string.duplicate_grn_error_msg, Toast.LENGTH_LONG).show();
                    }
                    startActivityForResult(CompleteGrnActivity.createIntent(this, fromOnHold), 5);
                    return true;
                }
                break;
            // confirmation dialogs
            case -7:
                // Event 1 comes from the back-press dialog: OK discards the GRN actions and closes
                // the screen.
                if (eventType == 1) {
                    if ("OK".equals(data)) {
                        app.clearGrnActions();
                        finish();
                    }
                    return true;
                } else if (eventType == 2) {
                    if ("OK".equals(data)) {
                        listFragment.saveSupplierReference();
                        completeReceipt(fromOnHold);
                    }
                    return true;
                } else if (eventType == 3) {
                    if ("OK".equals(data)) {
                        startActivityForResult(
                                CompleteGrnActivity.createIntent(this, fromOnHold),
                                5
                        );
                    }
                    return true;
                }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; only an OK on this discard dialog does, via
        // handleEvent.
        showDialogInternal(this, -7, 1,
                getString(R.string.alert_discard_grn_msg), false, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns from the detail activity (6) and from CompleteGrnActivity (5) only mark the list
        // as scanned and skip the superclass handling.
        if (requestCode == 6 || requestCode == 5) {
            listFragment.hasScanned = true;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onItemSelected(int position) {
        FragmentManager fm = getSupportFragmentManager();
        if (twoPane) {
            boolean ok = true;
            GrnItemDetailFragment detailFragment = (GrnItemDetailFragment) fm.findFragmentByTag(DETAILS_TAG);
            if (detailFragment != null) {  // GrnItemDetailFragment present
                // Reselecting the item already shown, or leaving an item that fails validation,
                // keeps the current detail and returns false.
                if (detailFragment.itemPosition == position || !detailFragment.validateItem()) {
                    ok = false;
                }
            }
            if (ok) {
                GrnItemDetailFragment newDetailFragment = GrnItemDetailFragment.newInstance(app, position);
                FragmentTransaction ft = fm.beginTransaction();
                // Only enter and exit animations are set; the zero pop animations leave back-stack
                // pops unanimated.
                ft.setCustomAnimations(R.anim.left_in, R.anim.left_out, 0, 0);
                ft.replace(R.id.grn_order_item_detail_container, newDetailFragment, DETAILS_TAG);
                ft.commit();
            }
            return ok;
        } else {
            Intent intent = GrnOrderItemDetailActivity.createIntent(this, position, fromOnHold);
            startActivityForResult(intent, 6);
            // In single-pane mode the supplier reference is saved as the item activity is started,
            // so it is not lost while that activity is open.
            listFragment.saveSupplierReference();
            return true;
        }
    }

    @Override
    public void onItemsChanged() {
        if(twoPane) {
            GrnItemDetailFragment detailsFragment = (GrnItemDetailFragment) getSupportFragmentManager().findFragmentByTag(DETAILS_TAG);
            if (detailsFragment != null) {
                // Only the split cards adapter of an open detail pane is refreshed; in single-pane
                // mode nothing is done.
                detailsFragment.splitCardsAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.grn_order_items_next) {
            boolean ok = true;
            if (twoPane) {
                GrnItemDetailFragment detailFragment = (GrnItemDetailFragment) getSupportFragmentManager().findFragmentByTag(DETAILS_TAG);
                if (detailFragment != null) {  // GrnItemDetailFragment present
                    ok = detailFragment.validateItem();
                } else {
                    // A missing detail pane in two-pane mode is only logged and does not block the
                    // next step.
                    Log.e("GrnOrderItemList", "GrnOrderItemDetailsFragment not present");
                }
            }
            // The delivered-items check runs only after detail validation passed, so its error
            // message is not shown on top of a validation failure.
            ok = ok ? hasDeliveredItems(this) : false;

            if (ok) {
                listFragment.saveSupplierReference();
                GrnActions actions = app.getGrnActions();
                // Without GrnActions the check is skipped silently; otherwise its result comes
                // back to handleEvent as dialog -2, event 14.
                if (actions != null) {
                    showLoadingDialog(this, true, null, 14,
                            actions.accountNumber, actions.supplierReference, actions.deliveryDate);
                }
            }
        }
    }
}
