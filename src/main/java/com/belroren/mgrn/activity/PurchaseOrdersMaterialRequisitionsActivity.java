/*
 * Drawer screen offering a purchase order receipts entry and a material requisitions entry. launch
 * sets a boolean extra that decides which entry opens first. onMenuRebuilt adds each entry only
 * when its parent flag allows, with the selected header as subtitle. The tags set there must match
 * the defaultDrawerTag strings chosen in onCreate.
 */
package com.belroren.mgrn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.auth.ui.PreferenceItem;
import app.grn.receipt.DrawerActivity;
import app.blanket.orders.MaterialRequisitionContainerFragment;
import app.blanket.orders.PurchaseOrdersFragment2;

import com.coinsglobal.poreceipts.R;
import com.belroren.mgrn.model.PurchaseOrderHeader;

public class PurchaseOrdersMaterialRequisitionsActivity extends DrawerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it is already in place while the parent's onCreate runs.
        includeHidden = true;
        super.onCreate(savedInstanceState);

        // The default entry is chosen only on a fresh start; after recreation the drawer's
        // restored state is left alone.
        if (savedInstanceState == null) {
            if (getIntent().getBooleanExtra("isMaterialRequisition", false)) {
                // These tag strings are the same ones given to the entries in onMenuRebuilt.
                drawerController.defaultDrawerTag = "MaterialRequisitionsContainerFragment";
            } else {
                drawerController.defaultDrawerTag = "PurchaseOrdersTabsFragment";
            }
        }
    }

    @Override
    public void onMenuRebuilt() {
        PurchaseOrderHeader selectedHeader = app.getSelectedPurchaseOrderHeader();
        // Both entries are marked hidden, and either one is added only when its parent flag is
        // set.
        if (showPoReceipts) {
            PreferenceItem.Builder prefBuilder = new PreferenceItem.Builder(this);
            prefBuilder.setTitle(R.string.po_receipts);
            prefBuilder.setSummary(R.string.contract_purchase_orders_title);
            prefBuilder.subtitle = selectedHeader.toString();
            prefBuilder.setFragment(PurchaseOrdersFragment2.class);
            prefBuilder.tag = "PurchaseOrdersTabsFragment";
            prefBuilder.hidden = true;
            drawerController.addItem(prefBuilder.build());
        }
        if (showRequisitions) {
            PreferenceItem.Builder prefBuilder = new PreferenceItem.Builder(this);
            prefBuilder.setTitle(R.string.material_requisitions);
            prefBuilder.setSummary(R.string.material_requisitions);
            prefBuilder.subtitle = selectedHeader.toString();
            prefBuilder.setFragment(MaterialRequisitionContainerFragment.class);
            prefBuilder.tag = "MaterialRequisitionsContainerFragment";
            prefBuilder.hidden = true;
            drawerController.addItem(prefBuilder.build());
        }
    }

    /**
     * openMaterialRequisition true opens the requisitions entry first; false opens purchase order
     * receipts.
     */
    public static void launch(Context caller, boolean openMaterialRequisition) {
        Intent starter = new Intent(caller, PurchaseOrdersMaterialRequisitionsActivity.class);
        starter.putExtra("isMaterialRequisition", openMaterialRequisition);
        caller.startActivity(starter);
    }
}
