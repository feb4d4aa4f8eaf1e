/*
 * Shared driver for the receipt tests. Each test starts a stub back end before it runs and stops
 * it afterwards. Screens are reached by finding a card through its visible text and clicking a
 * view in that same card, and the main looper is idled after each action so posted work runs
 * before the next check. Dialogs are read and answered through the activity's dialog manager,
 * looked up by type. A result from another screen is delivered between a pause and a resume, and
 * openReceipt chains these helpers from sign-in through the contract and order lists to the item
 * list.
 */
package app.blanket.orders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.activity.GrnOrderItemListActivity;
import com.belroren.mgrn.model.Wbs;
import com.coinsglobal.poreceipts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.Collections;
import java.util.Map;

import app.AppRunner;
import app.auth.ui.BaseActivity;
import app.auth.ui.DialogFragmentManager;
import app.auth.ui.SignInTest;
import app.util.ConfigEntry;
import stubs.server.BackendServer;

/** The GRN tests' start on the back-end replacement: goes where a user goes, reads and answers the dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
abstract class GrnScreens {
    /**
     * Set in startServer and stopped in stopServer, so every test gets its own instance.
     */
    BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = AppRunner.startServer();
        // Granted before any screen starts, so code that checks the camera permission finds it
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void stopServer() {
        server.stop();
        AppRunner.reset();
        // FileProvider keeps its roots for the process; each test has its own files folder.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Signs in as JSMITH, takes the configuration (key, value, ...) and opens "Create receipt" of the order. */
    static GrnOrderItemListActivity openReceipt(String contract, String order, String... config) throws Exception {
        // The configuration is applied after sign-in, once the application can be reached through
        // the main screen; each pair becomes an entry with no extra attributes, e.g. ("PO/X", "N")
        // stores key PO/X with value N.
        final Activity main = SignInTest.signInToMain("JSMITH", "Receive2024");
        // Pairs are read two at a time, so an odd count makes config[i + 1] throw
        // ArrayIndexOutOfBoundsException for the last key.
        for (int i = 0; i < config.length; i += 2) {
            ((MgrnApplication) main.getApplication()).configMap.put(config[i],
                    new ConfigEntry(config[i + 1], Collections.<String, String>emptyMap()));
        }
        // The contract list loads asynchronously; tapping before the card exists would make near
        // return null and tap throw a NullPointerException.
        AppRunner.waitFor(() -> near(main, R.id.contract_number, contract, R.id.po_receipts_link) != null);
        tap(main, R.id.contract_number, contract, R.id.po_receipts_link);
        final Activity orders = AppRunner.follow(main);
        AppRunner.waitFor(() -> near(orders, R.id.purchase_order_number, order, R.id.purchase_order_create_receipt) != null);
        tap(orders, R.id.purchase_order_number, order, R.id.purchase_order_create_receipt);
        // follow is only called once the orders screen has a started intent waiting, so it does
        // not run ahead of the click's work.
        AppRunner.waitFor(() -> shadowOf(orders).peekNextStartedActivity() != null);
        return (GrnOrderItemListActivity) AppRunner.follow(orders);
    }

    /** The view with the target id in the same card as the TextView with the id and text (in a screen or a view). */
    static View near(Object where, int textId, String text, int targetId) {
        // An activity is searched from its decor view, so the whole window is covered and not just
        // the content layout.
        View view = where instanceof Activity ? ((Activity) where).getWindow().getDecorView() : (View) where;
        // A match needs the id, a TextView and equal text; contentEquals compares against any
        // CharSequence, styled text included.
        if (view.getId() == textId && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // Walks outward from the matched text and asks each ancestor for a descendant with
            // targetId; the innermost ancestor that has one wins, so the link in the text's own
            // card is returned rather than the same id on another card.
            for (ViewParent p = view.getParent(); p instanceof ViewGroup; p = p.getParent()) {
                View target = ((ViewGroup) p).findViewById(targetId);
                if (target != null) return target;
            }
        }
        // Depth-first over children in order, so the first matching card in layout order wins; a
        // leaf view skips the loop and ends in null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = near(((ViewGroup) view).getChildAt(i), textId, text, targetId);
            if (found != null) return found;
        }
        return null;
    }

    static void tap(Activity activity, int textId, String text, int targetId) {
        // There is no null check, so text that is not on screen fails here with a
        // NullPointerException; the idle lets the click's posted work finish.
        near(activity, textId, text, targetId).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void type(Activity activity, int id, String text) {
        // Idling before as well as after lets work already posted run before the text is set, not
        // after it.
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(id)).setText(text);
        ShadowLooper.idleMainLooper();
    }

    /** Chooses a spinner entry: the position, or the WBS with the code. */
    static void choose(Activity activity, int id, Object entry) {
        Spinner spinner = activity.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            Object item = spinner.getItemAtPosition(i);
            // An Integer entry can only equal a position and a String entry can only equal a WBS
            // code, so choose(a, id, 1) selects position 1 and choose(a, id, "C1001-01-01")
            // selects the Wbs with that code; the first match wins.
            if (entry.equals(i) || item instanceof Wbs && entry.equals(((Wbs) item).code)) {
                spinner.setSelection(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(entry + " not offered");
    }

    /** The open dialog of the type. */
    static Object dialog(Activity activity, int type) {
        // Idling first lets a dialog shown by posted work be registered before the lookup; the
        // result is null when no dialog of that type is open.
        ShadowLooper.idleMainLooper();
        return ((DialogFragmentManager) ((BaseActivity<?, ?>) activity).dialogManager).dialogs.get(type);
    }

    /** The message of the alert the screen shows, or null. */
    static String alert(Activity activity) {
        // The alert is whatever dialog is stored under type -7; the null check lets tests assert
        // that no alert is showing.
        DialogFragmentManager.AlertDialogFragment alert = (DialogFragmentManager.AlertDialogFragment) dialog(activity, -7);
        return alert == null ? null : alert.message.toString();
    }

    /** Answers the open dialog of the type as its button would, and closes it. */
    static void answer(Activity activity, int type, Object value) {
        DialogFragmentManager.ManagedDialogFragment dialog = (DialogFragmentManager.ManagedDialogFragment) dialog(activity, type);
        dialog.answer(value);
        // dismissAllowingStateLoss closes the dialog without throwing even if the activity's state
        // has already been saved.
        dialog.dismissAllowingStateLoss();
        ShadowLooper.idleMainLooper();
    }

    /** Taps Scan and answers as the scanner with the code. */
    static void scan(Activity activity, String code) {
        activity.findViewById(R.id.grn_complete_scan_sdn).performClick();
        Intent scan = started(activity);
        // Confirms that the Scan button started the barcode scanner's capture activity before a
        // scan result is faked.
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        returnFrom(activity, scan, new Intent().putExtra("SCAN_RESULT", code));
    }

    /** The intent the screen started for a result. */
    static Intent started(Activity activity) {
        // Robolectric keeps separate queues for started activities and starts for a result;
        // popping both keeps them in step, so the next call sees the next start.
        shadowOf(activity).getNextStartedActivityForResult();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The started app covered the screen: it pauses, gets the answer OK and resumes. */
    static void returnFrom(Activity activity, Intent started, Intent data) {
        // Mirrors the lifecycle of a screen that another activity covered: the result arrives
        // between the pause and the resume, and the idle runs whatever work the result posted.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, data);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        ShadowLooper.idleMainLooper();
    }
}
