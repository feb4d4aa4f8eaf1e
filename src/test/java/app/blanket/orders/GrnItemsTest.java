package app.blanket.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.belroren.mcommons.activity.dialog.ListWithSearchDialog;
import com.belroren.mgrn.activity.CompleteGrnActivity;
import com.belroren.mgrn.activity.GrnOrderItemDetailActivity;
import com.belroren.mgrn.activity.GrnOrderItemListActivity;
import com.belroren.mgrn.model.GrnItem;
import com.belroren.mgrn.model.Wbs;
import com.coinsglobal.poreceipts.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.Arrays;

import app.AppRunner;
import app.model.SearchCriteria;

/** The GRN item list and the item detail. */
public class GrnItemsTest extends GrnScreens {
    private static void filter(GrnOrderItemsFragment list, String due, String text, String only) {
        SearchCriteria filter = list.searchHelper.config.createCriteria();
        filter.setFilterValue("GRN_ITEMS_FILTER", due);
        filter.searchText = text;
        list.searchHelper.deliver(filter);
        assertEquals(1, list.adapter.getItemCount());
        assertEquals(only, ((GrnItem) list.adapter.getItem(0)).purchaseOrderItem.itemDescription);
    }

    @Test
    public void itemListTakesTheSdnAndTheAcceptedItemsAndGoesOnToCompletion() throws Exception {
        final GrnOrderItemListActivity items = openReceipt("C1001", "PO100001");
        GrnOrderItemsFragment list = items.listFragment;
        assertTrue(AppRunner.texts(items).containsAll(Arrays.asList("WBS code: C1001-01-01", "WBS code: C1001-01-02")));
        list.supplierReferenceField.setText("DN-\u00e94\u0007 1");
        assertEquals("DN-4 1", list.supplierReferenceField.getText().toString());
        scan(items, "DN|4711");
        assertEquals(items.getString(R.string.alert_invalid_barcode_sdn_msg), ShadowToast.getTextOfLatestToast());
        scan(items, "DN-44821");
        assertEquals("DN-44821", list.supplierReferenceField.getText().toString());
        // A reference typed after the scan stays when the screen pauses and resumes.
        list.supplierReferenceField.setText("DN-44822");
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(items);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(items);
        ShadowLooper.idleMainLooper();
        assertEquals("DN-44822", list.supplierReferenceField.getText().toString());
        list.supplierReferenceField.setText("DN-44821");

        items.findViewById(R.id.grn_order_items_next).performClick();
        assertEquals(items.getString(R.string.alert_empty_grn_msg), alert(items));
        answer(items, -7, "OK");
        tap(items, R.id.grn_order_item_number, "2", R.id.grn_order_item_accept_all_button);
        assertTrue(AppRunner.texts(items).contains("10.000 TONNE of 10.000 TONNE"));
        list.acceptAllToggle.performClick();
        assertEquals(600, list.actions.grnItems.get(2).quantityDelivered, 0);

        filter(list, "TODAY_FILTER_TYPE", "", "Cement 25kg bag");
        filter(list, "OVERDUE_FILTER_TYPE", "", "Sharp sand");
        filter(list, "", "BLOCK", "Concrete blocks 7N");

        items.onBackPressed();
        assertEquals(items.getString(R.string.alert_discard_grn_msg), alert(items));
        answer(items, -7, "CANCEL");
        items.findViewById(R.id.grn_order_items_next).performClick();
        AppRunner.waitFor(() -> shadowOf(items).peekNextStartedActivity() != null);
        assertEquals(CompleteGrnActivity.class.getName(), started(items).getComponent().getClassName());
        // The SDN was used with this supplier before (G000501): a warning only.
        assertEquals(items.getString(R.string.duplicate_grn_error_msg), ShadowToast.getTextOfLatestToast());
    }

    /** Taps the item's card and waits for its detail. */
    static GrnOrderItemDetailActivity openItem(Activity items, String itemNumber) throws Exception {
        tap(items, R.id.grn_order_item_number, itemNumber, R.id.grn_order_item_card);
        final GrnOrderItemDetailActivity detail = (GrnOrderItemDetailActivity) AppRunner.follow(items);
        AppRunner.waitFor(() -> detail.itemDetailFragment.splitCardsAdapter != null);
        ShadowLooper.idleMainLooper();
        return detail;
    }

