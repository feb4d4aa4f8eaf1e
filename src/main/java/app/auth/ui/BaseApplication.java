/*
 * Base application object that restores a saved session when the process starts, persists the
 * session on each change, and brings it up or tears it down on sign-in and sign-out. It keeps the
 * configuration and label-override maps that the config and label getters read, and reloads them
 * from the local store when background updates report new data. When updates are enabled, a
 * repeating alarm and a connectivity receiver run only while a session is live. startAlarm and
 * cancelAlarm switch them on and off. Visibility changes feed the auto-lock timer and register or
 * drop the app-restrictions receiver.
 */
package app.auth.ui;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import android.support.v4.util.ArrayMap;
import android.support.v4.util.ArraySet;
import android.support.multidex.MultiDex;

import com.coinsglobal.poreceipts.R;
import app.log.AppLogger;
import modules.ModuleContract;
import modules.ModuleLoader;
import app.auth.receiver.AlarmReceiver;
import app.auth.receiver.NetworkChangeReceiver;
import app.util.ApplicationModel;
import app.util.CommonUtils;
import app.util.CommunicationClient;
import app.util.ConfigEntry;
import app.util.ConfigResult;
import app.auth.service.comms.DataController;
import app.util.ActionData;
import app.util.RestrictionsReceiver;
import app.comms.UserRegistry;
import app.crash.CrashReporter;
import app.cache.PurchaseOrderSync;
import app.util.AppUtils;

