/*
 * Keeps one process-wide session state in static fields, guarded by the class lock. notifyState
 * moves the state and bumps a generation counter on each end; a job calls attach to record the
 * generation, polls isCancelled while working, then calls detach. runPending hands over a queued
 * task once.
 */
package app.auth.ui;

import android.content.Context;

/**
 * Follows the session's lifecycle for the app lock and for background jobs. The lock side runs the task
 * that fits a session change (start, end, none at start-up); the job side lets a running job see that the
 * session ended while it was working, so it stops.
 */
public final class LifecycleGuard {
    /** The session state: 0 before any session event, 2 ended, 3 started. */
    public static final int STATE_ENDED = 2;
    public static final int STATE_STARTED = 3;

    public static Runnable pendingTask;
    static int state;
    static int generation;
    /**
     * -1 means no job is attached, so isCancelled then looks only at state.
     */
    static int attachedGeneration = -1;

    private LifecycleGuard() {
    }

    /** Records the new session state; a session end cancels the jobs attached before it. */
    public static synchronized void notifyState(Context context, int newState) {
        state = newState;
        if (newState == STATE_ENDED) generation++;
    }

    /** Runs and clears the pending task, if any. */
    public static void runPending() {
        Runnable task;
        synchronized (LifecycleGuard.class) {
            task = pendingTask;
            pendingTask = null;
        }
        // The task is taken and cleared under the lock but run outside it, so it runs at most once
        // and never holds the class lock.
        if (task != null) task.run();
    }

    public static synchronized void attach() {
        attachedGeneration = generation;
    }

    public static synchronized void detach() {
        attachedGeneration = -1;
    }

    /** True when the session ended since the job attached (or there is no live session). */
    public static synchronized boolean isCancelled() {
        // Example: attach at generation 4, an end makes it 5, and 4 != 5 cancels; a later start
        // doesn't undo this.
        return state == STATE_ENDED || (attachedGeneration >= 0 && attachedGeneration != generation);
    }
}
