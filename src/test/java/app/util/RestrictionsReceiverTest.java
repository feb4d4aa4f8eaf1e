/*
 * Seeds stale connection preferences, sets managed restrictions through Robolectric's
 * RestrictionsManager shadow and checks the launched sign-in screen; then empties the
 * restrictions, broadcasts the change and checks a fresh launch.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.coinsglobal.poreceipts.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.AppRunner;

/**
 * The device's managed configuration: its domain fills and locks the sign-in form's connection details;
 * taking it away unlocks them.
 */
@RunWith(RobolectricTestRunner.class)
public class RestrictionsReceiverTest {
    @After
    public void reset() {
        AppRunner.reset();
    }

    @Test
    public void aManagedDomainFillsAndLocksTheConnectionDetails() {
        Context app = RuntimeEnvironment.getApplication();
        // The stored domain and host give the managed value something to override: the screen must
        // show the managed domain and leave the host empty, not these.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("domain", "old.belroren.test").putString("masterHost", "http://127.0.0.1:1").commit();
        Bundle managed = new Bundle();
        // M1xDomain is the only managed key set, yet both fields get locked.
        managed.putString("M1xDomain", "demo.belroren.test");
        RestrictionsManager restrictions = (RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE);
        shadowOf(restrictions).setApplicationRestrictions(managed);

        Activity login = AppRunner.launch();
        EditText domain = login.findViewById(R.id.mcm_login_domain);
        EditText host = login.findViewById(R.id.mcm_login_host);
        assertEquals("demo.belroren.test", domain.getText().toString());
        assertEquals("", host.getText().toString());
        assertFalse(domain.isEnabled() || host.isEnabled());

        shadowOf(restrictions).setApplicationRestrictions(new Bundle());
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        // The broadcast reaches the receiver only when the main looper runs; without idling, the
        // relaunched form would still be locked.
        ShadowLooper.idleMainLooper();
        assertTrue(AppRunner.launch().findViewById(R.id.mcm_login_domain).isEnabled());
    }
}