import com.coins.semver.Version;
import com.belroren.comms.model.M1xWebServiceUser;
import com.belroren.mcommons.activity.AuthenticationActivity;
import com.belroren.mcommons.controller.datahandling.Session;
import com.belroren.mcommons.model.User;
import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.controller.datahandling.GrnActions;
import com.belroren.mgrn.controller.datahandling.MgrnSession;
import com.belroren.mgrn.service.MgrnFetchUpdatesService;
import com.microsoft.identity.client.PublicClientApplication;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public abstract class BaseApplication<S extends Session> extends Application {
    /**
     * Synchronized wrapper because callers on different threads may add or remove flags; ArraySet
     * itself is not thread-safe.
     */
    public final Set<Integer> updateFlags = Collections.synchronizedSet(new ArraySet<Integer>());
    public static boolean debugMode;
    public static boolean isTestEnvironment;
    public static boolean authRequired;
    public static boolean configSyncEnabled;
    public static boolean syncEnabled;
    public static boolean userConfigEnabled;
    public static boolean terminologyEnabled;
    public static boolean analyticsEnabled;
    public static boolean updatesEnabled;
    public static boolean autoLockEnabled;
    public static boolean secureModeEnabled;
    public static boolean connectivityEnabled;
    public static boolean offlineModeEnabled;
    public static boolean pollingEnabled = true;
    public static boolean crashReportingEnabled;
    public static boolean demoMode;
    /** Whether a session was started (signed in or resumed) in this process. */
    public static boolean sessionStarted;
    public static Location lastLocation;
    public static BaseActivity<?, ?> currentActivity;
    /**
     * Default broadcast action; onCreate replaces it with one built from the package name, so
     * alarms and the alarm receiver agree on the action per installed app.
     */
    public static String alarmAction = "com.belroren.mCommons.intent.action.HANDLE_ALARM";
	public static volatile boolean configLoaded;
    public boolean debuggable;
    public String versionName;
    public String appLabel;
    public String deviceId;
    public String deviceInfo;
    public boolean visible;
    public boolean offlineMode;
    public Handler mainHandler;
    /**
     * ArrayMap is not thread-safe, so every read and write of this map is done inside synchronized
     * (configMap).
     */
    public final Map<String, ConfigEntry> configMap = new ArrayMap<>();
    /**
     * Guarded the same way as configMap, by synchronizing on the map itself.
     */
    public final Map<String, String> stringOverrides = new ArrayMap<>();
    public User currentUser;
    public S session;
    /**
     * True only when onCreate restored a session from the session file. endSession clears it. It
     * gates restartToLogin and isVersionSupported.
     */
    public boolean hasPreviousSession;
    /** Whether the background update alarm is running. */
    public boolean servicesStarted;
    public AuthLockManager lockTimer;
    public ApplicationModel<?> communicationHelper;
    public List<ModuleContract> modules = null;
    public NetworkChangeReceiver connectivityReceiver;


    /**
     * Sends the throwable to the crash reporter when reporting is on, and otherwise only logs it
     * at debug level. A failure while reporting is logged and swallowed, so callers never get a
     * second exception from here.
     */
    public static void reportException(final Throwable e) {
        if (crashReportingEnabled) {
            try {
                CrashReporter.getInstance().core.logException(e);
            } catch (Exception ex) {
                Log.e("BaseApplication", "Exception sending possible error", ex);
            }
        } else {
            AppLogger.debug("BaseApplication", "Possible error in the application", e);
        }
    }


    /**
     * Triggers the sign out process
     */
    public void restartToLogin() {
        // Does nothing when there is neither a live session nor a restored one, so repeated
        // sign-outs are harmless.
        if (session != null || hasPreviousSession) {
            endSession();
            Intent intent = createLoginIntent();
            // CLEAR_TASK with NEW_TASK empties the back stack, so Back from the login screen
            // cannot return to signed-in screens.
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            // Read into a local once because currentActivity is a shared static that another
            // thread may change between the null check and the call.
            BaseActivity<?, ?> activity = currentActivity;
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * Synchronized so two saves cannot interleave writes to the same private file. Passing null
     * writes a null object, which onCreate later reads back as no session. Write errors are only
     * logged, so the in-memory session stays usable even when the file is stale.
     */
    public synchronized void saveSession(Session session) {
        try (FileOutputStream fos = openFileOutput("sessionData", Context.MODE_PRIVATE);
             ObjectOutputStream os = new ObjectOutputStream(fos)) {
            os.writeObject(session);
        } catch (Exception e) {
            AppLogger.error("BaseApplication", "Exception Saving session", e);
        }
    }

    /**
     * The pending task is set before the state is announced and run afterwards, so the lock
     * activation happens after the started state is published.
     */
    public void onSessionStarted() {
        sessionStarted = true;
        LifecycleGuard.pendingTask = new ActivateLockTask(this);
        LifecycleGuard.notifyState(this, LifecycleGuard.STATE_STARTED);
        LifecycleGuard.runPending();
    }

    @Override
    public void attachBaseContext(Context base) {
        // Runs before onCreate; everything set here is in place by the time onCreate reads
        // offlineMode and the feature flags.
        super.attachBaseContext(base);
        // Detect if running under Robolectric
        boolean multidexAvailable;
        try {
            Class.forName("org.robolectric.Robolectric");
            isTestEnvironment = true;
            // When being run by e.g. Robolectric, app needs to be
            // instantiated but MultiDex should not be attached.
        } catch (ClassNotFoundException e) {
            isTestEnvironment = false;
        }
        try {
            Class.forName("android.support.multidex.MultiDex");
            multidexAvailable = true;
        } catch (ClassNotFoundException e) {
            multidexAvailable = false;
        }
        // MultiDex is installed only on a real runtime where the support class is present; under
        // Robolectric the app is built but MultiDex is skipped.
        if (multidexAvailable && !isTestEnvironment) {
            MultiDex.install(this);
        }
        // These flags are forced on before onCreate, which derives pollingEnabled, autoLockEnabled
        // and the alarm setup from them.
        crashReportingEnabled = true;
        updatesEnabled = true;
        analyticsEnabled = true;
        authRequired = true;
        configSyncEnabled = true;
        secureModeEnabled = true;
        syncEnabled = true;
        userConfigEnabled = true;
        terminologyEnabled = true;

        CrashReporter.getInstance().core.start(this);
        AppLogger.init(crashReportingEnabled);
        // onCreate does its full setup only when this is true, which here means the crash reporter
        // says this is not its own sender process. In that process only a trace is logged.
        offlineMode = !CrashReporter.getInstance().core.isSenderProcess();
    }

    /**
     * Loads package data lazily on first call; synchronized so concurrent callers trigger at most
     * one load.
     */
    public synchronized String getAppLabel() {
        if (appLabel == null) loadPackageInfo();
        return appLabel;
    }

    public synchronized String getVersionName() {
        if (versionName == null) loadPackageInfo();
        return versionName;
    }

    /**
     * Returns "" when no entry exists for the characteristic, so callers can test with isEmpty
     * instead of null.
     */
    public String getConfigString(String characteristic, String subCharacteristic) {
        final ConfigEntry config;
        synchronized (configMap) {
            config = configMap.get(characteristic);
        }
        return (config == null) ? "" : config.getValue(subCharacteristic);
    }

    /**
     * Falls back to defaultValue both when the characteristic is missing and when the helper
     * cannot parse the stored value.
     */
    public int getConfigInt(String characteristic, String subCharacteristic, int defaultValue) {
        ConfigEntry config;
        synchronized (configMap) {
            config = configMap.get(characteristic);
        }
        return (config == null) ? defaultValue : CommonUtils.parseIntOrDefault(config.getValue(subCharacteristic), defaultValue);
    }

    /**
     * Case-insensitive: "y", "Y", "true" and "TRUE" give true; "N", "1", "" or a missing key give
     * false.
     */
    public boolean getConfigBoolean(String characteristic, String subCharacteristic) {
        String value = getConfigString(characteristic, subCharacteristic);
        return "Y".equalsIgnoreCase(value) || "True".equalsIgnoreCase(value);
    }

    /**
     * Requires this.session to be non-null, since its fields are written directly. Marks it valid
     * again, persists it, records a Login event with compressed logs while the session is active,
     * starts the alarm with an immediate tick and unlocks the lock timer.
     */
    public void updateSession(User user) {
        AppLogger.info("BaseApplication", "Update session", null);
        S session = this.session;
        session.id = user.sessionKey;
        session.startTime = System.currentTimeMillis();
        session.invalid = false;
        session.expired = false;
        session.user = user;
        saveSession(this.session);
        if (syncEnabled && isSessionActive()) {
            String compressedLog = AppUtils.getCompressedLogs(this);
            communicationHelper.recordEvent("Login", compressedLog);
        }
        if (updatesEnabled) startAlarm(true);
        if (lockTimer != null) {
            lockTimer.authenticated = true;
            lockTimer.locked = false;
        }
    }

    public void clearSession() {
        AppLogger.info("BaseApplication", "Cleaning Session", null);
        // Uses the same class lock as onCreate, so the shared instance is not cleared while
        // another thread is installing it.
        synchronized (MgrnSession.class) {
            MgrnSession.instance = null;
        }
        if (communicationHelper != null) {
            communicationHelper.cache.clear();
            communicationHelper.clean();
        }
        // Module release runs under this object's lock, the same lock getModules uses to build the
        // list.
        synchronized (this) {
            if (modules != null) {
                for (ModuleContract mod : modules) {
                    mod.release();
                }
            }
        }
    }

    public void endSession() {
        AppLogger.info("BaseApplication", "End session", null);
        // The Logout event is recorded first because isSessionActive is still true here; after
        // session.invalid is set below it would be false and no event would be sent.
        if (syncEnabled && isSessionActive()) {
            String compressedLog = AppUtils.getCompressedLogs(this);
            communicationHelper.recordEvent("Logout", compressedLog);
        }
        cancelAlarm();

        hasPreviousSession = false;
        // Overwrites the session file with null, so the next process start finds no session to
        // resume.
        saveSession(null);
        if (session != null) session.invalid = true;
        // As in onSessionStarted, the task is set, the ended state is announced, and only at the
        // end is the task run, after the token sign-out has been started.
        LifecycleGuard.pendingTask = new DeactivateLockTask(this);
        LifecycleGuard.notifyState(this, LifecycleGuard.STATE_ENDED);
        if (updatesEnabled) {
            stopService(new Intent((MgrnApplication) this, MgrnFetchUpdatesService.class));
        }
        // The token sign-in's account is signed out too (its configuration is the one LoginActivity stored).
        PublicClientApplication.createSingleAccountPublicClientApplication(this, new File(getCacheDir(), "auth_config.json"),
                new SignOutListener(this));
        LifecycleGuard.runPending();
    }

    /**
     * An explicitly set currentUser wins; otherwise the session's user is used, which may be null
     * when there is no session.
     */
    public User getCurrentUser() {
        if (currentUser == null) {
            return getSessionUser();
        } else {
            return currentUser;
        }
    }

    /** Makes the user the current one, also in the session. */
    public void setCurrentUser(User user) {
        currentUser = user;
        if (session != null) session.user = user;
    }

    /** Stops the background updates: the alarm and the update service. */
    public void stopServices() {
        cancelAlarm();
        stopService(new Intent(this, MgrnFetchUpdatesService.class));
    }

    public User getSessionUser() {
        return session != null ? session.user : null;
    }


    /**
     * Builds the module list once per process and registers each module once, on first call.
     * Synchronized so concurrent first calls cannot load twice.
     */
    public final synchronized List<ModuleContract> getModules() {
        if (modules == null) {
            modules = new ModuleLoader(this).loadModules();
            for (ModuleContract module : modules) {
                module.register(this);
            }
        }
        return modules;
    }

    /**
     * A non-empty override from the downloaded terminology wins; null or "" falls back to the
     * string resource id.
     */
    public String getLabel(String key, int id) {
        String overrideString;
        synchronized (stringOverrides) {
            overrideString = stringOverrides.get(key);
        }
        if (TextUtils.isEmpty(overrideString)) {
            overrideString = getString(id);
        }
        return overrideString;
    }

    /**
     * Upper-cases only the first character, e.g. "invoice" becomes "Invoice". An empty label is
     * returned as is.
     */
    public String getCapitalizedString(String key, int id) {
        String stringValue = getLabel(key, id);
        if(stringValue.length() > 0) {
            char oneCap = Character.toUpperCase(stringValue.charAt(0));
            stringValue = oneCap + stringValue.subSequence(1, stringValue.length()).toString();
        }
        return stringValue;
    }
	
    @Override
    public void onCreate() {
        super.onCreate();
        // All setup below runs only outside the crash reporter's sender process (see
        // attachBaseContext).
        if (offlineMode) {
            getResources().getConfiguration().locale.getDisplayCountry();
            alarmAction = getPackageName() + ".intent.action.HANDLE_ALARM";
            CommonUtils.applyRestrictions(this);
            // Notification channels exist only from API 26; on older versions notifications need
            // no channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                String channelId = getString(R.string.mcm_default_notification_channel_id);
                CharSequence name = getString(R.string.mcm_default_notification_channel_name);
                String description = getString(R.string.mcm_default_notification_channel_description);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
                mChannel.setDescription(description);
                nm.createNotificationChannel(mChannel);
            }
            boolean hasBackgroundJob = updatesEnabled;
            // pollingEnabled starts as true, and the OR only ever adds to it, so any of these
            // flags keeps it on.
            pollingEnabled |= configSyncEnabled | hasBackgroundJob;
            autoLockEnabled |= authRequired;
            if (hasBackgroundJob) {
                // The receiver is registered only when background updates are on, for the
                // package-specific action set above.
                registerReceiver(new AlarmReceiver(), new IntentFilter(alarmAction));
            }
            if (autoLockEnabled) lockTimer = new AuthLockManager(this);
            MgrnApplication application = (MgrnApplication) this;
            String serviceUrl = AppUtils.getServiceUrl(application);
            ApplicationModel<?> helper;
            // One PurchaseOrderSync per process, created on first use and shared afterwards.
            synchronized (PurchaseOrderSync.class) {
                if (PurchaseOrderSync.instance == null) {
                    PurchaseOrderSync.instance = new PurchaseOrderSync(application, serviceUrl);
                }
                helper = PurchaseOrderSync.instance;
            }
            communicationHelper = helper;
            // Gives each client a back reference to the shared helper, so clients and the
            // application use the same model.
            if (communicationHelper != null) {
                for (CommunicationClient client : communicationHelper.clients) {
                    client.model = communicationHelper;
                }
            } else {
                AppLogger.warn("BaseApplication", "commHelper is null ");
            }
            AppLogger.trace();
            S session = null;
            // FileNotFoundException just means no saved session. Any other failure, such as a
            // corrupt stream or a class that no longer matches, is reported and the file deleted,
            // so the next start does not hit the same error.
            try (FileInputStream is = openFileInput("sessionData");
                 ObjectInputStream ois = new ObjectInputStream(is)) {
                session = (S) ois.readObject();
                AppLogger.info("BaseApplication", "Success loading session", null);
            } catch (FileNotFoundException e) {
                AppLogger.warn("BaseApplication", "Session file don't exist");
            } catch (Exception e) {
                reportException(e);
                deleteFile("sessionData");
            }
            this.session = session;
            // With no session, the reset lock task runs at once and the restore steps below are
            // skipped.
            if (this.session == null) {
                hasPreviousSession = false;
                LifecycleGuard.pendingTask = new ResetLockTask(this);
                LifecycleGuard.runPending();
            } else {
                hasPreviousSession = true;
                sessionStarted = true;
                AppLogger.info("BaseApplication", "Resume session", null);
                MgrnSession grnSession = application.session;
                Session activeSession;
                // Only the first resumed session becomes the shared instance
                synchronized (MgrnSession.class) {
                    // The first resume in the process installs the MgrnSession view of this
                    // application as the shared instance and attaches the actions listener once.
                    // Later resumes reuse that instance.
                    if (MgrnSession.instance == null) {
                        MgrnSession.instance = grnSession;
                        GrnActions grnActions = grnSession.grnActions;
                        if (grnActions != null) {
                            MgrnSession.ActionsChangeListener actionsListener = grnSession.new ActionsChangeListener();
                            grnActions.pCSupport.addPropertyChangeListener(actionsListener);
                        }
                    }
                    activeSession = MgrnSession.instance;
                }
                this.session = (S) activeSession;
                User user = activeSession.user;
                // The resumed user is registered and given to the helper before configuration is
                // loaded, because loadConfiguration and loadStringOverrides read the helper's
                // user.
                UserRegistry.register(user);
                communicationHelper.setUser(user);
                // From here on, every property change of the session writes it back to the session
                // file.
                this.session.pCSupport.addPropertyChangeListener(new SessionChangeListener());
                loadConfiguration();
                loadStringOverrides();
                reportTelemetry();
                if (updatesEnabled) {
                    // false: the first background tick waits one full interval after a resume,
                    // unlike a fresh sign-in in updateSession.
                    startAlarm(false);
                }
            }
            // The main-thread handler is created only in this branch, and dispatchToActivity posts
            // through it.
            mainHandler = new Handler(Looper.getMainLooper());
        } else {
            AppLogger.trace();
        }
    }

    @Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
    }

    /**
     * Persists the current session on any property change, so the file follows in-memory edits.
     */
    public class SessionChangeListener implements PropertyChangeListener {
        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            saveSession(session);
        }
    }

    /**
     * Posts to the main thread so the result is delivered where UI may be touched.
     */
    public void dispatchToActivity(final BaseDataFragment fragment, final Bundle args, final int taskId, final ConfigResult result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // With no fragment, the result goes to the current activity if one is showing. An
                // inactive fragment hands it to its parent data fragment.
                if (fragment == null) {
                    BaseActivity<?, ?> activity = currentActivity;
                    if (activity != null)
                        activity.dispatchResult(activity, args, taskId, result);
                } else {
                    BaseDataFragment receiver = fragment;
                    if (!receiver.isActive()) {
                        receiver = fragment.getParentDataFragment();
                    }
                    // Nobody is left to take the result once the screen that asked for it is gone.
                    if (receiver != null) receiver.handleResult(args, taskId, result);
                }
            }
        });
    }

    public abstract Intent createLoginIntent();

    /** The main screen, where a live session starts. */
    public abstract Intent getLaunchIntent();

    /**
     * True only for a non-null session that is neither invalid nor expired.
     */
    public boolean isSessionActive() {
        return session != null && !session.isInvalid() && !session.isExpired();
    }

    /**
     * Tags crash reports with the session user's domain when a session exists (its user must be
     * non-null then), plus fixed library version tags.
     */
    public final void reportTelemetry() {
        S session = this.session;
        if (crashReportingEnabled) {
            CrashReporter reporter = CrashReporter.getInstance();
            if (session != null) {
                reporter.core.setString("domain", session.user.domain);
            }
            reporter.core.setString("mcommons", "5.2.4");
            reporter.core.setString("m1xlib", "3.1.0");
        }
    }

    /**
     * Cached after the first call; synchronized so only one fallback id can be generated. Order:
     * ANDROID_ID, then an id stored earlier in default preferences, then a new random UUID saved
     * with apply for later starts.
     */
    public synchronized String getInstallationId() {
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceId == null) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                deviceId = prefs.getString("_installationId", null);
                if (deviceId == null) {
                    deviceId = UUID.randomUUID().toString();
                    prefs.edit().putString("_installationId", deviceId).apply();
                }
            }
        }
        return deviceId;
    }


    @Override
    public String toString() {
        final String deviceInformation;
        // deviceInfo is built once as "brand/model/release" under this object's lock, then reused.
        synchronized (this) {
            if (deviceInfo == null) {
                deviceInfo = String.format("%s/%s/%s", Build.BRAND, Build.MODEL, Build.VERSION.RELEASE);
            }
            deviceInformation = deviceInfo;
        }
        return getClass().getSimpleName() + " {" +
                "deviceId='" + getInstallationId() + '\'' +
                ", deviceInfo='" + deviceInformation + '\'' +
                ", visible=" + visible +
                ", session=" + session +
                ", hasPreviousSession=" + hasPreviousSession +
                ", updateFlags=" + updateFlags +
                ", configMap=" + configMap +
                '}';
    }

    /**
     * Also keeps the restrictions receiver registered only while the app is visible, re-applying
     * restrictions each time it becomes visible.
     */
    public void setVisible(final boolean visible) {
        if (lockTimer != null) {
            // Records the hide time only on a visible-to-hidden transition, only while
            // authenticated, and only for activities that are not exempt from locking.
            if (BaseApplication.this.visible && !visible) {
                BaseActivity<?, ?> activity = currentActivity;
                if (lockTimer.authenticated
                        && !(activity instanceof NoLockFragment || activity instanceof NoLockActivity)) {
                    lockTimer.lastVisibleTime = System.currentTimeMillis();
                    AppUtils.saveLastVisibleTime(lockTimer.appContext, lockTimer.lastVisibleTime);
                    AppLogger.trace();
                }
            }
        }
        this.visible = visible;
        // restrictionsApplied stays true only while this method applies restrictions and swaps
        // receivers; it is reset to false at the end.
        CommonUtils.restrictionsApplied = true;
        if (visible) {
            CommonUtils.applyRestrictions(this);
            if (CommonUtils.restrictionsReceiver == null) {
                CommonUtils.restrictionsReceiver = new RestrictionsReceiver();
                IntentFilter restrictionsFilter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
                registerReceiver(CommonUtils.restrictionsReceiver, restrictionsFilter);
            }
        } else {
            if (CommonUtils.restrictionsReceiver != null) {
                try {
                    // Errors from unregistering are ignored; finally always clears the static so a
                    // later visible call registers a fresh receiver.
                    unregisterReceiver(CommonUtils.restrictionsReceiver);
                } catch (Exception ignore) {
                } finally {
                    CommonUtils.restrictionsReceiver = null;
                }
            }
        }
        CommonUtils.restrictionsApplied = false;
    }

    /** The background update found no live session: the updates stop until the next sign-in. */
    public void onSessionInactive() {
        stopServices();
    }

    /** The background update brought new data: the configuration is read again from the cache. */
    public void onUpdatesFetched() {
        loadConfiguration();
    }

    /** The background update stored new configuration and terminology: both are read again. */
    public void onConfigurationFetched() {
        loadConfiguration();
        loadStringOverrides();
    }

    public boolean needsAuthentication() {
        return authenticate(currentActivity);
    }

    /**
     * Starts AuthenticationActivity and returns true only when there is an activity, the app is
     * visible, authentication is required and the current screen is neither the authentication
     * screen nor exempt from locking. Otherwise it returns whether the given activity is the
     * authentication screen.
     */
    public boolean authenticate(BaseActivity<?, ?> activity) {
        AppLogger.trace();
        final boolean needsAuthentication = activity != null &&
                visible &&
                authRequired
                && !(currentActivity instanceof AuthenticationActivity)
                && !(currentActivity instanceof NoLockActivity);
        if (needsAuthentication) {
            Intent authenticationIntent = new Intent(this, AuthenticationActivity.class);
            authenticationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(authenticationIntent);
            return true;
        } else {
            return activity instanceof AuthenticationActivity;
        }
    }

    /**
     * Schedules a repeating wake-up broadcast one interval from now. For example, an interval of
     * 15 minutes gives 900000 ms, first tick at now + 900000, then about every 900000 ms, inexact
     * so the system may batch it.
     */
    public void startAlarm(boolean immediately) {
        int updateInterval = AppUtils.getUpdateInterval(this);
        AppLogger.trace();
        long intervalMillis = TimeUnit.MINUTES.toMillis(updateInterval);
        long firstTime = System.currentTimeMillis() + intervalMillis;
        servicesStarted = true;
        Intent startIntent = new Intent(alarmAction);
        startIntent.putExtra("type", -1);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same action and request
        // code -1, so repeated calls never stack alarms.
        PendingIntent sender = PendingIntent.getBroadcast(this, -1, startIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstTime, intervalMillis, sender);
        // The connectivity receiver is registered once and stays until cancelAlarm unregisters it.
        if (connectivityReceiver == null) {
            connectivityReceiver = new NetworkChangeReceiver();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, filter);
        }
        if (immediately) {
            // Sends the same broadcast at once, so the first update runs now instead of after one
            // interval.
            try {
                sender.send(this, 0, null);
            } catch (PendingIntent.CanceledException e) {
                AppLogger.error("BaseApplication", "Error triggering the initial alarm tick", e);
            }
        }
    }

    /**
     * The pending intent is rebuilt with the same action and request code -1. Intent matching
     * ignores extras, so this matches and cancels the alarm set by startAlarm.
     */
    public void cancelAlarm() {
        AppLogger.trace();
        servicesStarted = false;
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }

        Intent stopIntent = new Intent(alarmAction);
        PendingIntent sender = PendingIntent.getBroadcast(this, -1, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(sender);
    }

    /**
     * versionName is never left null after this runs ("unknown" on failure), which lets
     * isDebuggable use it as the loaded marker.
     */
    public final void loadPackageInfo() {
        PackageManager pm = getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            AppLogger.warn("BaseApplication", "Fail to read package information");
        }
        if (versionName == null) {
            versionName = "unknown";
        }

        ApplicationInfo ai = getApplicationInfo();
        appLabel = ai.loadLabel(pm).toString();
        debuggable = (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public synchronized boolean isDebuggable() {
        if (versionName == null) loadPackageInfo();
        return debuggable;
    }

    /**
     * Compares the OAVERSION configuration against major.minor.0. For example, OAVERSION "2.3.1"
     * with major 2, minor 1 gives 2.3.1 >= 2.1.0, so true. Without a restored session, or on a
     * value Version cannot parse, it returns false.
     */
    public boolean isVersionSupported(int major, int minor) {
        if (hasPreviousSession) {
            String version = getConfigString("OAVERSION", null);
            try {
                Version requiredVersion = new Version(major, minor, 0, "", "");
                Version configVersion = Version.parse(version);
                return (configVersion.compareTo(requiredVersion) >= 0);
            } catch (IllegalArgumentException ex) {
                AppLogger.error("BaseApplication", "Mobile configuration for 'OAVERSION' is not valid");
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Loads configurations
     */
    public void loadConfiguration() {
        // Does nothing without a session user. Otherwise it reads the configuration for the
        // helper's user id, domain and kco from the local database.
        if (getSessionUser() != null) {
            ApplicationModel<?> helper = communicationHelper;
            Map<String, ConfigEntry> loaded = null;
            ArrayList<ActionData> errors = new ArrayList<>();
            User user = helper.user;
            if (user != null) {
                DataController controller = helper.controller;
                String id = user.id;
                String domain = user.domain;
                int kco = user.kco;
                controller.prepare();
                Map<String, ConfigEntry> values = controller.database.getConfiguration(id, domain, kco);
                // An empty result leaves loaded null, so the current configMap is kept rather than
                // wiped.
                if (values.isEmpty()) {
                    AppLogger.warn("CommunicationHelper", "Empty configuration values");
                } else {
                    loaded = values;
                }
            }
            ConfigResult result = new ConfigResult(loaded, errors);
            Map<String, ConfigEntry> config = (Map<String, ConfigEntry>) result.data;
            if (config != null && !result.hasError()) {
                // Clear and putAll happen under one lock, so readers see either the old or the new
                // map, never a half-filled one.
                synchronized (configMap) {
                    configMap.clear();
                    configMap.putAll(config);
                }
            }
            // The lock settings are reloaded after the map update, whether or not the map changed.
            if (lockTimer != null) lockTimer.loadSettings();
        }
    }

    public String[] getExtraConfigKeys() {
        return new String[0];
    }

    /**
     * ArraySet removes duplicates among the five base keys, the extra keys and each module's
     * feature names. Calling this loads and registers the modules if they are not loaded yet.
     */
    public Collection<String> getConfigKeys(boolean application) {
        Collection<String> allKeys = new ArraySet<>();
        allKeys.addAll(Arrays.asList(
                "AUTHENTICATEONSTART",
                "AUTHENTICATEAFTERIDLETIME",
                "SY/TERMCODE",
                "OAVERSION",
                "CHANGECOMPANY"));
        if(application) {
            allKeys.addAll(Arrays.asList(getExtraConfigKeys()));
        } else {
            allKeys.addAll(Arrays.asList(getExtraConfigKeys()));
        }
        List<ModuleContract> moduleList = getModules();
        for (ModuleContract m : moduleList) {
            allKeys.addAll(m.getFeatureNames(application));
        }
        return allKeys;
    }

    public void onReady() {
    }

    public void loadStringOverrides() {
        // Overrides are loaded only when configuration sync is on; otherwise the map stays as it
        // is.
        if(!configSyncEnabled) {return;}
        ApplicationModel<?> helper = communicationHelper;
        M1xWebServiceUser webUser = helper.user;
        ConfigResult result;
        // Without a web user the result carries no data, so the existing overrides are kept.
        if (webUser == null) {
            result = new ConfigResult(null);
        } else {
            String domain = webUser.domain;
            Map<String, String> overrides = helper.controller.getStringOverrides(domain);
            result = new ConfigResult(overrides, new ArrayList());
        }
        Map<String, String> loadedOverrides = (Map<String, String>) result.data;
        if (loadedOverrides != null) {
            // Replaced atomically under the map's own lock, matching the read in getLabel.
            synchronized (stringOverrides) {
                stringOverrides.clear();
                stringOverrides.putAll(loadedOverrides);
            }
        }
    }

    /**
     * Gets the term code
     *
     * @return Term code
     */
    public String getTermCode() {
        return getConfigString("SY/TERMCODE", null);
    }
}
