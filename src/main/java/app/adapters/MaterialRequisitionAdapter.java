package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import app.mobile.commons.adapters.BaseCursorAdapter;
import app.util.CommonUtils;

import app.grn.model.Requisition;
import app.blanket.orders.MaterialRequisitionsFragment;

import com.coinsglobal.poreceipts.R;
import com.belroren.mcommons.widget.BaseCardView;
import com.belroren.mgrn.activity.ChaseMaterialRequisitionActivity;
import com.belroren.mgrn.activity.MaterialRequisitionEditActivity;
import com.belroren.mgrn.activity.MaterialRequisitionLinesActivity;

import java.util.Objects;

/**
 * Adapter for {@link app.blanket.orders.MaterialRequisitionsFragment}.
 * <p>
 * Displays requisitions from an open cursor.
 */
public class MaterialRequisitionAdapter extends BaseCursorAdapter {

    /** Interface to callback to the fragment. */
    public RequisitionListener listener;

    /** The string value of the sort field - used to display and group items. */
    public String sortField;

    /** Days before the required date at which the card turns orange or red. */
    public final int orangeWarningDays, redWarningDays;

    /** The selected requisition's id. Used to highlight it. */
    public long selectedId = -1;

    /** Whether the selected requisition is highlighted. */
    public boolean highlightSelection;

    /**
     * Adapter position of the row whose id equals selectedId. It is recorded while binding and
     * stays -1 until that row has been bound.
     */
    public int selectedPosition = -1;

