package app.util;

import android.content.Context;

/**
 * A piece of work posted to the EventBus and run on its background thread, away from any screen.
 * Subclasses must be static (BaseActivity.postEvent rejects inner classes).
 */
public abstract class Event {

    /** Runs the work; the context is the application. */
    public abstract void execute(Context context);
}
