/*
 * Edits a requisition passed in through the intent, working on a separate Requisition object so
 * that the original stays available to compare against. Date fields open picker dialogs whose
 * results come back through handleEvent; the priority spinner and text fields get listeners built
 * with this activity. Save checks the fields, posts a SaveRequisitionAction that writes the
 * requisition to the cache and signals a data change, then finishes. A receiver registered for
 * this requisition's URI sends the user back to the requisitions list when that record changes
 * while the screen is open.
 */
package com.belroren.mgrn.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppHelpers;

import app.util.ApplicationModel;
import app.util.CommonUtils;
import app.util.Event;
import app.model.ValidationResult;
import app.auth.ui.BaseApplication;
import app.grn.receipt.DescriptionTextWatcher;
import app.grn.receipt.GrnReceiptActivity;
import app.grn.receipt.OtherNotesTextWatcher;
import app.grn.receipt.DeliveryInstructionsTextWatcher;
import app.grn.receipt.RequisitionSpinnerListener;
import app.cache.CacheHelper;
import app.cache.MaterialRequisitionColumns;
import app.grn.model.CodeDescription;
import app.grn.model.Requisition;

import com.coinsglobal.poreceipts.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;

public class MaterialRequisitionEditActivity extends GrnReceiptActivity implements View.OnClickListener {
    /**
     * Kept as received from the intent; onBackPressed compares it with the edited object to decide
     * whether to ask before leaving.
     */
    public Requisition originalRequisition;
    /**
     * Working object shown in the views and written to saved instance state.
     */
    public Requisition editedRequisition;

    public TextView requisitionDateView;
    public TextView requiredDateView;
    public BroadcastReceiver changeReceiver;

