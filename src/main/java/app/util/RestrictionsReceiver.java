/*
 * Receives a broadcast and passes its context to CommonUtils.applyRestrictions; the intent's
 * contents are never read.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies the managed configuration again when the device's administrator changes it while the app is visible.
 */
public class RestrictionsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        CommonUtils.applyRestrictions(context);
    }
}
