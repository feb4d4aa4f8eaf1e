/*
 * Drives the app under Robolectric. startServer runs the stub back end and writes its address into
 * the default shared preferences. launch and start build activities through their lifecycle, and
 * follow chains the activities each one asks to start. waitFor pumps the main looper until a
 * test's condition holds, texts walks the view tree for what a screen shows, and drawPng renders
 * the screen to an image. reset clears static state that outlives a test, so every test class
 * calls it in its teardown.
 */
package app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the tests and the start command: starts activities the way Android would,
 * follows the screens they start, and reads what a screen shows.
 */
public final class AppRunner {
    private AppRunner() {
    }

    /**
     * Forgets the process-wide state of the app (the shared model, cache and session) after a test: Robolectric
     * makes a new Application for each test in the same process, which Android never does.
     */
    public static void reset() {
        // Every field cleared here is static. Without this, a later test would see the previous
        // test's user, buffered responses, cached helpers, session and current activity.
        app.network.LogBuffer.setUser(null);
        app.network.LogBuffer.responses.clear();
        app.cache.PurchaseOrderSync.instance = null;
        app.cache.CacheHelper.instance = null;
        com.belroren.mgrn.controller.datahandling.MgrnSession.instance = null;
        app.auth.ui.BaseApplication.currentActivity = null;
        app.auth.ui.LifecycleGuard.pendingTask = null;
    }

    /** Starts the back-end replacement and points the app's server setting and geocoding fallback at it. */
    public static stubs.server.BackendServer startServer() throws IOException {
        // The preferences are written from server.url() after the start, so they carry whatever
        // address the server ended up on. commit() writes synchronously, so the app reads the new
        // host as soon as this returns.
        stubs.server.BackendServer server = stubs.server.BackendServer.start(0);
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("masterHost", server.url()).putString("domain", "demo.belroren.test")
                .putString("geocoderUrl", server.url() + "/maps/api/geocode/json").commit();
        return server;
    }

    /** Starts the launcher activity named in the manifest and follows the screens it starts. */
    public static Activity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return follow(start(launcher));
    }

    /** Creates, starts and resumes the activity the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            // The intent must name a component, because its class is loaded by name; follow passes
            // on only such intents.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() runs create, start, post-create, resume and visible, so the activity is on
            // screen before the looper is idled.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            // Idling runs the tasks the lifecycle posted, such as starting the next screen, so
            // follow can see the started intent.
            ShadowLooper.idleMainLooper();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Follows the activities that the given one (and each next one) starts; returns the last one. */
    public static Activity follow(Activity activity) {
        // Allows at most ten hops, so two screens that keep starting each other cannot loop
        // forever. After ten hops the tenth activity is returned even if it started another.
        for (int i = 0; i < 10; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            // An activity started from a non-activity context is recorded on the application, not
            // on the activity, so both places are checked.
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Only the app's own screens are followed (not, say, a map app's).
            if (next == null || next.getComponent() == null) return activity;
            activity = start(next);
        }
        return activity;
    }

    /** Runs the main looper, letting background work finish, until the condition holds (or fails after 20 s). */
    public static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time. Each round idles the main looper so posted callbacks
        // run, then sleeps 20 ms so background threads get time. A condition that first holds
        // after 300 ms is checked about 15 times. An exception thrown by the condition ends the
        // wait and reaches the test.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** The texts (and the hints of empty fields) the screen shows, in view order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree, so the walk stops here.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A TextView with text adds that text. An empty EditText adds its hint wrapped in
            // square brackets, so a test can tell a hint from typed text.
            if (text.getText().length() > 0) texts.add(text.getText().toString());
            else if (view instanceof EditText && text.getHint() != null) texts.add("[" + text.getHint() + "]");
        }
        // Buttons and EditTexts are TextViews too. Children are visited depth-first in child
        // order, so the list follows the layout's order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** Draws the screen into a PNG file (needs @GraphicsMode(NATIVE)). */
    public static void drawPng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The picture is a fixed 480x800 pixels. Measuring and laying out at exactly that size
        // before drawing makes the picture independent of any earlier layout.
        int width = 480, height = 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file must have a parent directory, or getParentFile() returns null.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
