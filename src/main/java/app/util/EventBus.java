/*
 * Owns a single background thread with its own message loop. Each DeliverRunnable posted to the
 * handler runs on that thread, one at a time, in the order it was posted. The shared instance is a
 * plain static field with no locking of its own.
 */
package app.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import app.log.AppLogger;

/**
 * Runs posted events one after another on a background thread of its own.
 */
public class EventBus {

    /** Created on first use by BaseActivity.postEvent. */
    public static EventBus instance;

    public final Handler handler;

    public EventBus() {
        // The thread is started first so that getLooper can return its looper; anything posted to
        // the handler then queues on that thread.
        HandlerThread thread = new HandlerThread("EventBus");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Runs one event with the application context. A failing event is logged, so the bus thread
     * keeps running for the next ones.
     */
    public static class DeliverRunnable implements Runnable {
        public final Context appContext;
        public final Event event;

        public DeliverRunnable(Context appContext, Event event) {
            this.appContext = appContext;
            this.event = event;
        }

        @Override
        public void run() {
            try {
                event.execute(appContext);
            } catch (RuntimeException e) {
                AppLogger.logException("EventBus", "Event " + event.getClass().getSimpleName() + " failed", e);
            }
        }
    }
}
