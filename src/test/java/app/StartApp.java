/*
 * Runs AppRunner's steps in order. The server is started and the preferences are written before
 * launch, so the app starts with its server setting already pointing at the server. The screen is
 * drawn before the server is stopped.
 */
package app;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubs.server.BackendServer;

/**
 * The README's start command (not part of the test run): starts the back-end replacement (stubs/server), points
 * the app's server setting at it, starts the app as Android would, prints the texts of the screen it reaches
 * and draws it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        BackendServer server = AppRunner.startServer();
        System.out.println("Back-end replacement at " + server.url());
        // launch follows every screen the launcher starts, so this is the last one reached; with
        // no saved session that is the sign-in form.
        Activity screen = AppRunner.launch();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " - " + screen.getTitle());
        for (String text : AppRunner.texts(screen)) {
            System.out.println("  " + text);
        }
        // The path is two directories up from the working directory. It is made absolute so the
        // printed location is unambiguous, and drawPng creates the folder if needed.
        File png = new File("../../target/start.png").getAbsoluteFile();
        AppRunner.drawPng(screen, png);
        System.out.println("Drawn to " + png.getCanonicalPath());
        server.stop();
    }
}
