/*
 * Starts MgrnFetchUpdatesService each time the broadcast arrives; the receiver keeps no state, so
 * every alarm tick means exactly one startService call.
 */
package app.auth.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belroren.mgrn.service.MgrnFetchUpdatesService;

/**
 * Receives the repeating update alarm (BaseApplication.startAlarm) and starts the background update service.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // If the service is already running, Android delivers another start request to it instead
        // of creating a second instance.
        context.startService(new Intent(context, MgrnFetchUpdatesService.class));
    }
}
