/*
 * A search view that, on collapse, first notifies its receipt activity and then runs its own
 * collapse handling.
 */
package com.belroren.mgrn.widget;

import android.content.Context;

import android.support.v7.widget.SearchView;

import app.grn.receipt.GrnReceiptActivity;

public class MgrnSearchView extends SearchView {
    public GrnReceiptActivity activity;

    public MgrnSearchView(Context context) {
        super(context);
    }

    /**
     * Must be called before the first collapse, since onActionViewCollapsed calls activity without
     * a null check.
     */
    public void setActivity(GrnReceiptActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActionViewCollapsed() {
        activity.onActionViewCollapsed();
        super.onActionViewCollapsed();
    }
}
