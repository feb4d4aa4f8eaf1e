/*
 * Collects static helpers shared across the app. The preference getters and setters use the
 * default shared preferences of the application context. The change-notification helpers keep an
 * in-process registry of receivers keyed by URI. Loaders register through
 * registerDataChangeReceiver, writers call notifyDataChanged, and each matching receiver is called
 * later on the main thread with an intent that carries the URI. A notification never runs a
 * receiver directly on the caller's thread. The logging helpers give every failed request step the
 * same message format.
 */
package app.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.belroren.mcommons.controller.datahandling.Preferences;
import com.belroren.mgrn.MgrnApplication;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import app.auth.ui.BaseApplication;
import app.log.AppLogger;
import app.network.model.NetworkError;

/**
 * The project's static helpers: stored preferences, change notifications for content URIs, request-failure
 * logging and the barcode scanner.
 */
public final class AppHelpers
{
    /** The action of the intents handed to change receivers; the intent's data is the changed URI. */
    public static final String ACTION_DATA_CHANGED = "com.belroren.mcommons.intent.action.DATA_CHANGED";

    /**
     * Each entry is {context, receiver, uri} in that order. Every read and write holds the list's
     * lock, because notifications may come from any thread.
     */
    private static final List<Object[]> receivers = new ArrayList<Object[]>();
    /**
     * Receiver calls are posted to the main thread, whatever thread notifyDataChanged runs on.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AppHelpers()
    {
    }

    /** Whether the connection details are locked (set from the managed configuration). */
    public static boolean isConnectionDetailsLocked(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("connectionDetailsLocked", false);
    }

    public static void setConnectionDetailsLocked(Context context, boolean locked)
    {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putBoolean("connectionDetailsLocked", locked).apply();
    }

    public static void saveBiometricEnabled(Context context, Preferences.BiometricEnabled value)
    {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putString("biometricEnabled", value.name()).apply();
    }

    public static Preferences.BiometricEnabled getBiometricEnabled(BaseApplication<?> application)
    {
        String value = PreferenceManager.getDefaultSharedPreferences(application).getString("biometricEnabled", null);
        // An unset value reads as TOUCH_ID_NOT_SET. A stored name that matches no constant makes
        // valueOf throw IllegalArgumentException.
        return value == null ? Preferences.BiometricEnabled.TOUCH_ID_NOT_SET : Preferences.BiometricEnabled.valueOf(value);
    }

    /** The stored domain of the company's back end. */
    public static String getDomain(Context context)
    {
        // Returns an empty string when nothing has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("domain", "");
    }

    /** Replaces the stored master host. */
    public static void saveMasterHost(MgrnApplication application, String masterHost)
    {
        PreferenceManager.getDefaultSharedPreferences(application).edit().putString("masterHost", masterHost).apply();
    }

    /**
     * Tells the receivers registered for the URI, for one of its parents or for one of its children that its
     * data changed; they get it on the main thread.
     */
    public static void notifyDataChanged(Context context, final Uri uri)
    {
        final String changed = uri.toString();
        final List<Object[]> targets = new ArrayList<Object[]>();
        synchronized (receivers) {
            for (Object[] entry : receivers) {
                String registered = entry[2].toString();
                // Matching is by string prefix at a slash boundary: a change to x/y reaches
                // receivers on x/y, on x and on x/y/z, but not on x/yz.
                if (changed.equals(registered) || changed.startsWith(registered + "/") || registered.startsWith(changed + "/")) {
                    targets.add(entry);
                }
            }
        }
        // The matches were copied under the lock, so posting happens outside it and later
        // registrations do not disturb the walk over the list.
        for (final Object[] entry : targets) {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized (receivers) {
                        // Skips a receiver that was unregistered between posting and running.
                        // contains compares arrays by identity, so registering the same receiver
                        // again does not revive this entry.
                        if (!receivers.contains(entry)) return;
                    }
                    ((BroadcastReceiver) entry[1]).onReceive((Context) entry[0], new Intent(ACTION_DATA_CHANGED, uri));
                }
            });
        }
    }

    public static void registerDataChangeReceiver(Context context, BroadcastReceiver receiver, Uri uri)
    {
        synchronized (receivers) {
            receivers.add(new Object[]{context, receiver, uri});
        }
    }

    public static void unregisterDataChangeReceiver(Context context, BroadcastReceiver receiver)
    {
        synchronized (receivers) {
            for (int i = receivers.size() - 1; i >= 0; i--) {
                // Removes every entry for this receiver, whatever its URI or context, comparing by
                // identity. Walking backwards keeps the remaining indices valid while removing.
                if (receivers.get(i)[1] == receiver) receivers.remove(i);
            }
        }
    }

    /** Logs a request body that could not be built. */
    public static void logRequestBuildFailure(String service, String method, JSONException e)
    {
        AppLogger.error(service, "Fail to build the request of " + method, e);
    }

    /** Logs a response that could not be read. */
    public static void logResponseParseFailure(String service, String requestId, String method, JSONException e)
    {
        AppLogger.error(service, "Fail to parse the response of " + method + " (" + requestId + ")", e);
    }

    /** Logs a failed request. */
    public static void logRequestFailure(String service, String method, String requestId, NetworkError error)
    {
        AppLogger.warn(service, method + " (" + requestId + ") failed: " + error);
    }

    /** Adds the error's message for the user to the list. */
    public static void addNetworkError(List<? super ActionData> messages, NetworkError error)
    {
        // A null error adds nothing, so callers can pass the looked-up error without checking it.
        if (error != null) messages.add(new ActionData(error.code, error.message));
    }

    /** The barcode scanner's intent (zxing-android-embedded). */
    public static Intent createScanIntent(Context context)
    {
        // The context must be an Activity; any other context fails the cast with
        // ClassCastException.
        return new IntentIntegrator((Activity) context).createScanIntent();
    }

    public static IntentResult parseScanResult(int resultCode, Intent data)
    {
        return IntentIntegrator.parseActivityResult(resultCode, data);
    }
}
