/*
 * Runs the rejection-reason sync of PurchaseOrderSync against the BackendServer after a real
 * sign-in as JSMITH. Setup starts the server before the sign-in, then takes the app's
 * communicationHelper, cast to PurchaseOrderSync, and the session user. Teardown stops the server
 * and resets the runner. One test shows a second sync bringing in a deletion made after the first.
 * The other shows an expired session turning the sync into an error result and ending the app's
 * session.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.belroren.mcommons.model.User;
import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.model.RejectionReason;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.AppRunner;
import app.auth.ui.SignInTest;
import app.cache.PurchaseOrderSync;
import app.util.ConfigResult;
import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RequestLayerTest {
    private BackendServer server;
    private MgrnApplication app;
    private PurchaseOrderSync model;
    private User user;

    @Before
    public void signIn() throws Exception {
        server = AppRunner.startServer();
        app = (MgrnApplication) RuntimeEnvironment.getApplication();
        SignInTest.signInToMain("JSMITH", "Receive2024");
        model = (PurchaseOrderSync) app.communicationHelper;
        user = app.getSessionUser();
    }

    @After
    public void stopServer() {
        server.stop();
        AppRunner.reset();
    }

    private List<RejectionReason> reasons() {
        // Reads the cache for the user's domain and kco, so it shows what the last sync stored
        // rather than what the server holds.
        return model.cache.getRejectionReasons(user.domain, user.kco);
    }

    @Test
    public void theServerTimestampGoesWithTheNextRequest() {
        assertFalse(model.syncRejectionReasons(user, false).hasError());
        assertTrue(reasons().contains(new RejectionReason("DAM")));

        // Only a request carrying the last stamp gets the deletion back.
        server.delete("rejectionReasons", 1, "POGNOTES", "DAM");
        assertFalse(model.syncRejectionReasons(user, false).hasError());
        assertFalse(reasons().contains(new RejectionReason("DAM")));
        assertTrue(reasons().contains(new RejectionReason("WRG")));
    }

    @Test
    public void anErrorAnswerComesBackAsTheResultsErrorAndEndsAnExpiredSession() {
        server.expireSessions();
        ConfigResult result = model.syncRejectionReasons(user, false);
        assertTrue(result.hasError());
        // The server's error code comes back as the code of the first action-data entry, 3 here.
        assertEquals(3, result.getActionData().get(0).code);
        assertTrue(app.session.isExpired());
        assertFalse(app.isSessionActive());
    }
}
