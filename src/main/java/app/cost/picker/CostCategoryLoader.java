/*
 * A loader that turns the given CostCategory list into a three-column MatrixCursor of index, code
 * and description, keeping only the categories that match filter. Both fields are public and are
 * read only when loadInBackground runs, so changes made before a load take effect in it.
 */
package app.cost.picker;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;

import app.util.BaseCursorLoader;

import com.belroren.mgrn.model.CostCategory;

import java.util.List;

/**
 * Builds an in-memory cursor from the given category list rather than querying storage.
 */
public class CostCategoryLoader extends BaseCursorLoader {
	public String filter;
	public List<CostCategory> categories;

	public CostCategoryLoader(Context context, List<CostCategory> categories, String filter) {
		super(context);
		this.filter = filter;
		this.categories = categories;
	}

	@Override
	public Cursor loadInBackground() {
		// The column order here must match the order of the values in each addRow.
		MatrixCursor cursor = new MatrixCursor(new String[]{"index", "code", "description"});
		// categories must be non-null, and the rows keep the list's order.
		for (CostCategory category : categories) {
			// An empty or null filter keeps every row. Otherwise it is a case-insensitive
			// substring match on code or description, so "lab" keeps "LAB01". Code and description
			// must be non-null.
			if (TextUtils.isEmpty(filter) ||
					category.code.toLowerCase().contains(filter.toLowerCase()) ||
					category.description.toLowerCase().contains(filter.toLowerCase())) {
				// Every value, including the index, is stored as a string.
				cursor.addRow(new String[]{String.valueOf(category.index), category.code, category.description});
			}
		}
		return cursor;
	}
}