    @Test
    public void itemDetailEditsQuantitiesReasonNotesWbsAndSplitsAndMovesBetweenItems() throws Exception {
        GrnOrderItemListActivity items = openReceipt("C1001", "PO100001");
        final GrnOrderItemDetailActivity detail = openItem(items, "2");
        GrnItem sand = detail.itemDetailFragment.itemState.grnItem;
        assertEquals(View.GONE, detail.findViewById(R.id.grn_item_cost_head_row).getVisibility());
        type(detail, R.id.grn_order_item_quantity_delivered, "6");
        type(detail, R.id.grn_order_item_quantity_rejected, "1");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.grn_order_item_rejected_reason_row).getVisibility());
        choose(detail, R.id.grn_order_item_rejected_reason, 1);
        assertEquals(detail.itemDetailFragment.rejectionReasons.get(1).code, sand.exception);
        type(detail, R.id.grn_order_item_notes, "Two bags torn");
        choose(detail, R.id.grn_order_item_wbs_code, "C1001-01-02");
        assertEquals("C1001-01-02", sand.wbsCode);
        // A split takes the WBS over from the item.
        detail.findViewById(R.id.split_wbs_button).performClick();
        assertEquals("", sand.wbsCode);
        type(detail, R.id.split_card_quantity_delivered, "5");
        choose(detail, R.id.wbs_split_item_code, "C1001-01-01");
        assertEquals("C1001-01-01", sand.splitWbsArrayList.get(0).getWbsCode());

        detail.findViewById(R.id.next_grn_item).performClick();
        assertEquals(2, detail.currentPosition);
        AppRunner.waitFor(() -> detail.itemDetailFragment.splitCardsAdapter != null);
        assertTrue(AppRunner.texts(detail).contains("Concrete blocks 7N 440x215x100"));
        detail.findViewById(R.id.prev_grn_item).performClick();
        AppRunner.waitFor(() -> detail.itemDetailFragment.splitCardsAdapter != null);
        ShadowLooper.idleMainLooper();
        assertEquals("6.000", ((EditText) detail.findViewById(R.id.grn_order_item_quantity_delivered)).getText().toString());
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        assertEquals("Two bags torn", items.listFragment.actions.grnItems.get(1).notes);
    }

    /** Validates the shown item; the alert's lines after its heading, "" when none. */
    private static String validate(GrnOrderItemDetailActivity detail, boolean passes) {
        assertEquals(passes, detail.itemDetailFragment.validateItem());
        String message = alert(detail), heading = detail.getString(R.string.error_this_item_reference);
        if (message == null) return "";
        assertTrue(message.startsWith(heading));
        answer(detail, -7, "OK");
        return message.substring(heading.length()).trim();
    }

    private static String bullets(Activity activity, Object... lines) {
        StringBuilder text = new StringBuilder();
        for (Object line : lines) {
            text.append(text.length() > 0 ? "\n" : "").append("\u2022 ")
                    .append(line instanceof Integer ? activity.getString((Integer) line) : line);
        }
        return text.toString();
    }

    @Test
    public void quantityRulesRejectedOverDeliveredAMissingReasonAndTheBalanceAsAWarning() throws Exception {
        // PO100003 warns (W) over the balance; its plasterboard comes in sheets of 2.88 m2: 144 m2 = 50 sheets.
        GrnOrderItemDetailActivity detail = openItem(openReceipt("C1002", "PO100003"), "1");
        type(detail, R.id.grn_order_item_quantity_delivered, "51");
        assertEquals("", validate(detail, true));
        assertEquals(bullets(detail, R.string.alert_qty_rej_more_than_qty_exp_w_msg), ShadowToast.getTextOfLatestToast());
        type(detail, R.id.grn_order_item_quantity_delivered, "50");
        type(detail, R.id.grn_order_item_quantity_rejected, "51");
        assertEquals(bullets(detail, R.string.alert_qty_rej_more_than_qty_del_msg, R.string.alert_no_rejection_reason_msg),
                validate(detail, false));
        type(detail, R.id.grn_order_item_quantity_rejected, "2");
        assertEquals(bullets(detail, R.string.alert_no_rejection_reason_msg), validate(detail, false));
        choose(detail, R.id.grn_order_item_rejected_reason, 1);
        assertEquals("", validate(detail, true));
    }

    @Test
    public void splitRulesTheBalanceAsAnErrorTheTotalsEveryQuantityEveryWbsAndSixAtMost() throws Exception {
        // PO100001 refuses (E) more than the balance: 10 tonnes of sand.
        GrnOrderItemDetailActivity detail = openItem(openReceipt("C1001", "PO100001"), "2");
        type(detail, R.id.grn_order_item_quantity_delivered, "11");
        assertEquals(bullets(detail, R.string.alert_qty_rej_more_than_qty_exp_e_msg), validate(detail, false));
        type(detail, R.id.grn_order_item_quantity_delivered, "6");
        type(detail, R.id.grn_order_item_quantity_rejected, "1");
        choose(detail, R.id.grn_order_item_rejected_reason, 1);
        detail.findViewById(R.id.split_wbs_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(bullets(detail, R.string.alert_split_total_qty_less_qty_delivered_e_msg,
                R.string.alert_split_empty_value_e_msg), validate(detail, false));
        type(detail, R.id.split_card_quantity_delivered, "12");
        assertEquals(bullets(detail, R.string.alert_split_qty_more_than_qty_exp_e_msg,
                R.string.alert_split_total_qty_more_qty_delivered_e_msg, "Select a WBS code for every split."),
                validate(detail, false));
        type(detail, R.id.split_card_quantity_delivered, "5");
        choose(detail, R.id.wbs_split_item_code, "C1001-01-01");
        assertEquals("", validate(detail, true));

        for (int i = 0; i < 6; i++) detail.findViewById(R.id.split_wbs_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(6, detail.itemDetailFragment.itemState.grnItem.splitWbsArrayList.size());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.split_wbs_button).getVisibility());
    }

    /** Opens the picker, searches for the code and taps its row, as the user would. */
    private static void pick(GrnOrderItemDetailActivity detail, int pickerId, final String code) throws Exception {
        detail.findViewById(pickerId).performClick();
        ShadowLooper.idleMainLooper();
        final ListWithSearchDialog dialog = (ListWithSearchDialog) dialog(detail, -15);
        ((EditText) dialog.getDialog().findViewById(R.id.mcm_dialog_search)).setText(code);
        AppRunner.waitFor(() -> near(dialog.listView, R.id.list_dialog_code, code, R.id.list_dialog_code) != null);
        View row = near(dialog.listView, R.id.list_dialog_code, code, R.id.list_dialog_code);
        while (row.getParent() != dialog.listView) row = (View) row.getParent();
        row.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void costRulesAWbsThenAHeadAndCategoryThenACostCodeOfTheJob() throws Exception {
        GrnOrderItemDetailActivity detail = openItem(openReceipt("C1001", "PO100001", "PO/ALWCHOV2", "Y"), "2");
        GrnItem sand = detail.itemDetailFragment.itemState.grnItem;
        type(detail, R.id.grn_order_item_quantity_delivered, "3");
        choose(detail, R.id.grn_order_item_wbs_code, 0);
        assertEquals(bullets(detail, "Select a WBS code."), validate(detail, false));
        choose(detail, R.id.grn_order_item_wbs_code, "C1001-01-01");
        assertEquals(bullets(detail, R.string.alert_costhead_is_mandatotry_error), validate(detail, false));

        // C1001 has no cost code C1001-01-01SUB.
        pick(detail, R.id.grn_item_cost_head, "SUB");
        assertTrue(AppRunner.texts(detail).containsAll(Arrays.asList("SUB:Subcontract", "S:Subcontract")));
        assertEquals(bullets(detail, R.string.alert_costcode_not_valid_error), validate(detail, false));
        pick(detail, R.id.grn_item_cost_head, "MAT");
        assertEquals("M", sand.costCategory);
        pick(detail, R.id.grn_item_cost_category, "W");
        assertEquals("", validate(detail, true));
        detail.findViewById(R.id.grn_item_cost_category).performClick();
        answer(detail, -15, new ListWithSearchDialog.DialogResult(null, true));
        assertEquals(bullets(detail, R.string.alert_costhead_is_mandatotry_error), validate(detail, false));
    }

    /** Leaves the item detail, types the SDN, goes on to completion, signs and sends; the GRN's lines on the back end. */
    private JSONArray send(GrnOrderItemDetailActivity detail, GrnOrderItemListActivity items, String sdn) throws Exception {
        detail.onBackPressed();
        items.listFragment.supplierReferenceField.setText(sdn);
        items.findViewById(R.id.grn_order_items_next).performClick();
        AppRunner.waitFor(() -> shadowOf(items).peekNextStartedActivity() != null);
        CompleteGrnActivity complete = (CompleteGrnActivity) AppRunner.follow(items);
        GrnCompleteTest.sign(complete);
        complete.findViewById(R.id.grn_complete_send).performClick();
        AppRunner.waitFor(() -> server.find("grnHeaders", 1, "G000504") != null);
        return server.find("grnHeaders", 1, "G000504").getJSONArray("lineItems");
    }

    @Test
    public void anItemSplitOverTwoWbsCodesReachesTheBackEndWithBothSplits() throws Exception {
        GrnOrderItemListActivity items = openReceipt("C1001", "PO100001");
        GrnOrderItemDetailActivity detail = openItem(items, "2");
        type(detail, R.id.grn_order_item_quantity_delivered, "6");
        for (int i = 0; i < 2; i++) detail.findViewById(R.id.split_wbs_button).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView cards = detail.itemDetailFragment.splitCardsList;
        for (int split = 1; split <= 2; split++) {
            View card = PoScreens.row(cards, split);
            ((EditText) card.findViewById(R.id.split_card_quantity_delivered)).setText(split == 1 ? "4" : "2");
            Spinner wbs = card.findViewById(R.id.wbs_split_item_code);
            for (int i = 0; i < wbs.getCount(); i++) {
                if (("C1001-01-0" + split).equals(((Wbs) wbs.getItemAtPosition(i)).code)) wbs.setSelection(i);
            }
            ShadowLooper.idleMainLooper();
        }
        assertTrue(detail.itemDetailFragment.validateItem());

        JSONArray splits = send(detail, items, "DN-6001").getJSONObject(0).getJSONArray("po_gdist");
        assertEquals(2, splits.length());
        assertEquals("C1001-01-01 4.0 C1001-01-02 2.0", splits.getJSONObject(0).getString("wbsCode") + " "
                + splits.getJSONObject(0).getDouble("quantityDelivered") + " " + splits.getJSONObject(1).getString("wbsCode")
                + " " + splits.getJSONObject(1).getDouble("quantityDelivered"));
    }

    @Test
    public void anOrderThatAllowsCostObjectsShowsTheirPickersAndItsGrnCarriesThem() throws Exception {
        // PO100009 allows cost objects, though PO/ALWCHOV2 is off.
        GrnOrderItemListActivity items = openReceipt("F2001", "PO100009");
        GrnOrderItemDetailActivity detail = openItem(items, "1");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.grn_item_cost_head_row).getVisibility());
        type(detail, R.id.grn_order_item_quantity_delivered, "4");
        assertEquals(bullets(detail, R.string.alert_costhead_is_mandatotry_error), validate(detail, false));
        pick(detail, R.id.grn_item_cost_head, "MAT");
        assertEquals("", validate(detail, true));

        JSONObject line = send(detail, items, "DN-6002").getJSONObject(0);
        assertEquals("MAT M", line.getString("jsc_cc") + " " + line.getString("pgd_cat"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onAWideScreenTheItemDetailShowsBesideTheListWithoutArrows() throws Exception {
        GrnOrderItemListActivity items = openReceipt("C1001", "PO100001");
        AppRunner.waitFor(() -> near(items, R.id.grn_order_item_number, "1", R.id.grn_order_item_card) != null);
        tap(items, R.id.grn_order_item_number, "1", R.id.grn_order_item_card);
        AppRunner.waitFor(() -> items.findViewById(R.id.grn_order_item_position) != null);
        assertNull(items.findViewById(R.id.prev_grn_item));
        assertNull(items.findViewById(R.id.next_grn_item));
    }
}
