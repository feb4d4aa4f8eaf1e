/*
 * Plays the system's part with Robolectric shadows. The AlarmManager shadow exposes the scheduled
 * alarm, whose PendingIntent is fired by hand. The application shadow gives the service start that
 * this causes. The ConnectivityManager shadow swaps the active network. The server is started
 * before each test, which then signs in itself, and it is stopped with a runner reset afterwards.
 */
package com.belroren.mgrn.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.activity.MainActivity;
import com.coinsglobal.poreceipts.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.TimeUnit;

import androidx.test.platform.app.InstrumentationRegistry;
import app.AppRunner;
import app.auth.ui.DialogFragmentManager;
import app.auth.ui.SignInTest;
import app.cache.CacheHelper;
import app.network.LogBuffer;
import stubs.server.BackendServer;

/**
 * Background updates against the back-end replacement: the alarm's tick runs the update service; queued
 * submissions go out when the network returns.
 */
@RunWith(RobolectricTestRunner.class)
public class MgrnFetchUpdatesServiceTest {
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = AppRunner.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
        AppRunner.reset();
    }

    /** Runs the service the last alarm tick started, as the system would. */
    private static void runStartedService(MgrnApplication app) {
        // Takes the next queued service start, so each call has to follow one start; the class
        // check fails if something else was started first.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MgrnFetchUpdatesService.class.getName(), start.getComponent().getClassName());
        // onHandleIntent is called directly on the test thread, so the update work is done when it
        // returns; idling then delivers what it posted to the main thread.
        Robolectric.buildService(MgrnFetchUpdatesService.class, start).create().get().onHandleIntent(start);
        ShadowLooper.idleMainLooper();
    }

    /** The back end gets a new requisition priority and a configuration value; then the alarm ticks. */
    private void changeAndTick(MgrnApplication app, String priority, String code, String value) throws Exception {
        server.put("requisitionPriorities", new JSONObject().put("rpr_priorcd", priority).put("rpr_desc", "Today"));
        server.configure("1", code, value);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires the repeating alarm's PendingIntent as the system would; idling delivers it, which
        // starts the service.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        runStartedService(app);
    }

    @Test
    public void theAlarmTickFetchesUpdatesAndTellsTheScreenOrPostsANotification() throws Exception {
        MainActivity main = (MainActivity) SignInTest.signInToMain("JSMITH", "Receive2024");
        MgrnApplication app = (MgrnApplication) main.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Sign-in schedules the alarm to repeat every 15 minutes, or 900000 ms.
        assertEquals(TimeUnit.MINUTES.toMillis(15), shadowOf(alarms).peekNextScheduledAlarm().interval);
        // Sign-in also starts the service once; running it here clears that start, so
        // changeAndTick finds its own.
        runStartedService(app);
        assertEquals(5, main.drawerController.menuItems.size());

        changeAndTick(app, "7", "GRNSUMMARY", "N");
        // Queried straight from the cache's SQLite database, so it proves the priority was stored,
        // not only fetched.
        Cursor stored = ((CacheHelper) app.communicationHelper.cache).db.rawQuery(
                "SELECT description FROM RequisitionPriorities WHERE code=?", new String[]{"7"});
        assertTrue(stored.moveToFirst());
        stored.close();
        // GRNSUMMARY set to N takes one drawer item away, 5 to 4; with the screen in front, the
        // change is announced by a dialog.
        assertEquals(4, main.drawerController.menuItems.size());
        assertEquals(main.getString(R.string.config_updates), ((DialogFragmentManager.ManagedDialogFragment)
                ((DialogFragmentManager) main.dialogManager).dialogs.get(-7)).getArguments().getString("message"));

        // Pausing the activity puts the screen in the background, so the next update is reported
        // by a notification instead.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        changeAndTick(app, "8", "GRNSUMMARY", "Y");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent reopen = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
    }

    @Test
    public void queuedSubmissionsGoOutWhenTheNetworkReturns() throws Exception {
        MgrnApplication app = (MgrnApplication) SignInTest.signInToMain("JSMITH", "Receive2024").getApplication();
        AppRunner.waitFor(() -> LogBuffer.size() == 0);
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // With the active network disconnected, the recorded event has to stay queued.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.communicationHelper.recordEvent("Offline", "");
        // The sleep gives the recording time to reach the buffer; one entry left shows that it was
        // held back.
        Thread.sleep(500);
        assertEquals(1, LogBuffer.size());

        shadowOf(network).setActiveNetworkInfo(connected);
        // Restoring the earlier network and broadcasting CONNECTIVITY_ACTION triggers the flush;
        // the server's last event must be the one held back.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRunner.waitFor(() -> LogBuffer.size() == 0);
        assertEquals("Offline", server.events().get(server.events().size() - 1).getString("event"));
    }
}
