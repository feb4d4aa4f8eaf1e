/*
 * Opens the settings screen on click: it builds an intent for SettingsActivity from host.activity
 * and posts a StartIntentRunnable, without finishing, to that activity's UI thread.
 */
package app.auth.ui;

import android.content.Intent;
import android.view.View;

import com.belroren.mcommons.activity.SettingsActivity;

public class SettingsClickListener implements View.OnClickListener {

    public final ActivityHost host;

    public SettingsClickListener(ActivityHost host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(host.activity, SettingsActivity.class);
        host.activity.runOnUiThread(
            new StartIntentRunnable(host, intent, false)
        );
    }
}
