/*
 * Toolbar subclass that adds no behaviour; each constructor passes its arguments straight to
 * Toolbar, and XML inflation uses the two-argument one.
 */
package com.belroren.mcommons.widget;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

/**
 * The toolbar of the drawer screens, set as their action bar.
 */
public class CustomToolbar extends Toolbar {

    public CustomToolbar(Context context) {
        super(context);
    }

    public CustomToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
