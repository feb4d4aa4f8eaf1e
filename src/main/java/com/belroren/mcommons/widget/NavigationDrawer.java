/*
 * DrawerLayout subclass whose constructors only forward to DrawerLayout; it adds one helper for
 * the start-edge drawer.
 */
package com.belroren.mcommons.widget;

import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

/**
 * The drawer layout of the drawer screens, with a way to close the drawer only when it is open.
 */
public class NavigationDrawer extends DrawerLayout {

    public NavigationDrawer(Context context) {
        super(context);
    }

    public NavigationDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Closes the drawer if it is open; true when it was.
     */
    public boolean closeIfOpen() {
        // Only the START drawer, the left one in left-to-right layouts, is checked; the boolean
        // lets a caller tell whether a drawer was closed.
        if (isDrawerOpen(GravityCompat.START)) {
            closeDrawer(GravityCompat.START);
            return true;
        }
        return false;
    }
}
