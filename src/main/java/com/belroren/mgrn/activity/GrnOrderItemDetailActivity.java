/*
 * Steps through the GRN's items one GrnItemDetailFragment at a time, replacing the fragment on
 * each move. The position survives recreation through the saved state. Moving back, moving forward
 * and leaving with the back key all need the current item to validate first. Once the item
 * validates and some item has been delivered, the next button opens a loading dialog tagged 14.
 * handleEvent for that case warns with a toast on a duplicate and always continues to
 * CompleteGrnActivity, and a confirmed on-hold dialog completes the receipt.
 */
package com.belroren.mgrn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import android.support.v7.app.ActionBar;
import android.support.v4.app.FragmentManager;

import app.util.CommonUtils;
import app.grn.receipt.GrnReceiptActivity;
import app.adapters.SplitWbsCardsAdapter;
import app.blanket.orders.GrnItemDetailFragment;

import com.coinsglobal.poreceipts.R;
import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.controller.datahandling.GrnActions;
import com.belroren.mgrn.model.DuplicateGrn;
import com.belroren.mgrn.model.PurchaseOrderHeader;

/**
 * Activity for showing one {@link com.belroren.mgrn.model.GrnItem} at a time on single-pane layouts.
 */
public class GrnOrderItemDetailActivity extends
        GrnReceiptActivity implements SplitWbsCardsAdapter.ItemNavigationListener,
        View.OnClickListener {
    public int currentPosition;
    public int itemCount;
    public GrnItemDetailFragment itemDetailFragment;
    public boolean fromOnHold;

    public static Intent createIntent(Context context, int currentPosition, boolean fromOnHold) {
        Intent intent = new Intent(context, GrnOrderItemDetailActivity.class);
        intent.putExtra("position", currentPosition);
        intent.putExtra("from_on_hold", fromOnHold);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On two-pane layouts the screen finishes before any layout is set, and the return skips
        // the rest of onCreate.
        if (getResources().getBoolean(R.bool.has_two_panes)) {
            finish();
            return;
        }
        setContentView(R.layout.grn_order_item_details_activity);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            PurchaseOrderHeader purchaseOrderHeader = app.getSelectedPurchaseOrderHeader();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setSubtitle(purchaseOrderHeader.toString());
        }

        Intent intent = getIntent();
        fromOnHold = intent.getBooleanExtra("from_on_hold", false);

        // Read once here and used as the exclusive upper bound in nextItem; for example, 3 items
        // allow positions 0 to 2.
        itemCount = app.getGrnActions().grnItems.size();

        View next = findViewById(R.id.grn_order_items_next);
        next.setOnClickListener(this);

        FragmentManager fragmentManager = getSupportFragmentManager();

        if (savedInstanceState == null) {
            currentPosition = intent.getIntExtra("position", 0);
            showItem(currentPosition);
        } else {
            currentPosition = savedInstanceState.getInt("current_position");
            // Restored by the same tag that showItem uses, so validation runs on the fragment the
            // system recreated.
            itemDetailFragment = (GrnItemDetailFragment) fragmentManager.findFragmentByTag("GrnOrderItemDetails");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("current_position", currentPosition);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (app.getConfigBoolean(MgrnApplication.KEY_GRN_ONHOLD, null)) {
            getMenuInflater().inflate(R.menu.menu_onhold, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_onhold:
                // Unlike CompleteGrnActivity, this confirmation uses which 2, which handleEvent
                // answers with completeReceipt without saving through a fragment.
                showDialogInternal(this, -7, 2,
                        getString(R.string.place_on_hold), false, true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void previousItem() {
        int position = currentPosition - 1;
        // The bound is checked first, so at the first item validateItem is not called at all.
        if (position >= 0 && itemDetailFragment.validateItem()) {
            showItem(position);
        }
    }

    @Override
    public void nextItem() {
        int position = currentPosition + 1;
        if (position < itemCount && itemDetailFragment.validateItem()) {
            showItem(position);
        }
    }

    public final void showItem(int position) {
        // Each move builds a fresh fragment for the position; the tag must match the lookup in
        // onCreate.
        itemDetailFragment = GrnItemDetailFragment
                .newInstance(app, position);
        FragmentManager fm = getSupportFragmentManager();
        fm
                .beginTransaction()
                .replace(R.id.grn_order_item_detail_container, itemDetailFragment, "GrnOrderItemDetails")
                .commit();
        currentPosition = position;
    }

    @Override
    public boolean handleEvent(int id, int which, Object object) {
        if (id == -7) {
            if (which == 2) {
                if ("OK".equals(object)) {
                    completeReceipt(fromOnHold);
                }
                return true;
            }
        } else if (id == -2 && which == 14) {
            DuplicateGrn duplicateGrn = (DuplicateGrn) object;
            // Here a duplicate only shows a toast, and the user still moves on to the complete
            // screen.
            if (duplicateGrn.duplicate) {
                Toast.makeText(this,
                        R.string.duplicate_grn_error_msg, Toast.LENGTH_LONG)
                        .show();
            }
            startActivity(CompleteGrnActivity.createIntent(this, fromOnHold));
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if (itemDetailFragment.validateItem()) {
            CommonUtils.hideKeyboard(this, findViewById(android.R.id.content), true);
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.grn_order_items_next) {
            boolean validated = itemDetailFragment.validateItem();
            // hasDeliveredItems is checked only after validation passes; without delivered items
            // the click does nothing.
            if (validated && GrnOrderItemListActivity.hasDeliveredItems(this)) {
                GrnActions actions = app.getGrnActions();
                // Without a GRN in progress no dialog is shown.
                if (actions != null) {
                    showLoadingDialog(this, true, null, 14,
                            actions.accountNumber, actions.supplierReference, actions.deliveryDate);
                }
            }
        }
    }
}