    /**
     * The warning-day counts are fixed for the adapter's life. The adapter starts with no cursor
     * and an empty sortField, so no group headers show until a sort field is set.
     */
    public MaterialRequisitionAdapter(Context context, int orangeWarningDays, int redWarningDays,
                                      RequisitionListener listener) {
        super(context, null);

        this.orangeWarningDays = orangeWarningDays;
        this.redWarningDays = redWarningDays;
        this.sortField = "";
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.material_requisition_item, parent, false);
        return new RequisitionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, Cursor cursor) {
        RequisitionViewHolder viewHolder = (RequisitionViewHolder) holder;

        // Create an object to hold the entity from the cursor row.
        Requisition requisition = new Requisition(cursor);

        // Determine the card color.
        final int status = requisition.status;
        int statusResId = R.string.empty_string;
        int color = R.color.coins_card_blue;
        int dateColor = R.color.coins_card_blue;

        /*
         * Dates to determine the color of the status.
         *  Warning orange: orangeWarningDays away from the required date.
         *  Error red: redWarningDays away from the required date.
         */

        // Check required dates for the card color.
        if (requisition.hasRequiredDate()) {
            // Both sides are epoch days. For example, with requiredDate 100, redWarningDays 2 and
            // orangeWarningDays 5: day 99 is red (99 > 98), day 96 is orange (96 > 95), and day 95
            // stays blue.
            long now = CommonUtils.getTodayEpochDay();
            // Red is tested first, so it wins wherever both windows apply. If redWarningDays is
            // not smaller than orangeWarningDays, orange can never show.
            if (now > requisition.requiredDate - redWarningDays) {
                // Required date approaching.
                dateColor = R.color.coins_card_red;
            } else if (now > requisition.requiredDate - orangeWarningDays) {
                // Required date approaching.
                dateColor = R.color.coins_card_orange;
            }
        }

        // Set the status label and the card color for the status.
        switch (status) {
            // Only statuses 10, 15 and 20 take the date colour. Draft is always green, while 50,
            // 70 and 90 keep blue whatever the date.
            case Requisition.STATUS_OPEN: {
                statusResId = R.string.draft;
                color = R.color.coins_card_green;   // Overrides any date.
                break;
            }
            case Requisition.STATUS_REQUESTED: {
                statusResId = R.string.not_issued;
                color = dateColor;
                break;
            }
            case Requisition.STATUS_ACKNOWLEDGED: {
                statusResId = R.string.released;
                color = dateColor;
                break;
            }
            case 20: {
                statusResId = R.string.no_orders;
                color = dateColor;
                break;
            }
            case 50: {
                statusResId = R.string.part_ordered;
                break;
            }
            case 70:
            case 90: {
                statusResId = R.string.ordered;
                break;
            }
            // An unknown status gets a white card and keeps the empty status label.
            default: {
                color = R.color.coins_white;
                break;
            }
        }

        final String raisedBy = requisition.raisedBy;
        final String reqRequiredDate = requisition.formatRequiredDate();
        boolean groupHeaderVisible = false;

        /* If sorting is active, determine if a group header should be displayed. */
        if (!TextUtils.isEmpty(sortField)) {
            // The header defaults to visible. On the first row moveToPrevious fails, so the first
            // row always starts a group.
            groupHeaderVisible = true;
            if (cursor.moveToPrevious()) {
                int prevStatus = cursor.getInt(cursor.getColumnIndex("status"));
                String prevRaisedBy = cursor.getString(cursor.getColumnIndex("raisedBy"));
                Long prevRequiredDate = null;

                int colIndex = cursor.getColumnIndex("requiredDate");
                if (!cursor.isNull(colIndex)) {
                    prevRequiredDate = cursor.getLong(colIndex);
                }

                switch (sortField) {
                    case "status": {
                        // Display the group header iff the status is different.
                        if (prevStatus == requisition.status) {
                            groupHeaderVisible = false;
                        }
                        break;
                    }

                    // User names are compared ignoring case, so names that differ only in case
                    // share one header.
                    case "raisedBy": {
                        // Display the group header iff the user is different.
                        if (prevRaisedBy.equalsIgnoreCase(requisition.raisedBy)) {
                            groupHeaderVisible = false;
                        }
                        break;
                    }

                    // Objects.equals accepts a null previous date without throwing.
                    case "requiredDate": {
                        // Display the group header iff the required date is different.
                        if (Objects.equals(prevRequiredDate, requisition.requiredDate)) {
                            groupHeaderVisible = false;
                        }
                        break;
                    }

                    // Any other sort field shows no header after the first row.
                    default: {
                        groupHeaderVisible = false;
                        break;
                    }
                }
            }
        }

        if (groupHeaderVisible) {
            viewHolder.groupHeader.setVisibility(View.VISIBLE);

            // The label is built from the current row's values, so the header describes the group
            // this row starts.
            String groupLabelText = "";
            String groupLabelValue = "";

            /* Set the group label and value for the sort field. */
            switch (sortField) {
                case "status": {
                    groupLabelText = context.getString(R.string.status);
                    // For an unknown status this is the empty string, because statusResId keeps
                    // its initial value.
                    groupLabelValue = context.getString(statusResId);
                    break;
                }
                case "raisedBy": {
                    groupLabelText = context.getString(R.string.user);
                    groupLabelValue = raisedBy;
                    break;
                }
                case "requiredDate": {
                    groupLabelText = context.getString(R.string.date_required);
                    groupLabelValue = reqRequiredDate;
                    break;
                }
            }

            // The colon is appended here, so the label resources are used without it.
            viewHolder.groupLabel.setText(groupLabelText + ":");
            viewHolder.groupValue.setText(groupLabelValue);

        } else {
            viewHolder.groupHeader.setVisibility(View.GONE);
        }

        viewHolder.card.setStatusLabel(statusResId);
        viewHolder.card.setStatusColorResource(color);

        viewHolder.description.setText(requisition.description);
        viewHolder.requiredDate.setText(reqRequiredDate);
        if (requisition.hasReqNo()) {
            viewHolder.reqNo.setText(requisition.reqNo);
        } else {
            viewHolder.reqNo.setText(R.string.no_requisition_number);
        }
        viewHolder.raisedBy.setText(raisedBy);
        viewHolder.lines.setText(context.getString(R.string.no_lines, requisition.lineCount));

        final boolean isSubmitting = requisition.submitting;
        // Only drafts that are not being submitted can be deleted. Editing needs an open
        // requisition that is not being submitted.
        viewHolder.deleteButton.setEnabled(requisition.status == Requisition.STATUS_OPEN && !isSubmitting);
        viewHolder.editButton.setEnabled(requisition.isOpen() && !isSubmitting);
        // Chase depends only on status 10, 15 or 20 and is not blocked while submitting.
        viewHolder.chaseButton.setEnabled(
                status == Requisition.STATUS_REQUESTED ||
                        status == Requisition.STATUS_ACKNOWLEDGED ||
                        status == 20
        );
        // Submit is offered only for requisitions marked as updated.
        viewHolder.submitButton.setEnabled(requisition.updated && !isSubmitting);

        // Recording the position here lets a later card click find the previously selected row.
        boolean isSelected = (selectedId == requisition.id);
        if (isSelected) {
            selectedPosition = position;
        }

        // Update the card if this is a two-pane UI.
        if (highlightSelection && isSelected) {
            // Highlighting is applied only when highlightSelection is set; otherwise every card,
            // including a recycled one, is reset to white.
            viewHolder.card.setCardBackgroundColorResource(R.color.coins_active_background);
        } else {
            viewHolder.card.setCardBackgroundColorResource(R.color.coins_white);
        }

        // Each clickable view carries the bound Requisition, so onClick reads that row's values
        // without touching the cursor.
        viewHolder.card.setTag(requisition);
        viewHolder.editButton.setTag(requisition);
        viewHolder.deleteButton.setTag(requisition);
        viewHolder.chaseButton.setTag(requisition);
        viewHolder.submitButton.setTag(requisition);
    }

    /**
     * View holder for {@link MaterialRequisitionAdapter}.
     */
    public class RequisitionViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public TextView description, requiredDate,
                reqNo, raisedBy, lines;

        public View editButton, deleteButton, chaseButton, submitButton,
                groupHeader;

        public BaseCardView card;

        public TextView groupLabel, groupValue;

        public RequisitionViewHolder(View v) {
            super(v);

            description = (TextView) v.findViewById(R.id.requisition_description);
            card = (BaseCardView) v.findViewById(R.id.material_requisition_card);
            requiredDate = (TextView) v.findViewById(R.id.required_date);
            reqNo = (TextView) v.findViewById(R.id.req_no);
            raisedBy = (TextView) v.findViewById(R.id.raised_by);
            lines = (TextView) v.findViewById(R.id.req_lines);

            deleteButton = v.findViewById(R.id.requisition_delete);
            editButton = v.findViewById(R.id.requisition_edit);
            chaseButton = v.findViewById(R.id.requisition_chase);
            submitButton = v.findViewById(R.id.requisition_submit);

            groupHeader = v.findViewById(R.id.material_requisition_group_header);
            groupLabel = (TextView) v.findViewById(R.id.material_requisition_group_label);
            groupValue = (TextView) v.findViewById(R.id.material_requisition_group_value);

            // Set click listeners.
            editButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
            chaseButton.setOnClickListener(this);
            card.setOnClickListener(this);
            submitButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.material_requisition_card: {
                    // Select the requisition and show it.
                    Requisition requisition = (Requisition) v.getTag();
                    // The old position is kept before selectedPosition is overwritten, so both the
                    // old and the new position can be passed to notifyItemChanged.
                    final int previousSelectedPosition = selectedPosition;

                    selectedId = requisition.id;
                    selectedPosition = getAdapterPosition();
                    MaterialRequisitionAdapter.this.notifyItemChanged(previousSelectedPosition);
                    MaterialRequisitionAdapter.this.notifyItemChanged(selectedPosition);

                    // The listener must be a MaterialRequisitionsFragment, or this cast throws
                    // ClassCastException.
                    MaterialRequisitionsFragment fragment = (MaterialRequisitionsFragment) listener;
                    // In two-pane mode the fragment keeps the selected id, and callbacks may be
                    // null here.
                    if (fragment.hasTwoPanes) {
                        // Show the requisition in the detail pane.
                        fragment.selectedRequisitionId = requisition.id;
                        MaterialRequisitionsFragment.RequisitionSelectionListener callbacks = fragment.listener;
                        if (callbacks != null) {
                            callbacks.onRequisitionSelected(requisition);
                        }
                        break;
                    }
                    // Open the Requisition lines activity.
                    fragment.selectedRequisitionId = -1L;
                    fragment.listener.onSelectionCleared();
                    MaterialRequisitionLinesActivity.start(fragment.getContext(), requisition);
                    break;
                }

                case R.id.requisition_edit: {
                    // Show the Edit screen for the Requisition.
                    Requisition requisition = (Requisition) v.getTag();
                    MaterialRequisitionsFragment fragment = (MaterialRequisitionsFragment) listener;

                    MaterialRequisitionEditActivity.startEdit(fragment.getContext(),
                            true, requisition, fragment.priorities);
                    break;
                }

                case R.id.requisition_delete: {
                    // Show the Delete confirmation for a Requisition with lines, else delete it.
                    Requisition requisition = (Requisition) v.getTag();
                    MaterialRequisitionsFragment fragment = (MaterialRequisitionsFragment) listener;
                    // A requisition with lines needs confirmation. Its id is kept on the fragment
                    // so the confirmation can act on it later.
                    if (requisition.lineCount > 0) {
                        fragment.deletedRequisitionId = requisition.id;
                        // Not cancelable by back or outside taps, so it offers Cancel next to OK.
                        fragment.showDialog(-7, 1,
                                fragment.getString(R.string.delete_requisition_confirmation_message), Boolean.FALSE, Boolean.TRUE);
                        break;
                    }
                    // A requisition without lines is deleted at once, without a dialog.
                    fragment.postEvent(new MaterialRequisitionsFragment.DeleteRequisitionAction(requisition.id));
                    break;
                }

                case R.id.requisition_chase: {
                    Requisition requisition = (Requisition) v.getTag();
                    ChaseMaterialRequisitionActivity.launch(
                            ((MaterialRequisitionsFragment) listener).getContext(), requisition);
                    break;
                }

                case R.id.requisition_submit: {
                    // A Requisition without lines cannot be submitted.
                    Requisition requisition = (Requisition) v.getTag();
                    MaterialRequisitionsFragment fragment = (MaterialRequisitionsFragment) listener;
                    // Submitting with zero lines only shows a message and starts no sync.
                    if (requisition.lineCount == 0) {
                        fragment.showDialog(-7, -1,
                                fragment.getString(R.string.requisition_must_have_lines), Boolean.TRUE);
                        break;
                    }
                    // The list shows its loading state until the submitted row is reloaded. The
                    // fragment's host (a GrnReceiptActivity) queues the submission.
                    fragment.stateView.showLoading();
                    fragment.host.submit(35, fragment.companyId, requisition);
                    break;
                }
            }
        }
    }

    /** The callback interface for the Requisition list. */
    public interface RequisitionListener {
    }
}
