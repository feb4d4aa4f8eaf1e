/*
 * Checks what the app does at start: showing the sign-in form without a session, resuming a saved
 * session, and not resuming one that was cleared. Sessions are saved by calling saveSession
 * directly. Then MgrnSession.instance is nulled and onCreate runs again, so the app reads the
 * session back from storage instead of reusing the one in memory. It also checks how config values
 * are parsed and how OAVERSION gates hasGrnPermission.
 */
package app.auth.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.belroren.mcommons.model.User;
import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.activity.LoginActivity;
import com.belroren.mgrn.activity.MainActivity;
import com.belroren.mgrn.controller.datahandling.MgrnSession;
import com.coinsglobal.poreceipts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import app.AppRunner;
import app.util.ConfigEntry;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @org.junit.After
    public void reset() {
        AppRunner.reset();
    }


    /**
     * A minimal signed-in user whose values only need to be recognisable after a save and reload.
     */
    private static User user() {
        User user = new User();
        user.id = "jsmith";
        user.domain = "acme";
        user.kco = 1;
        user.sessionKey = "key";
        user.name = "Jo Smith";
        return user;
    }

    @Test
    public void launcherWithoutSessionShowsTheSignInForm() {
        Activity screen = AppRunner.launch();
        assertTrue(screen instanceof LoginActivity);
        for (int id : new int[]{R.id.mcm_login_domain, R.id.mcm_login_host, R.id.mcm_login_user,
                R.id.mcm_login_password, R.id.mcm_login_company}) {
            assertNotNull(screen.findViewById(id));
        }
        // The empty password field shows its hint, which texts reports wrapped in square brackets.
        assertTrue(AppRunner.texts(screen).contains("[" + screen.getString(R.string.mcm_login_password) + "]"));
    }

    @Test
    public void savedLiveSessionIsResumedAndGoesToTheMainScreen() {
        MgrnApplication app = (MgrnApplication) RuntimeEnvironment.getApplication();
        // A start time of now keeps the session live. Nulling the singleton makes onCreate load
        // the session from the saved file.
        app.saveSession(new MgrnSession("key", System.currentTimeMillis(), user()));
        MgrnSession.instance = null;
        app.onCreate();

        assertTrue(app.hasPreviousSession);
        assertEquals("jsmith", app.getSessionUser().id);
        assertTrue(AppRunner.launch() instanceof MainActivity);
    }

    @Test
    public void sessionSurvivesSavingAndAnEndedOneIsNotResumed() {
        MgrnApplication app = (MgrnApplication) RuntimeEnvironment.getApplication();
        // Stores a start time of 5 ms. The reload must return exactly 5 and the user's name, which
        // shows the whole session was saved.
        app.saveSession(new MgrnSession("key", 5L, user()));
        MgrnSession.instance = null;
        app.onCreate();
        assertEquals(5L, app.session.startTime);
        assertEquals("Jo Smith", app.session.user.name);

        // Saving null overwrites the stored session, as logout does, so the next start finds no
        // previous session.
        app.saveSession(null);
        // Both the field and the singleton are cleared, so onCreate has nothing in memory to fall
        // back on.
        app.session = null;
        MgrnSession.instance = null;
        app.onCreate();
        assertFalse(app.hasPreviousSession);
        assertNull(app.session);
    }

    @Test
    public void configurationValuesAndVersionGating() {
        MgrnApplication app = (MgrnApplication) RuntimeEnvironment.getApplication();
        // Values are parsed leniently: "y" reads as true, "N" as false, a missing key as false,
        // and "1,000" as 1000 despite the grouping comma. A missing int key yields the default, 5.
        app.configMap.put("GRNSUMMARY", new ConfigEntry("y", Collections.<String, String>emptyMap()));
        app.configMap.put("GRNONHOLD", new ConfigEntry("N", Collections.<String, String>emptyMap()));
        app.configMap.put("GRNPHOTOMAXNUMBERPERGRN", new ConfigEntry("1,000", Collections.<String, String>emptyMap()));
        app.configMap.put("OAVERSION", new ConfigEntry("11.13.2", Collections.<String, String>emptyMap()));
        assertTrue(app.getConfigBoolean("GRNSUMMARY", null));
        assertFalse(app.getConfigBoolean("GRNONHOLD", null));
        assertFalse(app.getConfigBoolean("GRNFORCONTRACTS", null));
        assertEquals(1000, app.getConfigInt("GRNPHOTOMAXNUMBERPERGRN", null, 5));
        assertEquals(5, app.getConfigInt("GRNPHOTOMINNUMBERPERGRN", null, 5));

        // Without a resumed session no version counts as supported.
        app.hasPreviousSession = false;
        // hasGrnPermission needs hasPreviousSession and a usable OAVERSION. Version 11.13.2 is
        // accepted, isSubmitDocWithM1xRef stays false for it, and an unparseable version is
        // refused.
        assertFalse(app.hasGrnPermission());
        app.hasPreviousSession = true;
        assertTrue(app.hasGrnPermission());
        assertFalse(app.isSubmitDocWithM1xRef());
        app.configMap.put("OAVERSION", new ConfigEntry("not a version", Collections.<String, String>emptyMap()));
        assertFalse(app.hasGrnPermission());
    }
}
