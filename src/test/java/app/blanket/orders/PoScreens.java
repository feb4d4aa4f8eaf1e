/*
 * Base for the purchase-order screen tests. Each test gets a fresh stub back end in startServer,
 * and stopServer stops it and clears the app's static state. The static helpers drive the UI on
 * Robolectric's main looper. signIn and openOrders walk from sign-in to a contract's order tabs,
 * and shown and tab fetch the fragment now on screen. values and await read a list's adapter
 * cursor until a column matches. row, settle and text reach into RecyclerView rows, while dialog
 * and started wait for what a click leaves behind.
 */
package app.blanket.orders;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.JobIntentService;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belroren.mcommons.location.LocationService;
import com.belroren.mgrn.activity.MainActivity;
import com.coinsglobal.poreceipts.R;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.AppRunner;
import app.auth.ui.BaseActivity;
import app.auth.ui.BaseApplication;
import app.auth.ui.DialogFragmentManager;
import app.auth.ui.SignInTest;
import app.mobile.commons.adapters.BaseCursorAdapter;
import stubs.server.BackendServer;

/** Shared steps of the purchase-order screen tests: the back end, the way in, reading the lists. */
public abstract class PoScreens {
    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        // JobIntentService keeps the job scheduler of the first Application (a new one per test).
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // getDeclaredField throws NoSuchFieldException if the field is absent, which fails setup
        // before any test runs; the map is static, hence get(null).
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        server = AppRunner.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
        // These statics outlive the per-test Application, so they are reset here; otherwise a
        // location or the permission flag from one test would carry into the next.
        LocationService.listener = null;
        BaseApplication.lastLocation = null;
        PurchaseOrderListFragment.permissionRequested = false;
        AppRunner.reset();
    }

    /** Signs in as JSMITH and waits for the contracts of the main screen. */
    public static MainActivity signIn() throws Exception {
        MainActivity main = (MainActivity) SignInTest.signInToMain("JSMITH", "Receive2024");
        // await compares the whole code column, so sign-in only returns once exactly these four
        // contracts are listed, in this order.
        await(shown(main).adapter, "code", "C1001", "C1002", "C1003", "F2001");
        return main;
    }

    public static PurchaseOrderListFragment shown(MainActivity main) {
        // Running queued main-looper work first lets pending fragment transactions commit, so the
        // lookup sees the fragment now on screen.
        shadowOf(Looper.getMainLooper()).idle();
        return (PurchaseOrderListFragment) main.getSupportFragmentManager().findFragmentById(R.id.mcm_activity_content);
    }

    /** Signs in and opens the contract's orders (its card's "PO receipts" link). */
    public static PurchaseOrdersFragment2 openOrders(String contract) throws Exception {
        MainActivity main = signIn();
        // The contract's row index comes from the adapter's code column; a code that is not listed
        // gives -1, and row then finds no view holder.
        row(shown(main).cardsList, values(shown(main).adapter, "code").indexOf(contract))
                .findViewById(R.id.po_receipts_link).performClick();
        FragmentActivity screen = (FragmentActivity) AppRunner.follow(main);
        return (PurchaseOrdersFragment2) screen.getSupportFragmentManager().findFragmentById(R.id.mcm_activity_content);
    }

    /** The tab's list (0 All, 1 Today, 2 Overdue), after selecting the tab. */
    public static PurchaseOrdersFragment tab(PurchaseOrdersFragment2 tabs, int position) {
        tabs.tabLayout.getTabAt(position).select();
        settle();
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>"; the lookup
        // gives null if the pager has not made that page yet.
        return (PurchaseOrdersFragment) tabs.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.purchase_orders_viewpager + ":" + position);
    }

    /** The values of a column in a list's rows. */
    public static List<String> values(BaseCursorAdapter list, String column) {
        List<String> values = new ArrayList<>();
        Cursor cursor = list.cursor;
        // A null cursor yields an empty list. Rows are read up to the adapter's item count, moving
        // the adapter's own cursor, and a missing column makes getColumnIndex return -1.
        for (int i = 0; cursor != null && i < list.getItemCount(); i++) {
            cursor.moveToPosition(i);
            values.add(cursor.getString(cursor.getColumnIndex(column)));
        }
        return values;
    }

    public static void await(BaseCursorAdapter list, String column, String... values) throws Exception {
        List<String> expected = Arrays.asList(values);
        // Order and length must both match, so passing no values waits for an empty list.
        AppRunner.waitFor(() -> expected.equals(values(list, column)));
    }

    public static View row(RecyclerView list, int position) {
        // Only laid-out positions have a holder, so the list is scrolled and a layout pass is run
        // before the lookup.
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Lets the main looper run what is due within 100 ms (layout passes, posted work). */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Waits for the screen's dialog of the type (-3 error, -7 alert), closes it, gives its message. */
    public static String dialog(Activity screen, int type) throws Exception {
        DialogFragmentManager dialogs = (DialogFragmentManager) ((BaseActivity<?, ?>) screen).dialogManager;
        // The manager's dialogs map is keyed by type. The message is read from the fragment's
        // arguments before dismiss is called, and String.valueOf gives "null" when there is none.
        AppRunner.waitFor(() -> dialogs.dialogs.containsKey(type));
        CharSequence message = ((Fragment) dialogs.dialogs.get(type)).getArguments().getCharSequence("message");
        dialogs.dismiss(type);
        return String.valueOf(message);
    }

    /** Waits for the screen to start another one and gives its class name. */
    public static String started(Activity screen) throws Exception {
        // peek leaves the intent queued for getNextStartedActivity, which takes it, so a second
        // call waits for a later start.
        AppRunner.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }
}
