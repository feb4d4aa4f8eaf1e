/*
 * Refreshes the drawer list after its menu is rebuilt.
 */
package app.mobile.commons.ui;

import app.auth.ui.ActivityHost;

/**
 * Runs after the drawer menu was rebuilt: shows the list again and, if the shown item went with
 * the old menu, selects the default item.
 */
public class RefreshRunnable implements Runnable {

    public final ActivityHost host;

    public RefreshRunnable(ActivityHost host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.adapter.notifyDataSetChanged();
        // -1 marks the shown item as gone with the old menu. The isFinishing check avoids opening
        // a default screen in an activity that is closing.
        if (host.selectedPosition == -1 && !host.activity.isFinishing()) {
            host.selectDefaultItem();
        }
    }
}
