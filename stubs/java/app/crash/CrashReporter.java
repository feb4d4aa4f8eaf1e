package app.crash;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the crash-reporting service, which can't be had here: it keeps the reported keys and logs
 * exceptions to the local Android log instead of sending them. It runs in the app's own process, so that
 * process is never the reporter's sender process.
 */
public final class CrashReporter
{
    private static final CrashReporter INSTANCE = new CrashReporter();

    public final Core core = new Core();

    private CrashReporter()
    {
    }

    public static CrashReporter getInstance()
    {
        return INSTANCE;
    }

    public static final class Core
    {
        private final Map<String, String> keys = new TreeMap<String, String>();
        private boolean started;

        public synchronized void start(Context context)
        {
            started = true;
        }

        public boolean isSenderProcess()
        {
            return false;
        }

        public synchronized void setString(String key, String value)
        {
            keys.put(key, value);
        }

        public synchronized void logException(Throwable e)
        {
            Log.e("CrashReporter", (started ? "" : "(not started) ") + keys, e);
        }
    }
}
