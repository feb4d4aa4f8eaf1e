/*
 * Keeps the activity's options menu in step with the drawer, and turns toolbar navigation clicks
 * into back presses.
 */
package app.mobile.commons.ui;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import app.auth.ui.ActivityHost;

/**
 * The toolbar's drawer indicator. The options menu is prepared again when the drawer opens or
 * closes; while the up arrow shows instead (something stacked over the content), it acts as back.
 */
public class DrawerToggle extends ActionBarDrawerToggle implements View.OnClickListener {

    public final ActivityHost host;

    public DrawerToggle(ActivityHost host, Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                        int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.host = host;
        // ActionBarDrawerToggle calls this listener only while the drawer indicator is disabled,
        // so the up arrow runs the activity's back handling instead of opening the drawer.
        setToolbarNavigationClickListener(this);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        // Menu items can depend on whether the drawer is open, so the menu is rebuilt on both
        // opening and closing.
        host.activity.invalidateOptionsMenu();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        host.activity.invalidateOptionsMenu();
    }

    @Override
    public void onClick(View v) {
        host.activity.onBackPressed();
    }
}
