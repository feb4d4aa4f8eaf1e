/*
 * Builds the purchase order screen for the header selected in the application: a tab layout over a
 * view pager, a search panel placeholder, and a button that opens the blanket purchase orders
 * screen. Search callbacks go to the holder's searchListener when one is set and to every
 * PurchaseOrdersFragment in listeners. On first creation it asks the host for loading dialogs for
 * the selected order: three, or two when WBS is not used.
 */
package app.blanket.orders;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import android.support.v4.view.ViewCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import app.util.CommonUtils;
import app.model.SearchConfig;
import app.model.SearchCriteria;
import app.search.SearchListener;
import app.auth.ui.BaseActivity;
import app.search.SearchHost;
import app.auth.ui.SearchFragmentHolder;
import app.grn.receipt.GrnReceiptActivity;
import app.adapters.PurchaseOrderPagerAdapter;

import com.coinsglobal.poreceipts.R;
import android.support.design.widget.TabLayout;
import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.activity.BlanketPurchaseOrdersActivity;
import com.belroren.mgrn.model.PurchaseOrderHeader;
import com.belroren.mgrn.model.PurchaseOrderHeaderType;

import java.util.HashSet;
import java.util.Set;

public class PurchaseOrdersFragment2 extends ScannerBaseFragment<GrnReceiptActivity> implements SearchHost {

    public SearchFragmentHolder<GrnReceiptActivity> fragmentHolder;
    /**
     * Each search callback here is passed to every fragment in this set; being a set, a fragment
     * added twice is called only once.
     */
    public Set<PurchaseOrdersFragment> listeners = new HashSet<>();
    public MgrnApplication application;
    public boolean useWbs;
    public String poCode;
    public PurchaseOrderHeaderType poType;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    public Button blanketPoButton;

    @Override
    public void onSearchCleared() {
        // The search panel is reset first, then each listener is told the search was dismissed.
        fragmentHolder.reset();
        for (PurchaseOrdersFragment listener : listeners) {
            listener.onSearchDismissed();
        }
    }

    @Override
    public void onFilterChanged(SearchCriteria filter) {
        // The holder is created with a null callback host, so its searchListener is used only when
        // it has been set.
        SearchListener searchListener = fragmentHolder.searchListener;
        if (searchListener != null) {
            searchListener.onFilterChanged(filter);
        }
        for (PurchaseOrdersFragment listener : listeners) {
            listener.onFilterChanged(filter);
        }
    }

    @Override
    public boolean handleEvent(int type, int key, Object data) {
        // Always returns false: this fragment handles no events.
        return false;
    }

    /**
     * Dialog id 15 is requested first and only when useWbs is set, then 16 and 3. The ids and the
     * order code are passed to the host unchanged, and the third call also carries the order type.
     */
    public void openPurchaseOrderScreens() {
        if (useWbs) {
            host.showLoadingDialog(host, false, null, 15, poCode);
        }
        host.showLoadingDialog(host, false, null, 16, poCode);
        host.showLoadingDialog(host, false, null, 3, poType, poCode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.purchase_orders_activity, container, false);
        application = (MgrnApplication) host.getApplication();
        // The application must have a selected header; its WBS flag, code and type are copied each
        // time the view is created.
        PurchaseOrderHeader selectedPurchaseOrderHeader = application.getSelectedPurchaseOrderHeader();
        useWbs = selectedPurchaseOrderHeader.useWbs;
        poCode = selectedPurchaseOrderHeader.code;
        poType = selectedPurchaseOrderHeader.type;

        FragmentManager fragmentManager = getChildFragmentManager();

        View placeholder = view.findViewById(R.id.search_fragment_placeholder);
        fragmentHolder = new SearchFragmentHolder<>(fragmentManager, null, placeholder);

        ViewGroup fragmentView = view.findViewById(R.id.purchase_orders_container);
        GrnReceiptActivity.configureLayoutTransition(fragmentView);

        viewPager = view.findViewById(R.id.purchase_orders_viewpager);
        tabLayout = view.findViewById(R.id.purchase_orders_tabs);
        blanketPoButton = (Button) CommonUtils.requireChildView(view, R.id.blanket_purchase_orders_button);
        // The label comes from the application's labels, with the string resource as fallback, and
        // is formatted into the button text.
        String blanketPoLabel = application.getLabel("Blanket PO", R.string.blanket_po_label);
        String label = host.getString(R.string.view_blanket_pos_label, blanketPoLabel);
        blanketPoButton.setText(label);
        blanketPoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an active session opens the blanket purchase orders activity; otherwise the
                // host validates the session and nothing is started.
                if (application.isSessionActive()) {
                    Intent intent = new Intent(application, BlanketPurchaseOrdersActivity.class);
                    BaseActivity activity = (BaseActivity) getContext();
                    activity.startActivity(intent);
                } else {
                    host.validateSession();
                }
            }
        });

        // Runs only on first creation, so a restored fragment does not ask for the loading dialogs
        // again.
        if (savedInstanceState == null) {
            openPurchaseOrderScreens();
        }

        PurchaseOrderPagerAdapter adapter = new PurchaseOrderPagerAdapter(getChildFragmentManager(), getContext());
        viewPager.setAdapter(adapter);

        // If the tabs are already laid out, they are linked to the pager now; otherwise a
        // TabsLayoutListener for this fragment is registered for layout changes.
        if (ViewCompat.isLaidOut(tabLayout)) {
            tabLayout.setupWithViewPager(viewPager);
        } else {
            tabLayout.addOnLayoutChangeListener(new TabsLayoutListener(this));
        }
        return view;
    }

    @Override
    public void onSearchOpened() {
        fragmentHolder.show();
        // Opening search shows the panel and asks each listener to refresh its search view.
        for (PurchaseOrdersFragment listener : listeners) {
            listener.onSearchRefresh();
        }
    }

    @Override
    public void onSearchConfigChanged(SearchConfig config, SearchCriteria criteria) {
        fragmentHolder.setSearchFilter(config, criteria);
    }
}
