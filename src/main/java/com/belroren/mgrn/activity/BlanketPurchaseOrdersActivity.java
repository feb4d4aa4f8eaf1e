/*
 * Hosts BlanketPurchaseOrderFragment full-screen under an up-enabled action bar, subtitled with
 * the selected purchase order header.
 */
package com.belroren.mgrn.activity;

import android.os.Bundle;

import android.support.v7.app.ActionBar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import app.grn.receipt.GrnReceiptActivity;
import app.blanket.orders.BlanketPurchaseOrderFragment;

import com.coinsglobal.poreceipts.R;
import com.belroren.mgrn.model.PurchaseOrderHeader;

public class BlanketPurchaseOrdersActivity extends GrnReceiptActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PurchaseOrderHeader purchaseOrderHeader = app.getSelectedPurchaseOrderHeader();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title comes from getLabel, which is given both a literal and a string resource.
            actionBar.setTitle(
                    app.getLabel("Blanket PO", R.string.blanket_purchase_orders_title)
            );
            actionBar.setSubtitle(purchaseOrderHeader.toString());
        }
        // Only on a fresh start; after recreation the fragment manager already holds the restored
        // fragment, which a new instance would otherwise replace.
        if (savedInstanceState == null) {
            Fragment fragment = new BlanketPurchaseOrderFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            FragmentManager fm = getSupportFragmentManager();
            fm
                    .beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commit();
        }
    }
}
