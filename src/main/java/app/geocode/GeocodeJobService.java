/*
 * Geocodes address rows supplied by a subclass and writes each row's coordinates back into the
 * Purchase_Orders_Headers table. onHandleWork copies the intent extras into fields, then, unless
 * LifecycleGuard reports cancellation, reads each cursor row, joins its address lines and
 * postcode, passes the result to CommonUtils.putGeocodedLocation and updates the row by its _id.
 * Subclasses provide the rows through queryLocations and get the outcome through notifyResult.
 * onCreate and onDestroy attach and detach LifecycleGuard.
 */
package app.geocode;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import android.support.v4.app.JobIntentService;

import app.auth.ui.LifecycleGuard;
import app.log.AppLogger;
import app.util.CommonUtils;

import app.cache.CacheHelper;

/**
 * Service to geocode locations retrieved from a cursor job And update to database
 *
 */
public abstract class GeocodeJobService extends JobIntentService {
    /** Value of the "type" extra */
    public int serviceType = 0;
    /** Value of the "kco" extra */
    public int kcoValue = 0;
    /** Value of the "domain" extra */
    public String domain = "";

    @Override
    public void onHandleWork(Intent intent) {
        Context context = getApplicationContext();
        // With a null intent the fields keep their current values, which are 0, 0 and "" on a
        // fresh instance; a missing "domain" extra sets domain to null.
        if (intent != null) {
            // Retrieve intent data
            serviceType = intent.getIntExtra("type", 0);
            kcoValue = intent.getIntExtra("kco", 0);
            domain = intent.getStringExtra("domain");
        }

        try {
            // get locations to update
            if (!LifecycleGuard.isCancelled()) {
                AppLogger.init();
                int rowCount = 0;
                ColumnNames names = new ColumnNames("longitude", "latitude");
                Cursor fromCursor = queryLocations();
                if (fromCursor != null) {
                    int idColumnIndex = fromCursor.getColumnIndex("_id");
                    int addr1ColumnIndex = fromCursor.getColumnIndex("address1");
                    int addr2ColumnIndex = fromCursor.getColumnIndex("address2");
                    int addr3ColumnIndex = fromCursor.getColumnIndex("address3");
                    int addr4ColumnIndex = fromCursor.getColumnIndex("address4");
                    int postcodeColumnIndex = fromCursor.getColumnIndex("post_code");

                    String address;
                    String addrLine1;
                    String addrLine2;
                    String addrLine3;
                    String addrLine4;
                    String rowId;
                    String postcodeValue;
                    // One ContentValues instance is reused for every row, so each update writes
                    // whatever it holds after that row's geocoding call.
                    ContentValues values = new ContentValues();
                    // Cancellation is checked before each row, so rows already updated stay
                    // updated and are still counted.
                    while (fromCursor.moveToNext() && !LifecycleGuard.isCancelled()) {
                        // Retrieve required information from the cursor
                        rowId = fromCursor.getString(idColumnIndex);
                        addrLine1 = fromCursor.getString(addr1ColumnIndex);
                        addrLine2 = fromCursor.getString(addr2ColumnIndex);
                        addrLine3 = fromCursor.getString(addr3ColumnIndex);
                        addrLine4 = fromCursor.getString(addr4ColumnIndex);
                        postcodeValue = fromCursor.getString(postcodeColumnIndex);
                        // The postcode goes into the joined address and is also passed on its own
                        // to the geocoding call.
                        address = CommonUtils.joinNonEmpty(",", addrLine1, addrLine2, addrLine3, addrLine4, postcodeValue);

                        // Geocode the address and put the location into the values
                        CommonUtils.putGeocodedLocation(context, address, postcodeValue, values, names);

                        // Update the GPS information into Purchase Orders Headers table
                        CacheHelper.getInstance(getApplicationContext()).db
                                .update("Purchase_Orders_Headers", values, "_id=? ", new String[] { rowId });
                        rowCount++;
                    }
                    if (!fromCursor.isClosed()) {
                        fromCursor.close();
                    }

                    // Example: three rows processed gives rowCount 3 and notifyResult(true); an
                    // empty cursor, or a cancel before the first row, gives false.
                    boolean hasLocations = (rowCount != 0);
                    notifyResult(hasLocations);
                } else {
                    AppLogger.warn("GeocoderService", "Result of of getLocationsToUpdate is null");
                    notifyResult(false);
                }
            }
        } catch (final Exception error) {
            // Any exception from the query, cursor reads, geocoding or the update is logged and
            // swallowed here, and if it comes before notifyResult, that call is skipped.
            AppLogger.error("GeocoderService", "Fail to execute the service", error);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Paired with the detach call in onDestroy.
        LifecycleGuard.attach();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LifecycleGuard.detach();
    }

    /**
     * Queries locations .
     *
     * @return Cursor contains the locations
     */
    public abstract Cursor queryLocations();

    /**
     * Notify whether locations already stored or not
     *
     * @param hasLocations true if locations available otherwise false
     */
    public abstract void notifyResult(boolean hasLocations);


}
