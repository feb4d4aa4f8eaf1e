/*
 * Lays out the purchase order screen and shows the selected header as the action bar subtitle,
 * with an up button. onCreate builds fragmentHolder from the fragment manager, the purchase_order
 * container id and the search placeholder view, then sets up the container's layout transition.
 * Every SearchHost method dereferences that holder, so it depends on onCreate having run.
 */
package com.belroren.mgrn.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import android.support.v7.app.ActionBar;
import android.support.v4.app.FragmentManager;

import app.model.SearchConfig;
import app.model.SearchCriteria;
import app.auth.ui.SearchFragmentHolder;
import app.search.SearchHost;
import app.search.SearchListener;
import app.grn.receipt.GrnReceiptActivity;

import com.coinsglobal.poreceipts.R;
import com.belroren.mgrn.model.PurchaseOrderHeader;

/**
 * Screen for the selected purchase order with a search bar. All search callbacks are forwarded to
 * fragmentHolder.
 */
public class PurchaseOrderActivity extends GrnReceiptActivity implements SearchHost {

    public SearchFragmentHolder<GrnReceiptActivity> fragmentHolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_order_activity);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The selected header is dereferenced, so one must be chosen before this screen opens;
            // it is read only when an action bar exists.
            PurchaseOrderHeader selectedHeader = app.getSelectedPurchaseOrderHeader();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setSubtitle(selectedHeader.toString());
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        View searchFragmentPlaceholder = findViewById(R.id.search_fragment_placeholder);
        fragmentHolder = new SearchFragmentHolder<>(fragmentManager, R.id.purchase_order, searchFragmentPlaceholder);
        ViewGroup container = (ViewGroup) findViewById(R.id.purchase_order_container);
        // Shared static helper from the parent class, applied to this screen's container.
        GrnReceiptActivity.configureLayoutTransition(container);
    }

    @Override
    public void onSearchOpened() {
        fragmentHolder.show();
    }

    @Override
    public void onFilterChanged(SearchCriteria searchFilter) {
        // The holder's listener can be null, and a filter change arriving then is dropped.
        SearchListener filterTarget = fragmentHolder.searchListener;
        if (filterTarget != null) {
            filterTarget.onFilterChanged(searchFilter);
        }
    }

    @Override
    public void onSearchCleared() {
        fragmentHolder.reset();
    }

    @Override
    public void onSearchConfigChanged(SearchConfig searchConfig, SearchCriteria currentFilter) {
        fragmentHolder.setSearchFilter(searchConfig, currentFilter);
    }
}
