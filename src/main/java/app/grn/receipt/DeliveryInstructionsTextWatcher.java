/*
 * Attached to the delivery instructions field, it writes the field's full text into
 * activity.editedRequisition.deliveryInstructions after every edit, so editedRequisition must be
 * non-null whenever the field changes.
 */
package app.grn.receipt;

import app.mobile.commons.text.BaseTextWatcher;

import com.belroren.mgrn.activity.MaterialRequisitionEditActivity;

/**
 * Watcher for the requisition's delivery instructions
 */
public class DeliveryInstructionsTextWatcher extends BaseTextWatcher {

    public final MaterialRequisitionEditActivity activity;

    public DeliveryInstructionsTextWatcher(MaterialRequisitionEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTextChanged(String changedText) {
        // Each change copies the whole current text into the edited requisition, with no
        // validation here.
        activity.editedRequisition.deliveryInstructions = changedText;
    }
}
