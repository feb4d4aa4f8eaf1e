/*
 * Reads app-wide settings from the default shared preferences and packs the logger's buffered
 * lines for upload. getServiceUrl decides which server requests go to, preferring an explicit
 * master host over the stored domain.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.GZIPOutputStream;

import app.auth.ui.BaseApplication;
import app.log.AppLogger;

/**
 * Application-wide settings read from the preferences, and the log sent with login and logout.
 */
public final class AppUtils {
    /** Minutes between background updates when the preference "updateInterval" is not set. */
    public static final int DEFAULT_UPDATE_INTERVAL = 15;

    private AppUtils() {
    }

    /** The log lines kept since the last call, gzipped and Base64-encoded ("" when there are none). */
    public static String getCompressedLogs(Context context) {
        // Lines are joined with newlines. An empty buffer returns "" without building a gzip
        // stream.
        String text = TextUtils.join("\n", AppLogger.flush());
        if (text.isEmpty()) return "";
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            GZIPOutputStream zip = new GZIPOutputStream(bytes);
            zip.write(text.getBytes(Charset.forName("UTF-8")));
            // Closing the gzip stream writes its trailer, so the bytes are read only after close.
            zip.close();
            // NO_WRAP keeps the Base64 text on a single line.
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            AppLogger.error("AppUtils", "Fail to compress the log", e);
            // A compression failure is logged and gives "", the same result as having no logs.
            return "";
        }
    }

    /** Minutes between background updates. */
    public static int getUpdateInterval(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("updateInterval", Integer.toString(DEFAULT_UPDATE_INTERVAL));
        // The preference is stored as a string. Its default is 15 written as text, and 15 is also
        // the fallback passed to parseIntOrDefault.
        return CommonUtils.parseIntOrDefault(value, DEFAULT_UPDATE_INTERVAL);
    }

    public static void saveLastVisibleTime(Context context, long time) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putLong("_lastVisibleTime", time).apply();
    }

    /**
     * The back end's address: the preference "masterHost" when it is set (a full URL), else the company's
     * domain as a host name.
     */
    public static String getServiceUrl(BaseApplication<?> application) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        String masterHost = prefs.getString("masterHost", "");
        if (!TextUtils.isEmpty(masterHost)) return masterHost;
        // With neither preference set, the result is just the https scheme prefix with an empty
        // host.
        return "https://" + prefs.getString("domain", "");
    }
}
