/*
 * Shows one submitted GRN by handing the launch intent's extras, unchanged, to
 * SubmittedGrnFragment as its arguments. The fragment is added into the content area on first
 * creation, with an up button. createIntent is the one place that builds those extras.
 */
package com.belroren.mgrn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import android.support.v7.app.ActionBar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import app.grn.receipt.GrnReceiptActivity;
import app.blanket.orders.SubmittedGrnFragment;

public class SubmittedGrnActivity extends GrnReceiptActivity {
    /**
     * The extras become the fragment's arguments unchanged, so these keys must match what
     * SubmittedGrnFragment reads.
     */
    public static Intent createIntent(Context context, long submittedGrnId, String purchaseOrderHeader, String purchaseOrderHeaderLabel, String purchaseOrder, String sdn, int contractType) {
        Intent starter = new Intent(context, SubmittedGrnActivity.class);
        starter.putExtra("submittedGrnId", submittedGrnId);
        starter.putExtra("purchaseOrderHeader", purchaseOrderHeader);
        starter.putExtra("purchaseOrderHeaderLabel", purchaseOrderHeaderLabel);
        starter.putExtra("purchaseOrder", purchaseOrder);
        starter.putExtra("sdn", sdn);
        starter.putExtra("contractType", contractType);
        return starter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Only on a fresh start; since add is used, adding again after recreation would place a
        // second fragment over the restored one.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Fragment fragment = new SubmittedGrnFragment();
            fragment.setArguments(intent.getExtras());
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Tagged with the fragment class's simple name so it can be found by that tag.
            fragmentTransaction.add(android.R.id.content, fragment, SubmittedGrnFragment.class.getSimpleName());
            fragmentTransaction.commit();
        }
    }
}
