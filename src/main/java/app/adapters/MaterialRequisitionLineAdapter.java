/*
 * Binds material requisition lines from a cursor into cards, optionally grouping consecutive rows
 * under a header that shows their shared code. Each card shows code, description, quantity,
 * ordered quantity and unit, plus up to two dimension rows in feet or metres. A delete button
 * appears when the line is unordered and deletion is allowed. The bound RequisitionLine is stored
 * as the tag of the card and of the delete button, and the holder's click handler reads it back.
 * Tapping a card opens a details or edit screen according to config-derived permissions. Tapping
 * delete posts a soft or hard delete event to the listener, which must be a
 * MaterialRequisitionLinesFragment.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import app.auth.ui.BaseApplication;
import app.mobile.commons.adapters.BaseCursorAdapter;
import app.util.CommonUtils;
import app.blanket.orders.MaterialRequisitionLinesFragment;
import app.grn.model.ReceiptPermissions;
import app.grn.model.Requisition;
import app.grn.model.RequisitionLine;

import com.coinsglobal.poreceipts.R;
import com.belroren.mcommons.widget.BaseCardView;
import com.belroren.mgrn.activity.MaterialRequisitionLineDetailsActivity;
import com.belroren.mgrn.activity.MaterialRequisitionLineEditActivity;

public class MaterialRequisitionLineAdapter extends BaseCursorAdapter {

    public interface MaterialRequisitionLineListener {
    }

    /**
     * Cast to MaterialRequisitionLinesFragment on every click, for its app, requisition and
     * postEvent.
     */
    public MaterialRequisitionLineListener listener;
    /**
     * Expands lines without dimension values as well. Lines with them are always expanded.
     */
    public boolean expandAll = false;
    /**
     * Grouping is on only when this equals "MaterialRequisitionLines.code", ignoring case; the
     * empty default turns it off.
     */
    public String groupField = "";
    /**
     * When true, every line with orderedQty 0 shows the delete button, whatever requisitionStatus
     * is.
     */
    public boolean canDelete;
    /**
     * Below 20, unordered lines can be deleted even when canDelete is false.
     */
    public int requisitionStatus;

    public MaterialRequisitionLineAdapter(Context context, MaterialRequisitionLineListener
            listener, boolean canDelete, int requisitionStatus) {
        super(context, null);
        this.listener = listener;
        this.canDelete = canDelete;
        this.requisitionStatus = requisitionStatus;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.material_requisition_line_item,
                parent, false);
        return new MaterialRequisitionLineViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, Cursor cursor) {
        MaterialRequisitionLineViewHolder viewHolder = (MaterialRequisitionLineViewHolder) holder;
        // The model is read from the cursor's current row first, because the grouping check below
        // moves the cursor to the previous row.
        RequisitionLine model = new RequisitionLine(cursor);
        boolean isHeaderVisible = false;
        if (!TextUtils.isEmpty(groupField) && groupField.equalsIgnoreCase("MaterialRequisitionLines.code")) {
            // A header shows on the first row, or when the previous row's code differs ignoring
            // case; with codes A, A, B, headers appear on rows 0 and 2 only.
            if (cursor.moveToPrevious()) {
                String previousCode = cursor.getString(cursor.getColumnIndex("code"));
                if (!previousCode.equalsIgnoreCase(model.code)) {
                    isHeaderVisible = true;
                }
            } else {
                // for the first item
                isHeaderVisible = true;
            }
        }

        // The header text is this row's code, which starts the new group.
        if (isHeaderVisible) {
            viewHolder.groupHeader.setVisibility(View.VISIBLE);
            viewHolder.groupValueView.setText(model.code);
        } else {
            viewHolder.groupHeader.setVisibility(View.GONE);
        }

        // Requires orderedQty exactly 0. With canDelete false, requisitionStatus 19 shows the
        // button and requisitionStatus 20 hides it.
        if (model.orderedQty == 0 && (canDelete || requisitionStatus < 20)) {
            viewHolder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.deleteButton.setVisibility(View.GONE);
        }
        // The numbers are shown with String.valueOf, so no locale formatting or rounding is
        // applied.
        viewHolder.codeView.setText(model.code);
        viewHolder.descriptionView.setText(model.description);
        viewHolder.quantityView.setText(String.valueOf(model.quantity));
        viewHolder.orderedView.setText(String.valueOf(model.orderedQty));
        viewHolder.unitView.setText(model.unit);

        // The tags let the shared onClick recover this row's model from whichever view was tapped,
        // including after the holder is recycled.
        viewHolder.card.setTag(model);
        viewHolder.deleteButton.setTag(model);

        // Equivalent to hasDimensionValues() || expandAll.
        boolean isExpanded = model.hasDimensionValues() || (!model.hasDimensionValues() && expandAll);
        if (isExpanded) {
            // An expanded line with zero dimensions still hides both rows.
            if (model.getDimensionCount() == 0) {
                viewHolder.dim1Row.setVisibility(View.GONE);
                viewHolder.dim2Row.setVisibility(View.GONE);
            } else {
                viewHolder.dim1Row.setVisibility(View.VISIBLE);
                // With one dimension only the first row shows; with two, both show. The second
                // label is set either way.
                if (model.getDimensionCount() == 2) {
                    viewHolder.dim2Row.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.dim2Row.setVisibility(View.GONE);
                }
                viewHolder.dim1LabelView.setText(model.getDimensionLabel1());
                viewHolder.dim2LabelView.setText(model.getDimensionLabel2());

                viewHolder.dim1ValueView.setVisibility(View.VISIBLE);
                viewHolder.dim2ValueView.setVisibility(View.VISIBLE);
            }
        } else {
            viewHolder.dim1Row.setVisibility(View.GONE);
            viewHolder.dim2Row.setVisibility(View.GONE);
        }
        // The value texts are filled on every bind, even when the rows are hidden, so a recycled
        // holder never keeps another line's values.
        if (model.dimensionUnitInFeet) {
            BaseApplication app = (BaseApplication) context.getApplicationContext();
            // The precision for the feet formatters comes from an integer config value, 0 when it
            // is not set; the no_fraction string goes to the formatters as well.
            int feetPrecision = app.getConfigInt("PO/MDPREC", null, 0);
            viewHolder.dim1ValueView.setText(context.getString(R.string.requisition_dim_value, model.dimension1Text(),
                    model.formatDimension1Feet(feetPrecision, context.getString(R.string.no_fraction))));

            viewHolder.dim2ValueView.setText(context.getString(R.string.requisition_dim_value, model.dimension2Text(),
                    model.formatDimension2Feet(feetPrecision, context.getString(R.string.no_fraction))));
        } else {
            // In metres each value is the raw String.valueOf of the dimension, with no precision
            // setting.
            viewHolder.dim1ValueView.setText(context.getString(R.string.requisition_dim_value_in_meters, String.valueOf(model.dimension1)));

            viewHolder.dim2ValueView.setText(context.getString(R.string.requisition_dim_value_in_meters, String.valueOf(model.dimension2)));
        }
    }

    /**
     * Holds the row's views; the card and the delete button both send clicks to onClick, which
     * tells them apart by view id.
     */
    public class MaterialRequisitionLineViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public BaseCardView card;
        public TextView codeView;
        public TextView descriptionView;
        public TextView quantityView;
        public TextView orderedView;
        public TextView unitView;
        public ViewGroup groupHeader;
        public TextView groupValueView;
        public ImageButton deleteButton;

        public View dim1Row;
        public View dim2Row;
        public TextView dim1LabelView;
        public TextView dim2LabelView;
        public TextView dim1ValueView;
        public TextView dim2ValueView;

        public MaterialRequisitionLineViewHolder(View view) {
            super(view);
            card = (BaseCardView) view.findViewById(R.id.material_requisition_line_card);
            codeView = (TextView) view.findViewById(R.id.requisition_line_code);
            descriptionView = (TextView) view.findViewById(R.id.requisition_line_description);
            quantityView = (TextView) view.findViewById(R.id.requisition_line_quantity);
            orderedView = (TextView) view.findViewById(R.id.requisition_line_ordered);
            unitView = (TextView) view.findViewById(R.id.requisition_line_unit);
            groupHeader = (ViewGroup) view.findViewById(R.id.material_requisition_line_group_header);
            groupValueView = (TextView) view.findViewById(R.id.material_requisition_line_group_value);
            deleteButton = (ImageButton) view.findViewById(R.id.requisition_line_delete);

            dim1Row = CommonUtils.requireChildView(view, R.id.dim1Row);
            dim2Row = CommonUtils.requireChildView(view, R.id.dim2Row);
            dim1LabelView = (TextView) CommonUtils.requireChildView(view, R.id.dim1LabelTexView);
            dim2LabelView = (TextView) CommonUtils.requireChildView(view, R.id.dim2LabelTexView);
            dim1ValueView = (TextView) CommonUtils.requireChildView(view, R.id.dim1TexView);
            dim2ValueView = (TextView) CommonUtils.requireChildView(view, R.id.dim2TexView);

            card.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The tag was set in onBindViewHolder, so the model matches the row currently bound to
            // this holder.
            RequisitionLine model = (RequisitionLine) v.getTag();
            switch (v.getId()) {
                case R.id.material_requisition_line_card:
                    MaterialRequisitionLinesFragment fragment =
                            (MaterialRequisitionLinesFragment) listener;
                    BaseApplication application = fragment.app;
                    Requisition requisition = fragment.requisition;
                    // Lines can be updated when a config flag allows it or the requisition is
                    // open. Description and unit edits each also need canUpdateLines plus their
                    // own config flag.
                    boolean canUpdateLines = application.getConfigBoolean("PO/ALWUPRQL", null)
                            || requisition.isOpen();
                    boolean canUpdateDescription = canUpdateLines
                            && application.getConfigBoolean("PO/ALWUPDSC", null);
                    boolean canUpdateUnit = canUpdateLines
                            && application.getConfigBoolean("PO/ALWUPDUN", null);
                    // The unit warning counts as an error only when its config string equals "E",
                    // ignoring case.
                    boolean unitWarningIsError = application.getConfigString("PO/UNITWARN", null)
                            .equalsIgnoreCase("E");
                    boolean allowChangeOver = application.getConfigBoolean("PO/ALWCHOV6", null);
                    ReceiptPermissions permissions = new ReceiptPermissions(canUpdateLines,
                            canUpdateDescription, canUpdateUnit, unitWarningIsError, allowChangeOver,
                            requisition.isOpen());
                    // A read-only details screen opens when no field can be updated or the
                    // requisition is being submitted; otherwise the edit screen receives the
                    // computed permissions.
                    if (!permissions.canUpdateAny || fragment.requisition.submitting) {
                        MaterialRequisitionLineDetailsActivity.start(fragment.getContext(), model);
                    } else {
                        MaterialRequisitionLineEditActivity.startEdit(fragment.getContext(), model, permissions);
                    }
                    break;
                case R.id.requisition_line_delete:
                    MaterialRequisitionLinesFragment linesFragment =
                            (MaterialRequisitionLinesFragment) listener;
                    // Lines with a sequence get a soft delete event and others a hard delete
                    // event; both go through the fragment's postEvent.
                    if (model.hasSequence()) {
                        linesFragment.postEvent(new MaterialRequisitionLinesFragment
                                .SoftDeleteLineAction(model));
                    } else {
                        linesFragment.postEvent(new MaterialRequisitionLinesFragment
                                .DeleteLineAction(model));
                    }
            }
        }
    }
}
