/*
 * Holds the sign-in helpers that AccountTest also uses, plus tests of the sign-in form. signIn
 * launches the app, fills the form, and waits until either a next screen was started or an error
 * dialog of type -3 exists, then follows. signInToMain also waits out LoginWaitActivity. Each test
 * gets its own BackendServer, and the teardown resets static state so the next test starts signed
 * out.
 */
package app.auth.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.activity.LoginActivity;
import com.belroren.mgrn.activity.LoginWaitActivity;
import com.belroren.mgrn.activity.MainActivity;
import com.coinsglobal.poreceipts.R;
import com.microsoft.identity.client.PublicClientApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.AppRunner;
import app.blanket.orders.PoScreens;
import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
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

    /** Fills the sign-in form, presses Sign in and waits for the screen it leads to. */
    static Activity signIn(String user, String password) throws Exception {
        // launch must land on the sign-in form, which happens only while no session is saved.
        final Activity login = AppRunner.launch();
        assertTrue(login instanceof LoginActivity);
        ((EditText) login.findViewById(R.id.mcm_login_user)).setText(user);
        ((EditText) login.findViewById(R.id.mcm_login_password)).setText(password);
        login.findViewById(R.id.mcm_login_sign_in).performClick();
        // Stops waiting on either outcome: a started screen on success, or a -3 dialog on refusal.
        // That way a wrong password returns the form instead of timing out. && binds tighter than
        // ||, and the instanceof check guards the cast.
        AppRunner.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null
                || ((BaseActivity<?, ?>) login).dialogManager instanceof DialogFragmentManager
                && ((DialogFragmentManager) ((BaseActivity<?, ?>) login).dialogManager).dialogs.containsKey(-3));
        return AppRunner.follow(login);
    }

    /** Signs in and waits for the post-login load to reach the main screen. */
    public static Activity signInToMain(String user, String password) throws Exception {
        final Activity screen = signIn(user, password);
        // Only LoginWaitActivity needs a second wait. Any other screen, including the form after a
        // refusal, is returned as it is.
        if (!(screen instanceof LoginWaitActivity)) return screen;
        AppRunner.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return AppRunner.follow(screen);
    }

    @Test
    public void signInLoadsTheDataAndOpensTheMainScreenWithItsDrawer() throws Exception {
        Activity main = signInToMain("JSMITH", "Receive2024");
        assertTrue(main instanceof MainActivity);

        MgrnApplication app = (MgrnApplication) main.getApplication();
        assertTrue(app.isSessionActive());
        assertEquals("JSMITH", app.getSessionUser().id);
        assertTrue(app.getConfigBoolean("GRNSUMMARY", null));
        // The drawer must list exactly five entries, including the on-hold and summary fragments.
        List<String> tags = new ArrayList<>();
        for (PreferenceItem item : ((MainActivity) main).drawerController.menuItems) tags.add(item.tag);
        assertEquals(5, tags.size());
        assertTrue(tags.contains("OnHoldGrnsFragment"));
        assertTrue(tags.contains("SummaryFragment"));
        assertEquals("John Smith", ((TextView) main.findViewById(R.id.mcm_drawer_username)).getText().toString());

        // A restart with the saved session resumes it and goes straight to the main screen.
        app.onCreate();
        // hasPreviousSession confirms the session was read back from storage, not just kept in
        // memory.
        assertTrue(app.hasPreviousSession);
        assertTrue(AppRunner.launch() instanceof MainActivity);
    }

    @Test
    public void aWrongPasswordShowsTheErrorAndStaysOnTheForm() throws Exception {
        // signIn returns once the -3 dialog exists, so the form itself comes back.
        Activity screen = signIn("JSMITH", "wrong");
        assertTrue(screen instanceof LoginActivity);
        assertNotNull(((DialogFragmentManager) ((BaseActivity<?, ?>) screen).dialogManager).dialogs.get(-3));
        assertFalse(((MgrnApplication) screen.getApplication()).isSessionActive());
    }

    @Test
    public void anEmptyPasswordSignsInByTokenAndARefusedTokenRequestShowsTheFailure() throws Exception {
        Activity login = AppRunner.launch();
        ((EditText) login.findViewById(R.id.mcm_login_user)).setText("JSMITH");
        // Clearing the static accessToken makes the token request fail. The finally block restores
        // the value that the later sign-in and other tests use.
        PublicClientApplication.accessToken = null;
        try {
            login.findViewById(R.id.mcm_login_sign_in).performClick();
            // With the password left empty, pressing Sign in uses the token path. The refusal
            // shows as a -7 dialog with the token-failure text.
            assertEquals(login.getString(R.string.mcm_token_sign_in_failed), PoScreens.dialog(login, -7));
        } finally {
            PublicClientApplication.accessToken = "demo-token-jsmith";
        }
        assertFalse(((MgrnApplication) login.getApplication()).isSessionActive());

        // With the token restored, the same empty-password sign-in reaches the main screen as
        // JSMITH.
        Activity main = signInToMain("JSMITH", "");
        assertTrue(main instanceof MainActivity);
        assertEquals("JSMITH", ((MgrnApplication) main.getApplication()).getSessionUser().id);
    }
}
