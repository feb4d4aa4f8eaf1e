/*
 * Drives one signed-in MainActivity through five back presses. Each press is checked after the
 * previous one has changed the state. The main looper is idled between steps so drawer animations
 * and fragment transactions finish. NATIVE graphics mode is set so real drawing is available for
 * the PNG taken along the way.
 */
package com.belroren.mgrn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;

import com.coinsglobal.poreceipts.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import app.AppRunner;
import app.auth.ui.ActivityHost;
import app.auth.ui.SignInTest;
import stubs.server.BackendServer;

/**
 * Back on the main screen: closes the drawer, leaves what is stacked over the content, returns to the first
 * item, and exits only on a second press.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private BackendServer server;

    @After
    public void stopServer() {
        server.stop();
        AppRunner.reset();
    }

    @Test
    public void backClosesTheDrawerReturnsToTheFirstItemThenAsksForASecondPress() throws Exception {
        server = AppRunner.startServer();
        MainActivity main = (MainActivity) SignInTest.signInToMain("JSMITH", "Receive2024");
        ActivityHost drawer = main.drawerController;
        // Starting on position 2 gives a later back press an item to return from.
        drawer.selectItem(2);
        drawer.drawerLayout.openDrawer(Gravity.START, false);
        main.onBackPressed();
        // The drawer slides away as the screen is drawn.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Writes the screen to target/back-drawer.png for viewing by eye; nothing asserts on the
        // image.
        AppRunner.drawPng(main, new File("target/back-drawer.png"));
        ShadowLooper.idleMainLooper();
        assertFalse(drawer.drawerLayout.isDrawerOpen(Gravity.START));
        assertEquals(2, drawer.selectedPosition);

        // The info button stacks a fragment over the content; the next press pops only that,
        // leaving the selected item at 2.
        main.findViewById(R.id.mcm_drawer_info).performClick();
        ShadowLooper.idleMainLooper();
        main.onBackPressed();
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(2, drawer.selectedPosition);

        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(0, drawer.selectedPosition);
        // Returning to item 0 also puts that item's fragment back, found by its tag.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(drawer.menuItems.get(0).tag).isAdded());

        // On the first item, back first shows a toast and keeps the activity; only the second
        // press finishes it.
        main.onBackPressed();
        assertEquals(main.getString(R.string.press_again_to_exist), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
