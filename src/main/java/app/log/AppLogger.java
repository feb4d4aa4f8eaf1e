/*
 * A static logger. Every entry goes through add, which prints it to the Android log and appends a
 * timestamped copy to a shared buffer; flush hands the buffer over and empties it. debugEnabled
 * gates only the debug methods, and trace, debug() and log() find the calling method from the
 * stack. report also passes the throwable, or an exception built from the tag and message, to
 * BaseApplication.reportException.
 */
package app.log;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * The app's logger: writes to the Android log and keeps the most recent lines, which are sent
 * with the login and logout events (AppUtils.getCompressedLogs).
 */
public final class AppLogger {
    /**
     * Once the buffer grows past this size the oldest lines are dropped, so it never holds more
     * than 500.
     */
    private static final int MAX_LINES = 500;
    private static final LinkedList<String> lines = new LinkedList<String>();
    /**
     * On by default, so debug entries are logged even before init is called.
     */
    private static boolean debugEnabled = true;

    private AppLogger() {
    }

    public static void init() {
        init(true);
    }

    public static void init(boolean debug) {
        debugEnabled = debug;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /** Logs the calling method's name. */
    public static void trace() {
        caller(Log.VERBOSE);
    }

    /** Logs the calling method's name at debug level. */
    public static void debug() {
        if (debugEnabled) caller(Log.DEBUG);
    }

    /**
     * stack[0] is this method and stack[1] the public logging method, so stack[2] is that method's
     * caller. Its class becomes the tag and its method name the message, and a shorter stack logs
     * nothing.
     */
    private static void caller(int priority) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack.length > 2) {
            add(priority, stack[2].getClassName(), stack[2].getMethodName(), null);
        }
    }

    public static void log() {
        caller(Log.INFO);
    }

    public static void log(String tag, String message) {
        add(Log.INFO, tag, message, null);
    }

    public static void debug(String tag, String message, Throwable t) {
        if (debugEnabled) add(Log.DEBUG, tag, message, t);
    }

    public static void info(String tag, String message, Throwable t) {
        add(Log.INFO, tag, message, t);
    }

    public static void warn(String tag, String message) {
        add(Log.WARN, tag, message, null);
    }

    public static void error(String tag, String message) {
        add(Log.ERROR, tag, message, null);
    }

    public static void error(String tag, String message, Throwable t) {
        add(Log.ERROR, tag, message, t);
    }

    public static void exception(String tag, String message, Throwable t) {
        add(Log.ERROR, tag, message, t);
    }

    public static void logException(String tag, String message, Throwable t) {
        add(Log.ERROR, tag, message, t);
    }

    /** An error worth reporting to the crash service. */
    public static void report(String tag, String message, Throwable t) {
        add(Log.ERROR, tag, message, t);
        app.auth.ui.BaseApplication.reportException(t != null ? t : new Exception(tag + ": " + message));
    }

    /** Returns the kept lines, oldest first, and forgets them. */
    public static List<String> flush() {
        // Copying and clearing happen under one lock, so no line added in between is lost or
        // returned twice.
        synchronized (lines) {
            List<String> copy = new ArrayList<String>(lines);
            lines.clear();
            return copy;
        }
    }

    private static void add(int priority, String tag, String message, Throwable t) {
        // A null message with no throwable is logged as "null"; with a throwable, the stack trace
        // follows the message on new lines.
        String text = t == null ? String.valueOf(message) : message + "\n" + Log.getStackTraceString(t);
        Log.println(priority, tag, text);
        // The timestamp uses the device's default time zone, with Locale.US for the digits.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + tag + ": " + text;
        synchronized (lines) {
            lines.add(line);
            while (lines.size() > MAX_LINES) {
                lines.removeFirst();
            }
        }
    }
}
