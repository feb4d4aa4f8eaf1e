/*
 * Checks the main screen's header lists against the stub back end. The first test covers search,
 * the sort and filter panel, menu refresh, the card links and the other two drawer lists. The
 * second runs the geocoding job by hand and checks the distances and the directions intent. The
 * third stops the server to show that a failed refresh leaves the cached list working. A
 * Robolectric shadow replaces the device geocoder for every test in the class.
 */
package app.blanket.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.belroren.mgrn.activity.MainActivity;
import com.belroren.mgrn.activity.PurchaseOrdersActivity;
import com.belroren.mgrn.activity.PurchaseOrdersMaterialRequisitionsActivity;
import com.belroren.mgrn.service.GeocodingService;
import com.coinsglobal.poreceipts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import app.cache.CacheHelper;
import app.search.SearchPanel;

/** The drawer's header lists: synced, searched, sorted, filtered, refreshed; geocoded distances. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PurchaseOrderHeadersTest.DeviceGeocoder.class)
public class PurchaseOrderHeadersTest extends PoScreens {
    /** The device's geocoder finds nothing (Robolectric's waits for a service that never answers). */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            // An empty list rather than null or an exception: the address is simply not found.
            return new ArrayList<>();
        }
    }

    static void search(PurchaseOrderListFragment list, String text, String... codes) throws Exception {
        // false sets the text without submitting it, so the list must filter as the text changes.
        list.searchHelper.searchView.setQuery(text, false);
        await(list.adapter, "code", codes);
    }

    static View card(PurchaseOrderListFragment list, String code) {
        return row(list.cardsList, values(list.adapter, "code").indexOf(code));
    }

    @Test
    public void headerListsAreSyncedSearchedSortedFilteredAndRefreshed() throws Exception {
        MainActivity main = signIn();
        PurchaseOrderListFragment contracts = shown(main);
        // The cache already holds the four contracts of this header type right after sign-in,
        // before any list action.
        assertEquals(4, DatabaseUtils.queryNumEntries(CacheHelper.getInstance(main).db, "Purchase_Orders_Headers",
                "type=" + contracts.headerType.typeValue));

        // Search by name, code and address (town, post code); % and _ are plain characters.
        contracts.searchHelper.searchItem.expandActionView();
        search(contracts, "leeds", "C1001", "F2001");
        search(contracts, "wf1 3", "C1002");
        search(contracts, "harbour", "C1003");
        search(contracts, "f20", "F2001");
        // No codes means an empty list: if _ matched any one character, C1001, C1002 and C1003
        // would all be found.
        search(contracts, "c100_");
        search(contracts, "", "C1001", "C1002", "C1003", "F2001");

        // The panel: sort by name, then only the headers with purchase orders.
        SearchPanel panel = (SearchPanel) contracts.getChildFragmentManager().findFragmentByTag(SearchPanel.TAG);
        panel.sortSpinner.setSelection(2);
        await(contracts.adapter, "code", "F2001", "C1003", "C1002", "C1001");
        panel.availableOnlyBox.performClick();
        // The filter drops C1003 and keeps the name order.
        await(contracts.adapter, "code", "F2001", "C1002", "C1001");

        // Refresh from the menu brings the server's changes.
        server.put("contracts", server.find("contracts", 1, "C1002").put("job_num", "C1004"));
        // The altered copy put above becomes a new contract C1004 while C1002 stays, and F2001 is
        // deleted here.
        server.delete("contracts", 1, "F2001");
        contracts.searchHelper.searchItem.collapseActionView();
        // Collapsing the search clears the query and the panel's filter (C1003 is back). The list
        // still shows the cached F2001, not C1004, until the refresh.
        await(contracts.adapter, "code", "C1001", "C1002", "C1003", "F2001");
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        await(contracts.adapter, "code", "C1001", "C1002", "C1003", "C1004");

        // The links of a card (PO receipts: see PurchaseOrdersTest).
        card(contracts, "C1002").findViewById(R.id.requisitions_link).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PurchaseOrdersMaterialRequisitionsActivity.class.getName(), next.getComponent().getClassName());
        // The requisitions link starts the requisitions screen with the flag set and records C1002
        // as the selected header.
        assertTrue(next.getBooleanExtra("isMaterialRequisition", false));
        assertEquals("C1002", contracts.application.getSelectedPurchaseOrderHeader().code);

        // Stock locations and overhead departments: their own lists, whose cards lead to the orders.
        main.drawerController.selectItem(1);
        await(shown(main).adapter, "code", "MAIN", "WH2");
        main.drawerController.selectItem(2);
        PurchaseOrderListFragment overheads = shown(main);
        await(overheads.adapter, "code", "ADMIN", "IT");
        // Overhead cards hide the requisitions link but keep the PO receipts link.
        assertEquals(View.GONE, card(overheads, "ADMIN").findViewById(R.id.requisitions_link).getVisibility());
        card(overheads, "ADMIN").findViewById(R.id.po_receipts_link).performClick();
        assertEquals(PurchaseOrdersActivity.class.getName(), started(main));
    }

    @Test
    public void distancesComeFromTheGeocodedAddressesAndOpenDirections() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(53.7950);
        here.setLongitude(-1.5474);
        // The fix is stamped with the current time and set before sign-in, so it is already there
        // when the main screen starts.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MainActivity main = signIn();
        PurchaseOrderListFragment contracts = shown(main);

        // The header sync enqueued the geocoding job: run it as the job scheduler would.
        JobScheduler scheduler = (JobScheduler) main.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(scheduler.getPendingJob(1003));
        // onHandleWork is called directly with the header type, kco and domain the job would
        // carry. The geocoder shadow finds nothing, and C1003 is left with no latitude.
        Robolectric.buildService(GeocodingService.class).create().get().onHandleWork(new Intent()
                .putExtra("type", contracts.headerType.typeValue).putExtra("kco", 1).putExtra("domain", "demo.belroren.test"));
        assertEquals(1, DatabaseUtils.queryNumEntries(CacheHelper.getInstance(main).db, "Purchase_Orders_Headers",
                "code='C1003' AND latitude ISNULL"));

        // Nearest first (the default sort), the one without a place last; the stored place is the target.
        await(contracts.adapter, "code", "C1001", "F2001", "C1002", "C1003");
        View distance = card(contracts, "C1001").findViewById(R.id.distance);
        // From 53.7950,-1.5474 to 53.7907,-1.5531 is about 0.48 km north-south and 0.38 km
        // east-west (longitude scaled by cos 53.8°). That makes about 0.61 km, or 0.38 miles,
        // which is expected as 0.4.
        assertEquals("0.4 miles away", text(card(contracts, "C1001"), R.id.distance));
        // The header without a place gets INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, card(contracts, "C1003").findViewById(R.id.distance).getVisibility());
        distance.performClick();
        // The directions intent carries the device fix as saddr and the stored coordinates as
        // daddr, not the address text.
        assertEquals("http://maps.google.com/maps?saddr=53.795,-1.5474&daddr=53.7907,-1.5531",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void aFailedRefreshKeepsTheCachedListUsable() throws Exception {
        MainActivity main = signIn();
        PurchaseOrderListFragment contracts = shown(main);
        server.stop();
        // With the server stopped the refresh fails. The error dialog must appear and be closed,
        // and the loading flag must be back to false.
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        dialog(main, -3);
        assertFalse(contracts.swipeHelper.loading);

        // The list still answers its search.
        contracts.searchHelper.searchItem.expandActionView();
        // The search still runs against the cached headers.
        search(contracts, "leeds", "C1001", "F2001");
    }
}
