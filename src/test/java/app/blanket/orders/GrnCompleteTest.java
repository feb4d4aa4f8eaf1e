/*
 * Robolectric tests walk a goods received note from the item list through the completion screen to
 * Send, putting it on hold and resuming it. They check results in three places: the form's state,
 * the rows on the fake `server` and the cache tables read through `CacheHelper`. The static
 * helpers play the outside parties the screen calls on. `takePhoto` writes the camera's picture,
 * `sign` writes the signature pad's PNG and `pickDate` answers the date dialog, each by answering
 * the request the screen made. Every test starts with `openReceipt` or `complete`, because the
 * other helpers need an open screen.
 */
package app.blanket.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;

import com.belroren.mcommons.image.app.ImageViewerActivity;
import com.belroren.mgrn.activity.CompleteGrnActivity;
import com.belroren.mgrn.activity.GrnOrderItemListActivity;
import com.belroren.mgrn.model.GrnPhoto;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.coinsglobal.poreceipts.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import app.AppRunner;
import app.auth.ui.PreferenceItem;
import app.cache.CacheHelper;
import app.grn.receipt.DrawerActivity;
import app.util.ConfigEntry;

/** Completing a GRN (photos, signature, Send), its submission, and GRNs on hold. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GrnCompleteTest extends GrnScreens {

    /** Accepts the items with the numbers (all when none), types the SDN and goes on with Next. */
    static CompleteGrnActivity complete(final GrnOrderItemListActivity items, String sdn, String... numbers) throws Exception {
        // With no numbers the accept-all toggle is clicked once, so every item is accepted.
        // Otherwise each listed item's accept-all button is tapped, found by the text of its
        // item-number field.
        if (numbers.length == 0) items.listFragment.acceptAllToggle.performClick();
        for (String number : numbers) tap(items, R.id.grn_order_item_number, number, R.id.grn_order_item_accept_all_button);
        items.listFragment.supplierReferenceField.setText(sdn);
        items.findViewById(R.id.grn_order_items_next).performClick();
        // Next starts the completion screen only after its checks run, so the test waits until a
        // start is recorded before following it.
        AppRunner.waitFor(() -> shadowOf(items).peekNextStartedActivity() != null);
        return (CompleteGrnActivity) AppRunner.follow(items);
    }

    /** Taps Add photo and plays the camera app: it writes a black picture to the offered uri. */
    static GrnPhoto takePhoto(final CompleteGrnActivity complete, int width, int height) throws Exception {
        complete.findViewById(R.id.grn_complete_add_photo).performClick();
        Intent camera = started(complete);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera's part: the JPEG goes through the content resolver to the `EXTRA_OUTPUT` uri
        // the screen offered, so the screen reads back exactly the place it named.
        OutputStream out = complete.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The size is read before the camera returns. The wait then sees exactly one new photo,
        // and `get(count)` is the one just appended after the screen has processed it.
        final int count = complete.grnActions.photos.size();
        returnFrom(complete, camera, null);
        AppRunner.waitFor(() -> complete.grnActions.photos.size() == count + 1);
        return complete.grnActions.photos.get(count);
    }

    /** Taps the signature pad and answers it with a drawn PNG. */
    static String sign(CompleteGrnActivity complete) throws Exception {
        complete.findViewById(R.id.grn_complete_signature).performClick();
        // `nanoTime` gives each signature its own name, so a second `sign` in one test cannot
        // overwrite the first. `mkdirs` creates the signatures folder when it is absent.
        File file = new File(complete.getFilesDir(), "signatures/signature" + System.nanoTime() + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(200, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The pending request is answered with the file's path, which the screen then keeps as its
        // signature.
        answer(complete, -12, file.getPath());
        return file.getPath();
    }

    /**
     * Days are counted from today and keep the current time of day. `Calendar.add` rolls over
     * month ends, so an offset of -2 on March 1st gives February 27th or 28th.
     */
    static Date day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return calendar.getTime();
    }

    /** Picks the delivery date, days from today, in the date dialog. */
    static void pickDate(CompleteGrnActivity complete, int offset) {
        complete.findViewById(R.id.grn_complete_pick_delivery_date).performClick();
        // The dialog's answer is a date with a literal midnight time, formatted in `Locale.US` so
        // the digits stay ASCII whatever the default locale is; an offset of -2 gives two days ago
        // followed by `T00:00:00`.
        answer(complete, -5, new SimpleDateFormat("yyyy-MM-dd'T'00:00:00", Locale.US).format(day(offset)));
    }

    @Test
    public void completionScreenTakesTheSdnTheDatePhotosNotesAndTheSignature() throws Exception {
        // The trailing arguments are configuration key/value pairs. A maximum of one photo per GRN
        // is what later hides Add photo.
        final CompleteGrnActivity complete = complete(openReceipt("C1001", "PO100001", "GRNPHOTOMAXNUMBERPERGRN", "1"), "");
        GrnCompleteFragment form = complete.completeFragment;
        // A scanned SDN already used with this supplier (G000501) is flagged.
        scan(complete, "DN-44821");
        assertEquals("DN-44821", form.sdnView.getText().toString());
        // The duplicate check ends in a toast, not in the scan call itself, so the test waits for
        // the toast text.
        AppRunner.waitFor(() -> complete.getString(R.string.alert_duplicate_sdn_msg).equals(ShadowToast.getTextOfLatestToast()));
        // Tomorrow is refused with an alert. Once it is dismissed, two days ago is accepted and
        // shown in the device's short date format.
        pickDate(complete, 1);
        assertEquals(complete.getString(R.string.alert_date_in_future_msg), alert(complete));
        answer(complete, -7, "OK");
        pickDate(complete, -2);
        assertEquals(DateFormat.getDateFormat(complete).format(day(-2)), form.deliveryDateView.getText().toString());

        // The photo is resized to GRNPHOTOMAXWIDTH / HEIGHT (1600) and stamped in white at its bottom.
        GrnPhoto photo = takePhoto(complete, 3200, 2000);
        // A 3200 by 2000 picture is halved to fit 1600 wide, which keeps the aspect ratio: 2000 /
        // 2 = 1000 high.
        Bitmap stamped = BitmapFactory.decodeFile(photo.path);
        assertEquals(1600, stamped.getWidth());
        assertEquals(1000, stamped.getHeight());
        // The low byte of an ARGB pixel is blue. Values above 200 count as bright, which is enough
        // to find white on the black source. Rows 900 to 999 are sampled every fourth row across
        // the left half, against the single row at 500.
        int bottom = 0, middle = 0;
        for (int x = 0; x < 800; x++) {
            for (int y = 900; y < 1000; y += 4) bottom += (stamped.getPixel(x, y) & 0xff) > 200 ? 1 : 0;
            middle += (stamped.getPixel(x, 500) & 0xff) > 200 ? 1 : 0;
        }
        // Stamp pixels must appear in the bottom band while the middle row stays dark, which shows
        // the stamp sits only at the bottom.
        assertTrue(bottom > 0 && middle == 0);
        assertTrue(AppRunner.texts(complete).contains("Photos: 1 (maximum 1)"));
        // With the single allowed photo taken, Add photo is hidden but still holds its space.
        assertEquals(View.INVISIBLE, complete.findViewById(R.id.grn_complete_add_photo).getVisibility());
        View thumbnail = ((RecyclerView) complete.findViewById(R.id.grn_complete_photos)).getChildAt(0).findViewById(R.id.photo_item);
        thumbnail.performClick();
        final ImageViewerActivity<?, ?> viewer = (ImageViewerActivity<?, ?>) AppRunner.follow(complete);
        // The viewer loads its image asynchronously, so the test waits until the drawable is a
        // decoded bitmap.
        AppRunner.waitFor(() -> viewer.imageView.getDrawable() instanceof GlideBitmapDrawable);
        // A long press asks to remove the photo, and confirming deletes its file and drops the
        // count back to 0.
        thumbnail.performLongClick();
        assertEquals(complete.getString(R.string.alert_remove_photo_msg), alert(complete));
        answer(complete, -7, "OK");
        assertFalse(new File(photo.path).exists());
        assertTrue(AppRunner.texts(complete).contains("Photos: 0 (maximum 1)"));

        type(complete, R.id.grn_complete_notes, "Left at the gate");
        type(complete, R.id.grn_complete_unordered_goods, "2 pallets");
        String signature = sign(complete);
        assertTrue(form.hasSignature);
        assertEquals(signature, complete.grnActions.signature.path);
        // The asserts come after leaving the screen, which is the point where the notes and
        // unordered goods are read into `grnActions`.
        complete.onBackPressed();
        assertEquals("Left at the gate", complete.grnActions.notes);
        assertEquals("2 pallets", complete.grnActions.unorderedGoods);
    }

    /**
     * Returns the newest history row, since `_id` is ordered descending. The columns are `_id`,
     * `grn_number`, `error_message` and `on_hold`, by index. The caller closes the cursor. On an
     * empty table `moveToFirst` fails and the reads after it throw.
     */
    private static Cursor history(Activity activity) {
        Cursor row = CacheHelper.getInstance(activity).db.rawQuery(
                "SELECT _id, grn_number, error_message, on_hold FROM GRN_History ORDER BY _id DESC", null);
        row.moveToFirst();
        return row;
    }

    /**
     * The key is matched as a substring of each document's keys array as JSON text. The result is
     * true only when exactly two submitted documents carry it, one photo and one signature in
     * these tests.
     */
    private boolean filed(String key) throws Exception {
        int filed = 0;
        for (JSONObject document : server.rows("documents")) {
            filed += document.optBoolean("submitted") && document.getJSONArray("keys").toString().contains(key) ? 1 : 0;
        }
        return filed == 2;
    }

    @Test
    public void submissionStoresTheGrnNumberUploadsPhotoAndSignatureAndUpdatesTheOrder() throws Exception {
        // Only item 1 is accepted, with the SDN DN-5001.
        final CompleteGrnActivity complete = complete(openReceipt("C1001", "PO100001"), "DN-5001", "1");
        takePhoto(complete, 800, 600);
        sign(complete);
        complete.findViewById(R.id.grn_complete_send).performClick();
        AppRunner.waitFor(() -> shadowOf(complete).peekNextStartedActivity() != null);
        // The toast is read after the next screen has started, by which time Send has finished its
        // local work.
        assertEquals(complete.getString(R.string.alert_receipt_completed_msg), ShadowToast.getTextOfLatestToast());

        AppRunner.waitFor(() -> server.find("grnHeaders", 1, "G000504") != null);
        JSONObject grn = server.find("grnHeaders", 1, "G000504");
        assertEquals("DN-5001", grn.getString("pgh_supref"));
        assertEquals(1, grn.getJSONArray("lineItems").length());
        AppRunner.waitFor(() -> filed("G000504"));
        Cursor row = history(complete);
        assertEquals("G000504", row.getString(1));
        row.close();
        // No photo rows stay in the cache after submission.
        assertEquals(0, DatabaseUtils.queryNumEntries(CacheHelper.getInstance(complete).db, "GRN_Photos"));
        // The cement was received in full: it leaves the cached order, the other two items stay.
        assertEquals(2, DatabaseUtils.queryNumEntries(CacheHelper.getInstance(complete).db, "Purchase_Orders_Items",
                "order_number='PO100001' AND item_number<>'1'"));
        // Both counts are 2, so no row for item 1 remains while the other two items are kept.
        assertEquals(2, DatabaseUtils.queryNumEntries(CacheHelper.getInstance(complete).db, "Purchase_Orders_Items",
                "order_number='PO100001'"));
    }

    @Test
    public void aGrnTheServerRefusesKeepsItsErrorAndItsDocumentsGoWithItsReference() throws Exception {
        final CompleteGrnActivity complete = complete(openReceipt("C1001", "PO100001"), "DN-5002");
        // The order becomes unavailable on the server after the screen opened, so Send reaches the
        // server and is refused there.
        server.put("purchaseOrders", server.find("purchaseOrders", 1, "PO100001").put("available", false));
        takePhoto(complete, 800, 600);
        sign(complete);
        complete.findViewById(R.id.grn_complete_send).performClick();
        // With no GRN number issued, the two documents are waited for under the key `m1x_ref`.
        AppRunner.waitFor(() -> filed("m1x_ref"));
        Cursor row = history(complete);
        // The message is passed as the assertion text, so a failure shows what the server said.
        assertTrue(row.getString(2), row.getString(2).contains("not available"));
        assertTrue(row.isNull(1) || row.getString(1).isEmpty());
        row.close();
        // Every item was received: the order left the cache.
        assertEquals(0, DatabaseUtils.queryNumEntries(CacheHelper.getInstance(complete).db, "Purchase_Orders",
                "order_number='PO100001'"));
    }

    @Test
    public void sendChecksPhotosSdnDateOrderDateAndSignatureInOrderThenTheDuplicates() throws Exception {
        // The configuration requires photos (at least one) and leaves the delivery date unset. The
        // SDN is a single space.
        final CompleteGrnActivity complete = complete(openReceipt("C1001", "PO100001", "GRNPHOTOMANDATORY", "Y",
                "GRNPHOTOMINNUMBERPERGRN", "1", "GRNNODEFAULTDELIVERYDATE", "Y"), " ");
        View send = complete.findViewById(R.id.grn_complete_send);
        // Entry 0 is a placeholder, because the photo message carries a count and is written out
        // below. After each alert the loop fixes that failure, so the next Send stops at the next
        // check. At check 5 the SDN and date match G000501, an error. A day earlier gives only a
        // warning at 6, which is cancelled. At 7, with PO/GRNDUPTK set, the same day warns again,
        // and OK lets the GRN go.
        int[] checks = {0, R.string.alert_invalid_sdn_msg, R.string.alert_delivery_date_not_set_msg,
                R.string.alert_delivery_date_before_order_date_msg, R.string.alert_blank_signature_msg,
                R.string.duplicate_grn_error_msg, R.string.duplicate_grn_warning_msg, R.string.duplicate_grn_warning_msg};
        for (int check = 0; check < checks.length; check++) {
            send.performClick();
            final String message = check == 0 ? "At least 1 photo(s) must be taken for this GRN." : complete.getString(checks[check]);
            AppRunner.waitFor(() -> message.equals(alert(complete)));
            // Only check 6 is cancelled, so only there does Send stop without submitting.
            answer(complete, -7, check == 6 ? "CANCEL" : "OK");
            if (check == 0) takePhoto(complete, 640, 480);
            if (check == 1) complete.completeFragment.sdnView.setText("DN-44821");
            if (check == 2) pickDate(complete, -20);  // before the order's date (10 days ago)
            if (check == 3) pickDate(complete, -5);   // the day of G000501 with this SDN
            if (check == 4) sign(complete);
            if (check == 5) pickDate(complete, -1);   // another day: only asks
            if (check == 6) {                         // with PO/GRNDUPTK the same day asks too
                complete.app.configMap.put("PO/GRNDUPTK", new ConfigEntry("Y", Collections.<String, String>emptyMap()));
                pickDate(complete, -5);
                // The cancelled warning sent nothing to the server.
                assertNull(server.find("grnHeaders", 1, "G000504"));
            }
        }
        AppRunner.waitFor(() -> server.find("grnHeaders", 1, "G000504") != null);
    }

    /**
     * Counts the held rows in the GRN history.
     */
    private static long held(Activity activity) {
        return DatabaseUtils.queryNumEntries(CacheHelper.getInstance(activity).db, "GRN_History", "on_hold=1");
    }

    /** Chooses On hold in the drawer (from another screen it opens the main screen for it). */
    private static Activity openOnHold(Activity activity) throws Exception {
        DrawerActivity drawer = (DrawerActivity) activity;
        // The drawer entry is found by equality with a `PreferenceItem` built from the same name,
        // then selected by its index. The screen is returned only once the held SDN is listed.
        drawer.drawerController.selectItem(drawer.drawerController.menuItems.indexOf(new PreferenceItem("OnHoldGrnsFragment")));
        final Activity main = AppRunner.follow(activity);
        AppRunner.waitFor(() -> AppRunner.texts(main).contains("DN-HOLD"));
        return main;
    }

    /**
     * Leaves the place-on-hold confirmation open, so a caller can change the server before
     * answering it.
     */
    private static GrnOrderItemListActivity holdFromTheList(GrnOrderItemListActivity items) throws Exception {
        items.listFragment.supplierReferenceField.setText("DN-HOLD");
        shadowOf(items).clickMenuItem(R.id.menu_onhold);
        assertEquals(items.getString(R.string.place_on_hold), alert(items));
        return items;
    }

    @Test
    public void aGrnPutOnHoldIsListedResumedWithItsQuantitiesAndDeletedWithItsFiles() throws Exception {
        final GrnOrderItemListActivity items = openReceipt("C1001", "PO100001");
        // Only item 1 is accepted before holding.
        tap(items, R.id.grn_order_item_number, "1", R.id.grn_order_item_accept_all_button);
        answer(holdFromTheList(items), -7, "OK");
        AppRunner.waitFor(() -> held(items) == 1);
        final Activity main = openOnHold(AppRunner.follow(items));
        tap(main, R.id.on_hold_receipt_number, "DN-HOLD", R.id.on_hold_grn_item);
        AppRunner.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        final GrnOrderItemListActivity resumed = (GrnOrderItemListActivity) AppRunner.follow(main);
        assertTrue(resumed.fromOnHold);
        // Resuming restores each item's delivered quantity: 40 for the accepted item and 0 for the
        // next one.
        assertEquals(40, resumed.listFragment.actions.grnItems.get(0).quantityDelivered, 0);
        assertEquals(0, resumed.listFragment.actions.grnItems.get(1).quantityDelivered, 0);
        assertEquals("DN-HOLD", resumed.listFragment.supplierReferenceField.getText().toString());

        // Held again from the completion screen, with a signature.
        final CompleteGrnActivity complete = complete(resumed, "DN-HOLD", "3");
        String signature = sign(complete);
        shadowOf(complete).clickMenuItem(R.id.menu_onhold);
        answer(complete, -7, "OK");
        AppRunner.waitFor(() -> held(complete) == 1);
        Activity again = openOnHold(AppRunner.follow(complete));
        // The held row's delete button asks for confirmation, and confirming removes the row.
        tap(again, R.id.on_hold_receipt_number, "DN-HOLD", R.id.grn_delete);
        assertEquals(again.getString(R.string.delete_receipt_confirmation), alert(again));
        answer(again, -7, "OK");
        AppRunner.waitFor(() -> held(complete) == 0);
        // The same background task deletes the files after the rows.
        AppRunner.waitFor(() -> !new File(signature).exists());
    }

    @Test
    public void aHeldGrnWhoseOrderIsNoLongerAvailableIsOfferedForDeletion() throws Exception {
        final GrnOrderItemListActivity items = holdFromTheList(openReceipt("C1001", "PO100001"));
        // Meanwhile the office puts the order on hold: the order screen's sync marks it unavailable.
        server.put("purchaseOrders", server.find("purchaseOrders", 1, "PO100001").put("available", false));
        // The hold is confirmed only after the server change, so the order is still valid when the
        // row is stored.
        answer(items, -7, "OK");
        AppRunner.waitFor(() -> held(items) == 1);
        Activity orders = AppRunner.follow(items);
        // The sync on the orders screen marks the cached order unavailable, and the held GRN then
        // meets that flag.
        AppRunner.waitFor(() -> DatabaseUtils.queryNumEntries(CacheHelper.getInstance(items).db, "Purchase_Orders",
                "order_number='PO100001' AND unavailable=1") == 1);
        Activity main = openOnHold(orders);
        // Opening a held GRN whose order is unavailable gives an alert, and confirming it deletes
        // the held row.
        tap(main, R.id.on_hold_receipt_number, "DN-HOLD", R.id.on_hold_grn_item);
        assertEquals(main.getString(R.string.po_is_not_available), alert(main));
        answer(main, -7, "OK");
        AppRunner.waitFor(() -> held(items) == 0);
    }
}
