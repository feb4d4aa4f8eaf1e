/*
 * Copies the priority spinner's selection into the activity's edited requisition: the code of each
 * selected CodeDescription becomes editedRequisition.priority.
 */
package app.grn.receipt;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import app.grn.model.CodeDescription;

import com.belroren.mgrn.activity.MaterialRequisitionEditActivity;

/**
 * Listener for the priority spinner
 */
public class RequisitionSpinnerListener implements AdapterView.OnItemSelectedListener {

    public final MaterialRequisitionEditActivity activity;

    public RequisitionSpinnerListener(MaterialRequisitionEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner's adapter must be an ArrayAdapter holding CodeDescription items, or these
        // casts throw ClassCastException.
        ArrayAdapter adapter = (ArrayAdapter) parent.getAdapter();
        CodeDescription codeDescription = (CodeDescription) adapter.getItem(position);
        // update the requisition priority correspondingly
        activity.editedRequisition.priority = codeDescription.code;
    }

    /**
     * Leaves the last selected priority in place.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
