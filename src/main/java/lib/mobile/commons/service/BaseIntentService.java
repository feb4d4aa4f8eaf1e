/*
 * Adapts IntentService so subclasses implement a no-argument onHandleIntent. The final override
 * drops the intent and calls it on the service's worker thread.
 */
package lib.mobile.commons.service;

import android.app.IntentService;
import android.content.Intent;

/**
 * A background service whose work needs nothing from the intent that started it.
 */
public abstract class BaseIntentService extends IntentService {

    public BaseIntentService(String name) {
        super(name);
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        onHandleIntent();
    }

    public abstract void onHandleIntent();
}
