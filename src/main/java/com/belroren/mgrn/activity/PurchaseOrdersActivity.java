/*
 * Shows PurchaseOrdersFragment2 straight in the activity's content area without a layout of its
 * own. The selected purchase order header is shown as the subtitle, with an up button.
 */
package com.belroren.mgrn.activity;

import android.os.Bundle;

import android.support.v7.app.ActionBar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import app.grn.receipt.GrnReceiptActivity;
import app.blanket.orders.PurchaseOrdersFragment2;

import com.belroren.mgrn.model.PurchaseOrderHeader;

public class PurchaseOrdersActivity extends GrnReceiptActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched on every creation but used only when an action bar exists.
        PurchaseOrderHeader selectedHeader = app.getSelectedPurchaseOrderHeader();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setSubtitle(selectedHeader.toString());
        }

        // Only on a fresh start, so a fragment restored after recreation is kept with its state.
        if (savedInstanceState == null) {
            Fragment fragment = new PurchaseOrdersFragment2();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(android.R.id.content, fragment, null);
            fragmentTransaction.commit();
        }
    }
}
