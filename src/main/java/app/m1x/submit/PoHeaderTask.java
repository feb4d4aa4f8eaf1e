/*
 * Refreshes the locally stored purchase order headers of one type for a domain and company from a
 * pass-through response. Each subclass fixes the method name sent to the server and may override
 * usesWbs to read a WBS flag per header. syncPoHeaders parses every entry into a
 * PurchaseOrderHeader first, then replaces the stored set, and starts geocoding only when that
 * succeeded.
 */
package app.m1x.submit;

import android.content.Context;

import app.util.AppHelpers;

import app.cache.CacheHelper;

import com.belroren.mcommons.location.LocationService;
import com.belroren.mgrn.model.PurchaseOrderHeader;
import com.belroren.mgrn.model.PurchaseOrderHeaderType;
import com.belroren.mgrn.service.GeocodingService;

import app.network.model.http.HttpResponse;
import app.network.model.http.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PoHeaderTask extends BaseM1xTask {

    public final Context context;

    public PoHeaderTask(Context context, CacheHelper database, String domain, int companyId,
                        String method) {
        super(database, domain, companyId, "M1xPassThrough", method);
        this.context = context;
    }

    /**
     * The body carries only the company id, for example {"CID":42} for company 42.
     */
    public RequestBody buildCidRequest() {
        return new RequestBody("{\"CID\":" + companyId + "}");
    }

    public boolean syncPoHeaders(PurchaseOrderHeaderType headerType, HttpResponse response,
                                 String headerKey, String codeKey, String nameKey,
                                 String requestId) {
        boolean success = true;
        // The location service is started before parsing, whatever the outcome.
        LocationService.start(context);
        try {
            JSONObject jsonResponse = new JSONObject(response.body);
            JSONArray array = jsonResponse.optJSONArray(headerKey);
            if (array != null) {
                ArrayList<PurchaseOrderHeader> headers = new ArrayList<>(array.length());
                for (int index = 0; index < array.length(); index++) {
                    JSONObject object = array.getJSONObject(index);
                    String name = object.getString(nameKey);
                    String code = object.getString(codeKey);
                    boolean isPoAvailable = object.getBoolean("po_available");
                    boolean useWbs = usesWbs(object);
                    boolean isFmJob = object.optBoolean("fm_job", false);
                    boolean isHomeSafeJob = object.optBoolean("hs_job", false);
                    // fm_job wins over hs_job. Both true gives 1, only hs_job gives 2, and neither
                    // gives 0.
                    int contractType = isFmJob ? 1 : isHomeSafeJob ? 2 : 0;

                    // Each address key, post_code, po_available and the name and code keys are
                    // required. One missing key throws and the whole response counts as failed.
                    // The stored headers are kept in that case, since deletion only comes after
                    // the loop.
                    String address1 = object.getString("address1");
                    String address2 = object.getString("address2");
                    String address3 = object.getString("address3");
                    String address4 = object.getString("address4");
                    String postalCode = object.getString("post_code");

                    // An absent job_sctatend reads as an empty string, so only Y or y sets the
                    // flag.
                    boolean jobSectionAtTheEnd = object.optString("job_sctatend").equalsIgnoreCase("Y");
                    // costHeadSeries stays null when the key is absent or holds JSON null.
                    Integer costHeadSeries = object.has("job_chseries")
                            && !object.isNull("job_chseries") ? object.getInt("job_chseries") :
                            null;
                    PurchaseOrderHeader header = new PurchaseOrderHeader(headerType, name,
                            code, useWbs, isPoAvailable, address1, address2,
                            address3, address4, postalCode, 0.0, 0.0, 0.0, contractType, costHeadSeries,
                            jobSectionAtTheEnd);
                    headers.add(header);
                }
                database.deletePurchaseOrderHeaders(domain, companyId, headerType);
                // Old rows of this type are removed before the insert, so a failed insert leaves
                // none stored and reports false.
                if (database.insertPurchaseOrderHeaders(domain, companyId, headers) <= 0) {
                    success = false;
                }
            } else {
                // A missing array clears the stored headers and still counts as a success
                database.deletePurchaseOrderHeaders(domain, companyId, headerType);
            }
        } catch (JSONException ex) {
            success = false;
            AppHelpers.logResponseParseFailure(apiName, requestId, method, ex);
        }
        if (success) {
            GeocodingService.start(context, domain, companyId, headerType);
        }
        return success;
    }

    /**
     * Whether the header uses WBSs. Default for subclasses without WBSs: every header is stored with
     * useWbs false.
     */
    public boolean usesWbs(JSONObject object) throws JSONException {
        return false;
    }
}
