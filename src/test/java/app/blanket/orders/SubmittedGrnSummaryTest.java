/*
 * Tests the summary of submitted goods received notes (GRNs), its details screen, the drawer's
 * count badges and how a configuration update rebuilds the drawer. Every test starts the stub back
 * end and signs in. receipt builds a GRN for PO100001 of contract C1001 through the main screen
 * acting as a receipt screen. submit sends that GRN and polls the GRN_History table until the back
 * end's answer is stored. texts, badge and openSummary read cards and the drawer as a user would
 * see them.
 */
package app.blanket.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belroren.mcommons.model.User;
import com.belroren.mgrn.activity.MainActivity;
import com.belroren.mgrn.activity.SubmittedGrnActivity;
import com.belroren.mgrn.controller.datahandling.GrnActions;
import com.belroren.mgrn.model.GrnItem;
import com.belroren.mgrn.model.GrnSignature;
import com.belroren.mgrn.model.PurchaseOrder;
import com.belroren.mgrn.model.PurchaseOrderHeaderType;
import com.belroren.mgrn.model.PurchaseOrderItem;
import com.coinsglobal.poreceipts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import app.AppRunner;
import app.auth.ui.PreferenceItem;
import app.auth.ui.SignInTest;
import app.cache.CacheHelper;
import app.cache.SubmittedGrnColumns;
import app.grn.receipt.GrnReceiptActivity;
import app.util.AppHelpers;
import app.util.ConfigEntry;
import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SubmittedGrnSummaryTest {
    private BackendServer server;
    private MainActivity main;

    @Before
    public void signIn() throws Exception {
        server = AppRunner.startServer();
        main = (MainActivity) SignInTest.signInToMain("JSMITH", "Receive2024");
    }

    @After
    public void stopServer() {
        server.stop();
        AppRunner.reset();
    }

    /** A GRN for PO100001 with the given SDN, as the receipt screens build it; receive() fills in its items. */
    static GrnActions receipt(GrnReceiptActivity screen, String sdn, Consumer<List<GrnItem>> receive) throws Exception {
        User user = screen.app.getSessionUser();
        // The first operation must succeed before the order can be read from the cache, and its
        // items are set on the order before GrnActions is built from it.
        assertFalse(screen.executeOperation(3, PurchaseOrderHeaderType.CONTRACT, "C1001").hasError());
        PurchaseOrder order = screen.model.cache.findPurchaseOrder(user.domain, user.kco, "PO100001");
        order.purchaseOrderItems = (ArrayList<PurchaseOrderItem>) screen.executeOperation(6, order).data;
        GrnActions actions = new GrnActions(order, new Date());
        actions.supplierReference = sdn;
        // receive edits the GRN items in place; nothing else about them is set here.
        receive.accept(actions.grnItems);
        // Each GRN gets its own four-byte file named after its SDN, so signature paths do not
        // collide while the SDNs differ.
        File signature = new File(screen.getFilesDir(), sdn + ".png");
        Files.write(signature.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        actions.signature = new GrnSignature(signature.getPath(), "Signature", "png", "", new Date());
        return actions;
    }

    /**
     * Submits the GRN through the receipt's own submit (5) and waits until the back end's answer (a GRN number
     * or the error) is on its history row.
     */
    static void submit(GrnReceiptActivity screen, String sdn, Consumer<List<GrnItem>> receive) throws Exception {
        GrnActions actions = receipt(screen, sdn, receive);
        ArrayList<PurchaseOrderItem> remaining = new ArrayList<>();
        // The list handed to submit holds the order item behind every GRN item.
        for (GrnItem item : actions.grnItems) remaining.add(item.purchaseOrderItem);
        screen.submit(5, actions, "C1001", "M", remaining, 0);
        final CacheHelper cache = screen.model.cache;
        AppRunner.waitFor(() -> {
            try (Cursor c = cache.db.rawQuery("SELECT grn_number, error_message FROM GRN_History"
                    + " WHERE supplier_reference=?", new String[]{sdn})) {
                // A row with either a GRN number or an error message counts as answered; a row
                // with both null is still pending.
                return c.moveToFirst() && (!c.isNull(0) || !c.isNull(1));
            }
        });
        // The 5 ms pause keeps the next GRN's time later than this one's, which the newest-first
        // order in the tests relies on.
        Thread.sleep(5);
    }

    static Consumer<List<GrnItem>> first(double delivered, double rejected, String reason) {
        return items -> {
            // Only the first item is changed; the others keep what GrnActions gave them.
            items.get(0).quantityDelivered = delivered;
            items.get(0).quantityRejected = rejected;
            items.get(0).exception = reason;
        };
    }

    private static int position(MainActivity main, String tag) {
        List<PreferenceItem> items = main.drawerController.menuItems;
        // A missing tag fails with an AssertionError naming it.
        for (int i = 0; i < items.size(); i++) if (tag.equals(items.get(i).tag)) return i;
        throw new AssertionError(tag);
    }

    /** The texts a card shows, in view order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view drops its whole subtree and empty TextViews are skipped, so the
        // result is a pre-order walk of what shows.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The count the open drawer shows on the item with the tag. */
    private String badge(String tag) throws Exception {
        // The drawer is opened so its rows get laid out; the holder may need another pass, hence
        // the wait.
        main.drawerController.drawerLayout.openDrawer(main.drawerController.drawerContainer);
        RecyclerView drawer = main.drawerController.drawerList;
        int position = position(main, tag);
        drawer.scrollToPosition(position);
        AppRunner.waitFor(() -> drawer.findViewHolderForAdapterPosition(position) != null);
        View count = drawer.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.mcm_drawer_item_count);
        // A hidden count gives null rather than whatever text it holds.
        return count.getVisibility() == View.VISIBLE ? ((TextView) count).getText().toString() : null;
    }

    private SummaryFragment openSummary() throws Exception {
        main.drawerController.selectItem(position(main, "SummaryFragment"));
        AppRunner.waitFor(() -> {
            SummaryFragment f = (SummaryFragment) main.getSupportFragmentManager().findFragmentByTag("SummaryFragment");
            // It is ready only when the fragment is found, its list has an adapter and the swipe
            // helper is not loading, so the cards come from a finished load.
            return f != null && f.cardsList != null && f.cardsList.getAdapter() != null && !f.swipeHelper.loading;
        });
        return (SummaryFragment) main.getSupportFragmentManager().findFragmentByTag("SummaryFragment");
    }

    @Test
    public void summaryListsSubmittedGrnsNewestFirstWithTheirStatusAndTheDrawerCountsThem() throws Exception {
        submit(main, "SDN-OK", first(2, 1, "DAM"));
        submit(main, "SDN-OVER", first(99, 0, ""));
        // SDN-HELD is only saved, not submitted, so it is not one of the two summary cards but
        // counts as on hold.
        assertTrue(main.save(0, receipt(main, "SDN-HELD", first(1, 0, "")), "C1001", "M", 0).data == Boolean.TRUE);

        RecyclerView list = openSummary().cardsList;
        // SDN-OVER was submitted last, so it is the top card. It asks for 99 where 39 is left and
        // carries the error, while SDN-OK shows its 1 rejected and no error label.
        AppRunner.waitFor(() -> list.getChildCount() == 2);
        List<String> newest = texts(list.getChildAt(0));
        List<String> older = texts(list.getChildAt(1));
        assertTrue(newest.containsAll(Arrays.asList("SDN-OVER", main.getString(R.string.error_label),
                "Item 1 of order PO100001: 99.0 received exceeds the balance of 39.0")));
        assertTrue(older.containsAll(Arrays.asList("Project", "C1001", "PO100001", "Acme Building Supplies", "SDN-OK",
                "1", main.getString(R.string.yes))));
        assertFalse(older.contains(main.getString(R.string.error_label)));

        // The drawer's badges: two submitted, one on hold, once its count loader has read the held GRN.
        AppRunner.waitFor(() -> main.counts.second == 1);
        assertEquals("2", badge("SummaryFragment"));
        assertEquals("1", badge("OnHoldGrnsFragment"));
    }

    @Test
    public void aSummaryCardOpensTheGrnsDetailsWithItsItems() throws Exception {
        submit(main, "SDN-TWO", items -> {
            first(5, 2, "DAM").accept(items);
            // Item 1 gets nothing delivered and has no card on the details screen, so the two
            // cards are items 0 and 2.
            items.get(2).quantityDelivered = 30;
        });
        RecyclerView list = openSummary().cardsList;
        AppRunner.waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        Activity details = AppRunner.follow(main);
        assertTrue(details instanceof SubmittedGrnActivity);
        RecyclerView items = details.findViewById(R.id.submitted_grn_items_cards);
        AppRunner.waitFor(() -> items.getChildCount() == 2);
        assertTrue(AppRunner.texts(details).containsAll(Arrays.asList("Project", "C1001", "PO100001", "SDN-TWO")));
        assertTrue(texts(items.getChildAt(0)).containsAll(Arrays.asList("Cement 25kg bag", "C1001-01-01", "5", "2", "DAM")));
        List<String> unrejected = texts(items.getChildAt(1));
        assertTrue(unrejected.containsAll(Arrays.asList("Concrete blocks 7N", "C1001-01-02", "30", "0")));
        // With nothing rejected, the reason label is not shown.
        assertFalse(unrejected.contains(details.getString(R.string.submitted_grn_reason_label)));
    }

    @Test
    public void eachOfTheUsersGrnsIsOneCardAndItsStatusShowsOnlyWithTheSetting() throws Exception {
        // Saved as the submit saves them, not yet answered: two without delivered items, one of another user.
        User user = main.app.getSessionUser();
        CacheHelper cache = main.model.cache;
        for (String sdn : new String[]{"SDN-A", "SDN-B", "SDN-OTHER"}) {
            // The rows are stored as a submit would store them, with no answer yet. SDN-OTHER
            // belongs to another user and must not appear.
            cache.insertGrnHistory(user.domain, user.kco, sdn.equals("SDN-OTHER") ? "AJONES" : user.id,
                    receipt(main, sdn, first(0, 0, "")), "C1001", "M", sdn, 0);
            Thread.sleep(5);
        }
        // Inserting directly sends no change notice, so the summary's loaders are told that the
        // content changed.
        AppHelpers.notifyDataChanged(main, SubmittedGrnColumns.CONTENT_URI);

        SummaryFragment summary = openSummary();
        RecyclerView list = summary.cardsList;
        AppRunner.waitFor(() -> list.getChildCount() == 2);
        // Newest first, since SDN-B was inserted after SDN-A; the "no" is the status shown while
        // the setting is on.
        assertTrue(texts(list.getChildAt(0)).containsAll(Arrays.asList("SDN-B", "0", main.getString(R.string.no))));
        assertTrue(texts(list.getChildAt(1)).containsAll(Arrays.asList("SDN-A", "0", main.getString(R.string.no))));
        AppRunner.waitFor(() -> main.counts.first == 2);
        assertEquals("2", badge("SummaryFragment"));

        // GRNSHOWUNTRANSMITTEDGRN turned off by a configuration update: the status rows go.
        main.app.configMap.put("GRNSHOWUNTRANSMITTEDGRN", new ConfigEntry("N", Collections.<String, String>emptyMap()));
        // The same action as the configuration updates in the last test. Idling the main looper
        // lets its rebuild run before the card is read again.
        main.dispatchAction(-2147483645, false);
        ShadowLooper.idleMainLooper();
        assertFalse(texts(list.getChildAt(0)).contains(main.getString(R.string.no)));
    }

    @Test
    public void aConfigurationUpdateRebuildsTheDrawerByTheRulesOfTheStart() {
        // GRNONHOLD alone turned off: the on-hold item goes.
        main.app.configMap.put("GRNONHOLD", new ConfigEntry("N", Collections.<String, String>emptyMap()));
        main.dispatchAction(-2147483645, false);
        ShadowLooper.idleMainLooper();
        // With GRNONHOLD off, the contracts item stays first and the summary sits at index 3.
        assertEquals(0, position(main, "ContractsFragment"));
        assertEquals("SummaryFragment", main.drawerController.menuItems.get(3).tag);
        // GRNFORCONTRACTS turned off: requisitions are shown, so they still keep the contracts item.
        main.app.configMap.put("GRNFORCONTRACTS", new ConfigEntry("N", Collections.<String, String>emptyMap()));
        main.dispatchAction(-2147483645, false);
        ShadowLooper.idleMainLooper();
        // Turning GRNFORCONTRACTS off as well still leaves the contracts item at the top.
        assertEquals(0, position(main, "ContractsFragment"));
    }
}