    {
        // Created in an instance initializer before onCreate, but it reads editedRequisition only
        // when a broadcast arrives, after onCreate has registered it.
        changeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Saves notify the list's URI, which reaches this per-requisition receiver too;
                // only a change of this requisition itself counts.
                if (!MaterialRequisitionColumns.buildUriWithId(editedRequisition.id).equals(intent.getData())) {
                    return;
                }
                // Leaves for the requisitions list and names the changed requisition by its reqNo
                // in a toast.
                startActivityOfClass(PurchaseOrdersMaterialRequisitionsActivity.class, true);
                Toast.makeText(context, context.getString(R.string.material_requisition_has_changed, editedRequisition.reqNo), Toast.LENGTH_LONG).show();
            }
        };
    }

    @Override
    public boolean shouldTrackActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentLayout(R.layout.material_requisition_edit_activity);

        Intent intent = getIntent();
        boolean isEditMode = intent.getBooleanExtra("edit", false);
        originalRequisition = intent.getParcelableExtra("material_requisition");
        List<CodeDescription> priorities = intent.getParcelableArrayListExtra("requisition_priorities");

        // A fresh start builds the working object from the original; on recreation the saved
        // object is restored, so unsaved edits survive.
        if (savedInstanceState == null) {
            editedRequisition = new Requisition(originalRequisition);
        } else {
            editedRequisition = savedInstanceState.getParcelable("material_requisition");
        }
        setTitle(isEditMode ? R.string.edit_requisition : R.string.add_requisition);

        requisitionDateView = (TextView) findViewById(R.id.requisition_date);
        // A null requisition date shows as an empty field.
        String dateStr = editedRequisition.requisitionDate != null
                ? CommonUtils.formatDate(dateFormatter, editedRequisition.requisitionDate) : "";
        requisitionDateView.setText(dateStr);
        requisitionDateView.setOnClickListener(this);

        requiredDateView = (TextView) findViewById(R.id.date_required);
        requiredDateView.setText(editedRequisition.formatRequiredDate());
        requiredDateView.setOnClickListener(this);

        // The lookup relies on CodeDescription equality with a value built from the current
        // priority; with no match indexOf gives -1 and the spinner keeps its default first item.
        int priorityIndex = priorities.indexOf(new CodeDescription(editedRequisition.priority));
        Spinner spinner = (Spinner) findViewById(R.id.priority_spinner);
        ArrayAdapter<CodeDescription> adapter = new ArrayAdapter<CodeDescription>(
                this, R.layout.mcm_simple_spinner_item, priorities);
        adapter.setDropDownViewResource(R.layout.mcm_simple_spinner_item_dropdown);
        spinner.setAdapter(adapter);
        if (priorityIndex > -1) {
            spinner.setSelection(priorityIndex);
        }
        spinner.setOnItemSelectedListener(new RequisitionSpinnerListener(this));

        EditText editText;
        editText = (EditText) findViewById(R.id.description);
        editText.setText(editedRequisition.description);
        editText.addTextChangedListener(new DescriptionTextWatcher(this));

        editText = (EditText) findViewById(R.id.delivery_instructions);
        editText.setText(editedRequisition.deliveryInstructions);
        editText.addTextChangedListener(new DeliveryInstructionsTextWatcher(this));

        editText = (EditText) findViewById(R.id.other_notes);
        editText.setText(editedRequisition.otherNotes);
        editText.addTextChangedListener(new OtherNotesTextWatcher(this));

        // Registered for this requisition's id URI only and unregistered again in onDestroy.
        AppHelpers.registerDataChangeReceiver(this, changeReceiver, MaterialRequisitionColumns
                .buildUriWithId(editedRequisition.id));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppHelpers.unregisterDataChangeReceiver(this, changeReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreate reads back on recreation.
        outState.putParcelable("material_requisition", editedRequisition);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mcm_dialog, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // All four checks run before anything is reported, so a missing description and a missing
        // requisition date give one dialog listing two messages, each prefixed with a bullet.
        if (menuItem.getItemId() == R.id.mcm_menu_dialog_save) {
            ArrayList<ValidationResult.ValidationEntry> issues = new ArrayList<>();
            int errorCount = 0;
            if (TextUtils.isEmpty(editedRequisition.description)) {
                issues.add(new ValidationResult.ValidationEntry(R.string.please_enter_description, null, -1L, false, "", null, null));
                errorCount++;
            }
            if (editedRequisition.requisitionDate == null) {
                issues.add(new ValidationResult.ValidationEntry(R.string.requisition_date_must_be_entered, null, -1L, false, "", null, null));
                errorCount++;
            }
            if (!editedRequisition.hasRequiredDate()) {
                issues.add(new ValidationResult.ValidationEntry(R.string.date_required_must_be_entered, null, -1L, false, "", null, null));
                errorCount++;
            }
            // Applies only when both dates are set. The epoch days are compared, so equal dates
            // pass.
            if (editedRequisition.hasRequiredDate() && editedRequisition.requisitionDate != null
                    && editedRequisition.requiredDate < editedRequisition.requisitionDate) {
                issues.add(new ValidationResult.ValidationEntry(R.string.date_required_before_requisition_message, null, -1L, false, "", null, null));
                errorCount++;
            }
            if (errorCount == 0) {
                // Disabling the item stops a second tap from posting another save before finish
                // takes effect.
                menuItem.setEnabled(false);
                // The updated flag is set on the object before it is posted to be saved.
                editedRequisition.updated = true;
                // The cache write happens later in SaveRequisitionAction.execute, not in this
                // method.
                postEvent(new SaveRequisitionAction(editedRequisition));
                finish();
            } else {
                showDialogInternal(this, -7, -1,
                        ValidationResult.joinMessages(this, Collections.unmodifiableList(issues), "\u2022 "), true);
            }
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onBackPressed() {
        // With no change by equals the screen closes without asking; otherwise an OK in the dialog
        // below closes it through handleEvent.
        if (originalRequisition.equals(editedRequisition)) {
            finish();
        } else {
            showDialogInternal(this, -7, 3,
                    getString(R.string.cancel_confirmation_message), false, true);
        }
    }

    @Override
    public boolean handleEvent(int dialogId, int eventType, Object data) {
        switch (dialogId) {
            // date picker result: 1 = requisition date, 2 = date required
            case -5:
                // data must be a date string in the given pattern. The same epoch day goes to
                // whichever date eventType selects.
                long epochDay = LocalDate.parse((String)data, DateTimeFormatter
                        .ofPattern("yyyy-MM-dd'T'00:00:00")).toEpochDay();
                // Event 1 sets the requisition date and event 2 the date required; any other event
                // falls through and returns false.
                if (eventType == 1) {
                    editedRequisition.requisitionDate = epochDay;
                    requisitionDateView.setText(editedRequisition.requisitionDate != null
                            ? CommonUtils.formatDate(dateFormatter, editedRequisition.requisitionDate) : "");
                    return true;
                } else if (eventType == 2) {
                    editedRequisition.requiredDate = epochDay;
                    requiredDateView.setText(editedRequisition.formatRequiredDate());
                    return true;
                }
                break;
            // cancel confirmation
            case -7:
                // Comes from the back-press dialog; OK closes the screen and drops the edits, any
                // other answer keeps it open.
                if (eventType == 3) {
                    if ("OK".equals(data)) {
                        finish();
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Each date field opens a picker holding its current value; the event type 1 or 2 tells
        // handleEvent which field to set.
        if (id == R.id.requisition_date) {
            showDialogInternal(this, -5, 1,
                    formatDate(editedRequisition.requisitionDate),
                    1);
        } else if (id == R.id.date_required) {
            showDialogInternal(this, -5, 2,
                    formatDate(editedRequisition.requiredDate),
                    1);
        }
    }

    /**
     * Event that stores a requisition in the local cache and then signals a change on the
     * requisitions content URI.
     */
    public static class SaveRequisitionAction extends Event {
        public Requisition requisition;

        public SaveRequisitionAction(Requisition requisition) {
            this.requisition = requisition;
        }

        @Override
        public void execute(Context context) {
            // The context is cast to BaseApplication, so execute must be given the application
            // context.
            ApplicationModel model = ((BaseApplication) context).communicationHelper;
            ((CacheHelper) model.cache)
                    .saveMaterialRequisition(requisition);
            AppHelpers.notifyDataChanged(model.application, MaterialRequisitionColumns.CONTENT_URI);
        }
    }

    /**
     * Writes the extras under the keys that onCreate reads; isEdit only picks the edit or add
     * title.
     */
    public static void startEdit(Context context, boolean isEdit
            , Requisition requisition, ArrayList<CodeDescription> priorities) {
        Intent intent = new Intent(context, MaterialRequisitionEditActivity.class);
        intent.putExtra("edit", isEdit);
        intent.putExtra("material_requisition", requisition);
        intent.putParcelableArrayListExtra("requisition_priorities", priorities);
        context.startActivity(intent);
    }
}
