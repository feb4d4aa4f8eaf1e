/*
 * Ends the lock by updating the shared lock manager and closing itself, and a successful sign-in
 * takes the same path. It ignores task results and reports no event as handled. Back sends the
 * whole task to the background.
 */
package com.belroren.mcommons.activity;

import app.auth.ui.AuthLockManager;
import app.auth.ui.BaseApplication;
import app.auth.ui.NoLockActivity;
import app.util.ApplicationModel;

/**
 * The lock screen: shown over the app after the idle time or at start (AUTHENTICATEAFTERIDLETIME,
 * AUTHENTICATEONSTART); the user signs in again to go on.
 */
public class AuthenticationActivity<T extends ApplicationModel<?>, U extends BaseApplication<?>> extends NoLockActivity<T, U> {

    /** The user is who they say: unlocks the app and returns to where they were. */
    public void onAuthenticated() {
        // The four fields are set together before finish(): authenticated is set, locked is
        // cleared, lockPending is set and lastVisibleTime records the unlock time. With no lock
        // manager, the screen still closes without touching any lock state.
        AuthLockManager lock = app.lockTimer;
        if (lock != null) {
            lock.authenticated = true;
            lock.locked = false;
            lock.lockPending = true;
            lock.lastVisibleTime = System.currentTimeMillis();
        }
        finish();
    }

    @Override
    public void onLoginSucceeded() {
        onAuthenticated();
    }

    @Override
    public void onTaskResult(Object... resources) {
    }

    @Override
    public boolean handleEvent(int type, int key, Object data) {
        return false;
    }

    /** The app stays locked: Back leaves the app instead of revealing it. */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }
}
