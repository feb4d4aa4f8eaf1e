/*
 * Extends PoScreens, whose server and screen helpers reach the BackendServer and the order
 * screens. The first test edits order PO100001 on the server before opening it. It then walks the
 * order's item list through grouping, units, prices, search, the due filter, a long press and
 * Create GRN. The second deletes contract C1001's WBS rows and checks that both receipt buttons
 * then stop at an alert and start nothing.
 */
package com.belroren.mgrn.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.belroren.mgrn.activity.GrnOrderItemListActivity;
import com.belroren.mgrn.activity.PurchaseOrderActivity;
import com.coinsglobal.poreceipts.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.AppRunner;
import app.blanket.orders.PoScreens;
import app.blanket.orders.PurchaseOrdersFragment;
import app.blanket.orders.PurchaseOrdersFragment2;
import app.search.SearchPanel;

/** The items of a purchase order: search, due filter, WBS groups, units, prices, receipts. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseOrderFragmentTest extends PoScreens {

    /** Opens the contract's orders and, with "View items", the items of the order in the row. */
    static PurchaseOrderFragment openItems(PurchaseOrdersFragment2 tabs, int orderRow) throws Exception {
        PurchaseOrdersFragment all = tab(tabs, 0);
        // The all-orders list fills asynchronously; waiting for more rows than orderRow makes sure
        // the row exists before it is clicked.
        AppRunner.waitFor(() -> all.adapter.getItemCount() > orderRow);
        row(all.cardList, orderRow).findViewById(R.id.purchase_order_view_items).performClick();
        // The click starts another activity, which follow brings up; the cast requires it to be a
        // PurchaseOrderActivity.
        PurchaseOrderActivity screen = (PurchaseOrderActivity) AppRunner.follow(tabs.getActivity());
        return (PurchaseOrderFragment) screen.getSupportFragmentManager().findFragmentById(R.id.purchase_order);
    }

    @Test
    public void itemsAreSearchedFilteredGroupedDescribedAndReceived() throws Exception {
        // The blocks are also delivered by the pallet of 60 (an alternative delivery unit).
        JSONObject order = server.find("purchaseOrders", 1, "PO100001");
        // Item index 2 is the third item; with PALLET as its delivery unit and factor 60, its row
        // later shows 10.000 PALLET.
        order.getJSONArray("Items").getJSONObject(2).put("pol_factor_del", 60).put("pol_uoq_del", "PALLET");
        server.put("purchaseOrders", order);
        PurchaseOrderFragment items = openItems(openOrders("C1001"), 0);
        assertEquals("PO100001", text(items.getView(), R.id.purchase_order_name));
        // Grouped by WBS from the start (GRNGROUPITEMSBYWBS); prices shown (GRNSHOWPOLINEPRICE).
        await(items.adapter, "item_number", "1", "2", "3");
        View first = row(items.recyclerView, 0);
        assertEquals("WBS code: C1001-01-01", text(first, R.id.po_item_group_header));
        assertEquals("40.000 BAG", text(first, R.id.purchase_order_item_quantity));
        assertEquals("6.45", text(first, R.id.purchase_order_item_price));
        assertEquals("WBS code: C1001-01-02", text(row(items.recyclerView, 2), R.id.po_item_group_header));
        assertEquals("10.000 PALLET", text(row(items.recyclerView, 2), R.id.purchase_order_item_quantity));

        // Search by description, then the panel's due filter (today, overdue).
        items.searchManager.searchItem.expandActionView();
        items.searchManager.searchView.setQuery("sand", false);
        await(items.adapter, "item_number", "2");
        SearchPanel panel = (SearchPanel) items.getFragmentManager().findFragmentByTag(SearchPanel.TAG);
        // Query and filter combine: with sand and the first due choice nothing is left, clearing
        // the query leaves item 1, and the second choice shows item 2 alone.
        panel.filterSpinners.get(0).setSelection(1);
        await(items.adapter, "item_number");
        items.searchManager.searchView.setQuery("", false);
        await(items.adapter, "item_number", "1");
        panel.filterSpinners.get(0).setSelection(2);
        await(items.adapter, "item_number", "2");
        // Collapsing the search clears both the query and the due filter, so all three items come
        // back.
        items.searchManager.searchItem.collapseActionView();
        await(items.adapter, "item_number", "1", "2", "3");

        // A long press shows the whole description.
        row(items.recyclerView, 2).performLongClick();
        assertEquals("Concrete blocks 7N 440x215x100", dialog(items.getActivity(), -7));

        // Create GRN: the contract's WBS codes are there, so the receipt's item list opens.
        items.getView().findViewById(R.id.purchase_order_create_grn).performClick();
        assertEquals(GrnOrderItemListActivity.class.getName(), started(items.getActivity()));
    }

    @Test
    public void aReceiptNeedsTheWbsCodesOfAContractThatUsesThem() throws Exception {
        // Deletes every WBS row of C1001 on the server by its jwb_code, so the contract has none
        // while its orders still list.
        for (JSONObject wbs : server.rows("wbs")) {
            if ("C1001".equals(wbs.getString("job_num"))) {
                server.delete("wbs", 1, "C1001", wbs.getString("jwb_code"));
            }
        }
        PurchaseOrdersFragment2 tabs = openOrders("C1001");
        PurchaseOrdersFragment all = tab(tabs, 0);
        // C1001 has two orders; waiting for both makes sure the list is loaded before row 0 is
        // clicked.
        AppRunner.waitFor(() -> all.adapter.getItemCount() == 2);
        row(all.cardList, 0).findViewById(R.id.purchase_order_create_receipt).performClick();
        assertEquals(tabs.getString(R.string.alert_wbses_not_available), dialog(tabs.getActivity(), -7));
        PurchaseOrderFragment items = openItems(tabs, 0);
        items.getView().findViewById(R.id.purchase_order_create_grn).performClick();
        assertEquals(tabs.getString(R.string.alert_wbses_not_available), dialog(items.getActivity(), -7));
        // No activity was started after the alert, so the receipt never opened.
        assertNull(shadowOf(items.getActivity()).getNextStartedActivity());
    }
}
