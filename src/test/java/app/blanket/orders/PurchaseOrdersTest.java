/*
 * Follows a contract's card to its order tabs and checks them against the stub back end. It covers
 * the tab lists and a search that must reach tabs the pager makes or rebuilds later. It also
 * covers grouping by type, the phone button, pull-to-refresh and the way to the blanket orders. A
 * second test opens the blanket orders screen and checks its search, refresh and receipt link.
 */
package app.blanket.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.view.View;

import com.belroren.mgrn.activity.BlanketPurchaseOrdersActivity;
import com.belroren.mgrn.activity.GrnOrderItemListActivity;
import com.coinsglobal.poreceipts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.AppRunner;
import app.cache.CacheHelper;
import app.search.SearchPanel;

/** The purchase orders of a header (tabs All / Today / Overdue) and the blanket orders. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseOrdersTest extends PoScreens {

    @Test
    public void ordersOfAContractAreSyncedByTabSearchedGroupedAndRefreshed() throws Exception {
        PurchaseOrdersFragment2 tabs = openOrders("C1001");
        PurchaseOrdersFragment all = tab(tabs, 0);
        await(all.adapter, "order_number", "PO100001", "PO100002");
        // The order sync also fills the WBS table, with three rows for C1001.
        assertEquals(3, DatabaseUtils.queryNumEntries(CacheHelper.getInstance(tabs.getContext()).db, "WBSs",
                "contract_number='C1001'"));

        // The search (supplier, number, description, attention) reaches every tab, also one that
        // the pager makes, or puts away and shows again, after the search changed.
        all.searchController.searchItem.expandActionView();
        all.searchController.searchView.setQuery("groundworks", false);
        await(all.adapter, "order_number", "PO100002");
        PurchaseOrdersFragment overdue = tab(tabs, 2);
        // The overdue page is made after the search, so its count is read only once its load has
        // finished; PO100001 is overdue but does not match "groundworks".
        AppRunner.waitFor(() -> !overdue.refreshLayout.isRefreshing());
        assertEquals(0, overdue.adapter.getItemCount());
        // tab looks the page up again, since the pager may have put away and rebuilt the first
        // one.
        PurchaseOrdersFragment list = tab(tabs, 0);
        await(list.adapter, "order_number", "PO100002");
        assertFalse(list.refreshLayout.isRefreshing());
        list.searchController.searchView.setQuery("", false);
        await(list.adapter, "order_number", "PO100001", "PO100002");
        await(tab(tabs, 1).adapter, "order_number", "PO100001", "PO100002");
        // With the query cleared, each tab shows its own set: both orders today, only PO100001
        // overdue.
        await(tab(tabs, 2).adapter, "order_number", "PO100001");
        list = tab(tabs, 0);

        // Grouped by type (ordered by the type's label): a header over the first order of each type.
        ((SearchPanel) tabs.getChildFragmentManager().findFragmentByTag(SearchPanel.TAG)).groupSpinner.setSelection(1);
        // Equipment sorts before Material, so PO100002 comes first, and each row carries a header
        // because each is the first of its type.
        await(list.adapter, "order_number", "PO100002", "PO100001");
        assertEquals("Equipment orders", text(row(list.cardList, 0), R.id.po_group_header));
        assertEquals("Material orders", text(row(list.cardList, 1), R.id.po_group_header));

        // The phone button dials the order's contact.
        row(list.cardList, 0).findViewById(R.id.purchase_order_attention_phone).performClick();
        assertEquals("tel:0113 496 0202", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // Pull to refresh: an order received in full goes, one put on hold is hidden, a new one comes.
        server.delete("purchaseOrders", 1, "PO100001");
        // With available false the order stays on the server but leaves the list. The copy of
        // PO100009, renamed PO100010 and given C1001 as its analysis, is the new order.
        server.put("purchaseOrders", server.find("purchaseOrders", 1, "PO100002").put("available", false));
        server.put("purchaseOrders", server.find("purchaseOrders", 1, "PO100009").put("poh_ordno", "PO100010")
                .put("poh_analysis", "C1001"));
        list.onRefresh();
        // Only PO100010 is left, showing that the removal, the hiding and the addition all took
        // effect.
        await(list.adapter, "order_number", "PO100010");

        // Contracts with blanket orders lead to them.
        assertEquals(View.VISIBLE, tabs.blanketPoButton.getVisibility());
        tabs.blanketPoButton.performClick();
        assertEquals(BlanketPurchaseOrdersActivity.class.getName(), started(tabs.getActivity()));
    }

    @Test
    public void blanketOrdersAreListedSearchedRefreshedAndOpened() throws Exception {
        PurchaseOrdersFragment2 tabs = openOrders("C1001");
        // The button's visibility can change after the screen opens, so the test waits for it
        // before clicking.
        AppRunner.waitFor(() -> tabs.blanketPoButton.getVisibility() == View.VISIBLE);
        tabs.blanketPoButton.performClick();
        BlanketPurchaseOrdersActivity screen = (BlanketPurchaseOrdersActivity) AppRunner.follow(tabs.getActivity());
        BlanketPurchaseOrderFragment blanket = (BlanketPurchaseOrderFragment) screen.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        await(blanket.orderAdapter, "order_number", "PO100005", "PO100006");

        blanket.searchHelper.searchItem.expandActionView();
        blanket.searchHelper.searchView.setQuery("scaffold", false);
        await(blanket.orderAdapter, "order_number", "PO100006");
        // The search is closed before the refresh, so the refreshed list is checked without the
        // scaffold filter.
        blanket.searchHelper.searchItem.collapseActionView();

        // Pull to refresh asks for the orders without a header (poj004 with poh_analysis "").
        server.put("purchaseOrders", server.find("purchaseOrders", 1, "PO100005").put("poh_ordno", "PO100011"));
        // The put above changes only poh_ordno, so PO100011 is another order without a header,
        // which this refresh brings in beside the first two.
        blanket.onRefresh();
        await(blanket.orderAdapter, "order_number", "PO100005", "PO100006", "PO100011");
        assertFalse(blanket.refreshLayout.isRefreshing());

        // Create receipt starts the goods received note.
        row(blanket.orderList, 0).findViewById(R.id.purchase_order_create_receipt).performClick();
        assertEquals(GrnOrderItemListActivity.class.getName(), started(screen));
    }
}
