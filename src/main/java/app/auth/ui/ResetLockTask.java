package app.auth.ui;

import app.util.AppUtils;

/**
 * Clears the app lock's state when the app starts without a saved session.
 */
public final class ResetLockTask implements Runnable {
    public final BaseApplication<?> application;

    public ResetLockTask(BaseApplication<?> application) {
        this.application = application;
    }

    @Override
    public void run() {
        AuthLockManager lock = application.lockTimer;
        // Without a lock manager there is nothing to reset, and the task does nothing.
        if (lock != null) {
            lock.authenticated = false;
            lock.locked = false;
            lock.lockPending = false;
            // The lock is marked neither authenticated, locked nor pending, and its in-memory time
            // is set to now while the saved time is written as 0.
            lock.lastVisibleTime = System.currentTimeMillis();
            AppUtils.saveLastVisibleTime(application, 0L);
        }
    }
}
