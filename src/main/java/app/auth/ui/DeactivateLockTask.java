/*
 * Clears the authenticated, locked and pending flags of the application's AuthLockManager, if one
 * exists; its settings and lastVisibleTime are left as they are.
 */
package app.auth.ui;

/**
 * Disarms the app lock when the session ends: there is nothing left to protect until the next sign-in.
 */
public final class DeactivateLockTask implements Runnable {
    public final BaseApplication<?> application;

    public DeactivateLockTask(BaseApplication<?> application) {
        this.application = application;
    }

    @Override
    public void run() {
        AuthLockManager lock = application.lockTimer;
        if (lock != null) {
            lock.authenticated = false;
            lock.locked = false;
            lock.lockPending = false;
        }
    }
}
