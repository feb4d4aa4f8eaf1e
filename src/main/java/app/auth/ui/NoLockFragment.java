/*
 * Every resume calls refresh, which passes true to startIntent. It starts the launch intent when
 * the app reports an active session and the login intent otherwise, so each return to this screen
 * routes again.
 */
package app.auth.ui;

import app.util.ApplicationModel;

/**
 * The launcher: an activity the app lock never covers. It routes to the main screen when a live session
 * was resumed, otherwise to sign-in, and closes.
 */
public abstract class NoLockFragment<T extends ApplicationModel<?>, U extends BaseApplication<?>> extends BaseActivity<T, U> {

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /** The lock is checked by the screen this one goes on to, which it would otherwise cover. */
    @Override
    public void checkLock() {
    }

    /** Goes on to the screen that fits the session. */
    @Override
    public void refresh() {
        startIntent(app.isSessionActive() ? app.getLaunchIntent() : app.createLoginIntent(), true);
    }
}
