/*
 * Adds the code and description columns to the cursor adapter's index lookup and binds them into a
 * CursorViewHolder. It starts with no cursor, so every index is -1 and the count is 0 until a
 * cursor is swapped in. Subclasses create the VH holders.
 */
package app.mobile.commons.list;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.coinsglobal.poreceipts.R;

import app.mobile.commons.adapters.BaseCursorAdapter;

/**
 * A cursor adapter of code/description rows (pickers, the list-with-search dialog): a row's
 * {@link CursorViewHolder} shows the code and description columns named in the constructor.
 */
public abstract class BaseCodeAdapter<VH extends BaseCodeAdapter.CursorViewHolder> extends BaseCursorAdapter {
    public final String codeColumn;
    public final String descriptionColumn;
    public int codeIndex = -1;
    public int descriptionIndex = -1;

    public BaseCodeAdapter(Context context, String codeColumn, String descriptionColumn) {
        // With a null cursor the base constructor skips refreshColumnIndices, which matters
        // because codeColumn and descriptionColumn are not yet set at that point.
        super(context, null);
        this.codeColumn = codeColumn;
        this.descriptionColumn = descriptionColumn;
    }

    @Override
    public void refreshColumnIndices() {
        // The super call keeps idColumn in step with the same cursor.
        super.refreshColumnIndices();
        codeIndex = cursor != null ? cursor.getColumnIndex(codeColumn) : -1;
        descriptionIndex = cursor != null ? cursor.getColumnIndex(descriptionColumn) : -1;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, Cursor cursor) {
        // The unchecked cast holds only while the subclass creates VH holders; a holder of another
        // type throws ClassCastException here.
        bindCursorHolder((VH) holder, position, cursor);
    }

    /** Shows the row's code and description in the holder. */
    public void bindCursorHolder(VH holder, int position, Cursor cursor) {
        if (holder.codeView != null) {
            // A column missing from the cursor (index -1) clears the text instead of leaving a
            // recycled row's value.
            holder.codeView.setText(codeIndex >= 0 ? cursor.getString(codeIndex) : null);
        }
        if (holder.descriptionView != null) {
            holder.descriptionView.setText(descriptionIndex >= 0 ? cursor.getString(descriptionIndex) : null);
        }
    }

    /**
     * A code/description row: TextViews list_dialog_code and list_dialog_desc (either may be
     * missing from the row layout).
     */
    public static class CursorViewHolder extends RecyclerView.ViewHolder {
        public final TextView codeView;
        public final TextView descriptionView;

        public CursorViewHolder(View itemView) {
            super(itemView);
            codeView = (TextView) itemView.findViewById(R.id.list_dialog_code);
            descriptionView = (TextView) itemView.findViewById(R.id.list_dialog_desc);
        }
    }
}
