/*
 * Drives a contract's material requisition screens end to end against the stub back end. Each test
 * signs in, optionally overriding configuration keys, opens the requisitions list from contract
 * C1001's card, and works the list, edit, chase, line and line-detail screens through clicks, menu
 * items and dialog answers. Outcomes are checked through the adapters' cursors, card status
 * fields, alert messages, direct SQL on the local cache and the stub server's stored requisitions.
 * Loading is asynchronous, so every wait is an AppRunner.waitFor on a condition such as the cursor
 * holding exactly the expected rows in order. draft and line seed the cache directly, bypassing
 * the edit screens.
 */
package app.blanket.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belroren.mcommons.activity.dialog.ListWithSearchDialog;
import com.belroren.mcommons.widget.BaseCardView;
import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.activity.ChaseMaterialRequisitionActivity;
import com.belroren.mgrn.activity.MaterialRequisitionEditActivity;
import com.belroren.mgrn.activity.MaterialRequisitionLineDetailsActivity;
import com.belroren.mgrn.activity.MaterialRequisitionLineEditActivity;
import com.belroren.mgrn.activity.SetFeetActivity;
import com.coinsglobal.poreceipts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.threeten.bp.LocalDate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.AppRunner;
import app.mobile.commons.adapters.BaseCursorAdapter;
import app.auth.ui.BaseActivity;
import app.auth.ui.SignInTest;
import app.cache.CacheHelper;
import app.grn.model.Requisition;
import app.grn.model.RequisitionLine;
import app.search.SearchPanel;
import app.util.ConfigEntry;
import stubs.server.BackendServer;

