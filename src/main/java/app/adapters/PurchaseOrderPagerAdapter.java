/*
 * Supplies three tabs of purchase-order lists (all, today and overdue), each a
 * PurchaseOrdersFragment created with a filter-type string; getCount, getPageTitle and getItem
 * must agree on positions 0 to 2.
 */
package app.adapters;

import android.content.Context;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import android.support.v4.app.FragmentPagerAdapter;

import app.blanket.orders.PurchaseOrdersFragment;

import com.coinsglobal.poreceipts.R;

/**
 * Manages the pages of filtered purchase order lists
 */
public class PurchaseOrderPagerAdapter extends FragmentPagerAdapter {
    /**
     * Used only to resolve the tab title strings.
     */
    public final Context context;

    public PurchaseOrderPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public int getCount() {
        // Must match the cases below; any position outside 0 to 2 gets a null title and a null
        // fragment.
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence title;
        switch (position) {
            case 0:
                title = context.getString(R.string.all);
                break;

            case 1:
                title = context.getString(R.string.today);
                break;

            case 2:
                title = context.getString(R.string.overdue);
                break;

            default:
                title = null;
                break;
        }
        return title;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        switch (position) {
            case 0:
                // An empty filter type is passed for the unfiltered "all" tab.
                fragment = PurchaseOrdersFragment.newInstance("");
                break;

            case 1:
                fragment = PurchaseOrdersFragment.newInstance("TODAY_FILTER_TYPE");
                break;

            case 2:
                fragment = PurchaseOrdersFragment.newInstance("OVERDUE_FILTER_TYPE");
                break;

            default:
                fragment = null;
                break;
        }
        return fragment;
    }
}
