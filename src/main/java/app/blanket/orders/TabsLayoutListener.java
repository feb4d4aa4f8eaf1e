/*
 * A one-shot layout listener. On the first layout change it calls setupWithViewPager with the
 * fragment's tabLayout and viewPager.
 */
package app.blanket.orders;

import android.view.View;

/**
 * Binds the purchase order tabs to their pager once the tab layout has been laid out, then stops
 * listening.
 */
public class TabsLayoutListener implements View.OnLayoutChangeListener {
    public final PurchaseOrdersFragment2 fragment;

    public TabsLayoutListener(PurchaseOrdersFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                               int oldRight, int oldBottom) {
        fragment.tabLayout.setupWithViewPager(fragment.viewPager);
        // Removing itself inside the callback means later layout passes never bind the tabs again.
        v.removeOnLayoutChangeListener(this);
    }
}
