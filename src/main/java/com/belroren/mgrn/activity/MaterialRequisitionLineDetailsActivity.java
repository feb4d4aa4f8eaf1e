/*
 * Shows one material requisition line read-only. onCreate reads the parcelled line from the intent
 * and fills the plain text fields at once. It reveals the WBS row and the allowance row only when
 * the header or a config flag asks for them, then calls loadData. When the inherited loader
 * delivers PurchaseOrderData, bindLookupResults writes the unit, WBS, cost head and cost category,
 * preferring each looked-up object's text over the raw code. The four TextView fields are the
 * state shared between onCreate and that later callback.
 */
package com.belroren.mgrn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v4.content.Loader;

import app.grn.receipt.PurchaseOrderDataActivity;
import app.grn.receipt.PurchaseOrderDataActivity.PurchaseOrderData;
import app.grn.model.RequisitionLine;
import app.grn.model.UnitOfMeasure;

import com.coinsglobal.poreceipts.R;
import com.belroren.mgrn.model.CostCategory;
import com.belroren.mgrn.model.CostHead;
import com.belroren.mgrn.model.Wbs;

public class MaterialRequisitionLineDetailsActivity extends PurchaseOrderDataActivity {

    public TextView unitTextView;
    public TextView wbsCodeTextView;
    public TextView costHeadTextView;
    public TextView costCategoryTextView;

    /**
     * The line goes in under "material_requisition_line", the same key onCreate reads back, so the
     * two must stay in step.
     */
    public static void start(Context context, RequisitionLine line) {
        Intent starter = new Intent(context, MaterialRequisitionLineDetailsActivity.class);
        starter.putExtra("material_requisition_line", line);
        context.startActivity(starter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentLayout(R.layout.material_requisition_line_details_activity);

        // The extra is dereferenced on the next lines, so starting this screen without it fails
        // here.
        requisitionLine = getIntent().getParcelableExtra("material_requisition_line");
        setTitle(R.string.requisition_line_details);

        ((TextView) findViewById(R.id.requisition_line_code)).setText(requisitionLine.code);
        ((TextView) findViewById(R.id.requisition_line_description)).setText(requisitionLine.description);
        ((TextView) findViewById(R.id.requisition_line_quantity)).setText(String.valueOf(requisitionLine.quantity));

        // The unit view is left as the layout has it for now and is filled only when the lookup
        // data arrives.
        unitTextView = (TextView) findViewById(R.id.requisition_line_unit);
        ((TextView) findViewById(R.id.requisition_line_date_required)).setText(requisitionLine.formatDateRequired());

        // Captured whether or not the WBS row is shown, because bindLookupResults writes to it for
        // any line that has a WBS code.
        wbsCodeTextView = (TextView) findViewById(R.id.requisition_line_wbs_code);
        // The row is made visible only when the header uses WBS, with a label chosen from the
        // header's contract type.
        if (header.useWbs) {
            ViewGroup wbsRow = (ViewGroup) findViewById(R.id.requisition_line_wbs_code_row);
            wbsRow.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.requisition_line_wbs_code_label)).setText(Wbs.getWbsLabel(this, header.contractType));
        }
        ((TextView) findViewById(R.id.requisition_line_cost_head_label)).setText(app.getLabel("cost head", R.string.cost_head));

        costHeadTextView = (TextView) findViewById(R.id.requisition_line_cost_head);
        costCategoryTextView = (TextView) findViewById(R.id.requisition_line_cost_category);

        // The allowance row is revealed only when the "PO/RQALLWCE" config flag is true; otherwise
        // the allowance is never written.
        if (app.getConfigBoolean("PO/RQALLWCE", null)) {
            ViewGroup allowanceRow = (ViewGroup) findViewById(R.id.requisition_line_allowance_row);
            allowanceRow.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.requisition_line_allowance)).setText(String.valueOf(requisitionLine.allowance));
        }
        // Called last because the loader's callback writes into the text view fields assigned
        // above.
        loadData();
    }

    @Override
    public void onLoadFinished(Loader<PurchaseOrderData> loader, PurchaseOrderData data) {
        bindLookupResults(data);
    }

    /**
     * Each of the four attributes follows the same path: skip it when the line has no code, else
     * look the code up in its map and show the object's toString, or the raw code when the map has
     * no entry. For example, a unit "M" missing from unitsByCode shows "M".
     */
    public void bindLookupResults(PurchaseOrderData lookupResults) {
        // A null or empty unit leaves the unit view untouched; the other three attributes rely on
        // the line's has* checks instead.
        if (!TextUtils.isEmpty(requisitionLine.unit)) {
            UnitOfMeasure uom = lookupResults.unitsByCode.get(requisitionLine.unit);
            if (uom != null) {
                unitTextView.setText(uom.toString());
            } else {
                unitTextView.setText(requisitionLine.unit);
            }
        }
        if (requisitionLine.hasWbsCode()) {
            Wbs wbs = lookupResults.wbsByCode.get(requisitionLine.wbsCode);
            if (wbs != null) {
                wbsCodeTextView.setText(wbs.toString());
            } else {
                wbsCodeTextView.setText(requisitionLine.wbsCode);
            }
        }
        if (requisitionLine.hasCostHead()) {
            CostHead costHead = lookupResults.costHeadsByCode.get(requisitionLine.costHead);
            if (costHead != null) {
                costHeadTextView.setText(costHead.toString());
            } else {
                costHeadTextView.setText(requisitionLine.costHead);
            }
        }
        if (requisitionLine.hasCategory()) {
            CostCategory costCategory = lookupResults.categoriesByCode.get(requisitionLine.category);
            if (costCategory != null) {
                costCategoryTextView.setText(costCategory.toString());
            } else {
                costCategoryTextView.setText(requisitionLine.category);
            }
        }
    }

    /**
     * Nothing from the loaded data is kept beyond the views, so a reset has nothing to release.
     */
    @Override
    public void onLoaderReset(Loader<PurchaseOrderData> loader) {
    }

    /**
     * Reports that this screen has no navigation drawer.
     */
    public boolean hasDrawer() {
        return false;
    }
}
