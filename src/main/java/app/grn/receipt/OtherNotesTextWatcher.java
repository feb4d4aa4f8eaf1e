/*
 * Attached to the other notes field, it copies the full text into
 * activity.editedRequisition.otherNotes after every edit, so editedRequisition must exist whenever
 * the field can change.
 */
package app.grn.receipt;

import app.mobile.commons.text.BaseTextWatcher;

import com.belroren.mgrn.activity.MaterialRequisitionEditActivity;

/**
 * Watcher for the requisition's other notes
 */
public class OtherNotesTextWatcher extends BaseTextWatcher {

    public final MaterialRequisitionEditActivity activity;

    public OtherNotesTextWatcher(MaterialRequisitionEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTextChanged(String changedText) {
        // Each change copies the whole current text into the edited requisition, with no
        // validation here.
        activity.editedRequisition.otherNotes = changedText;
    }
}
