/*
 * Drawer logout entry. The confirmation and the logout itself are left to the activity's
 * showLogoutDialog, so nothing is ended here until the user confirms.
 */
package app.mobile.commons.ui;

import android.view.View;

import app.auth.ui.ActivityHost;

/**
 * The drawer's logout entry: closes the drawer and asks whether to log out.
 */
public class LogoutClickListener implements View.OnClickListener {

    public final ActivityHost host;

    public LogoutClickListener(ActivityHost host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        host.drawerLayout.closeIfOpen();
        host.activity.showLogoutDialog();
    }
}
