/*
 * Hosts the lines list of the single requisition passed in the intent. On first creation it adds
 * MaterialRequisitionLinesFragment in single-pane mode. It sets the subtitle to the requisition
 * number for a standalone requisition, or to the selected purchase order header otherwise. A
 * data-change receiver for the requisition's URI is registered in onCreate and unregistered in
 * onDestroy. When that exact URI changes, the receiver returns to
 * PurchaseOrdersMaterialRequisitionsActivity and shows a toast.
 */
package com.belroren.mgrn.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import android.support.v7.app.ActionBar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import app.util.AppHelpers;

import app.grn.receipt.GrnReceiptActivity;
import app.cache.MaterialRequisitionColumns;
import app.blanket.orders.MaterialRequisitionLinesFragment;
import app.grn.model.Requisition;

import com.coinsglobal.poreceipts.R;

public class MaterialRequisitionLinesActivity extends GrnReceiptActivity {

    /**
     * Assigned from the intent in onCreate; the receiver reads its id and reqNo, so it must be set
     * before registration.
     */
    public Requisition requisition;

    public static void start(Context caller, Requisition requisition) {
        Intent starter = new Intent(caller, MaterialRequisitionLinesActivity.class);
        starter.putExtra("material_requisition", requisition);
        caller.startActivity(starter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.material_requisition_lines_activity);

        requisition = getIntent().getParcelableExtra("material_requisition");
        // Must follow the assignment above, since the watched URI is built from the requisition's
        // id.
        AppHelpers.registerDataChangeReceiver(this, requisitionChangedReceiver, MaterialRequisitionColumns.buildUriWithId(requisition.id));

        // Only on a fresh start; after recreation the FragmentManager restores the existing
        // fragment with its state.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = new MaterialRequisitionLinesFragment();
            Bundle arguments = new Bundle();
            arguments.putParcelable("material_requisition", requisition);
            // Tells the fragment it is the only pane on this screen.
            arguments.putBoolean("is_on_two_panes", false);
            fragment.setArguments(arguments);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.material_requisition_lines_placeholder, fragment, "MaterialRequisitionLinesFragment");
            fragmentTransaction.commit();
        }
        setTitle(R.string.requisition_lines);
        // Standalone requisitions show their own number; others show the purchase order header
        // they belong to.
        if (requisition.isStandalone()) {
            String title = requisition.reqNo;
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setSubtitle(title);
        } else {
            String title = app.getSelectedPurchaseOrderHeader().toString();
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setSubtitle(title);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Takes the same receiver instance passed to registerDataChangeReceiver in onCreate, so the
        // field must not be reassigned in between.
        AppHelpers.unregisterDataChangeReceiver(this, requisitionChangedReceiver);
    }

    // Leaves this screen when the shown requisition is changed elsewhere
    public BroadcastReceiver requisitionChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Line saves notify the list's URI, which reaches this per-requisition receiver too;
            // only a change of this requisition itself counts.
            if (!MaterialRequisitionColumns.buildUriWithId(requisition.id).equals(intent.getData())) {
                return;
            }
            // Navigates away first, then shows the toast through the receiver's context, which
            // still works after this screen starts finishing.
            startActivityOfClass(PurchaseOrdersMaterialRequisitionsActivity.class, true);
            Toast.makeText(context, context.getString(R.string.material_requisition_has_changed, requisition.reqNo), Toast.LENGTH_LONG).show();
        }
    };
}
