/*
 * Lists material resources from a cursor, where the base code adapter binds the code and
 * description columns and this class adds budget, requisitioned and ordered quantities. The three
 * column indices are looked up in refreshColumnIndices and reused on every bind. Both bind entry
 * points route to one typed onBindViewHolder, which lets the base bind its columns first.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import app.mobile.commons.list.BaseCodeAdapter;

import com.coinsglobal.poreceipts.R;

public class MaterialResourceAdapter extends BaseCodeAdapter {

    /**
     * Column positions in the current cursor; all three are -1 while there is no cursor.
     */
    public int budgetQtyIndex, requisitionedQtyIndex,
            orderedQtyIndex;

    public MaterialResourceAdapter(Context context) {
        // The column names the base adapter binds as code and description.
        super(context, "code", "description");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.material_resource_item,
                parent, false);

        return new MaterialResourceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index, Cursor cursor) {
        // The cast needs every holder to come from onCreateViewHolder here.
        onBindViewHolder((MaterialResourceViewHolder) holder, index, cursor);
    }

    @Override
    public void refreshColumnIndices() {
        // The base refreshes its own indices first, then the quantity columns are looked up in the
        // same cursor.
        super.refreshColumnIndices();
        if (cursor != null) {
            budgetQtyIndex = cursor.getColumnIndex("budgetQty");
            requisitionedQtyIndex = cursor.getColumnIndex("requisitionedQty");
            orderedQtyIndex = cursor.getColumnIndex("orderedQty");

        } else {
            budgetQtyIndex = -1;
            requisitionedQtyIndex = -1;
            orderedQtyIndex = -1;
        }
    }

    @Override
    public void bindCursorHolder(BaseCodeAdapter.CursorViewHolder holder, int index, Cursor cursor) {
        onBindViewHolder((MaterialResourceViewHolder) holder, index, cursor);
    }

    public void onBindViewHolder(MaterialResourceViewHolder holder, int index, Cursor cursor) {
        super.bindCursorHolder(holder, index, cursor);

        // Values are shown through String.valueOf on a double, so a budget of 5 appears as "5.0".
        holder.budgetQtyView.setText(String.valueOf(cursor.getDouble(budgetQtyIndex)));
        holder.requisitionQtyView.setText(String.valueOf(cursor.getDouble(requisitionedQtyIndex)));
        holder.orderedQtyView.setText(String.valueOf(cursor.getDouble(orderedQtyIndex)));
    }

    public static class MaterialResourceViewHolder extends BaseCodeAdapter.CursorViewHolder {

        public final TextView budgetQtyView, requisitionQtyView,
                orderedQtyView;

        public MaterialResourceViewHolder(View itemView) {
            super(itemView);

            budgetQtyView = (TextView) itemView.findViewById(R.id.material_resource_budget_qty);
            requisitionQtyView = (TextView) itemView.findViewById(R.id.material_resource_requisition_qty);
            orderedQtyView = (TextView) itemView.findViewById(R.id.material_resource_ordered_qty);
        }
    }
}
