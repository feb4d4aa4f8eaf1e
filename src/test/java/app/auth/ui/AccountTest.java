/*
 * Each test signs in through SignInTest against a fresh BackendServer. It then drives the drawer's
 * account actions or the lock screen, and checks both the app's state and what reached the server.
 * Dialogs are answered by calling the activity's onDialogAction with the dialog's type and
 * sub-type, read from the DialogFragmentManager, instead of clicking a button. Server-side effects
 * happen asynchronously, so tests poll with AppRunner.waitFor until LogBuffer drains or an event
 * appears. The teardown stops the server and clears static state, so each test starts signed out.
 */
package app.auth.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belroren.mcommons.activity.AuthenticationActivity;
import com.belroren.mcommons.activity.SettingsActivity;
import com.belroren.mcommons.controller.datahandling.Preferences;
import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.activity.LoginActivity;
import com.belroren.mgrn.activity.LoginWaitActivity;
import com.belroren.mgrn.activity.MainActivity;
import com.belroren.mgrn.service.MgrnFetchUpdatesService;
import com.coinsglobal.poreceipts.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.test.platform.app.InstrumentationRegistry;
import app.AppRunner;
import app.cache.PurchaseOrderSync;
import app.network.LogBuffer;
import app.util.AppHelpers;
import stubs.server.BackendServer;

