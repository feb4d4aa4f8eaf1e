/*
 * Shows a material requisition's existing chase notes and who chased it and when, and lets the
 * user record new chase notes. The requisition arrives as a parcelable extra put there by launch.
 * A data-change receiver registered for that requisition's URI opens
 * PurchaseOrdersMaterialRequisitionsActivity with a toast when that same requisition changes.
 * Saving with empty notes shows a prompt dialog. Otherwise the requisition is stamped with the
 * notes, the session user's id and today's epoch day, handed to submit, and the screen finishes.
 */
package com.belroren.mgrn.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppHelpers;

import app.util.CommonUtils;
import app.grn.receipt.GrnReceiptActivity;
import app.cache.MaterialRequisitionColumns;
import app.grn.model.Requisition;

import com.coinsglobal.poreceipts.R;
import com.belroren.comms.model.M1xWebServiceUser;

public class ChaseMaterialRequisitionActivity extends GrnReceiptActivity {
    public Requisition materialRequisition;

    public EditText notesInput;

    public BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Saves notify the list's URI, which reaches this per-requisition receiver too; only a
            // change of this requisition itself counts.
            if (!MaterialRequisitionColumns.buildUriWithId(materialRequisition.id).equals(intent.getData())) {
                return;
            }
            startActivityOfClass(PurchaseOrdersMaterialRequisitionsActivity.class, true);
            Toast.makeText(context, context.getString(R.string.material_requisition_has_changed,
                    materialRequisition.reqNo), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * The extra key here must match the one read in onCreate.
     */
    public static void launch(Context context, Requisition materialRequisition) {
        Intent intent = new Intent(context, ChaseMaterialRequisitionActivity.class);
        intent.putExtra("material_requisition", materialRequisition);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentLayout(R.layout.chase_material_requisition_activity);
        setTitle(R.string.chase_requisition);

        notesInput = (EditText) findViewById(R.id.new_chase_notes);
        // Must be read before the receiver is registered, because the URI is built from this
        // requisition's id.
        materialRequisition = getIntent().getParcelableExtra("material_requisition");
        // Paired with the unregisterDataChangeReceiver call in onDestroy, which uses the same
        // receiver.
        AppHelpers.registerDataChangeReceiver(this, changeReceiver,
                MaterialRequisitionColumns.buildUriWithId(materialRequisition.id));
        TextView chaseNotes = (TextView) findViewById(R.id.chase_notes);
        TextView chaseDateBy = (TextView) findViewById(R.id.chase_date_by);
        chaseNotes.setText(materialRequisition.chasedNotes);
        // The chased-on/by line is made visible only when there is a date or a non-blank chaser;
        // otherwise it keeps whatever visibility the layout gives it.
        boolean hasDateBy = materialRequisition.chasedDate != null
                || !TextUtils.isEmpty(materialRequisition.chasedBy.trim());
        if (hasDateBy) {
            chaseDateBy.setVisibility(View.VISIBLE);
        }
        // A missing date becomes an empty string in the line instead of being formatted.
        String dateField = materialRequisition.chasedDate != null
                ? CommonUtils.formatDate(dateFormatter, materialRequisition.chasedDate)
                : "";
        chaseDateBy.setText(getString(R.string.chased_on_by, dateField, materialRequisition.chasedBy));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mcm_dialog, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppHelpers.unregisterDataChangeReceiver(this, changeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.mcm_menu_dialog_save) {
            String notes = notesInput.getText().toString();
            // Whitespace-only notes are not empty to TextUtils.isEmpty, so they are accepted.
            if (TextUtils.isEmpty(notes)) {
                showDialogInternal(this, -7, -1, getString(R.string.enter_chase_notes), Boolean.TRUE);
            } else {
                M1xWebServiceUser user = app.getSessionUser();
                // chasedDate holds a count of days since the epoch, not milliseconds.
                long today = CommonUtils.getTodayEpochDay();
                // The fields are overwritten on the object taken from the intent, so the object
                // passed to submit carries the new chase.
                materialRequisition.chasedNotes = notes;
                materialRequisition.chasedBy = user.id;
                materialRequisition.chasedDate = today;
                submit(21, materialRequisition);
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean hasUnsavedChanges() {
        // Always reports no unsaved changes, whatever is typed into the notes field.
        return false;
    }
}
