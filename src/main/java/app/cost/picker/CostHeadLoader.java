/*
 * Turns the given CostHead list into a MatrixCursor of index, code, description and
 * defaultCategory, keeping the heads whose code or description contains filter. filter and heads
 * are public and read at load time.
 */
package app.cost.picker;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;

import app.util.BaseCursorLoader;

import com.belroren.mgrn.model.CostHead;

import java.util.List;

/**
 * Builds an in-memory cursor from the given head list rather than querying storage.
 */
public class CostHeadLoader extends BaseCursorLoader {
	public String filter;
	public List<CostHead> heads;

	public CostHeadLoader(Context context, List<CostHead> heads, String filter) {
		super(context);
		this.filter = filter;
		this.heads = heads;
	}

	@Override
	public Cursor loadInBackground() {
		// defaultCategory is copied through as given and is never matched against the filter.
		MatrixCursor cursor = new MatrixCursor(new String[]{"index", "code",
				"description", "defaultCategory"});
		// heads must be non-null, and the rows keep the list's order.
		for (CostHead head : heads) {
			// An empty or null filter keeps every row. Otherwise it is a case-insensitive
			// substring match on code or description. Code and description must be non-null.
			if (TextUtils.isEmpty(filter) ||
					head.code.toLowerCase().contains(filter.toLowerCase()) ||
					head.description.toLowerCase().contains(filter.toLowerCase())) {
				// All four values are stored as strings.
				cursor.addRow(new String[]{String.valueOf(head.index), head.code, head.description, head.defaultCategory});
			}
		}
		return cursor;
	}
}