/** A contract's material requisitions and their lines, against the back-end replacement. */
@RunWith(RobolectricTestRunner.class)
public class MaterialRequisitionsTest {
    /**
     * Replaced for every test, so data one test writes to the server never reaches another.
     */
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = AppRunner.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
        AppRunner.reset();
    }

    /**
     * The requisition numbers the list shows when there are no local drafts, in default order;
     * tests pass them as the expected rows.
     */
    static final String[] SEEDED = {"RQ000101", "RQ000102", "RQ000103"};

    /** Signs in as JSMITH and sets the config values given as key, value, ... */
    static Activity signIn(String... config) throws Exception {
        // Pairs are applied after sign-in, as in GrnScreens.openReceipt; an odd number of strings
        // throws ArrayIndexOutOfBoundsException.
        Activity main = SignInTest.signInToMain("JSMITH", "Receive2024");
        for (int i = 0; i < config.length; i += 2) {
            ((MgrnApplication) main.getApplication()).configMap.put(config[i],
                    new ConfigEntry(config[i + 1], Collections.<String, String>emptyMap()));
        }
        return main;
    }

    /** Taps "Requisitions" on contract C1001's card; returns the list once it shows the rows. */
    static MaterialRequisitionsFragment open(Activity main, String... rows) throws Exception {
        // Waits until the contract list shows C1001's card before clicking its Requisitions link.
        AppRunner.waitFor(() -> GrnScreens.near(main, R.id.contract_number, "C1001", R.id.requisitions_link) != null);
        GrnScreens.near(main, R.id.contract_number, "C1001", R.id.requisitions_link).performClick();
        FragmentActivity screen = next(main);
        // The list sits two fragment managers deep: the container on the activity, then the list
        // in the container's child manager. A missing tag at either level throws a
        // NullPointerException.
        MaterialRequisitionsFragment list = (MaterialRequisitionsFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("MaterialRequisitionsContainerFragment").getChildFragmentManager()
                .findFragmentByTag("MaterialRequisitionsFragment");
        // The caller's rows must match exactly and in order before the list is returned, so a test
        // starts from a loaded list.
        await(list, rows);
        return list;
    }

    /** The column's values in the cursor's rows (a draft's description for its empty number). */
    static List<String> rows(Cursor cursor, String column) {
        List<String> rows = new ArrayList<>();
        // Steps through the positions until moveToPosition fails past the end, and a null cursor
        // yields an empty list. A draft has an empty req_no, so its description stands in; a draft
        // named "Scaffold ties" appears as "Scaffold ties".
        for (int i = 0; cursor != null && cursor.moveToPosition(i); i++) {
            String value = cursor.getString(cursor.getColumnIndex(column));
            rows.add(value.isEmpty() ? cursor.getString(cursor.getColumnIndex("description")) : value);
        }
        return rows;
    }

    static void await(MaterialRequisitionsFragment list, String... rows) throws Exception {
        // The adapter may not exist yet when waiting starts. Because the comparison is
        // order-sensitive, a change of sort only passes once the new order is reached.
        AppRunner.waitFor(() -> list.adapter != null && Arrays.asList(rows).equals(rows(list.adapter.cursor, "req_no")));
    }

    static void await(MaterialRequisitionLinesFragment lines, String... rows) throws Exception {
        AppRunner.waitFor(() -> Arrays.asList(rows).equals(rows(lines.linesAdapter.cursor, "code")));
    }

    /** The card of the row with the value in the column. */
    static View card(RecyclerView cards, String column, String row) {
        // A fixed 1080 by 20000 layout makes the RecyclerView bind a holder for every row, because
        // findViewHolderForAdapterPosition only sees laid-out rows. A value not in the column
        // gives index -1, no holder and a NullPointerException.
        cards.measure(0, 0);
        cards.layout(0, 0, 1080, 20000);
        Cursor cursor = ((BaseCursorAdapter)  cards.getAdapter()).cursor;
        return cards.findViewHolderForAdapterPosition(rows(cursor, column).indexOf(row)).itemView;
    }

    static View card(MaterialRequisitionsFragment list, String row) {
        // The status and action views sit in the material_requisition_card view inside the row,
        // not on the row itself.
        return card(list.recyclerView, "req_no", row).findViewById(R.id.material_requisition_card);
    }

    static View card(MaterialRequisitionLinesFragment lines, String code) {
        return card(lines.linesList, "code", code);
    }

    static void assertStatus(MaterialRequisitionsFragment list, String row, int label, int color) {
        BaseCardView card = (BaseCardView) card(list, row);
        // The row's value is the assertion message, so a failure names the requisition.
        assertEquals(row, list.getString(label), card.statusLabel);
        assertEquals(row, ContextCompat.getColor(card.getContext(), color), card.statusColor);
    }

    /** Taps the card; returns the lines it opens (phone) or shows beside the list. */
    static MaterialRequisitionLinesFragment openLines(MaterialRequisitionsFragment list, String row) {
        // The idle lets the click either start the lines activity (phone) or add the fragment
        // beside the list.
        card(list, row).performClick();
        ShadowLooper.idleMainLooper();
        Activity screen = AppRunner.follow(list.getActivity());
        // When follow returns the list's own activity, nothing new was started, so the lines are
        // looked up in the container's child manager; otherwise they are looked up in the new
        // activity's manager.
        return (MaterialRequisitionLinesFragment) (screen == list.getActivity() ? list.getParentFragment()
                .getChildFragmentManager() : ((FragmentActivity) screen).getSupportFragmentManager())
                .findFragmentByTag("MaterialRequisitionLinesFragment");
    }

    /** The screen the last one started, once its data are loaded. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) throws Exception {
        // Only the line edit screen has a condition: it waits until units is loaded. Every other
        // screen is returned as soon as follow gives it.
        T screen = (T) AppRunner.follow(from);
        AppRunner.waitFor(() -> !(screen instanceof MaterialRequisitionLineEditActivity)
                || ((MaterialRequisitionLineEditActivity) screen).units != null);
        return screen;
    }

    static <T extends Activity> T tap(MaterialRequisitionLinesFragment lines, String code) throws Exception {
        card(lines, code).findViewById(R.id.material_requisition_line_card).performClick();
        return next(lines.getActivity());
    }

    static <T extends Activity> T add(MaterialRequisitionLinesFragment lines) throws Exception {
        shadowOf(lines.getActivity()).clickMenuItem(R.id.menu_add);
        return next(lines.getActivity());
    }

    static ListWithSearchDialog picker(Activity screen) {
        // The picker is the open dialog of type -15, cast to the list-with-search dialog.
        return (ListWithSearchDialog) GrnScreens.dialog(screen, -15);
    }

    /** Types the text into the open picker's search field; taps the only row found. */
    static void pick(Activity screen, String search) throws Exception {
        ListWithSearchDialog picker = picker(screen);
        ((EditText) picker.getDialog().findViewById(R.id.mcm_dialog_search)).setText(search);
        // Waits until the search has narrowed the picker's cursor to exactly one row; the measure
        // and layout then give the list a child view that can be clicked.
        AppRunner.waitFor(() -> picker.cursor != null && picker.cursor.getCount() == 1);
        picker.listView.measure(0, 0);
        picker.listView.layout(0, 0, 1000, 1000);
        picker.listView.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void save(Activity screen) {
        // Saving goes through the screen's menu item, the same path as a user's tap.
        shadowOf(screen).clickMenuItem(R.id.mcm_menu_dialog_save);
    }

    static String text(Activity screen, int id) {
        View view = screen.findViewById(id);
        // A spinner is read through its selected item's toString; any other view is read as a
        // TextView.
        return view instanceof Spinner ? ((Spinner) view).getSelectedItem().toString() : ((TextView) view).getText().toString();
    }

    static String query(String sql) {
        // Returns the first column of the first row; tests join several columns with || to compare
        // a whole row in one string.
        return DatabaseUtils.stringForQuery(CacheHelper.instance.db, sql, null);
    }

    /** A draft on C1001 as the edit screen stores it, with a line of the code unless null. */
    static long draft(String description, String lineCode) {
        CacheHelper cache = CacheHelper.instance;
        Requisition draft = new Requisition("C1001", "JSMITH", "3", false);
        draft.description = description;
        // The returned row id is what line() and the SQL checks use to reach this draft.
        long id = cache.saveMaterialRequisition(draft);
        if (lineCode != null) {
            cache.saveMaterialRequisitionLine(line(id, lineCode));
        }
        return id;
    }

    static RequisitionLine line(long requisitionId, String code) {
        // The required date is two days ahead of today, so it stays in the future whenever the
        // test runs.
        RequisitionLine line = new RequisitionLine(requisitionId, LocalDate.now().plusDays(2).toEpochDay());
        line.code = code;
        line.description = code;
        line.quantity = 4;
        line.unit = "TONNE";
        line.wbsCode = "C1001-01-01";
        return line;
    }

    @Test
    public void theContractsRequisitionsAreSyncedColouredSearchedSortedAndGrouped() throws Exception {
        MaterialRequisitionsFragment list = open(signIn(), SEEDED);

        // Due in 3 days (within POREQAMBER 7), tomorrow (within POREQRED 2); part ordered stays blue.
        assertStatus(list, "RQ000101", R.string.not_issued, R.color.coins_card_orange);
        assertStatus(list, "RQ000102", R.string.released, R.color.coins_card_red);
        assertStatus(list, "RQ000103", R.string.part_ordered, R.color.coins_card_blue);

        // The search field only takes a query once its action view is expanded.
        list.searchController.searchItem.expandActionView();
        list.searchController.searchView.setQuery("drain", false);
        await(list, "RQ000102");
        list.searchController.searchView.setQuery("", false);
        SearchPanel panel = (SearchPanel) list.getChildFragmentManager().findFragmentByTag(SearchPanel.TAG);
        // Sort position 2 orders the seeded rows RQ000102, RQ000101, RQ000103, and the first
        // filter's position 1 then drops RQ000102.
        panel.sortSpinner.setSelection(2);
        await(list, "RQ000102", "RQ000101", "RQ000103");
        panel.filterSpinners.get(0).setSelection(1);
        await(list, "RQ000101", "RQ000103");
        panel.groupSpinner.setSelection(1);
        // The grouping is applied once the adapter sorts by status; checking headers before that
        // would see the old layout.
        AppRunner.waitFor(() -> "status".equals(list.adapter.sortField));
        // The card's parent is the row view, and the row view holds the group header.
        View row = (View) card(list, "RQ000103").getParent();
        assertEquals(View.VISIBLE, row.findViewById(R.id.material_requisition_group_header).getVisibility());
        assertEquals(list.getString(R.string.part_ordered),
                ((TextView) row.findViewById(R.id.material_requisition_group_value)).getText().toString());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onAWideScreenTheTappedRequisitionsLinesShowBesideTheList() throws Exception {
        MaterialRequisitionsFragment list = open(signIn(), SEEDED);
        await(openLines(list, "RQ000101"), "BQ-0101", "BQ-0102");
        MaterialRequisitionLinesFragment lines = openLines(list, "RQ000102");
        await(lines, "BQ-0103");
        // Opening a second requisition replaces the first lines fragment rather than adding
        // another one.
        assertEquals(1, lines.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MaterialRequisitionLinesFragment).count());
        // A tablet's orientation is not locked.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, list.getActivity().getRequestedOrientation());

        // The header's search shows its field in place with the panel; typing filters; closing closes both.
        list.onMenuItemClick(list.searchController.searchItem);
        SearchView field = list.searchController.searchView;
        assertFalse(field.isIconified());
        // The field takes the header's colour, as the icon does.
        int grey = list.getResources().getColor(R.color.coins_flat_grey);
        TextView text = field.findViewById(R.id.search_src_text);
        assertEquals(grey, text.getCurrentTextColor());
        assertEquals(grey, text.getCurrentHintTextColor());
        // Expanding the search also adds the search panel fragment to the list.
        assertNotNull(list.getChildFragmentManager().findFragmentByTag(SearchPanel.TAG));
        field.setQuery("blocks", false);
        await(list, "RQ000102");
        field.setQuery("", false);
        await(list, SEEDED);
        field.findViewById(R.id.search_close_btn).performClick();
        // The idle lets the close button's work remove the panel before the checks.
        ShadowLooper.idleMainLooper();
        assertTrue(field.isIconified());
        assertNull(list.getChildFragmentManager().findFragmentByTag(SearchPanel.TAG));

        lines = openLines(list, "RQ000101");
        lines.onMenuItemClick(lines.searchHelper.searchItem);
        lines.searchHelper.searchView.setQuery("0102", false);
        await(lines, "BQ-0102");
        assertEquals(grey, ((TextView) lines.searchHelper.searchView.findViewById(R.id.search_src_text)).getCurrentTextColor());
    }

    @Test
    public void aRequisitionIsAddedWithItsRulesAndEditedAndLeavingWithChangesAsksFirst() throws Exception {
        MaterialRequisitionsFragment list = open(signIn(), SEEDED);
        Activity screen = list.getActivity();
        shadowOf(screen).clickMenuItem(R.id.menu_add);
        MaterialRequisitionEditActivity edit = next(screen);
        edit.findViewById(R.id.date_required).performClick();
        // The answer is yesterday as a date-time string, which makes the required date fail
        // validation.
        GrnScreens.answer(edit, -5, LocalDate.now().minusDays(1) + "T00:00:00");
        save(edit);
        // Both problems are reported in one alert, each as a "• " bullet, joined by a newline.
        assertEquals("• " + edit.getString(R.string.please_enter_description) + "\n• "
                + edit.getString(R.string.date_required_before_requisition_message), GrnScreens.alert(edit));
        // The alert is closed before typing so the next save can show its own alert.
        edit.dismissDialogOfType(-7);
        type(edit, R.id.description, "Scaffold ties");
        type(edit, R.id.delivery_instructions, "North gate");
        type(edit, R.id.other_notes, "Call ahead");
        ((Spinner) edit.findViewById(R.id.priority_spinner)).setSelection(1);
        edit.findViewById(R.id.date_required).performClick();
        GrnScreens.answer(edit, -5, LocalDate.now().plusDays(5) + "T00:00:00");
        save(edit);
        // The new draft has no number yet, so it is listed first by its description.
        await(list, "Scaffold ties", "RQ000101", "RQ000102", "RQ000103");
        // Spinner position 1 is stored as priority 2, which reads back as "Urgent" on the next
        // edit; the date is stored as an epoch day.
        assertEquals("North gate|Call ahead|2|JSMITH|" + LocalDate.now().plusDays(5).toEpochDay(), query(
                "SELECT deliveryInstructions||'|'||otherNotes||'|'||priority||'|'||raisedBy||'|'||requiredDate"
                        + " FROM MaterialRequisitions WHERE description='Scaffold ties'"));
        assertStatus(list, "Scaffold ties", R.string.draft, R.color.coins_card_green);

        card(list, "Scaffold ties").findViewById(R.id.requisition_edit).performClick();
        edit = next(screen);
        assertEquals("Urgent", text(edit, R.id.priority_spinner));
        type(edit, R.id.description, "Scaffold clips");
        edit.onBackPressed();
        // Leaving with an unsaved description change asks for confirmation first.
        assertEquals(edit.getString(R.string.cancel_confirmation_message), GrnScreens.alert(edit));
        GrnScreens.answer(edit, -7, "OK");
        assertTrue(edit.isFinishing());
        // Confirming leaves without saving, so the row still carries the old description.
        assertEquals("1", query("SELECT COUNT(*) FROM MaterialRequisitions WHERE description='Scaffold ties'"));
    }

    @Test
    public void aDraftIsDeletedAtOnceOrWithLinesAfterAConfirmation() throws Exception {
        Activity main = signIn();
        draft("Empty draft", null);
        long withLine = draft("Draft with a line", "SAND");
        MaterialRequisitionsFragment list = open(main, "Empty draft", "Draft with a line", "RQ000101", "RQ000102", "RQ000103");
        Activity screen = list.getActivity();
        // A draft with no lines is removed at once, with no alert.
        card(list, "Empty draft").findViewById(R.id.requisition_delete).performClick();
        await(list, "Draft with a line", "RQ000101", "RQ000102", "RQ000103");
        assertNull(GrnScreens.alert(screen));

        card(list, "Draft with a line").findViewById(R.id.requisition_delete).performClick();
        assertEquals(screen.getString(R.string.delete_requisition_confirmation_message), GrnScreens.alert(screen));
        // After confirmation the draft goes from the list and its lines are removed from the
        // cache.
        GrnScreens.answer(screen, -7, "OK");
        await(list, SEEDED);
        assertEquals("0", query("SELECT COUNT(*) FROM MaterialRequisitionLines WHERE requisitionId=" + withLine));
    }

    @Test
    public void aSubmittedRequisitionGetsItsNumberAndTheNextSyncUpdatesTheSameRow() throws Exception {
        Activity main = signIn();
        draft("No lines", null);
        long id = draft("Scaffold ties", "SAND");
        MaterialRequisitionsFragment list = open(main, "No lines", "Scaffold ties", "RQ000101", "RQ000102", "RQ000103");
        card(list, "No lines").findViewById(R.id.requisition_submit).performClick();
        // A draft without lines is refused with an alert and is not sent.
        assertEquals(main.getString(R.string.requisition_must_have_lines), GrnScreens.alert(list.getActivity()));
        card(list, "Scaffold ties").findViewById(R.id.requisition_submit).performClick();
        String row = "FROM MaterialRequisitions WHERE _id=" + id;
        // isSubmitting is appended after req_no, so the pattern passes only once a number has been
        // assigned and the flag has returned to 0.
        AppRunner.waitFor(() -> query("SELECT req_no||isSubmitting " + row).matches("RQ\\d+0"));
        String reqNo = query("SELECT req_no " + row);
        assertEquals("Scaffold ties", server.find("requisitions", 1, reqNo).getString("rqh_desc"));

        // Opened again, the list is synced: the server's copy lands on the same row.
        list.getActivity().finish();
        // Reopening syncs the list; the server's copy now sorts between RQ000101 and RQ000102.
        MaterialRequisitionsFragment reopened = open(main, "No lines", "RQ000101", reqNo, "RQ000102", "RQ000103");
        // Exactly one row carries the new number, and it has the draft's own id, so the sync
        // updated the row instead of adding a copy.
        assertEquals("15 1", query("SELECT status||' '||(SELECT COUNT(*) FROM MaterialRequisitions WHERE req_no='"
                + reqNo + "') " + row));

        // Sent again with a second line: the answer clears the submitting flag.
        ((BaseActivity<?, ?>) reopened.getActivity()).postEvent(new MaterialRequisitionLineEditActivity.SaveLineAction(line(id, "CEM25"), 1));
        // The card is re-read on each check until its Requisition is marked updated by the saved
        // second line.
        AppRunner.waitFor(() -> ((Requisition) card(reopened, reqNo).getTag()).updated);
        card(reopened, reqNo).findViewById(R.id.requisition_submit).performClick();
        // Done once the server holds both lines and both local flags are back to 0.
        AppRunner.waitFor(() -> server.find("requisitions", 1, reqNo).getJSONArray("lines").length() == 2
                && query("SELECT isSubmitting||isUpdated " + row).equals("00"));
    }

    @Test
    public void aRequisitionIsChasedWithNotesOnly() throws Exception {
        MaterialRequisitionsFragment list = open(signIn(), SEEDED);
        card(list, "RQ000102").findViewById(R.id.requisition_chase).performClick();
        ChaseMaterialRequisitionActivity chase = next(list.getActivity());
        assertTrue(AppRunner.texts(chase).contains("Supplier promised Friday"));
        save(chase);
        // Saving with no new notes is refused with an alert.
        assertEquals(chase.getString(R.string.enter_chase_notes), GrnScreens.alert(chase));
        chase.dismissDialogOfType(-7);
        type(chase, R.id.new_chase_notes, "Needed by Monday");
        save(chase);
        // The server's notes and chased-by fields are joined with a space so one wait checks both.
        AppRunner.waitFor(() -> "Needed by Monday JSMITH".equals(server.find("requisitions", 1, "RQ000102")
                .optString("rqh_chasednotes") + " " + server.find("requisitions", 1, "RQ000102").optString("rqh_chasedby")));
        assertEquals("Needed by Monday", query("SELECT chasedNotes FROM MaterialRequisitions WHERE req_no='RQ000102'"));
    }

    @Test
    public void linesAreListedSearchedAddedFromEitherPickerEditedAndDeleted() throws Exception {
        MaterialRequisitionLinesFragment lines = openLines(open(signIn(), SEEDED), "RQ000101");
        await(lines, "BQ-0101", "BQ-0102");
        // "sand" matches only BQ-0102; collapsing the search afterwards restores the full list.
        lines.searchHelper.searchItem.expandActionView();
        lines.searchHelper.searchView.setQuery("sand", false);
        await(lines, "BQ-0102");
        lines.searchHelper.searchItem.collapseActionView();

        // A timber length from the commodity codes, measured in feet and inches. The cost code
        // lists categories M and W; W is not in the cache, so it is not offered.
        CacheHelper.instance.db.delete("CostCategories", "code=?", new String[]{"W"});
        // The W row is deleted before the add screen opens, so its cost categories are built
        // without it.
        MaterialRequisitionLineEditActivity add = add(lines);
        ((Spinner) add.findViewById(R.id.requisition_line_wbs_code)).setSelection(1);
        add.findViewById(R.id.requisition_line_code).performClick();
        pick(add, "timber");
        assertEquals(2, ((Spinner) add.findViewById(R.id.requisition_line_cost_category)).getCount());
        type(add, R.id.requisition_line_quantity, "12");
        add.findViewById(R.id.dim1TexView).performClick();
        SetFeetActivity feet = next(add);
        feet.feetEditText.setText("8");
        feet.inchesEditText.setText("6");
        // handleEvent is handed the fraction "1/2" directly.
        feet.handleEvent(-1, 0, "1/2");
        save(feet);
        // The feet screen's result is passed back to the add screen by hand.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(feet).getResultIntent());
        // 8 feet, 6 inches and 1/2 show as 8' 6-1/2".
        assertEquals("8' 6-1/2\"", text(add, R.id.dim1TexView));
        // Opened again, the length keeps its half inch; a cleared field counts as 0.
        add.findViewById(R.id.dim1TexView).performClick();
        SetFeetActivity again = next(add);
        assertEquals("6 1/2", again.inchesEditText.getText() + " " + again.fractionTextView.getText());
        again.feetEditText.setText("");
        save(again);
        // With feet cleared to 0, the result is 6.5 / 12 feet, about 0.5417.
        assertEquals(6.5 / 12, shadowOf(again).getResultIntent().getDoubleExtra("dimension", 0), 1e-9);
        save(add);
        await(lines, "BQ-0101", "BQ-0102", "TMB47");
        String line = "FROM MaterialRequisitionLines WHERE code=";
        // The second result is never passed back to the add screen, so dim1 keeps the first
        // length: 8 + 6.5 / 12 = 8.5416…
        assertEquals("12.0 M C1001-01-01 MAT M 8.54166666666667", query(
                "SELECT quantity||' '||unit||' '||wbsCode||' '||costHead||' '||category||' '||dim1 " + line + "'TMB47'"));

        // The sand line becomes blocks from the job's material resources.
        MaterialRequisitionLineEditActivity edit = tap(lines, "BQ-0102");
        edit.findViewById(R.id.requisition_line_code).performClick();
        ((AlertDialog) picker(edit).getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        pick(edit, "block");
        type(edit, R.id.requisition_line_quantity, "30");
        save(edit);
        await(lines, "BQ-0101", "BQ-0103", "TMB47");
        // The edited row, now coded BQ-0103, holds quantity 30 and seq 2.
        assertEquals("30.0 2", query("SELECT quantity||' '||seq " + line + "'BQ-0103'"));

        // A line the server knows is kept, marked deleted, until the requisition is sent again.
        card(lines, "BQ-0101").findViewById(R.id.requisition_line_delete).performClick();
        await(lines, "BQ-0103", "TMB47");
        // The row vanishes from the list but stays in the cache with deleted set to 1.
        assertEquals("1", query("SELECT deleted " + line + "'BQ-0101'"));
    }

    @Test
    public void eachMissingOrWrongFieldIsNamedWhenALineIsSaved() throws Exception {
        MaterialRequisitionLineEditActivity add = add(openLines(open(signIn(), SEEDED), "RQ000101"));
        add.findViewById(R.id.requisition_line_date_required).performClick();
        // Only a past date is entered, so every other required field is still empty.
        GrnScreens.answer(add, -5, LocalDate.now().minusDays(1) + "T00:00:00");
        save(add);
        String expected = "";
        for (int message : new int[]{R.string.please_enter_code, R.string.please_enter_description,
                R.string.please_enter_unit, R.string.please_enter_wbs, R.string.date_required_must_be_future,
                R.string.zero_quantity, R.string.please_enter_cost_head, R.string.please_enter_category}) {
            // Messages are built in the order the screen lists them. The WBS message is filled
            // with "WBS code" and the others are passed "Cost head"; a message with no placeholder
            // ignores the argument.
            expected += (expected.isEmpty() ? "• " : "\n• ")
                    + add.getString(message, message == R.string.please_enter_wbs ? "WBS code" : "Cost head");
        }
        assertEquals(expected, GrnScreens.alert(add));
        // A failed save leaves the screen open.
        assertFalse(add.isFinishing());
    }

    @Test
    public void thePermissionsDecideWhatALineScreenLetsTheUserChange() throws Exception {
        // Open requisition: description and unit fixed, only the line's own units, no cost rows or allowance.
        MaterialRequisitionsFragment list = open(signIn("PO/ALWUPDSC", "N", "PO/ALWUPDUN", "N", "PO/UNITWARN", "E",
                "PO/ALWCHOV6", "N", "PO/RQALLWCE", "N", "PO/ALWUPRQL", "N", "PO/ALWADRQL", "N"), SEEDED);
        MaterialRequisitionLinesFragment lines = openLines(list, "RQ000101");
        await(lines, "BQ-0101", "BQ-0102");
        MaterialRequisitionLineEditActivity edit = tap(lines, "BQ-0101");
        assertFalse(edit.descriptionEdit.isEnabled());
        assertFalse(edit.unitSpinner.isEnabled());
        // Only the line's own units are offered: three entries.
        assertEquals(3, edit.unitSpinner.getAdapter().getCount());
        assertEquals(View.GONE, edit.findViewById(R.id.requisition_line_cost_head_row).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.requisition_line_allowance_row).getVisibility());

        // Part-ordered requisition: lines read only, ordered ones not deletable, none added.
        lines = openLines(list, "RQ000103");
        await(lines, "BQ-0103", "CEM25");
        // The lines fragment of a part-ordered requisition has no edit permission.
        assertFalse(lines.hasEditPermission);
        assertEquals(View.GONE, card(lines, "CEM25").findViewById(R.id.requisition_line_delete).getVisibility());
        // Without edit permission, tapping a line opens the details screen instead of the editor.
        MaterialRequisitionLineDetailsActivity details = tap(lines, "CEM25");
        // The unit text fills in after loading, so the wait comes before reading it; values show
        // as "code : description".
        AppRunner.waitFor(() -> text(details, R.id.requisition_line_unit).length() > 0);
        assertEquals("BAG : Bag", text(details, R.id.requisition_line_unit));
        assertEquals("MAT : Materials", text(details, R.id.requisition_line_cost_head));
    }
}
