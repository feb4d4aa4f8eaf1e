/*
 * Each constant pairs a fragment tag and class with either a purchase order header type or fixed
 * title and icon resources. createItem turns a constant into a PreferenceItem for the drawer. The
 * tag serves twice: as the item's tag, and as the defaultDrawerTag argument when the item starts
 * MainActivity instead of the fragment.
 */
package com.belroren.mgrn.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import app.auth.ui.PreferenceItem;
import app.blanket.orders.GrnOrderListFragment;
import app.blanket.orders.OnHoldGrnFragment;
import app.blanket.orders.OverheadPurchaseOrdersFragment;
import app.blanket.orders.StockLocationPurchaseOrdersFragment;
import app.blanket.orders.SummaryFragment;

import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.model.PurchaseOrderHeaderType;
import com.coinsglobal.poreceipts.R;

/**
 * The main items of the navigation drawer, in drawer order. On the main screen an item shows its
 * fragment; elsewhere (includeHidden) it leads back to the main screen, which opens the item.
 */
public enum NavMenu {
    CONTRACTS("ContractsFragment", GrnOrderListFragment.class, PurchaseOrderHeaderType.CONTRACT),
    STOCK_LOCATIONS("StockLocationsFragment", StockLocationPurchaseOrdersFragment.class, PurchaseOrderHeaderType.STOCK_LOCATION),
    OVERHEAD_DEPARTMENTS("OverheadDepartmentsFragment", OverheadPurchaseOrdersFragment.class, PurchaseOrderHeaderType.OVERHEAD_DEPARTMENT),
    ON_HOLD("OnHoldGrnsFragment", OnHoldGrnFragment.class, R.string.on_hold, R.drawable.ic_menu_on_hold),
    SUMMARY("SummaryFragment", SummaryFragment.class, R.string.summary, R.drawable.ic_menu_summary);

    public final String tag;
    public final Class<? extends Fragment> fragmentClass;
    /**
     * The header type whose label and icon the item shows; null for the others.
     */
    public final PurchaseOrderHeaderType headerType;
    public final int titleResId;
    public final int iconResId;

    NavMenu(String tag, Class<? extends Fragment> fragmentClass, PurchaseOrderHeaderType headerType) {
        this.tag = tag;
        this.fragmentClass = fragmentClass;
        this.headerType = headerType;
        this.titleResId = 0;
        // The icon comes from the header type and titleResId stays 0, because createItem takes the
        // title from the header type; headerType must not be null here.
        this.iconResId = headerType.iconResId;
    }

    NavMenu(String tag, Class<? extends Fragment> fragmentClass, int titleResId, int iconResId) {
        this.tag = tag;
        this.fragmentClass = fragmentClass;
        this.headerType = null;
        this.titleResId = titleResId;
        this.iconResId = iconResId;
    }

    public PreferenceItem createItem(MgrnApplication app, boolean includeHidden) {
        PreferenceItem.Builder builder = new PreferenceItem.Builder(app);
        if (headerType != null) {
            // Header-type items get their label from getTypeLabel at build time; the others get it
            // from their string resource.
            builder.title = headerType.getTypeLabel(app);
        } else {
            builder.setTitle(titleResId);
        }
        builder.setIcon(iconResId);
        builder.tag = tag;
        // The two branches are exclusive: an item gets either an activity with arguments or a
        // fragment class, never both.
        if (includeHidden) {
            Bundle arguments = new Bundle();
            arguments.putString("defaultDrawerTag", tag);
            builder.setActivity(MainActivity.class);
            builder.setArguments(arguments);
        } else {
            builder.setFragment(fragmentClass);
        }
        return builder.build();
    }
}
