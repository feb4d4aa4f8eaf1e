/*
 * Hosts the requisition list as a child fragment and shows the lines of whichever requisition is
 * selected in a placeholder. Selecting a requisition replaces the lines fragment, passing the
 * requisition and the pane mode as arguments. Clearing the selection removes the lines fragment
 * again by its tag.
 */
package app.blanket.orders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import app.grn.model.Requisition;
import app.grn.receipt.GrnReceiptActivity;

import com.coinsglobal.poreceipts.R;

public class MaterialRequisitionContainerFragment extends ScannerBaseFragment<GrnReceiptActivity> implements MaterialRequisitionsFragment.RequisitionSelectionListener {
    @Override
    public boolean handleEvent(int keyCode, int command, Object data) {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.material_requisition_container_fragment, container, false);
        // After recreation the child FragmentManager restores its own children. Adding only when
        // there is no saved state, and only when the tag is absent, avoids a second list fragment.
        if (savedInstanceState == null) {
            FragmentManager fm = getChildFragmentManager();
            Fragment requisitionsFragment = fm.findFragmentByTag("MaterialRequisitionsFragment");
            if (requisitionsFragment == null) {
                requisitionsFragment = new MaterialRequisitionsFragment();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(R.id.material_requisitions_placeholder, requisitionsFragment, "MaterialRequisitionsFragment");
                transaction.commit();
            }
        }
        return view;
    }

    @Override
    public void onRequisitionSelected(Requisition requisition) {
        // The pane mode comes from a resource that can differ by configuration. It is passed on so
        // the lines fragment can choose between a header menu and the options menu.
        boolean twoPanes = getResources().getBoolean(R.bool.material_requisition_has_two_panes);
        FragmentManager fm = getChildFragmentManager();
        Fragment linesFragment = new MaterialRequisitionLinesFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("material_requisition", requisition);
        bundle.putBoolean("is_on_two_panes", twoPanes);
        linesFragment.setArguments(bundle);
        int placeholder = R.id.material_requisition_lines_placeholder;
        // The tag lets onSelectionCleared find this fragment again.
        fm.beginTransaction()
                .replace(placeholder, linesFragment, "MaterialRequisitionLinesFragment")
                .commit();
    }

    @Override
    public void onSelectionCleared() {
        FragmentManager fm = getChildFragmentManager();
        // When no lines fragment is shown, nothing is removed.
        Fragment fragment = fm.findFragmentByTag("MaterialRequisitionLinesFragment");
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commit();
        }
    }
}