/**
 * The drawer's account entries (logout, change company, change password, app info, settings) and the app lock,
 * against the back-end replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private BackendServer server;
    /**
     * Runs pause and resume on an activity directly, as the system would when the app leaves the
     * foreground and returns to it.
     */
    private final Instrumentation host = InstrumentationRegistry.getInstrumentation();
    /**
     * The application object Robolectric created for the current test.
     */
    private final MgrnApplication app = (MgrnApplication) RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = AppRunner.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
        // reset must run after every test, so the next test's new Application does not inherit
        // this test's session or helpers.
        AppRunner.reset();
    }

    /** The app's dialog of the type that the activity shows. */
    static DialogFragmentManager.ManagedDialogFragment dialog(Activity activity, int type) {
        // Reads the dialog straight from the manager's map, which is keyed by type. The result is
        // null when no dialog of that type has been shown, and the waitFor conditions rely on
        // that. The cast fails if the activity's manager is not a DialogFragmentManager.
        return (DialogFragmentManager.ManagedDialogFragment)
                ((DialogFragmentManager) ((BaseActivity<?, ?>) activity).dialogManager).dialogs.get(type);
    }

    /** Fills the user (when given) and password of a sign-in form and presses Sign in. */
    static void signIn(Activity form, String user, String password) {
        // A null user leaves the user field as the screen filled it, as on the change-company and
        // lock screens that prefill it.
        if (user != null) ((EditText) form.findViewById(R.id.mcm_login_user)).setText(user);
        ((EditText) form.findViewById(R.id.mcm_login_password)).setText(password);
        form.findViewById(R.id.mcm_login_sign_in).performClick();
    }

    @Test
    public void logoutRecordsItEndsTheSessionAndReturnsToSignIn() throws Exception {
        final Activity main = SignInTest.signInToMain("JSMITH", "Receive2024");
        // Fetched before logout so the scheduled alarms can be checked after it.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The logout click opens a dialog of type -7, and the next line answers it with "OK"
        // through onDialogAction.
        main.findViewById(R.id.mcm_drawer_logout).performClick();
        ((BaseActivity<?, ?>) main).onDialogAction(-7, dialog(main, -7).getSubType(), "OK");

        // Logout must clear everything: no active session, no scheduled alarm, a null written over
        // the saved session, the update service stopped, and the sign-in screen started with the
        // task cleared.
        assertFalse(app.isSessionActive());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        // The session file holds one serialized object. After logout it holds null and is not
        // deleted, so this open must succeed.
        ObjectInputStream saved = new ObjectInputStream(app.openFileInput("sessionData"));
        assertNull(saved.readObject());
        saved.close();
        assertEquals(MgrnFetchUpdatesService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(main.isFinishing());
        // The Logout event reaches the server asynchronously, so the test polls for it; waitFor
        // fails after 20 s if the event never arrives.
        AppRunner.waitFor(() -> {
            for (JSONObject event : server.events()) if ("Logout".equals(event.getString("event"))) return true;
            return false;
        });
    }

    @Test
    public void aLogoutQueuedWhileTheBackEndIsUnreachableEndsItsOwnSessionNotTheNextOne() throws Exception {
        Activity main = SignInTest.signInToMain("MBROWN", "SiteMgr77");
        // Waits for the sign-in's own events to be sent, so the buffer starts empty and the count
        // of 1 below belongs to the logout alone.
        AppRunner.waitFor(() -> LogBuffer.size() == 0);
        // Points the app at an address where no server is expected to listen, so the logout event
        // cannot be sent and stays in LogBuffer.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("masterHost", "http://127.0.0.1:1").commit();
        main.findViewById(R.id.mcm_drawer_logout).performClick();
        ((BaseActivity<?, ?>) main).onDialogAction(-7, dialog(main, -7).getSubType(), "OK");
        assertEquals(1, LogBuffer.size());

        // Restoring the real host lets the next sign-in send the queued logout.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("masterHost", server.url()).commit();
        assertTrue(SignInTest.signInToMain("MBROWN", "SiteMgr77") instanceof MainActivity);
        AppRunner.waitFor(() -> LogBuffer.size() == 0);
        boolean recorded = false;
        for (JSONObject event : server.events()) recorded |= "Logout".equals(event.getString("event"));
        assertTrue(recorded);
        // A call that needs the new session still succeeds. This shows the late Logout event ended
        // only the session it was recorded for, not the one just started.
        assertFalse(((PurchaseOrderSync) app.communicationHelper).syncRejectionReasons(app.getSessionUser(), false).hasError());
        assertTrue(app.isSessionActive());
    }

    @Test
    public void changeCompanyListsTheCompaniesAndSignsInAgainForTheChosenOne() throws Exception {
        Activity main = SignInTest.signInToMain("JSMITH", "Receive2024");
        main.findViewById(R.id.mcm_change_company).performClick();
        // The dialog of type -1 lists the user's companies with the labels "1" and "2". Answering
        // "2" switches to that company, and the wait that follows lets the resulting events drain.
        assertEquals(Arrays.asList("1", "2"), dialog(main, -1).getArguments().getStringArrayList("labels"));
        ((BaseActivity<?, ?>) main).onDialogAction(-1, dialog(main, -1).getSubType(), "2");
        // The push registration is updated on the back end.
        AppRunner.waitFor(() -> LogBuffer.size() == 0);

        // The switch ends on the sign-in form with company 2 prefilled, so only the password is
        // entered again.
        final Activity login = AppRunner.follow(main);
        assertTrue(login instanceof LoginActivity);
        assertEquals("2", ((EditText) login.findViewById(R.id.mcm_login_company)).getText().toString());
        signIn(login, null, "Receive2024");
        // Sign-in may pass through LoginWaitActivity while data loads. Each step waits until its
        // screen has started the next one before following it.
        AppRunner.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        final Activity wait = AppRunner.follow(login);
        if (wait instanceof LoginWaitActivity) AppRunner.waitFor(() -> shadowOf(wait).peekNextStartedActivity() != null);
        assertTrue(AppRunner.follow(wait) instanceof MainActivity);
        // The session user's kco now reads 2, matching the chosen label.
        assertEquals(2, app.getSessionUser().kco);
        assertTrue(app.getConfigBoolean("AUTHENTICATEONSTART", null));
    }

    @Test
    public void changePasswordIsCheckedByTheBackEndAndARefusalSaysWhy() throws Exception {
        final Activity main = SignInTest.signInToMain("AJONES", "Stores#2024");
        // "weakpass" has no digit, capital letter or symbol, so it breaks the rules the form
        // shows, and the back end refuses it.
        AlertDialog form = changePassword(main, "Stores#2024", "weakpass");
        assertEquals("At least 8 characters, with a digit, a capital letter and a symbol; not the current password",
                ((TextView) form.findViewById(R.id.mcm_password_rules)).getText().toString());
        // The refusal arrives as a dialog of type -3 once the server replies. Its message must
        // mention the rules, and the stored password stays the old one.
        AppRunner.waitFor(() -> dialog(main, -3) != null);
        String why = dialog(main, -3).getArguments().getCharSequence("message").toString();
        assertTrue(why, why.contains("rules"));
        assertEquals("Stores#2024", app.getSessionUser().password);

        // A password that meets the rules is confirmed by a toast, and after that the session user
        // carries the new password.
        changePassword(main, "Stores#2024", "Better#2025");
        AppRunner.waitFor(() -> main.getString(R.string.password_changed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Better#2025", app.getSessionUser().password);
    }

    /**
     * Opens the change-password form from the drawer, fills the current password, the new one and
     * its confirmation with the same value, and submits. getLatestDialog returns this form only if
     * no other dialog appeared after the click.
     */
    private static AlertDialog changePassword(Activity main, String current, String password) {
        main.findViewById(R.id.mcm_change_password).performClick();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.mcm_password_current)).setText(current);
        ((EditText) form.findViewById(R.id.mcm_password_new)).setText(password);
        ((EditText) form.findViewById(R.id.mcm_password_confirm)).setText(password);
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return form;
    }

    @Test
    public void appInfoShowsTheSessionThePendingSubmissionsAndTheConfiguration() throws Exception {
        Activity main = SignInTest.signInToMain("JSMITH", "Receive2024");
        // Drains the sign-in events first, so the pending count below is exactly the one event
        // recorded next.
        AppRunner.waitFor(() -> LogBuffer.size() == 0);
        // With the server's sessions expired, the event recorded next is still pending when the
        // screen is read, as the count of 1 below checks.
        server.expireSessions();
        app.communicationHelper.recordEvent("Test", "");
        app.debuggable = true;

        main.findViewById(R.id.mcm_drawer_info).performClick();
        // Idling runs the work posted by the click. The configuration list fills later, so the
        // test waits until its adapter has items.
        ShadowLooper.idleMainLooper();
        final RecyclerView config = main.findViewById(R.id.info_configuration_recyclerview);
        AppRunner.waitFor(() -> config.getAdapter().getItemCount() > 0);
        List<String> texts = AppRunner.texts(main);
        // Each value must equal one of the screen's texts exactly; texts.contains does not match
        // part of a text.
        for (String shown : new String[]{"JSMITH", "1", "demo.belroren.test", app.getInstallationId(),
                app.getVersionName(), "15 minutes", "AUTHENTICATEONSTART", "CHANGECOMPANY", "C1001"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }
        assertEquals("1", ((TextView) main.findViewById(R.id.info_pending_submissions)).getText().toString());
        // Clearing the buffer from the menu drops the pending event, leaving a size of 0.
        shadowOf(main).clickMenuItem(R.id.mcm_menu_clear_buffer);
        assertEquals(0, LogBuffer.size());
    }

    @Test
    public void theFingerprintOptInQuestionAndTheSettingsScreen() throws Exception {
        // Fakes fingerprint hardware with one enrolled fingerprint, so the opt-in question can be
        // asked after sign-in.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        // Switched off before sign-in, so the app asks the fingerprint question it asks outside
        // the test environment.
        BaseApplication.isTestEnvironment = false;
        Activity main = SignInTest.signInToMain("JSMITH", "Receive2024");
        assertEquals(main.getString(R.string.enable_fingerprint_message),
                dialog(main, -7).getArguments().getCharSequence("message").toString());
        ((BaseActivity<?, ?>) main).onDialogAction(-7, dialog(main, -7).getSubType(), "OK");
        // Accepting stores TOUCH_ID_ENABLED, and the settings checkbox then shows as checked.
        assertEquals(Preferences.BiometricEnabled.TOUCH_ID_ENABLED, AppHelpers.getBiometricEnabled(app));

        main.findViewById(R.id.mcmDrawerSettings).performClick();
        SettingsActivity settings = (SettingsActivity) AppRunner.follow(main);
        CheckBoxPreference fingerprint = (CheckBoxPreference) settings.findPreference("biometricEnabled");
        assertTrue(fingerprint.isChecked());
        ListView list = settings.getListView();
        // Clicking the first row of the preference list toggles the fingerprint setting, which
        // must then be stored as TOUCH_ID_DISABLED.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(Preferences.BiometricEnabled.TOUCH_ID_DISABLED, AppHelpers.getBiometricEnabled(app));
    }

    @Test
    public void comingBackAfterTheIdleTimeAsksToSignInAgainBeforeGoingOn() throws Exception {
        Activity main = SignInTest.signInToMain("AJONES", "Stores#2024");
        // Pausing records lastVisibleTime. Moving it 16 minutes into the past simulates an absence
        // longer than the idle time, so the resume opens the lock screen.
        long left = System.currentTimeMillis();
        host.callActivityOnPause(main);
        assertTrue(app.lockTimer.lastVisibleTime >= left);
        app.lockTimer.lastVisibleTime -= TimeUnit.MINUTES.toMillis(16);
        host.callActivityOnResume(main);
        Activity lock = AppRunner.follow(main);
        assertTrue(lock instanceof AuthenticationActivity);
        // The lock screen keeps the signed-in user, so only the password is entered.
        assertEquals("AJONES", ((EditText) lock.findViewById(R.id.mcm_login_user)).getText().toString());
        signIn(lock, null, "Stores#2024");
        // A successful sign-in finishes the lock screen. The next resume starts nothing, which
        // shows the idle clock was restarted.
        AppRunner.waitFor(lock::isFinishing);
        host.callActivityOnResume(main);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aRestartAsksToSignInOverTheMainScreenWhereTheCompanySaysSo() throws Exception {
        SignInTest.signInToMain("AJONES", "Stores#2024");
        // Running onCreate again simulates a process restart that still has the saved session.
        app.onCreate();
        Activity start = AppRunner.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The launcher starts exactly one screen; the second poll returns null, which shows no
        // other screen was queued.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertNull(shadowOf(start).getNextStartedActivity());
        Activity main = AppRunner.start(next);
        assertTrue(main instanceof MainActivity);
        // The main screen then starts the lock screen over itself, because the company's
        // configuration asks for sign-in on start.
        assertTrue(AppRunner.follow(main) instanceof AuthenticationActivity);
    }

    @Test
    public void aSessionTheBackEndLostAsksToSignInAgainAsTheSameUserAndRenewsIt() throws Exception {
        Activity main = SignInTest.signInToMain("JSMITH", "Receive2024");
        // Restarting the server on the same port keeps the app's host setting valid, while the new
        // server does not know the old sessions.
        int port = server.port();
        server.stop();
        server = BackendServer.start(port);
        // The next fetch is refused, which marks the app's session invalid.
        app.communicationHelper.fetchUpdates(true);
        assertTrue(app.session.isInvalid());

        // Pause and resume make the app notice the invalid session and open the lock screen.
        host.callActivityOnPause(main);
        host.callActivityOnResume(main);
        final Activity lock = AppRunner.follow(main);
        assertTrue(lock instanceof AuthenticationActivity);
        // Valid credentials of another user are refused with a dialog of type -7, and the lock
        // screen stays open, so only the same user can renew the session.
        signIn(lock, "MBROWN", "SiteMgr77");
        AppRunner.waitFor(() -> dialog(lock, -7) != null);
        assertFalse(lock.isFinishing());

        signIn(lock, "JSMITH", "Receive2024");
        AppRunner.waitFor(lock::isFinishing);
        assertTrue(app.isSessionActive());
        // After the renewal, requests succeed again, and a resume starts no further screen.
        assertFalse(app.communicationHelper.fetchUpdates(true).hasError());
        host.callActivityOnResume(main);
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
