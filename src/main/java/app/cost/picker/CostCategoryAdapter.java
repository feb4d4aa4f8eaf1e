/*
 * Shows cost categories from a cursor as list rows with a code and a description. Both bind entry
 * points cast the holder and go to bindCostCategory. That method runs the base binding first, then
 * reads the row's columns by name and fills the holder's two text views.
 */
package app.cost.picker;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import app.mobile.commons.list.BaseCodeAdapter;
import app.util.CommonUtils;

import com.coinsglobal.poreceipts.R;
import com.belroren.mgrn.model.CostCategory;

/**
 * Lists cost categories from a cursor with "index", "code" and "description" columns, in the shape
 * CostCategoryLoader builds.
 */
public class CostCategoryAdapter extends BaseCodeAdapter {

	public CostCategoryAdapter(Context context) {
		// The base adapter is given the names of the code and description columns.
		super(context, "code", "description");
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(context)
				.inflate(R.layout.commodity_code_item, parent, false);

		// Return a new holder instance
		return new CostCategoryHolder(v);
	}

	// Involves populating data into the item through holder
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position, Cursor cursor) {
		CostCategoryHolder holder = (CostCategoryHolder) viewHolder;
		// This path and bindCursorHolder share one binding routine, so both show the same row.
		bindCostCategory(holder, position, cursor);
	}

	@Override
	public void bindCursorHolder(CursorViewHolder viewHolder, int position, Cursor cursor) {
		CostCategoryHolder holder = (CostCategoryHolder) viewHolder;
		bindCostCategory(holder, position, cursor);
	}

	public void bindCostCategory(CostCategoryHolder holder, int position, Cursor cursor) {
		// The base binding runs before the fields are set.
		super.bindCursorHolder(holder, position, cursor);

		int indexColumn = cursor.getColumnIndex("index");
		int codeColumn = cursor.getColumnIndex("code");
		int descriptionColumn = cursor.getColumnIndex("description");
		// The index is read into the model but is not shown; only code and description reach the
		// views.
		CostCategory category = new CostCategory(cursor.getInt(indexColumn),
				cursor.getString(codeColumn), cursor.getString(descriptionColumn));

		holder.codeView.setText(category.code);
		holder.descriptionView.setText(category.description);
	}

	/**
	 * Uses the commodity_code_item layout, whose code and description views must exist.
	 */
	public class CostCategoryHolder extends CursorViewHolder {
			public TextView codeView;
			public TextView descriptionView;

			public CostCategoryHolder(View itemView) {
				super(itemView);
				codeView = (TextView) CommonUtils.requireChildView(itemView, R.id.list_dialog_code);
				descriptionView = (TextView) CommonUtils.requireChildView(itemView, R.id.list_dialog_desc);
			}
		}
}
