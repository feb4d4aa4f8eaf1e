/*
 * Has static methods only. check compares the current thread's Looper with the main Looper, and a
 * thread without a Looper gets null, which never matches, so it throws as well.
 */
package app.auth.ui;

import android.os.Looper;

/**
 * Guards code that must run on the main thread.
 */
public final class ThreadGuard {

    private ThreadGuard() {
    }

    /** Throws IllegalStateException unless called on the main thread. */
    public static void check() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called on the main thread");
        }
    }
}
