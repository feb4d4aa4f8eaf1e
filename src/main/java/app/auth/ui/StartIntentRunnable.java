/*
 * Holds an intent and a finish flag so the start can run later; run starts the intent from
 * host.activity and then finishes that activity when finish is true.
 */
package app.auth.ui;

import android.content.Intent;

/**
 * Starts an intent from the host's activity and, when asked, finishes that activity.
 */
public class StartIntentRunnable implements Runnable {

    public final ActivityHost host;
    public final Intent intent;
    public final boolean finish;

    public StartIntentRunnable(ActivityHost host, Intent intent, boolean finish) {
        this.host = host;
        this.intent = intent;
        this.finish = finish;
    }

    @Override
    public void run() {
        host.activity.startActivity(intent);
        // The start comes first, so the next screen is already launched when this one finishes.
        if (finish) {
            host.activity.finish();
        }
    }
}
