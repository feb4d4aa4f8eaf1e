/*
 * Adds cursor ownership to AsyncDataLoader: every cursor the loader stops handing out is closed,
 * and none is closed twice.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * A loader of a cursor from loadInBackground(), which subclasses write. Given a content URI it
 * loads again when that URI's data changes (AsyncDataLoader). A cursor that is replaced by a newer
 * one, cancelled or left at reset is closed here; the rows are counted in the background so the
 * main thread does not fill the cursor window.
 */
public abstract class BaseCursorLoader extends AsyncDataLoader<Cursor> {

    public BaseCursorLoader(Context context) {
        super(context);
    }

    public BaseCursorLoader(Context context, Uri uri) {
        super(context, uri);
    }

    @Override
    protected Cursor onLoadInBackground() {
        Cursor cursor = super.onLoadInBackground();
        if (cursor != null) {
            // getCount runs the row query off the main thread; its value is not used.
            cursor.getCount();
        }
        return cursor;
    }

    @Override
    public void deliverResult(Cursor cursor) {
        if (isReset()) {
            close(cursor);
            return;
        }
        // Taken before super replaces data, which is the only reference to the previous cursor.
        Cursor oldCursor = data;
        super.deliverResult(cursor);
        // Delivering the same cursor again must not close it.
        if (oldCursor != cursor) {
            close(oldCursor);
        }
    }

    @Override
    public void onCanceled(Cursor cursor) {
        close(cursor);
    }

    @Override
    protected void onReset() {
        // Read first, because AsyncDataLoader.onReset sets data to null.
        Cursor cursor = data;
        super.onReset();
        close(cursor);
    }

    public static void close(Cursor cursor) {
        // Checks for null and for an already-closed cursor, so every path can call this.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
