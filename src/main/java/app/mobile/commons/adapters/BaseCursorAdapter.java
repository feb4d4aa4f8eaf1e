/*
 * Keeps the current cursor and the index of its _id column. Every cursor change goes through
 * swapCursor, which recomputes the indices before notifying, so binds see the new columns.
 * changeCursor closes the old cursor, while swapCursor returns it to the caller. The cursor is
 * moved to a row just before each bind or id lookup, so its position is shared state.
 */
package app.mobile.commons.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter over the rows of a cursor: one item per row, bound by
 * {@link #onBindViewHolder(RecyclerView.ViewHolder, int, Cursor)} with the cursor on that row.
 * Subclasses look their column indices up in {@link #refreshColumnIndices()}, which runs whenever
 * the cursor changes. With stable ids the item id is the row's _id.
 */
public abstract class BaseCursorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final Context context;
    public Cursor cursor;
    /** Index of the _id column; -1 without a cursor or such a column. */
    public int idColumn = -1;

    public BaseCursorAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
        if (cursor != null) {
            refreshColumnIndices();
        }
    }

    /** Binds the holder of item position; the cursor is moved to that row. */
    public abstract void onBindViewHolder(RecyclerView.ViewHolder holder, int position, Cursor cursor);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding needs a non-null cursor that has the row; a missing row throws instead of
        // binding the data of the cursor's last position.
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("No row at position " + position);
        }
        onBindViewHolder(holder, position, cursor);
    }

    @Override
    public int getItemCount() {
        // A closed cursor counts as empty, so the list shows nothing rather than reading from it.
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public long getItemId(int position) {
        // Without stable ids or an _id column, every item reports NO_ID; otherwise the row's _id
        // is read as a long.
        if (hasStableIds() && idColumn >= 0 && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(idColumn);
        }
        return RecyclerView.NO_ID;
    }

    /** Looks the column indices up in the current cursor (which may be null). */
    public void refreshColumnIndices() {
        idColumn = cursor != null ? cursor.getColumnIndex("_id") : -1;
    }

    /**
     * Shows the rows of newCursor and returns the previous cursor, which the caller closes (null
     * when it is the same cursor or there was none).
     */
    public Cursor swapCursor(Cursor newCursor) {
        // Returning null for the same cursor keeps changeCursor from closing the cursor still in
        // use.
        if (newCursor == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        cursor = newCursor;
        refreshColumnIndices();
        notifyDataSetChanged();
        return oldCursor;
    }

    /** Shows the rows of newCursor and closes the previous cursor. */
    public void changeCursor(Cursor newCursor) {
        Cursor oldCursor = swapCursor(newCursor);
        if (oldCursor != null) {
            oldCursor.close();
        }
    }
}
