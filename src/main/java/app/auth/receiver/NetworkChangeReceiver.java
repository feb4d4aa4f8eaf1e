/*
 * Retries the submissions queued in LogBuffer on any broadcast it receives, but only while
 * LogBuffer reports a connection, so a broadcast for a lost connection does nothing.
 */
package app.auth.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.network.LogBuffer;

/**
 * Sends the queued submissions again when the device's network connection comes back.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (LogBuffer.isConnected()) {
            LogBuffer.retryPending();
        }
    }
}
