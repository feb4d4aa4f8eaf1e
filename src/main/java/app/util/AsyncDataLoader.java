/*
 * Caches the last result in data and drives reloads from the loader lifecycle. Starting redelivers
 * the cache, registers the change receiver once and loads when needed. Stopping cancels the
 * current load. Resetting unregisters the receiver and forgets the cache.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A loader whose data comes from {@link #loadInBackground()}, run off the main thread. Given a
 * content URI, it loads again whenever that URI's data is reported changed (AppHelpers.notifyDataChanged), while it is
 * started; a change while stopped is loaded at the next start.
 */
public abstract class AsyncDataLoader<T> extends AsyncTaskLoader<T> {
    public final Uri uri;
    public final BroadcastReceiver observer = new ChangeReceiver();
    /**
     * Limits registration to once per start-reset cycle. The receiver stays registered while the
     * loader is stopped, so changes are still flagged.
     */
    public boolean registered;
    public T data;

    public AsyncDataLoader(Context context) {
        this(context, null);
    }

    public AsyncDataLoader(Context context, Uri uri) {
        super(context);
        this.uri = uri;
    }

    @Override
    public void deliverResult(T data) {
        // After a reset, a late result is discarded rather than cached.
        if (isReset()) {
            return;
        }
        // Cached even while stopped, so the next start can hand it over without loading.
        this.data = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        }
        if (uri != null && !registered) {
            AppHelpers.registerDataChangeReceiver(getContext(), observer, uri);
            registered = true;
        }
        // A null result counts as no data, so a loader whose load returns null loads again at
        // every start.
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (registered) {
            AppHelpers.unregisterDataChangeReceiver(getContext(), observer);
            registered = false;
        }
        data = null;
    }

    /**
     * Told on the main thread that the URI's data changed.
     */
    public class ChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Loader's onContentChanged loads at once when the loader is started; otherwise it
            // sets the flag that takeContentChanged reads at the next start.
            onContentChanged();
        }
    }
}
