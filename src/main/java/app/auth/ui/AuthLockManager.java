package app.auth.ui;

import android.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;

import app.log.AppLogger;
import app.util.AppUtils;

/**
 * <p>
 *     Deals with hiding and unlocking the lock screen as appropriate.
 * </p>
 */
public final class AuthLockManager {
	public final BaseApplication appContext;
	/**
	 * The overall application lock.
	 */
	public boolean locked;

	/**
	 * Whether a lock is pending.
	 */
	public boolean lockPending;

    /**
     * Whether to authenticate when the application starts.
     */
    public boolean authOnStart;

    /**
     * The application is locked if it is idle for longer than {@link #idleTimeoutMillis}.
     */
    public long idleTimeoutMillis, lastVisibleTime;

    public boolean idleLockEnabled;

    /**
     * Whether the user has authenticated since the application was last locked.
     */
    public boolean authenticated;

	public AuthLockManager(BaseApplication appContext) {
		this.appContext = appContext;
		// The application starts locked.
		this.locked = true;

        final long prefsTimestamp = PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext()).getLong("_lastVisibleTime", 0L);
        // A stored 0 means no time was recorded, so the current time is used instead.
        lastVisibleTime = prefsTimestamp != 0 ? prefsTimestamp : System.currentTimeMillis();

        AppLogger.trace();

        loadSettings();
	}

    /**
     * Attempt to load the appropriate settings.
     */
    public void loadSettings() {
        final BaseApplication appContext = this.appContext;
        final boolean authOnStart = appContext.getConfigBoolean("AUTHENTICATEONSTART", null);

        final long idleLockMinutes = appContext.getConfigInt("AUTHENTICATEAFTERIDLETIME", null, 0);
        // Holds the raw minutes until they are converted below. For 0 or a negative value it keeps
        // that value, and idle locking stays disabled.
        this.idleTimeoutMillis = idleLockMinutes;

        boolean idleLockEnabled = false;
        if (idleLockMinutes > 0) {
            // For example, 5 minutes becomes 300000 ms.
            this.idleTimeoutMillis = TimeUnit.MINUTES.toMillis(this.idleTimeoutMillis);
            idleLockEnabled = true;
        }

        this.authOnStart = authOnStart;
        this.idleLockEnabled = idleLockEnabled;
    }

    /**
     * Record the visible time when the activity passes authentication.
     *
     * @param activity The relevant activity.
     */
    public final void markVisible(final BaseActivity<?, ?> activity) {
        final BaseApplication appContext = this.appContext;
        // The visible time and the pending lock are updated only when authentication passes.
        if (appContext.authenticate(activity)) {
            final long now = System.currentTimeMillis();
            lastVisibleTime = now;

            AppUtils.saveLastVisibleTime(appContext, now);

            lockPending = true;
        }
    }
}
