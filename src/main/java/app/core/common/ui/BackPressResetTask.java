/*
 * Posted after a first back press; when it runs it clears host.doubleBackExitPressed, so the next
 * press starts the window over.
 */
package app.core.common.ui;

import app.auth.ui.ActivityHost;

/**
 * Ends the two-second window in which a second back press exits.
 */
public class BackPressResetTask implements Runnable {

    public final ActivityHost host;

    public BackPressResetTask(ActivityHost host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.doubleBackExitPressed = false;
    }
}
