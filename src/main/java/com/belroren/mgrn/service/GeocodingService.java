/*
 * Queues geocoding work for cached purchase order headers of one domain, kco and header type, and
 * lets the GeocodeJobService base drive the job. This class supplies the query of headers that
 * still lack coordinates and sends a change notification on that type's header URI when new
 * coordinates were found. The query reads domain, kcoValue and serviceType from the base class,
 * and start passes those values in as intent extras.
 */
package com.belroren.mgrn.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import android.support.v4.app.JobIntentService;

import app.util.AppHelpers;

import app.geocode.GeocodeJobService;
import app.cache.CacheHelper;
import app.cache.HeaderColumns;
import app.log.AppLogger;

import com.belroren.mgrn.model.PurchaseOrderHeaderType;

public class GeocodingService extends GeocodeJobService {

    public static void start(Context context, String domain, int kco, PurchaseOrderHeaderType type) {
        int serviceType = type.typeValue;
        Intent intent = new Intent(context, GeocodingService.class);
        intent.putExtra("type", serviceType);
        intent.putExtra("kco", kco);
        intent.putExtra("domain", domain);
        // JobIntentService requires the same job id, here 1003, for every enqueue to this service
        // class.
        JobIntentService.enqueueWork(context, GeocodingService.class, 1003, intent);
    }


    @Override
    public Cursor queryLocations() {
        // Headers with any address part filled in but no coordinates yet
        String selection = "domain=? AND kco=? AND type=? AND (address1 NOTNULL AND address1 !='' OR address2 NOTNULL AND address2 !='' OR address3 NOTNULL AND address3 !='' OR address4 NOTNULL AND address4 !='' OR post_code NOTNULL AND post_code !='') AND (latitude ISNULL OR longitude ISNULL)";

        // The selection arguments follow the placeholder order: domain, kco, then type.
        return CacheHelper.getInstance(getApplicationContext()).db.query("Purchase_Orders_Headers", HeaderColumns.COLUMNS, selection, new String[]{domain, Integer.toString(kcoValue), Integer.toString(serviceType)}, null, null, null);
    }

    @Override
    public void notifyResult(boolean hasNewGeocode) {
        AppLogger.log();

        // Observers are notified only when at least one new geocode was produced.
        if (hasNewGeocode) {
            AppHelpers.notifyDataChanged(this, HeaderColumns.buildHeaderUri(serviceType));
        }
    }
}
