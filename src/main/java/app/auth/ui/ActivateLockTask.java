/*
 * Reloads the settings of the application's shared AuthLockManager and resets it to an
 * authenticated, unlocked state with nothing pending; it does nothing when the application has no
 * lock manager.
 */
package app.auth.ui;

/**
 * Arms the app lock for a session that has just started: the user has authenticated, and from now on the
 * lock follows the configured start and idle rules.
 */
public final class ActivateLockTask implements Runnable {
    public final BaseApplication<?> application;

    public ActivateLockTask(BaseApplication<?> application) {
        this.application = application;
    }

    @Override
    public void run() {
        AuthLockManager lock = application.lockTimer;
        if (lock != null) {
            lock.loadSettings();
            lock.authenticated = true;
            lock.locked = false;
            lock.lockPending = false;
            // Stamping lastVisibleTime now makes idle time count from sign-in.
            lock.lastVisibleTime = System.currentTimeMillis();
        }
    }
}
