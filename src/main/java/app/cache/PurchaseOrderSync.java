/*
 * Keeps the local SQLite cache of purchase-order, GRN, cost, requisition and lookup data in step
 * with the server, and answers list queries from that cache. Incremental syncs read a stored stamp
 * with getLastUpdate or getKeyedLastUpdate and send it as an updatesSince or lastUpdate field.
 * They then apply the updated and deleted arrays, and store LogBuffer's response timestamp as the
 * new stamp only when the response applied. Screens read the rows back through the query methods,
 * which build LIKE patterns, filters and sort orders from a SearchCriteria. Queued submissions
 * come back through onRequestCompleted, which writes the server's numbers or errors onto history
 * and requisition rows, and purgeAgedData drops GRN headers older than the configured day count.
 */
package app.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.text.TextUtils;

import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;

import app.util.AppHelpers;

import app.util.CommonUtils;
import app.util.ConfigResult;
import app.util.ActionData;
import app.util.ApplicationModel;

import app.auth.ui.BaseApplication;
import app.grn.model.CodeDescription;
import app.grn.model.CostDimension;
import app.m1x.submit.BaseM1xTask;
import app.m1x.submit.DueDateTask;
import app.m1x.submit.GrnPayloadBuilder;
import app.m1x.submit.JobSectionPoTask;
import app.m1x.submit.OrderPoTask;
import app.m1x.submit.PoHeaderTask;
import app.m1x.submit.RequisitionSyncTask;
import app.m1x.submit.StockTransferPoTask;
import app.model.SearchCriteria;

import app.network.ApiRequest;
import app.network.LogBuffer;
import app.network.model.NetworkError;
import app.network.model.http.HttpResponse;
import app.network.model.http.RequestBody;

import com.coinsglobal.poreceipts.R;
import com.belroren.mcommons.location.LocationService;
import com.belroren.mcommons.model.User;
import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.model.CostCode;
import com.belroren.mgrn.model.CostHead;
import com.belroren.mgrn.model.PurchaseOrder;
import com.belroren.mgrn.model.PurchaseOrderHeaderType;
import com.belroren.mgrn.model.PurchaseOrderItem;
import com.belroren.mgrn.model.RejectionReason;
import com.belroren.mgrn.model.Wbs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.DateTimeParseException;

/**
 * Sync and query layer over CacheHelper for purchase-order data. Each sync method follows the same
 * shape: build a JSON body, send an ApiRequest, read the outcome from LogBuffer by requestId,
 * apply the response to the cache, then remove the LogBuffer entry. A successful request usually
 * gives TRUE. A failed request adds its NetworkError to the action data and usually leaves the
 * result null. Query methods return an open Cursor in the ConfigResult, and the caller must close
 * it.
 */
public class PurchaseOrderSync extends ApplicationModel<CacheHelper> {

    public static PurchaseOrderSync instance;

    /**
     * Service names registered with the base model by the constructor. Most sync methods send
     * through SERVICE_PASS_THROUGH, and onRequestCompleted handles only requests whose service is
     * SERVICE_MGRN.
     */
    public static final String SERVICE_MGRN = "mGRN";
    public static final String SERVICE_PASS_THROUGH = "M1xPassThrough";
    public static final String SERVICE_DOCUMENTS = "M1xDocuments";

    /**
     * Hands the three service names to ApplicationModel, then sets the inherited cache field from
     * CacheHelper.getInstance. The sync and query methods below reach SQLite through cache.db, so
     * the cache must be set before any of them runs.
     */
    public PurchaseOrderSync(MgrnApplication application, String serviceUrl) {
        super(new String[] {
                SERVICE_MGRN,
                SERVICE_DOCUMENTS,
                SERVICE_PASS_THROUGH,
        }, application, serviceUrl);
        cache = CacheHelper.getInstance(application);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Runs the base purge first. When a session user exists, it then deletes that company's GRN
     * headers whose stored delivery epoch day falls before today minus the configured day count.
     * With no session user only the base purge happens.
     */
    @Override
    public void purgeAgedData() {
        super.purgeAgedData();
        User user = application.getSessionUser();
        if (user != null) {
            int days = ((MgrnApplication) application).getConfigInt("POIGNOREGRNXDAYSOLD", null, 365);
            // Counts above 730 fall back to 365 rather than to 730: 731 becomes 365, while 730 or
            // 30 are kept as they are. syncGrnHeaders applies the same clamp when it asks the
            // server for headers.
            if (days > 730) {
                days = 365;
            }
            int kco = user.kco;
            // Epoch day before which GRN headers are dropped
            long oldestDeliveryDay = LocalDate.now().toEpochDay() - days;
            // Both deletes share one transaction, so they commit together. If either throws,
            // endTransaction in the finally block runs without setTransactionSuccessful and
            // neither delete is kept.
            cache.db.beginTransaction();
            try {
                // deliveryDate holds an epoch day, so the cutoff is a plain day count. With today
                // at epoch day 20000 and days 365 the cutoff is 19635: a header at 19634 is
                // removed and one at 19635 stays.
                cache.db.delete("GRN_Header", "kco=? AND deliveryDate<?",
                        new String[]{String.valueOf(kco), String.valueOf(oldestDeliveryDay)});
                // Headers with an empty grnNo are dropped for every company, whatever their date,
                // as part of the same purge.
                cache.db.delete("GRN_Header", "grnNo='' ", null);
                cache.db.setTransactionSuccessful();
            } finally {
                cache.db.endTransaction();
            }
        }
    }

    /**
     * Fetches the material requisitions of one company and job through poj008 and hands the
     * response to RequisitionSyncTask.saveRequisitions. The data is TRUE when the request
     * succeeded and saving reported success. It is FALSE when the session is inactive, the request
     * failed or saving failed, and a failed request also adds its NetworkError to the action data.
     */
    public ConfigResult syncMaterialRequisitions(int kco, String jobCode) {
        boolean success;
        final List<ActionData> actionDataList = new ArrayList<>();
        try {
            // With no active session this method answers FALSE, whereas most other syncs here
            // answer null.
            if (!application.isSessionActive()) {
                return new ConfigResult(Boolean.FALSE);
            }
            final String requestId = newRequestId();

            // The same task builds the request body and later parses and stores the response, so
            // both sides agree on the fields. user.domain comes from the user field, while kco is
            // the argument.
            final RequisitionSyncTask requisitionSyncTask = new RequisitionSyncTask(application, cache, user.domain, kco);
            final RequestBody requestBody = requisitionSyncTask.buildJobsRequest(kco, jobCode);

            final ApiRequest request = new ApiRequest(requestId, SERVICE_PASS_THROUGH, "poj008");
            // stayLoggedIn is set here as on the other PASS_THROUGH requests in this class.
            request.stayLoggedIn = true;
            request.content = requestBody;

            // The returned response carries the body, but success or failure is judged by
            // LogBuffer.isSuccessful with the same requestId. That is why the id is made before
            // the request is built.
            final HttpResponse response = request.execute();

            if (LogBuffer.isSuccessful(requestId)) {
                success = requisitionSyncTask.saveRequisitions(response, jobCode, requestId);
                // CONTENT_URI observers are told only when rows were saved. FETCH_URI is notified
                // after every successful request, whether or not saving worked.
                if (success) {
                    AppHelpers.notifyDataChanged(application, MaterialRequisitionColumns.CONTENT_URI);
                }
                AppHelpers.notifyDataChanged(application, MaterialRequisitionColumns.FETCH_URI);
            } else {
                NetworkError networkError = LogBuffer.getError(requestId);
                AppHelpers.logRequestFailure(SERVICE_PASS_THROUGH, "poj008", requestId, networkError);
                AppHelpers.addNetworkError(actionDataList, networkError);
                success = false;
            }
            // The LogBuffer entry is removed on both the success and the failure path, after
            // isSuccessful, getError or saveRequisitions have used it.
            LogBuffer.responses.remove(requestId);
        } catch (OutOfMemoryError e) {
            return new ConfigResult(new ActionData(e.toString()));
        }
        return new ConfigResult(Boolean.valueOf(success), actionDataList);
    }

    /**
     * Downloads standard cost heads changed since the stored stamp in slot 9 through jcu076. It
     * saves each updated head, deletes the listed removed heads and stores the new stamp, all in
     * one transaction. The data is TRUE after any successful request, and null when the session is
     * inactive or the request failed.
     */
    public ConfigResult processStandardCostHeads() {
        if (!application.isSessionActive()) {
            return new ConfigResult(null);
        }

        final List<ActionData> actionDataList = new ArrayList<>();
        final String requestId = newRequestId();

        int kco = user.kco;
        String domain = user.domain;

        // An empty stamp means no sync has been stored yet, so the lastUpdate field is left out of
        // the body and the whole list is requested.
        String lastUpdate = cache.getLastUpdate(domain, kco, 9);
        RequestBody requestBody;
        try {
            JSONObject json = new JSONObject();
            // CID carries the company as a number and CIDList the same company as a string.
            json.put("CID", kco);
            json.put("CIDList", String.valueOf(kco));
            if (!lastUpdate.isEmpty()) {
                json.put("lastUpdate", lastUpdate);
            }
            requestBody = new RequestBody(json.toString());
        } catch (JSONException e) {
            AppHelpers.logRequestBuildFailure(SERVICE_PASS_THROUGH, "jcu076", e);
            // If the body cannot be built, content stays null and the request is still executed.
            requestBody = null;
        }

        // Create and send the request
        final ApiRequest request = new ApiRequest(requestId, SERVICE_PASS_THROUGH, "jcu076");
        request.stayLoggedIn = true;
        request.content = requestBody;

        Boolean success = null;
        final HttpResponse response = request.execute();
        if (LogBuffer.isSuccessful(requestId)) {
            String timeStamp = LogBuffer.getTimestamp(requestId);
            try {
                JSONObject json = new JSONObject(response.body);
                // The transaction is opened only after the body parsed, so a body that is not JSON
                // leaves the cache untouched.
                cache.db.beginTransaction();
                try {
                    // Read updated cost heads
                    JSONArray jsonArray = json.optJSONArray("jc_stndcc");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject j = jsonArray.getJSONObject(i);
                            // CostHead reads its fields from each JSON entry and saveCostHead
                            // stores it. A non-object entry makes getJSONObject throw; that leaves
                            // the loop, rolls back through the finally block and lands in the
                            // outer catch.
                            CostHead costHead = new CostHead(j);
                            cache.saveCostHead(costHead);
                        }
                    }
                    // Remove deleted cost heads
                    JSONArray deletedCostHeads = json.optJSONArray("deljc_stndcc");
                    if (deletedCostHeads != null) {
                        for (int i = 0; i < deletedCostHeads.length(); i++) {
                            JSONObject j = deletedCostHeads.getJSONObject(i);
                            // The delete uses the kco of each deleted entry rather than the
                            // requesting company. optInt gives 0 when the field is missing, which
                            // then matches only rows stored with kco 0.
                            int entryKco = j.optInt("kco");
                            String code = CommonUtils.optString(j, "jsc_cc");
                            cache.db.delete("CostHeads", "kco=? AND code=?",
                                    new String[]{String.valueOf(entryKco), code});
                        }
                    }
                    // Writing the stamp inside the transaction ties it to the saved rows. If any
                    // step throws, the stamp rolls back too and the next call asks again from the
                    // older stamp.
                    cache.setLastUpdate(domain, kco, 9, timeStamp);
                    cache.db.setTransactionSuccessful();
                } finally {
                    cache.db.endTransaction();
                }
            } catch (JSONException e) {
                AppHelpers.logResponseParseFailure(SERVICE_PASS_THROUGH, requestId, "jcu076", e);
            }
            // TRUE here means the request succeeded. A parse failure is only logged, so the caller
            // still sees TRUE.
            success = true;
        } else {
            final NetworkError networkError = LogBuffer.getError(requestId);
            AppHelpers.logRequestFailure(SERVICE_PASS_THROUGH, "jcu076", requestId, networkError);
            AppHelpers.addNetworkError(actionDataList, networkError);
            success = null;
        }
        LogBuffer.responses.remove(requestId);
        return new ConfigResult(success, actionDataList);
    }

    /**
     * Downloads GRN headers for the user field's company through POJ014, limited by the configured
     * day count and to changes since the keyed stamp in slot 10 under the key GRN_Header. Updated
     * headers are upserted one by one and deleted ones removed. The stamp advances only when the
     * whole response parsed.
     */
    public ConfigResult syncGrnHeaders() {
        if (!application.isSessionActive()) {
            return new ConfigResult(null);
        }

        final List<ActionData> actionDataList = new ArrayList<>();
        final String requestId = newRequestId();

        // The local cast shadows the inherited application field so getConfigInt can be called on
        // MgrnApplication.
        final MgrnApplication application = (MgrnApplication) this.application;
        final int kco = user.kco;
        final String domain = user.domain;

        String lastUpdate = cache.getKeyedLastUpdate(domain, kco, 10, "GRN_Header");
        RequestBody requestBody;
        try {
            JSONObject json = new JSONObject();
            json.put("CID", kco);
            // Same clamp as in purgeAgedData. 1000 is sent as 365.
            int days = application.getConfigInt("POIGNOREGRNXDAYSOLD", null, 365);
            if (days > 730) {
                days = 365;
            }
            // The server is asked to skip GRNs older than the same day count that purgeAgedData
            // uses locally, so both sides use one window.
            json.put("ignoreGRNsOverXDaysOld", days);
            if (!lastUpdate.isEmpty()) {
                json.put("updatesSince", lastUpdate);
            }

            requestBody = new RequestBody(json.toString());
        } catch (JSONException e) {
            AppHelpers.logRequestBuildFailure(SERVICE_PASS_THROUGH, "POJ014", e);
            requestBody = null;
        }

        // Create and send the request
        final ApiRequest request = new ApiRequest(requestId, SERVICE_PASS_THROUGH, "POJ014");
        request.stayLoggedIn = true;
        request.content = requestBody;

        Boolean success = null;
        final HttpResponse response = request.execute();
        if (LogBuffer.isSuccessful(requestId)) {
            String timeStamp = LogBuffer.getTimestamp(requestId);
            // saved starts true and is cleared only by a parse failure. The header inserts here do
            // not report a count the way saveWbs or savePurchaseOrders do.
            boolean saved = true;
            try {
                JSONObject json = new JSONObject(response.body);
                JSONArray array = json.optJSONArray("updated");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject j = array.getJSONObject(i);
                        // getString throws when a field is missing, which abandons the remaining
                        // entries. Headers already inserted stay, since each was committed in its
                        // own transaction, but the stamp is not advanced.
                        final String grnNo = j.getString("pgh_grnno");
                        final String supplierReference = j.getString("pgh_supref");
                        final String strDeliveryDate = j.getString("pgh_deldate");
                        long deliveryDate;
                        // An empty or unparseable delivery date gets the same reference value that
                        // purgeAgedData subtracts the day count from. Such a header is
                        // therefore aged from the sync run.
                        if (!TextUtils.isEmpty(strDeliveryDate)) {
                            try {
                                // The pattern must match the whole text, so only a plain
                                // yyyy-MM-dd value parses. A value with a time part or another
                                // layout falls to the catch and gets today's epoch day.
                                LocalDate date = LocalDate.parse(strDeliveryDate, DateTimeFormatter
                                        .ofPattern("yyyy-MM-dd"));
                                deliveryDate = date.toEpochDay();
                            } catch (DateTimeParseException ex) {
                                deliveryDate = LocalDate.now().toEpochDay();
                            }
                        } else {
                            deliveryDate = LocalDate.now().toEpochDay();
                        }

                        final String accountNumber = j.getString("avm_num");

                        // Both an upper-case and a lower-case R suffix skip the entry. All the
                        // fields above are read first, so a skipped entry still needs every one of
                        // them.
                        if (grnNo.endsWith("R") || grnNo.endsWith("r")) {
                            // GRN numbers ending in R are not stored
                            continue;
                        }

                        // Each header gets its own short transaction, so an exception later in the
                        // response leaves earlier headers committed.
                        cache.db.beginTransaction();
                        try {
                            ContentValues values = new ContentValues();
                            values.put("kco", Integer.valueOf(kco));
                            values.put("grnNo", grnNo);
                            values.put("supplierReference", supplierReference);
                            values.put("deliveryDate", Long.valueOf(deliveryDate));
                            values.put("accountNumber", accountNumber);
                            // CONFLICT_REPLACE turns an insert that collides with a table
                            // constraint into a replacement of the old row, so a changed header
                            // overwrites its stored copy.
                            cache.db.insertWithOnConflict("GRN_Header", null, values,
                                    SQLiteDatabase.CONFLICT_REPLACE);
                            cache.db.setTransactionSuccessful();
                        } finally {
                            cache.db.endTransaction();
                        }
                    }
                }

                array = json.optJSONArray("deleted");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject j = array.getJSONObject(i);
                        final String grnNo = j.getString("pgh_grnno");
                        // Deleted headers are matched on company and number only. They are removed
                        // outside any transaction, one statement per entry.
                        cache.db.delete("GRN_Header", "kco=? AND grnNo=?", new String[] {
                                String.valueOf(kco),
                                grnNo
                        });
                    }
                }
            } catch (JSONException e) {
                AppHelpers.logResponseParseFailure(SERVICE_PASS_THROUGH, requestId, "POJ014", e);
                saved = false;
            }

            if (saved) {
                // The stamp moves forward only when no JSONException occurred. A partly applied
                // response is therefore fetched again from the old stamp on the next call.
                cache.setKeyedLastUpdate(domain, kco, 10, "GRN_Header", timeStamp);
            }

            // As in processStandardCostHeads, a successful request gives TRUE even when parsing
            // failed.
            success = true;
        } else {
            final NetworkError networkError = LogBuffer.getError(requestId);
            AppHelpers.logRequestFailure(SERVICE_PASS_THROUGH, "POJ014", requestId, networkError);
            AppHelpers.addNetworkError(actionDataList, networkError);
            success = null;
        }
        LogBuffer.responses.remove(requestId);
        return new ConfigResult(success, actionDataList);
    }

    /**
     * Replaces the stored cost codes of one job with the full list that jcj011 returns for the
     * given user's company. An empty jobNum sends nothing and yields null data with no action
     * data. Otherwise the result is TRUE after a successful request, and null after a failed one
     * or when the session is inactive.
     */
    public ConfigResult syncJobCostCodes(User user, String jobNum) {
        final List<ActionData> actionDataList = new ArrayList<>();
        if (!application.isSessionActive()) {
            return new ConfigResult(null);
        }

        Boolean success = null;

        final String requestId = newRequestId();
        String domain = user.domain;
        int kco = user.kco;
        RequestBody requestBody;
        if (!TextUtils.isEmpty(jobNum)) {
            // The stamp for slot 11 is kept per job number, so each job tracks its own last
            // download.
            String lastUpdate = cache.getKeyedLastUpdate(domain, kco, 11, jobNum);
            try {
                JSONObject json = new JSONObject();
                json.put("job_num", jobNum);
                json.put("kco", kco);
                // lastUpdate goes into the body even when it is the empty string, while most other
                // syncs here leave the field out when no stamp exists.
                json.put("lastUpdate", lastUpdate);
                requestBody = new RequestBody(json.toString());
            } catch (JSONException e) {
                AppHelpers.logRequestBuildFailure(SERVICE_PASS_THROUGH, "jcj011", e);
                requestBody = null;
            }
        } else {
            requestBody = null;
        }
        if (requestBody != null) {
            // Create and send the request
            final ApiRequest request = new ApiRequest(requestId, SERVICE_PASS_THROUGH, "jcj011");
            request.stayLoggedIn = true;
            request.content = requestBody;

            final HttpResponse response = request.execute();
            if (LogBuffer.isSuccessful(requestId)) {
                String timeStamp = LogBuffer.getTimestamp(requestId);
                boolean saved = true;
                try {
                    JSONObject json = new JSONObject(response.body);

                    // The transaction is opened before the delete, so a parse failure in the loop
                    // rolls back the delete as well. In that case the job keeps its previous
                    // codes.
                    cache.db.beginTransaction();
                    try {
                        // The response replaces all cost codes of the job
                        cache.db.delete("CostCodes", "kco=? AND job_num=?",
                                new String[]{String.valueOf(kco), jobNum});
                        JSONArray array = json.optJSONArray("CostCodes");
                        if (array != null) {
                            final int count = array.length();
                            List<CostCode> costCodes = new ArrayList<>(count);
                            for (int i = 0; i < count; i++) {
                                JSONObject j = array.getJSONObject(i);
                                String phase = j.getString("jph_phase");
                                String section = j.getString("jcs_section");
                                String activity = j.getString("jca_activity");
                                String costHead = j.getString("jsc_cc");
                                String costCode = j.getString("jcc_cc");
                                // This response has no validcat field. An empty string takes the
                                // category position that syncJobCostCodeChanges fills from
                                // validcat.
                                costCodes.add(new CostCode(jobNum, phase, costCode, costHead, section, activity, ""));
                            }
                            // All codes of the job are handed to saveCostCodes in one call, after
                            // the whole array parsed.
                            cache.saveCostCodes(kco, costCodes);
                        }
                        cache.db.setTransactionSuccessful();
                    } finally {
                        cache.db.endTransaction();
                    }
                } catch (JSONException e) {
                    AppHelpers.logResponseParseFailure(SERVICE_PASS_THROUGH, requestId, "jcj011", e);
                    saved = false;
                }

                if (saved) {
                    // The job's stamp advances only after the replacement committed without a
                    // parse failure.
                    cache.setKeyedLastUpdate(domain, kco, 11, jobNum, timeStamp);
                }
                success = true;
            } else {
                final NetworkError networkError = LogBuffer.getError(requestId);
                AppHelpers.logRequestFailure(SERVICE_PASS_THROUGH, "jcj011", requestId, networkError);
                AppHelpers.addNetworkError(actionDataList, networkError);
                success = null;
            }
            LogBuffer.responses.remove(requestId);
        }
        // When jobNum is empty or the body could not be built, the data is null and no network
        // error is added to the action data.
        return new ConfigResult(success, actionDataList);
    }

    /**
     * Reads the cached cost codes of one company and job into a map keyed by head, section and
     * activity, and closes the cursor before returning. The data is the map, empty when no rows
     * match.
     */
    public ConfigResult loadCostCodeMap(int kco, String jobNum) {
        final SimpleArrayMap<CostCode.Key, CostCode> map = new ArrayMap<>();
        final Cursor cursor = cache.db.query("CostCodes",
                JobCostColumns.COLUMNS,
                "kco=? AND job_num=?",
                new String[]{String.valueOf(kco), jobNum}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                CostCode item = new CostCode(cursor);
                // Rows that share head, section and activity collapse to one entry, the one read
                // last. For example, two rows that differ only in phase leave just the second in
                // the map.
                map.put(new CostCode.Key(item.head, item.section,
                        item.activity), item);
            }
        } finally {
            cache.closeCursor(cursor);
        }
        return new ConfigResult(map);
    }

    /**
     * Applies incremental cost code changes for one job through jcu074. Updated codes are saved
     * with their validcat category and deleted ones removed by phase and cost code, inside one
     * transaction; then the keyed stamp in slot 4 for the job advances. The data is null for an
     * empty jobNum, an inactive session or a failed request, and TRUE otherwise.
     */
    public ConfigResult syncJobCostCodeChanges(User user, String jobNum) {
        final List<ActionData> actionDataList = new ArrayList<>();
        if (!application.isSessionActive()) {
            return new ConfigResult(null);
        }

        Boolean success = null;

        final String requestId = newRequestId();
        String domain = user.domain;
        int kco = user.kco;
        RequestBody requestBody;
        if (!TextUtils.isEmpty(jobNum)) {
            // Slot 4 is keyed per job, separately from the slot 11 stamp that syncJobCostCodes
            // keeps for full downloads of the same job.
            String lastUpdate = cache.getKeyedLastUpdate(domain, kco, 4, jobNum);
            try {
                JSONObject json = new JSONObject();
                JSONArray jobs = new JSONArray();

                // The body lists jobs as an array even for one job: Jobs holds a single object
                // with job_num and kco, next to the lastUpdate stamp.
                JSONObject jobCode = new JSONObject();
                jobCode.put("job_num", jobNum);
                jobCode.put("kco", kco);
                jobs.put(jobCode);
                json.put("Jobs", jobs);
                json.put("lastUpdate", lastUpdate);
                requestBody = new RequestBody(json.toString());
            } catch (JSONException e) {
                AppHelpers.logRequestBuildFailure(SERVICE_PASS_THROUGH, "jcu074", e);
                requestBody = null;
            }
        } else {
            requestBody = null;
        }
        if (requestBody != null) {
            // Create and send the request
            final ApiRequest request = new ApiRequest(requestId, SERVICE_PASS_THROUGH, "jcu074");
            request.stayLoggedIn = true;
            request.content = requestBody;

            final HttpResponse response = request.execute();
            if (LogBuffer.isSuccessful(requestId)) {
                String timeStamp = LogBuffer.getTimestamp(requestId);
                boolean saved = true;
                try {
                    JSONObject json = new JSONObject(response.body);

                    cache.db.beginTransaction();
                    try {
                        JSONArray array = json.optJSONArray("jc_costcode");
                        if (array != null) {
                            final int count = array.length();
                            List<CostCode> costCodes = new ArrayList<>(count);
                            for (int i = 0; i < count; i++) {
                                JSONObject j = array.getJSONObject(i);
                                String phase = j.getString("jph_phase");
                                String section = j.getString("jcs_section");
                                String activity = j.getString("jca_activity");
                                String costHead = j.getString("jsc_cc");
                                String costCode = j.getString("jcc_cc");
                                String validCategory = j.getString("validcat");
                                costCodes.add(new CostCode(jobNum, phase, costCode, costHead, section, activity, validCategory));
                            }
                            cache.saveCostCodes(kco, costCodes);
                        }
                        // Deletions are matched on company, job, phase and cost code, so the same
                        // cost code under another phase stays.
                        JSONArray deleted = json.optJSONArray("delcostcode");
                        if (deleted != null) {
                            final int count = deleted.length();
                            for (int i = 0; i < count; i++) {
                                JSONObject j = deleted.getJSONObject(i);
                                String phase = j.getString("jph_phase");
                                String code = j.getString("jcc_cc");
                                String where = "kco=? AND job_num=? AND phase=? AND cost_code=?";
                                String[] selectionArgs = new String[]{String.valueOf(kco), jobNum, phase, code};
                                // Each deletion is its own statement but runs within the
                                // surrounding transaction, so a parse failure rolls back saved and
                                // deleted codes together.
                                cache.db.delete("CostCodes", where, selectionArgs);
                            }
                        }
                        cache.db.setTransactionSuccessful();
                    } finally {
                        cache.db.endTransaction();
                    }
                } catch (JSONException e) {
                    AppHelpers.logResponseParseFailure(SERVICE_PASS_THROUGH, requestId, "jcu074", e);
                    saved = false;
                }

                if (saved) {
                    // The stamp is stored outside the transaction, after it committed.
                    cache.setKeyedLastUpdate(domain, kco, 4, jobNum, timeStamp);
                }
                success = true;
            } else {
                final NetworkError networkError = LogBuffer.getError(requestId);
                AppHelpers.logRequestFailure(SERVICE_PASS_THROUGH, "jcu074", requestId, networkError);
                AppHelpers.addNetworkError(actionDataList, networkError);
                success = null;
            }
            LogBuffer.responses.remove(requestId);
        }
        return new ConfigResult(success, actionDataList);
    }

    /**
     * Loads contract headers through jcj008 with JobSectionPoTask, which builds the body and
     * stores the response. When forceSync is set and contract headers are already cached, the
     * request is skipped and TRUE is returned. Otherwise the data is TRUE after a successful
     * request, or null after a failed one with the error added.
     */
    public ConfigResult syncContracts(User user, boolean forceSync) {
        if (!application.isSessionActive()) {
            return new ConfigResult(null);
        }

        final List<ActionData> actionDataList = new ArrayList<>();
        Boolean sync = null;

        boolean hasHeaders = cache.hasPurchaseOrderHeaders(user.domain, user.kco, PurchaseOrderHeaderType.CONTRACT);

        // Only the pair of forceSync true with cached headers skips the network. forceSync false
        // always sends a request, and forceSync true with no cached headers sends one as well.
        if (forceSync && hasHeaders) {
            sync = true;
        } else {
            final String requestId = newRequestId();

            final PoHeaderTask task = new JobSectionPoTask(application, cache, user.kco, user.domain);
            final RequestBody requestBody = task.buildCidRequest();

            // Create and send the request
            final ApiRequest request = new ApiRequest(requestId, SERVICE_PASS_THROUGH, "jcj008");
            request.stayLoggedIn = true;
            request.content = requestBody;

            final HttpResponse response = request.execute();
            if (LogBuffer.isSuccessful(requestId)) {
                // The response array Jobs is read with job_num as code and job_name as name. The
                // task also receives the requestId.
                task.syncPoHeaders(PurchaseOrderHeaderType.CONTRACT, response, "Jobs", "job_num", "job_name", requestId);
                // Observers of the contract header URI are told once the headers have been handed
                // to the task.
                AppHelpers.notifyDataChanged(application, HeaderColumns.buildHeaderUri(PurchaseOrderHeaderType.CONTRACT.typeValue));
                sync = true;
            } else {
                final NetworkError networkError = LogBuffer.getError(requestId);
                AppHelpers.logRequestFailure(SERVICE_PASS_THROUGH, "jcj008", requestId, networkError);
                AppHelpers.addNetworkError(actionDataList, networkError);
            }
            // This sits inside the else branch, so the LogBuffer entry is removed only when a
            // request was actually sent.
            LogBuffer.responses.remove(requestId);
        }
        return new ConfigResult(sync, actionDataList);
    }

    /**
     * Follows the same flow as syncContracts, but for overhead departments. It sends poj003
     * through OrderPoTask and reads the OverheadDepartments array with pov_code and pov_name. It
     * is skipped with TRUE when forceSync is set and headers are cached.
     */
    public ConfigResult syncOverheadDepartments(User user, boolean forceSync) {
        final List<ActionData> actionDataList = new ArrayList<>();
        Boolean sync = null;

        boolean hasHeaders = cache.hasPurchaseOrderHeaders(user.domain, user.kco, PurchaseOrderHeaderType.OVERHEAD_DEPARTMENT);

        if (forceSync && hasHeaders) {
            sync = true;
        } else {
            final String requestId = newRequestId();

            // OrderPoTask takes domain before kco, the reverse of JobSectionPoTask's argument
            // order.
            final PoHeaderTask task = new OrderPoTask(application, cache, user.domain, user.kco);
            final RequestBody requestBody = task.buildCidRequest();

            // Create and send the request
            final ApiRequest request = new ApiRequest(requestId, SERVICE_PASS_THROUGH, "poj003");
            request.stayLoggedIn = true;
            request.content = requestBody;

            final HttpResponse response = request.execute();
            if (LogBuffer.isSuccessful(requestId)) {
                task.syncPoHeaders(PurchaseOrderHeaderType.OVERHEAD_DEPARTMENT, response, "OverheadDepartments", "pov_code", "pov_name", requestId);
                AppHelpers.notifyDataChanged(application, HeaderColumns.buildHeaderUri(PurchaseOrderHeaderType.OVERHEAD_DEPARTMENT.typeValue));
                sync = true;
            } else {
                final NetworkError networkError = LogBuffer.getError(requestId);
                AppHelpers.logRequestFailure(SERVICE_PASS_THROUGH, "poj003", requestId, networkError);
                AppHelpers.addNetworkError(actionDataList, networkError);
            }
            LogBuffer.responses.remove(requestId);
        }
        return new ConfigResult(sync, actionDataList);
    }

    /**
     * Follows the same flow for stock locations. It sends stj001 through StockTransferPoTask and
     * reads Locations with stl_code and stl_name. It is skipped with TRUE when forceSync is set
     * and stock location headers are cached.
     */
    public ConfigResult syncStockLocations(User user, boolean forceSync) {
        final List<ActionData> actionDataList = new ArrayList<>();
        Boolean sync = null;

        boolean hasHeaders = cache.hasPurchaseOrderHeaders(user.domain, user.kco, PurchaseOrderHeaderType.STOCK_LOCATION);

        if (forceSync && hasHeaders) {
            sync = true;
        } else {
            final String requestId = newRequestId();

            final PoHeaderTask task = new StockTransferPoTask(application, cache, user.domain, user.kco);
            final RequestBody requestBody = task.buildCidRequest();

            // Create and send the request
            final ApiRequest request = new ApiRequest(requestId, SERVICE_PASS_THROUGH, "stj001");
            request.stayLoggedIn = true;
            request.content = requestBody;

            final HttpResponse response = request.execute();
            if (LogBuffer.isSuccessful(requestId)) {
                task.syncPoHeaders(PurchaseOrderHeaderType.STOCK_LOCATION, response, "Locations", "stl_code", "stl_name", requestId);
                AppHelpers.notifyDataChanged(application, HeaderColumns.buildHeaderUri(PurchaseOrderHeaderType.STOCK_LOCATION.typeValue));
                sync = true;
            } else {
                final NetworkError networkError = LogBuffer.getError(requestId);
                AppHelpers.logRequestFailure(SERVICE_PASS_THROUGH, "stj001", requestId, networkError);
                AppHelpers.addNetworkError(actionDataList, networkError);
            }
            LogBuffer.responses.remove(requestId);
        }
        return new ConfigResult(sync, actionDataList);
    }

    /**
     * Downloads Wbs entries for one job through jcj009, saving updated ones and deleting removed
     * ones, then stamps slot 1 for every job number the response mentioned. The data is null for
     * an inactive session, an empty jobNum or a failed request, and TRUE after a successful
     * request.
     */
    public ConfigResult syncWbs(User user, String jobNum) {
        if (!application.isSessionActive()) {
            return new ConfigResult(null);
        }

        final List<ActionData> actionDataList = new ArrayList<>();
        final String requestId = newRequestId();

        Boolean success = null;

        String domain = user.domain;
        int kco = user.kco;

        RequestBody requestBody;
        if (!TextUtils.isEmpty(jobNum)) {
            // The stamp is read for the requested job, but it is written later under the job
            // numbers found in the response.
            String lastUpdate = cache.getKeyedLastUpdate(domain, kco, 1, jobNum);
            try {
                JSONObject json = new JSONObject();
                json.put("CID", kco);
                JSONArray jobs = new JSONArray();
                JSONObject j = new JSONObject();
                j.put("job_num", jobNum);
                jobs.put(j);
                json.put("Jobs", jobs);
                if (!lastUpdate.isEmpty()) {
                    json.put("updatesSince", lastUpdate);
                }
                requestBody = new RequestBody(json.toString());
            } catch (JSONException e) {
                AppHelpers.logRequestBuildFailure(SERVICE_PASS_THROUGH, "jcj009", e);
                requestBody = null;
            }
        } else {
            requestBody = null;
        }
        if (requestBody != null) {
            // Create and send the request
            final ApiRequest request = new ApiRequest(requestId, SERVICE_PASS_THROUGH, "jcj009");
            request.stayLoggedIn = true;
            request.content = requestBody;

            final HttpResponse response = request.execute();
            if (LogBuffer.isSuccessful(requestId)) {
                String timeStamp = LogBuffer.getTimestamp(requestId);
                // Collects job numbers from both the updated and the deleted array. A response
                // that lists neither leaves the set empty, so no stamp is written and the next
                // call sends the same updatesSince value.
                final Set<String> jobNums = new HashSet<>();
                boolean saved = true;
                try {
                    JSONObject json = new JSONObject(response.body);

                    JSONArray array = json.optJSONArray("updated");
                    if (array != null) {
                        final int count = array.length();
                        List<Wbs> wbsList = new ArrayList<>(count);

                        for (int i = 0; i < count; i++) {
                            JSONObject j = array.getJSONObject(i);
                            String code = j.getString("jwb_code");
                            String name = j.getString("jwb_desc");
                            String phase = j.getString("jph_phase");
                            String jobNumber = j.getString("job_num");
                            String section = j.getString("jcs_section");
                            String activity = j.getString("jca_activity");
                            Wbs wbs = new Wbs(code, name, phase,
                                    jobNumber, section, activity);
                            wbsList.add(wbs);
                            jobNums.add(jobNumber);
                        }
                        if (count > 0) {
                            // When saveWbs reports zero or fewer saved rows, the response is
                            // marked unsaved. The stamps then stay, and the next call fetches the
                            // same changes.
                            if (cache.saveWbs(domain, kco, wbsList) <= 0) {
                                saved = false;
                            }
                        }
                    }
                    array = json.optJSONArray("deleted");
                    if (array != null) {
                        final int count = array.length();
                        List<Wbs> wbsList = new ArrayList<>(count);

                        for (int i = 0; i < count; i++) {
                            JSONObject j = array.getJSONObject(i);
                            String code = j.getString("jwb_code");
                            String jobNumber = j.getString("job_num");
                            // Deletions need only the code and the job number, so the other Wbs
                            // fields are filled with empty strings.
                            wbsList.add(new Wbs(code, "", "",
                                    jobNumber, "", ""));
                            jobNums.add(jobNumber);
                        }
                        if (count > 0) {
                            if (cache.deleteWbs(domain, kco, wbsList) <= 0) {
                                saved = false;
                            }
                        }
                    }
                } catch (JSONException e) {
                    AppHelpers.logResponseParseFailure(SERVICE_PASS_THROUGH, requestId, "jcj009", e);
                    saved = false;
                }

                if (saved) {
                    // Each job number seen gets the same server timestamp under slot 1.
                    for (String number : jobNums) {
                        cache.setKeyedLastUpdate(domain, kco, 1, number, timeStamp);
                    }
                }
                success = true;
            } else {
                final NetworkError networkError = LogBuffer.getError(requestId);
                AppHelpers.logRequestFailure(SERVICE_PASS_THROUGH, "jcj009", requestId, networkError);
                AppHelpers.addNetworkError(actionDataList, networkError);
                success = null;
            }
            LogBuffer.responses.remove(requestId);
        }
        return new ConfigResult(success, actionDataList);
    }

    /**
     * Returns the cached rejection reasons of the user's company as data, a list rather than a
     * Boolean. With forceSync and reasons already cached it only reads the cache. Otherwise it
     * fetches POGNOTES entries from M1xDomainService FetchCOTable, applies the new, updated and
     * deleted entries, and rereads the cache when all of them applied.
     */
    public ConfigResult syncRejectionReasons(User user, boolean forceSync) {
        ArrayList<RejectionReason> rejectionReasons = new ArrayList<>();
        final List<ActionData> actionDataList = new ArrayList<>();

        final String domain = user.domain;
        final int kco = user.kco;
        // queryNumEntries counts the matching rows. The reasons count as cached when at least one
        // row exists for this domain and company.
        final boolean hasReasons = DatabaseUtils.queryNumEntries(cache.db, "Rejection_Reasons", "domain=? AND kco=?",
                new String[]{domain, Integer.toString(kco)}) > 0;

        if (forceSync && hasReasons) {
            rejectionReasons = cache.getRejectionReasons(user.domain, user.kco);
        } else {
            final String requestId = newRequestId();

            final String type = "POGNOTES";
            // Slot 3 is keyed by the empty string, so one stamp covers all rejection reasons of
            // the company.
            final String lastUpdate = cache.getKeyedLastUpdate(domain, kco, 3, "");
            RequestBody requestBody;
            try {
                JSONObject json = new JSONObject();

                JSONArray types = new JSONArray();
                types.put(type);

                // cta_rtype is sent as an array holding the single type POGNOTES.
                json.put("cta_rtype", types);
                json.put("kco", kco);
                if (!lastUpdate.isEmpty()) {
                    json.put("updatesSince", lastUpdate);
                }
                requestBody = new RequestBody(json.toString());
            } catch (JSONException e) {
                AppHelpers.logRequestBuildFailure("M1xDomainService", "FetchCOTable", e);
                requestBody = null;
            }

            if (requestBody != null) {
                // Create and send the request
                final ApiRequest request = new ApiRequest(requestId, "M1xDomainService", "FetchCOTable");
                // This request goes to M1xDomainService rather than SERVICE_PASS_THROUGH, and it
                // does not set stayLoggedIn.
                request.content = requestBody;

                final HttpResponse response = request.execute();

                if (LogBuffer.isSuccessful(requestId)) {
                    String timeStamp = LogBuffer.getTimestamp(requestId);
                    boolean saved = true;
                    try {
                        JSONObject json = new JSONObject(response.body);

                        // New and updated entries both go through saveRejectionReasons as code and
                        // description pairs. A save reporting zero or fewer rows clears saved.
                        JSONArray array = json.optJSONArray("new");
                        if (array != null) {
                            final int count = array.length();
                            List<RejectionReason> items = new ArrayList<>(count);
                            for (int i = 0; i < count; i++) {
                                JSONObject j = array.getJSONObject(i);
                                String code = j.getString("cta_code");
                                String desc = j.getString("cta_desc");

                                items.add(new RejectionReason(code, desc));
                            }
                            if (count > 0) {
                                if (cache.saveRejectionReasons(domain, kco, items) <= 0) {
                                    saved = false;
                                }
                            }
                        }

                        array = json.optJSONArray("updated");
                        if (array != null) {
                            final int count = array.length();
                            List<RejectionReason> items = new ArrayList<>(count);
                            for (int i = 0; i < count; i++) {
                                JSONObject j = array.getJSONObject(i);
                                String code = j.getString("cta_code");
                                String desc = j.getString("cta_desc");

                                items.add(new RejectionReason(code, desc));
                            }
                            if (count > 0) {
                                if (cache.saveRejectionReasons(domain, kco, items) <= 0) {
                                    saved = false;
                                }
                            }
                        }

                        // Deleted entries carry only the code, and deleteRejectionReasons receives
                        // them in one list.
                        array = json.optJSONArray("deleted");
                        if (array != null) {
                            final int count = array.length();
                            List<RejectionReason> items = new ArrayList<>(count);
                            for (int i = 0; i < count; i++) {
                                JSONObject j = array.getJSONObject(i);
                                String code = j.getString("cta_code");
                                items.add(new RejectionReason(code));
                            }
                            if (count > 0) {
                                if (cache.deleteRejectionReasons(domain, kco, items) <= 0) {
                                    saved = false;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        AppHelpers.logResponseParseFailure("M1xDomainService", requestId, "FetchCOTable", e);
                        saved = false;
                    }

                    // Both the stamp and the reread depend on saved. A parse failure, or any save
                    // or delete that reports zero rows, therefore leaves the stamp in place and
                    // returns the empty list.
                    if (saved) {
                        cache.setKeyedLastUpdate(domain, kco, 3, "", timeStamp);
                    }
                    if (saved) {
                        rejectionReasons = cache.getRejectionReasons(user.domain, user.kco);
                    }
                } else {
                    final NetworkError networkError = LogBuffer.getError(requestId);
                    AppHelpers.logRequestFailure("M1xDomainService", "FetchCOTable", requestId, networkError);
                    AppHelpers.addNetworkError(actionDataList, networkError);
                }
                LogBuffer.responses.remove(requestId);
            }
        }

        // The data is the list itself. It stays empty when the request failed or nothing was read.
        return new ConfigResult(rejectionReasons, actionDataList);
    }

    /**
     * Reads every cached requisition priority into a list of CodeDescription and closes the cursor
     * before returning. No company filter applies, because syncRequisitionPriorities stores
     * priorities with only a code and a description.
     */
    public ConfigResult queryRequisitionPriorities() {
        final Cursor cursor = cache.db.query("RequisitionPriorities",
                RequisitionPriorityColumns.COLUMNS, null, null, null, null, null);
        List<CodeDescription> list = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                CodeDescription item = new CodeDescription(cursor);
                list.add(item);
            }
        } finally {
            cache.closeCursor(cursor);
        }
        return new ConfigResult(list);
    }

    /**
     * The MATERIAL requisition types of the session user's company, read fully like the
     * priorities.
     */
    public ConfigResult getRequisitionTypes() {
        // Rows are filtered to the user field's company and to type MATERIAL, the type that
        // syncRequisitionTypes requests, and ordered by code.
        final Cursor cursor = cache.db.query("RequsitionTypes", new String[]{"code", "description"},
                "kco=? AND type=?", new String[]{String.valueOf(user.kco), "MATERIAL"}, null, null, "code");
        ArrayList<CodeDescription> list = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                list.add(new CodeDescription(cursor));
            }
        } finally {
            cache.closeCursor(cursor);
        }
        return new ConfigResult(list);
    }

    /**
     * Downloads requisition priorities changed since the stamp in slot 6 through poj006 and
     * applies them in one transaction. The data reports whether any row changed. It is TRUE when
     * at least one insert or delete took effect, FALSE when the response changed nothing, and null
     * when the session is inactive or the request failed.
     */
    public ConfigResult syncRequisitionPriorities() {
        if (!application.isSessionActive()) {
            return new ConfigResult(null);
        }

        final List<ActionData> actionDataList = new ArrayList<>();
        final String requestId = newRequestId();

        Boolean success = null;

        String domain = user.domain;
        int kco = user.kco;
        String lastUpdate = cache.getLastUpdate(domain, kco, 6);
        RequestBody requestBody;
        try {
            JSONObject json = new JSONObject();
            // The body carries only updatesSince, and only when a stamp exists. With no stamp it
            // is an empty JSON object.
            if (!lastUpdate.isEmpty()) {
                json.put("updatesSince", lastUpdate);
            }
            requestBody = new RequestBody(json.toString());
        } catch (JSONException e) {
            AppHelpers.logRequestBuildFailure(SERVICE_PASS_THROUGH, "poj006", e);
            requestBody = null;
        }
        // Create and send the request
        final ApiRequest request = new ApiRequest(requestId, SERVICE_PASS_THROUGH, "poj006");
        request.stayLoggedIn = true;
        request.content = requestBody;

        final HttpResponse response = request.execute();
        if (LogBuffer.isSuccessful(requestId)) {
            String timeStamp = LogBuffer.getTimestamp(requestId);
            // Whether any priority was stored or removed
            boolean changed = false;
            try {
                JSONObject json = new JSONObject(response.body);

                cache.db.beginTransaction();
                try {
                    JSONArray array = json.optJSONArray("po_rprior");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject j = array.getJSONObject(i);
                            String code = CommonUtils.optString(j, "rpr_priorcd");
                            String description = CommonUtils.optString(j, "rpr_desc");
                            ContentValues values = new ContentValues();
                            values.put("code", code);
                            values.put("description", description);
                            // insertWithOnConflict returns the new row id, or -1 on error, so > -1
                            // counts any stored or replaced row. The |= keeps changed true once it
                            // is set.
                            changed |= cache.db.insertWithOnConflict("RequisitionPriorities", null, values,
                                    SQLiteDatabase.CONFLICT_REPLACE) > -1L;
                        }
                    }

                    JSONArray deleted = json.optJSONArray("delpo_rprior");
                    if (deleted != null) {
                        for (int i = 0; i < deleted.length(); i++) {
                            JSONObject j = deleted.getJSONObject(i);
                            String code = CommonUtils.optString(j, "rpr_priorcd");
                            // Deleted entries with an empty code are skipped, so they never match
                            // a row stored with an empty code.
                            if (!TextUtils.isEmpty(code)) {
                                // delete returns the number of removed rows, so a code that is not
                                // in the cache adds nothing to changed.
                                changed |= cache.db.delete("RequisitionPriorities",
                                        "code=?", new String[]{code}) > 0;
                            }
                        }

                    }
                    // The stamp is written inside the transaction, so on a parse failure it rolls
                    // back together with the rows.
                    cache.setLastUpdate(domain, kco, 6, timeStamp);
                    cache.db.setTransactionSuccessful();
                } finally {
                    cache.db.endTransaction();
                }
            } catch (JSONException e) {
                AppHelpers.logResponseParseFailure(SERVICE_PASS_THROUGH, requestId, "poj006", e);
            }

            // For example, a response with two updated priorities and no deletions gives TRUE. One
            // with empty arrays gives FALSE, even though the request succeeded.
            success = changed;
        } else {
            final NetworkError networkError = LogBuffer.getError(requestId);
            AppHelpers.logRequestFailure(SERVICE_PASS_THROUGH, "poj006", requestId, networkError);
            AppHelpers.addNetworkError(actionDataList, networkError);
            success = null;
        }
        LogBuffer.responses.remove(requestId);
        return new ConfigResult(success, actionDataList);
    }

    /**
     * Downloads all MATERIAL requisition types of the user field's company through poj013, with no
     * stamp, and replaces the stored ones. The data is TRUE after any successful request, and null
     * when the session is inactive or the request failed.
     */
    public ConfigResult syncRequisitionTypes() {
        if (!application.isSessionActive()) {
            return new ConfigResult(null);
        }

        final List<ActionData> actionDataList = new ArrayList<>();
        final String requestId = newRequestId();

        Boolean success = null;

        int kco = user.kco;
        RequestBody requestBody;
        try {
            JSONObject json = new JSONObject();
            json.put("CID", kco);
            json.put("tip_type", "MATERIAL");
            requestBody = new RequestBody(json.toString());
        } catch (JSONException e) {
            AppHelpers.logRequestBuildFailure(SERVICE_PASS_THROUGH, "poj013", e);
            requestBody = null;
        }
        // Create and send the request
        final ApiRequest request = new ApiRequest(requestId, SERVICE_PASS_THROUGH, "poj013");
        request.stayLoggedIn = true;
        request.content = requestBody;

        final HttpResponse response = request.execute();
        if (LogBuffer.isSuccessful(requestId)) {
            try {
                // The old types are deleted only after the body parsed as JSON, so a body that is
                // not JSON keeps them.
                JSONObject json = new JSONObject(response.body);

                // The response replaces all material requisition types of the company
                cache.db.delete("RequsitionTypes", "kco=? AND type=?  ", new String[]{String.valueOf(kco), "MATERIAL"});
                // The delete and each insert run without a surrounding transaction, so every
                // statement commits on its own.
                JSONArray array = json.optJSONArray("po_reqtype");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject j = array.getJSONObject(i);
                        // The stored kco and type come from each entry rather than from the
                        // request. An entry naming another company or type is stored under those
                        // values.
                        int typeKco = j.optInt("kco");
                        String type = CommonUtils.optString(j, "tip_type");
                        String code = CommonUtils.optString(j, "rqt_type");
                        String description = CommonUtils.optString(j, "rqt_desc");
                        // optBoolean gives false when rqt_allowmdim is missing, so allowMDim is
                        // stored as 1 only when the field is true.
                        int allowMDim = j.optBoolean("rqt_allowmdim") ? 1 : 0;
                        ContentValues values = new ContentValues();
                        values.put("kco", Integer.valueOf(typeKco));
                        values.put("type", type);
                        values.put("code", code);
                        values.put("description", description);
                        values.put("allowMDim", Integer.valueOf(allowMDim));
                        cache.db.insertWithOnConflict("RequsitionTypes", null, values,
                                SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
            } catch (JSONException e) {
                AppHelpers.logResponseParseFailure(SERVICE_PASS_THROUGH, requestId, "poj013", e);
            }
            success = true;
        } else {
            final NetworkError networkError = LogBuffer.getError(requestId);
            AppHelpers.logRequestFailure(SERVICE_PASS_THROUGH, "poj013", requestId, networkError);
            AppHelpers.addNetworkError(actionDataList, networkError);
            success = null;
        }
        LogBuffer.responses.remove(requestId);
        return new ConfigResult(success, actionDataList);
    }

    /**
     * Downloads MATERIAL commodity codes changed since the stamp in slot 7 through poj007. Updated
     * codes are saved and removed ones deleted, together with the stamp, in one transaction. The
     * data is TRUE after a successful request, and null when the session is inactive or the
     * request failed.
     */
    public ConfigResult syncCommodityCodes() {
        if (!application.isSessionActive()) {
            return new ConfigResult(null);
        }

        final List<ActionData> actionDataList = new ArrayList<>();
        final String requestId = newRequestId();

        Boolean success = null;

        String domain = user.domain;
        int kco = user.kco;
        String lastUpdate = cache.getLastUpdate(domain, kco, 7);
        RequestBody requestBody;
        try {
            JSONObject json = new JSONObject();
            if (!lastUpdate.isEmpty()) {
                json.put("updatesSince", lastUpdate);
            }
            json.put("tsv_type", "MATERIAL");
            json.put("CID", kco);
            requestBody = new RequestBody(json.toString());
        } catch (JSONException e) {
            AppHelpers.logRequestBuildFailure(SERVICE_PASS_THROUGH, "poj007", e);
            requestBody = null;
        }
        // Create and send the request
        final ApiRequest request = new ApiRequest(requestId, SERVICE_PASS_THROUGH, "poj007");
        request.stayLoggedIn = true;
        request.content = requestBody;

        final HttpResponse response = request.execute();
        if (LogBuffer.isSuccessful(requestId)) {
            String timeStamp = LogBuffer.getTimestamp(requestId);
            try {
                JSONObject json = new JSONObject(response.body);

                cache.db.beginTransaction();
                try {
                    JSONArray array = json.optJSONArray("ti_service");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject j = array.getJSONObject(i);
                            // CostDimension is built from the requesting company and each entry,
                            // then stored by saveCommodityCode.
                            CostDimension commodityCode = new CostDimension(kco, j);
                            cache.saveCommodityCode(commodityCode);
                        }
                    }

                    JSONArray deleted = json.optJSONArray("delti_service");
                    if (deleted != null) {
                        for (int i = 0; i < deleted.length(); i++) {
                            JSONObject j = deleted.getJSONObject(i);
                            String type = CommonUtils.optString(j, "tsv_type");
                            String code = CommonUtils.optString(j, "tsv_code");

                            // Deletions match the requesting company together with the type and
                            // code taken from each entry.
                            String where = "kco=?  AND type=? AND code=?";
                            String[] selectionArgs = new String[]{String.valueOf(kco), type, code};
                            cache.db.delete("CommodityCodes", where, selectionArgs);
                        }

                    }
                    // The stamp shares the transaction with the rows, so a parse failure leaves
                    // both unchanged.
                    cache.setLastUpdate(domain, kco, 7, timeStamp);
                    cache.db.setTransactionSuccessful();
                } finally {
                    cache.db.endTransaction();
                }
            } catch (JSONException e) {
                AppHelpers.logResponseParseFailure(SERVICE_PASS_THROUGH, requestId, "poj007", e);
            }

            success = true;
        } else {
            final NetworkError networkError = LogBuffer.getError(requestId);
            AppHelpers.logRequestFailure(SERVICE_PASS_THROUGH, "poj007", requestId, networkError);
            AppHelpers.addNetworkError(actionDataList, networkError);
            success = null;
        }
        LogBuffer.responses.remove(requestId);
        return new ConfigResult(success, actionDataList);
    }

    /**
     * Opens a cursor of material resources joined to their commodity codes for one company,
     * optionally narrowed by a search term on code or description. The caller owns the cursor and
     * must close it.
     */
    public ConfigResult queryMaterialResources(int kco, String searchTerm) {
        String selection = null;
        String[] selectionArgs = null;

        final Cursor cursor;
        if (TextUtils.isEmpty(searchTerm)) {
            // The kco placeholder sits in the join condition, which comes before the WHERE clause,
            // so it takes the first selection argument. With no search term it is the only
            // argument, and there is no WHERE clause.
            cursor = cache.db.query(
                    "MaterialResources INNER JOIN CommodityCodes ON CommodityCodes.kco=? AND CommodityCodes.type=MaterialResources.type AND CommodityCodes.code=MaterialResources.commodityCode",
                    MaterialResourceColumns.COLUMNS, selection, new String[]{String.valueOf(kco)}, null, null, null);
        } else {
            // Backslashes are doubled first, so the escapes added for % and _ are not doubled
            // again. For example, 5%_A becomes 5\%\_A, and then %5\%\_A% as the pattern.
            searchTerm = searchTerm.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
            searchTerm = "%" + searchTerm + "%";
            selection = "MaterialResources.kco=? AND (MaterialResources.code LIKE ? ESCAPE ? OR MaterialResources.description LIKE ? ESCAPE ?)";
            // The argument order follows the SQL text: kco for the join, kco for
            // MaterialResources.kco, then the pattern and escape character for code, and again for
            // description.
            selectionArgs = new String[]{
                    String.valueOf(kco),
                    String.valueOf(kco),
                    searchTerm, "\\",
                    searchTerm, "\\"
            };
            cursor = cache.db.query(
                    "MaterialResources INNER JOIN CommodityCodes ON CommodityCodes.kco=? AND CommodityCodes.type=MaterialResources.type AND CommodityCodes.code=MaterialResources.commodityCode",
                    MaterialResourceColumns.COLUMNS, selection, selectionArgs, null, null, null);
        }
        return new ConfigResult(cursor);
    }

    /**
     * Opens a cursor of cached headers of one type for the user's domain and company; without a
     * filter they are ordered by code. With a filter they are matched by LIKE on name, code,
     * address lines and post code, optionally restricted to available ones, and ordered by the
     * active sort keys. A distance key sorts by squared distance from the last known location. The
     * caller owns the cursor.
     */
    public ConfigResult queryPurchaseOrderHeaders(User user, PurchaseOrderHeaderType type, SearchCriteria filter) {
        final Cursor cursor;

        if (filter != null && !filter.isEmpty()) {
            // The location is read once, before the loop. When it is null, every distance key is
            // skipped.
            final Location location = LocationService.getLastKnownLocation(application);
            String domain = user.domain;
            int kco = user.kco;
            String sortOrder = null;
            String typeValue = Integer.toString(type.typeValue);
            String kcoValue = Integer.toString(kco);
            String searchText = filter.searchText;
            // Keys are joined in order, and the first key used, distance or not, starts the order
            // without a separator.
            for (SearchCriteria.SortKey sortKey : filter.getActiveSortKeys()) {
                String expression = sortKey.getExpression();
                if (sortKey.column.equals("distance")) {
                    if (location == null) {
                        continue;
                    }
                    double longitude = location.getLongitude();
                    double latitude = location.getLatitude();
                    // Longitude differences shrink with the cosine of the latitude
                    double cos;
                    // When the latitude is exactly 90.0 or 270.0, the factor becomes 1.0 instead
                    // of the square of that latitude's cosine.
                    if (latitude != 90.0 && latitude != 270.0) {
                        cos = Math.cos(Math.toRadians(latitude));
                    } else {
                        cos = 1.0;
                    }
                    // Squaring the cosine matches the squared longitude difference. At latitude 60
                    // the cosine is 0.5, so factor is 0.25, and a 2 degree longitude gap adds 4 ×
                    // 0.25 = 1 to the score, the same as a 1 degree latitude gap.
                    double factor = cos * cos;
                    // Locale.UK keeps a dot as the decimal separator, so the numbers read as SQL
                    // literals. The leading latitude ISNULL term is 0 for rows with a latitude and
                    // 1 without, which puts located rows first. DESC applies only to the distance
                    // term.
                    expression = String.format(Locale.UK,
                            " latitude ISNULL,(latitude - %1$f) * (latitude - %1$f) + (longitude - %2$f) * (longitude - %2$f) *  %3$f ",
                            Double.valueOf(latitude), Double.valueOf(longitude), Double.valueOf(factor))
                            + (sortKey.ascending ? "" : " DESC");
                    // After a distance key, further keys are joined with a bare comma; other keys
                    // use a comma and a space.
                    if (sortOrder != null) {
                        sortOrder = sortOrder + "," + expression;
                        continue;
                    }
                } else if (!TextUtils.isEmpty(sortOrder)) {
                    sortOrder = sortOrder + ", " + expression;
                    continue;
                }
                sortOrder = expression;
            }
            String availability = "";
            // availability is appended to the WHERE text, so only rows with po_available=1 remain.
            if (filter.availableOnly) {
                availability = " AND po_available=1 ";
            }
            // Without % or _ in the text no escaping is needed, so the pattern wraps the text as
            // is and no ESCAPE clause is used. For example, Main gives %Main% against all seven
            // columns.
            if (!searchText.contains("%") && !searchText.contains("_")) {
                String pattern = "%" + searchText + "%";
                cursor = cache.db.query("Purchase_Orders_Headers", HeaderColumns.COLUMNS,
                        "domain=? AND kco=? AND type=? AND ((name LIKE ?)  OR ( code LIKE ? )  OR ( address1 LIKE ? )  OR ( address2 LIKE ? )  OR ( address3 LIKE ? )  OR ( address4 LIKE ? )  OR ( post_code LIKE ? ) )"
                                + availability,
                        new String[]{domain, kcoValue, typeValue, pattern, pattern, pattern, pattern, pattern, pattern, pattern},
                        null, null, sortOrder);
            } else {
                // Otherwise the text is escaped as in queryMaterialResources, and each LIKE names
                // a backslash as its escape character. So 10% matches a literal 10% rather than
                // any text that starts with 10.
                String pattern = "%" + searchText.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
                cursor = cache.db.query("Purchase_Orders_Headers", HeaderColumns.COLUMNS,
                        "domain=? AND kco=? AND type=? AND ((name LIKE ? ESCAPE ?)  OR ( code LIKE ? ESCAPE ?)  OR ( address1 LIKE ? ESCAPE ?)  OR ( address2 LIKE ? ESCAPE ?)  OR ( address3 LIKE ? ESCAPE ?)  OR ( address4 LIKE ? ESCAPE ?)  OR ( post_code LIKE ? ESCAPE ?) )"
                                + availability,
                        new String[]{domain, kcoValue, typeValue, pattern, "\\", pattern, "\\", pattern, "\\", pattern, "\\",
                                pattern, "\\", pattern, "\\", pattern, "\\"},
                        null, null, sortOrder);
            }
        } else {
            String domain = user.domain;
            int kco = user.kco;
            // Without filter criteria the headers of the type are listed in code order, with no
            // text, availability or distance handling.
            cursor = cache.db.query("Purchase_Orders_Headers", HeaderColumns.COLUMNS, "domain=? AND kco=? AND type=?",
                    new String[]{domain, Integer.toString(kco), Integer.toString(type.typeValue)}, null, null, "code");
        }
        return new ConfigResult(cursor);
    }

    /**
     * Opens a cursor of cached orders under one header, from the order table that matches the
     * header type. With a filter, unavailable orders are dropped and a TODAY or OVERDUE filter
     * keeps orders with an item due in that window. Search text matches name, number, description
     * or attention, and the order comes from the group key and sort keys. Without a filter all the
     * header's orders come unsorted. The caller owns the cursor.
     */
    public ConfigResult queryPurchaseOrders(User user, PurchaseOrderHeaderType type, String headerCode, SearchCriteria filter) {

        String tableName = "Overhead_Departments_Purchase_Orders";
        final Cursor cursor;
        if (filter != null && !filter.isEmpty()) {
            String domain = user.domain;
            int kco = user.kco;
            // Stock locations and overhead departments have their own tables. Any other type reads
            // Contract_Purchase_Orders.
            if (type == PurchaseOrderHeaderType.STOCK_LOCATION) {
                tableName = "Stock_Locations_Purchase_Orders";
            } else if (type != PurchaseOrderHeaderType.OVERHEAD_DEPARTMENT) {
                tableName = "Contract_Purchase_Orders";
            }
            ArrayList<String> selectionArgs = new ArrayList<>(Arrays.asList(domain, Integer.toString(kco), headerCode));
            // today is the start of the current day and tomorrow the start of the next, both
            // compared as epoch milliseconds against due_date.
            Date today = CommonUtils.getDayStart(0);
            // The filter value under the empty key selects the date filter, and a missing value
            // counts as no date filter.
            String filterType = filter.getFilterValue("");
            if (filterType == null) {
                filterType = "";
            }
            String selection;
            String groupBy;
            if ("TODAY_FILTER_TYPE".equals(filterType)) {
                Date tomorrow = CommonUtils.getDayStart(1);
                // Joining items gives one row per matching item, so grouping by order collapses
                // them back to one row per order. For example, an order with three items due today
                // yields one row.
                tableName = tableName + " INNER JOIN Purchase_Orders_Items USING (domain, kco, order_number)";
                selectionArgs.add(String.valueOf(today.getTime()));
                selectionArgs.add(String.valueOf(tomorrow.getTime()));
                selection = "domain=? AND kco=? AND header_code=? AND unavailable=0 AND due_date>=? AND due_date<?";
                groupBy = "domain, kco, header_code, order_number";
            } else if ("OVERDUE_FILTER_TYPE".equals(filterType)) {
                tableName = tableName + " INNER JOIN Purchase_Orders_Items USING (domain, kco, order_number)";
                selectionArgs.add(String.valueOf(today.getTime()));
                // Overdue means an item due before the start of today, so an item due later today
                // is not overdue.
                selection = "domain=? AND kco=? AND header_code=? AND unavailable=0 AND due_date<? ";
                groupBy = "domain, kco, header_code, order_number";
            } else {
                selection = "domain=? AND kco=? AND header_code=? AND unavailable=0";
                groupBy = null;
            }
            String searchText = filter.searchText;
            if (searchText != null && !searchText.isEmpty()) {
                String pattern = "%" + searchText.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
                selection = selection
                        + " AND (order_name LIKE ? ESCAPE ? OR order_number LIKE ? ESCAPE ? OR order_description LIKE ? ESCAPE ? OR attention LIKE ? ESCAPE ?)";
                selectionArgs.addAll(Arrays.asList(new String[]{pattern, "\\", pattern, "\\", pattern, "\\", pattern, "\\"}));
            }
            SearchCriteria.SortKey groupKey = filter.groupKey;
            String sortOrder;
            // With a group key, orders sort first by the displayed label of their type letter, so
            // groups follow the words the user sees rather than the letters.
            if (!groupKey.isEmpty()) {
                // Sort by the displayed name of the order type
                BaseApplication applicationContext = (BaseApplication) cache.context.getApplicationContext();
                sortOrder = String.format("CASE %1$s WHEN 'M' THEN '%2$s' WHEN 'P' THEN '%3$s' WHEN 'O' THEN '%4$s' WHEN 'I' THEN '%5$s' ELSE %1$s END %6$s",
                        groupKey.column, cache.context.getString(R.string.purchase_order_type_material).replace("'", "''"),
                        applicationContext.getLabel("pc plant", R.string.plant),
                        cache.context.getString(R.string.purchase_order_type_overhead).replace("'", "''"),
                        applicationContext.getLabel("st stock", R.string.stock), groupKey.ascending ? "ASC" : "DESC");
            } else {
                sortOrder = null;
            }
            // Sort keys follow the group expression, separated by a comma and a space. With no
            // group key, the first sort key starts the order.
            for (SearchCriteria.SortKey key : filter.getActiveSortKeys()) {
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = key.getExpression();
                    continue;
                }
                sortOrder = sortOrder + ", " + key.getExpression();
            }
            // selectionArgs grows in the same order as the placeholders: domain, kco and header
            // code, then any day bounds, then four pattern and escape pairs.
            cursor = cache.db.query(tableName, PurchaseOrderColumns.COLUMNS, selection,
                    selectionArgs.toArray(new String[selectionArgs.size()]), groupBy, null, sortOrder);
        } else {
            String domain = user.domain;
            int kco = user.kco;
            // Without a filter the unavailable flag is not checked and no sort order is given.
            tableName = type == PurchaseOrderHeaderType.STOCK_LOCATION ? "Stock_Locations_Purchase_Orders"
                    : type == PurchaseOrderHeaderType.OVERHEAD_DEPARTMENT ? "Overhead_Departments_Purchase_Orders"
                    : "Contract_Purchase_Orders";
            cursor = cache.db.query(tableName, PurchaseOrderColumns.COLUMNS, "domain=? AND kco=? AND header_code=?",
                    new String[]{domain, Integer.toString(kco), headerCode}, null, null, null);
        }
        return new ConfigResult(cursor);
    }

    /**
     * Completes the queued submissions. A GRN's photos and signature are sent and its number
     * stored when it was accepted, its error stored when not; a requisition's number is stored when
     * it was accepted, and its submitting flag cleared either way.
     */
    @Override
    public void onRequestCompleted(ApiRequest request, HttpResponse response, NetworkError error) {
        // Completed requests of other services are ignored here.
        if (!SERVICE_MGRN.equals(request.service)) {
            return;
        }
        if ("SubmitGrn".equals(request.action)) {
            // -1 marks that no history row carries this request id as its transaction_id. The
            // method then returns without notifying anyone.
            long grnHistoryId = -1;
            final Cursor cursor = cache.db.query("GRN_History", new String[]{"_id"}, "transaction_id=?",
                    new String[]{request.requestId}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    grnHistoryId = cursor.getLong(0);
                }
            } finally {
                cache.closeCursor(cursor);
            }
            if (grnHistoryId == -1) {
                return;
            }
            // errorMessage starts from the network error and is replaced by the parse failure text
            // if finalizing the response throws. The history row therefore gets whichever problem
            // occurred.
            String errorMessage = error == null ? null : error.message;
            if (error == null) {
                try {
                    // finalizeGrnSubmission runs only for a request that came back without an
                    // error.
                    GrnPayloadBuilder.finalizeGrnSubmission(this, cache, request.kco, response, grnHistoryId);
                } catch (JSONException e) {
                    AppHelpers.logResponseParseFailure(SERVICE_MGRN, request.requestId, "SubmitGrn", e);
                    errorMessage = e.toString();
                }
            }
            // The history is saved with the message only on failure. The last argument comes from
            // isSubmitDocWithM1xRef on the application.
            if (errorMessage != null) {
                GrnPayloadBuilder.saveGrnHistory(this, cache, request.requestId, request.kco, grnHistoryId,
                        errorMessage, ((MgrnApplication) application).isSubmitDocWithM1xRef());
            }
            // Observers of submitted GRNs are told whether the submission succeeded or failed.
            AppHelpers.notifyDataChanged(application, SubmittedGrnColumns.CONTENT_URI);
        } else if ("SubmitRequisition".equals(request.action)) {
            if (error == null) {
                // The number the server gave goes on the same row, so the next poj008 sync updates it.
                try {
                    ContentValues values = new ContentValues();
                    // The queued message's key holds the requisition row id, the same value that
                    // clearSubmittingFlag parses.
                    values.put("req_no", new JSONObject(response.body).getString("rqh_reqno"));
                    cache.db.update("MaterialRequisitions", values, "MaterialRequisitions._id=?",
                            new String[]{cache.getQueuedMessage(request.requestId).key});
                } catch (JSONException e) {
                    AppHelpers.logResponseParseFailure(SERVICE_MGRN, request.requestId, "SubmitRequisition", e);
                }
            }
            // The flag is cleared for accepted and rejected submissions alike, and also when the
            // response could not be parsed.
            clearSubmittingFlag(request.requestId);
        }
    }

    /**
     * Sets isSubmitting to false on the requisition row whose id is the key of the queued message
     * with this id, then notifies requisition observers. The key must parse as a long, because
     * Long.parseLong throws NumberFormatException otherwise.
     */
    public final void clearSubmittingFlag(String messageId) {
        long requisitionId = Long.parseLong(cache.getQueuedMessage(messageId).key);
        ContentValues values = new ContentValues();
        values.put("isSubmitting", Boolean.FALSE);
        cache.db.update("MaterialRequisitions", values, "MaterialRequisitions._id=?",
                new String[]{String.valueOf(requisitionId)});
        AppHelpers.notifyDataChanged(application, MaterialRequisitionColumns.CONTENT_URI);
    }

    public ConfigResult queryMaterialRequisitions(String headerCode, SearchCriteria filter) {
        // Without filter criteria all requisitions of the header are returned, one row each, with
        // no sort order.
        if (filter.isEmpty()) {
            // The outer join keeps requisitions that have no undeleted lines. Grouping by
            // requisition id folds the joined lines into one row per requisition.
            Cursor cursor = cache.db.query(
                    "MaterialRequisitions LEFT OUTER JOIN MaterialRequisitionLines ON MaterialRequisitionLines.requisitionId=MaterialRequisitions._id AND MaterialRequisitionLines.deleted=0",
                    MaterialRequisitionColumns.COLUMNS, "MaterialRequisitions.poHeaderCode=?",
                    new String[]{headerCode},
                    "MaterialRequisitions._id", null, null);
            return new ConfigResult(cursor);
        } else {
            // userId comes from the user field and is used only by the MY_REQUISITIONS filter
            // below.
            final String userId = user.id;
            String selection = "MaterialRequisitions.poHeaderCode=?";
            ArrayList<String> selectionArgs = new ArrayList<>(Collections.singletonList(headerCode));
            String filterText = filter.searchText;

            if (!TextUtils.isEmpty(filterText)) {
                // Escaped as in queryMaterialResources, then matched against number, description
                // and raisedBy with a backslash as escape character.
                filterText = filterText.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
                filterText = "%" + filterText + "%";
                selection = "MaterialRequisitions.poHeaderCode=?"
                        + " AND (MaterialRequisitions.req_no LIKE ? ESCAPE ? OR MaterialRequisitions.description LIKE ? ESCAPE ? OR MaterialRequisitions.raisedBy LIKE ? ESCAPE ?)";
                selectionArgs.addAll(Arrays.asList(new String[]{filterText, "\\", filterText, "\\", filterText, "\\"}));
            }
            // The MY_REQUISITIONS_FILTER value under the raisedBy key restricts rows to those
            // raised by the user field's id.
            if ("MY_REQUISITIONS_FILTER".equals(filter.getFilterValue("MaterialRequisitions.raisedBy"))) {
                selection = selection + " AND MaterialRequisitions.raisedBy=?";
                selectionArgs.add(userId);
            }
            // Each non-empty extras key becomes an equality test joined by AND, and its value is
            // added as an argument in the same order. For example, keys status and type append AND
            // status=? AND type=?.
            if (filter.hasExtras()) {
                StringBuilder sb = new StringBuilder(selection).append(" AND ");
                Set<String> fields = filter.extras.keySet();
                if (!fields.isEmpty()) {
                    boolean first = true;
                    StringBuilder sb2 = new StringBuilder();
                    for (String field : fields) {
                        if (!TextUtils.isEmpty(field)) {
                            if (first) {
                                first = false;
                            } else {
                                sb2.append("=? AND ");
                            }
                            sb2.append(field);
                            selectionArgs.add(filter.extras.get(field));
                        }
                    }
                    sb2.append("=? ");
                    sb.append(sb2.toString());
                }
                selection = sb.toString();
            }

            String sortOrder = null;
            // Sort keys that are empty are skipped and the rest are joined by commas. The group
            // expression goes before them as a separate part.
            CharSequence[] sortParts = new CharSequence[2];
            sortParts[0] = filter.groupKey.getExpression();
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (SearchCriteria.SortKey key : filter.sortKeys) {
                if (!key.isEmpty()) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append(',');
                    }
                    sb.append(key.getExpression());
                }
            }
            sortParts[1] = sb.toString();
            sortOrder = CommonUtils.joinNonEmpty(", ", sortParts);

            Cursor cursor = cache.db.query(
                    "MaterialRequisitions LEFT OUTER JOIN MaterialRequisitionLines ON MaterialRequisitionLines.requisitionId=MaterialRequisitions._id AND MaterialRequisitionLines.deleted=0",
                    MaterialRequisitionColumns.COLUMNS, selection, selectionArgs.toArray(new String[selectionArgs.size()]),
                    "MaterialRequisitions._id", null, sortOrder);
            return new ConfigResult(cursor);
        }
    }

    /**
     * Syncs the orders of one header and then the blanket orders stored under the empty header
     * code, merging the action data of both. The combined data is TRUE only when the header sync
     * ran and returned TRUE and the blanket sync also returned TRUE.
     */
    public ConfigResult syncPurchaseOrdersWithBlanket(User user, PurchaseOrderHeaderType type, String headerCode, boolean forceSync) {
        final List<ActionData> actionDataList = new ArrayList<>();

        boolean success = false;

        // The header sync is skipped when it would repeat the blanket sync below, that is, for
        // type BLANKET with an empty header code.
        if (!(type == PurchaseOrderHeaderType.BLANKET && headerCode.equals(""))) {
            ConfigResult configResult = syncPurchaseOrders(user, type, headerCode, forceSync);
            actionDataList.addAll(configResult.getActionData());
            if (configResult.data != null) {
                success = (Boolean) configResult.data;
            }
        }
        ConfigResult configResult = syncPurchaseOrders(user, PurchaseOrderHeaderType.BLANKET, "", forceSync);
        if (success && configResult.data != null) {
            success = (Boolean) configResult.data;
        } else {
            success = false;
        }
        actionDataList.addAll(configResult.getActionData());

        return new ConfigResult(Boolean.valueOf(success), actionDataList);

    }

    /**
     * Downloads the orders of one header through poj004 when forceSync is off or no matching
     * orders are cached, and LogBuffer reports a connection. Updated orders are saved with their
     * items, deleted ones removed and listed unavailable ones marked; then the keyed stamp in slot
     * 2 advances. The data is TRUE after a successful request or when forceSync found cached
     * orders, and null otherwise. Order observers are notified in every case except an inactive
     * session.
     */
    public ConfigResult syncPurchaseOrders(User user, PurchaseOrderHeaderType type, String headerCode, boolean forceSync) {
        final List<ActionData> actionDataList = new ArrayList<>();
        if (!application.isSessionActive()) {
            return new ConfigResult(null);
        }

        Boolean success = null;

        // Check for stored orders of the header with one of the order types of the header type
        StringBuilder typeSelection = new StringBuilder();
        // Builds an OR of quoted type literals, one per order type. For example, order types A and
        // B give (type='A' OR type='B'). The values are written into the SQL text rather than
        // bound as arguments.
        typeSelection.append('(');
        for (int i = 0; i < type.orderTypes.length; i++) {
            if (i != 0) {
                typeSelection.append(" OR ");
            }
            typeSelection.append("type");
            typeSelection.append("=");
            typeSelection.append('\'');
            typeSelection.append(type.orderTypes[i]);
            typeSelection.append('\'');
        }
        String orderSelection = "domain=? AND kco=? AND header_code=? AND " + typeSelection.append(')').toString();
        // hasOrders is true when at least one cached order of the header has one of those types.
        boolean hasOrders = DatabaseUtils.queryNumEntries(cache.db, "Purchase_Orders", orderSelection,
                new String[]{user.domain, Integer.toString(user.kco), headerCode}) > 0L;

        // Same gate as the header syncs: only forceSync together with cached orders skips the
        // request.
        if (!forceSync || !hasOrders) {
            // With no connection reported, nothing is sent, so success stays null and no action
            // data is added.
            if (LogBuffer.isConnected()) {
                final String requestId = newRequestId();
                // The task supplies the database, domain and company id used for the stamp and the
                // saves below. It is built from this class's cache and the given user.
                final BaseM1xTask task = new DueDateTask(cache, user.domain, user.kco);

                // The stamp key joins the type's string form and the header code with a colon, so
                // each pair of type and header keeps its own stamp in slot 2.
                String lastUpdate = task.database.getKeyedLastUpdate(task.domain, task.companyId, 2, type + ":" + headerCode);
                RequestBody requestBody;
                try {
                    JSONObject json = new JSONObject();
                    json.put("CID", task.companyId);
                    // poh_mpo carries the type's mpos value, and poh_analysis carries the header
                    // code.
                    json.put("poh_mpo", type.mpos);
                    json.put("poh_analysis", headerCode);
                    if (!lastUpdate.isEmpty()) {
                        json.put("updatesSince", lastUpdate);
                    }
                    requestBody = new RequestBody(json.toString());
                } catch (JSONException e) {
                    AppHelpers.logRequestBuildFailure(SERVICE_PASS_THROUGH, "poj004", e);
                    requestBody = null;
                }

                if (requestBody != null) {
                    // Create and send the request
                    final ApiRequest request = new ApiRequest(requestId, SERVICE_PASS_THROUGH, "poj004");
                    request.stayLoggedIn = true;
                    request.content = requestBody;

                    final HttpResponse response = request.execute();
                    if (LogBuffer.isSuccessful(requestId)) {
                        String timeStamp = LogBuffer.getTimestamp(requestId);
                        boolean saved = true;
                        try {
                            JSONObject json = new JSONObject(response.body);

                            JSONArray array = json.optJSONArray("updated");
                            if (array != null) {
                                final int count = array.length();
                                List<PurchaseOrder> orders = new ArrayList<>(count);
                                for (int i = 0; i < count; i++) {
                                    JSONObject j = array.getJSONObject(i);
                                    String number = j.getString("poh_ordno");
                                    String analysis = j.getString("poh_analysis");
                                    String materialPurchaseOrder = j.getString("poh_mpo");
                                    String blanketType = CommonUtils.optString(j, "poh_blankettype");

                                    String name = j.getString("poh_name");
                                    // optString gives an empty string when poh_desc is missing.
                                    // The getString calls around it throw instead, which aborts
                                    // the whole response.
                                    String description = j.optString("poh_desc");
                                    String supplierAccount = j.getString("avm_num");
                                    String attention = j.getString("poh_attention");
                                    String phone = j.getString("poh_attphone");
                                    String errors = j.getString("pot_qtyerr");
                                    // A missing order date string leaves orderDate null instead of
                                    // being parsed.
                                    String strOrderDate = CommonUtils.optNullableString(j, "poh_odate");
                                    Date orderDate = null;
                                    if (strOrderDate != null) {
                                        orderDate = DueDateTask.parseDueDate(strOrderDate);
                                    }

                                    // Orders without an item list are not stored
                                    JSONArray items = j.optJSONArray("Items");
                                    if (items != null) {
                                        final int itemCount = items.length();
                                        ArrayList<PurchaseOrderItem> purchaseOrderItems = new ArrayList<>(itemCount);

                                        for (int k = 0; k < itemCount; k++) {
                                            JSONObject jsonItem = items.getJSONObject(k);
                                            String code = jsonItem.getString("poi_item");
                                            // Item and vendor descriptions are trimmed before they
                                            // are stored.
                                            String itemDescription = jsonItem.getString("pol_desc").trim();
                                            String vendorDescription = jsonItem.getString("pol_extradesc").trim();
                                            double balance = jsonItem.getDouble("poi_qtybal");
                                            String units = jsonItem.getString("pol_uoq");
                                            String wbs = jsonItem.optString("jwb_code");
                                            boolean plant = jsonItem.getBoolean("pol_plant");
                                            boolean single = jsonItem.optBoolean("poi_single");
                                            String strDueDate = CommonUtils.optNullableString(jsonItem, "poi_ddate");
                                            String costToSection = CommonUtils.optNullableString(jsonItem, "jsc_costtosct");
                                            String costHead = jsonItem.optString("jsc_cc");
                                            // In org.json, optDouble gives NaN for a missing
                                            // field, so factor and price may be NaN. optString
                                            // gives an empty string, and optBoolean gives false.
                                            double factor = jsonItem.optDouble("pol_factor_del");
                                            String uoqDel = jsonItem.optString("pol_uoq_del");
                                            boolean allowChangeWbs = jsonItem.optBoolean("allowChangeWBS");
                                            double price = jsonItem.optDouble("poi_price");

                                            Date dueDate = null;
                                            if (strDueDate != null) {
                                                dueDate = DueDateTask.parseDueDate(strDueDate);
                                            }
                                            // Single plant items are split into one item per unit
                                            if (plant && single) {
                                                // The balance is cut to a whole number. For example,
                                                // 3.0 gives three items of quantity 1.0 with indexes
                                                // 0 to 2, 2.7 gives two, and a balance below 1 gives
                                                // none.
                                                int unitCount = (int) balance;
                                                for (int sp = 0; sp < unitCount; sp++) {
                                                    purchaseOrderItems.add(new PurchaseOrderItem(dueDate,
                                                            itemDescription, vendorDescription,
                                                            code, true, 1.0,
                                                            units, wbs, costToSection, true, sp, costHead, factor, uoqDel, allowChangeWbs, price));
                                                }
                                            } else {
                                                purchaseOrderItems.add(new PurchaseOrderItem(dueDate,
                                                        itemDescription, vendorDescription, code,
                                                        plant, balance, units, wbs,
                                                        costToSection, false, 0, costHead, factor, uoqDel, allowChangeWbs, price));
                                            }
                                        }

                                        // pot_qtyerr maps to a number: E gives 1, W gives 2, and
                                        // anything else 0.
                                        int qtyError = 0;
                                        if ("E".equals(errors)) {
                                            qtyError = 1;
                                        } else if ("W".equals(errors)) {
                                            qtyError = 2;
                                        }

                                        PurchaseOrder order = new PurchaseOrder(number, description,
                                                analysis, materialPurchaseOrder, blanketType, name, supplierAccount,
                                                attention, phone, qtyError, orderDate, purchaseOrderItems);
                                        // allowCostObjects is set after construction from
                                        // poh_costobj, and is false when the field is missing.
                                        order.allowCostObjects = j.optBoolean("poh_costobj");
                                        orders.add(order);
                                    }
                                }
                                if (count > 0) {
                                    // All parsed orders of the response are saved in one call. A
                                    // save that reports zero or fewer rows blocks the stamp.
                                    if (task.database.savePurchaseOrders(task.domain, task.companyId, orders) <= 0) {
                                        saved = false;
                                    }
                                }
                            }

                            array = json.optJSONArray("deleted");
                            if (array != null) {
                                final int count = array.length();
                                List<PurchaseOrder> orders = new ArrayList<>(count);
                                for (int i = 0; i < count; i++) {
                                    JSONObject j = array.getJSONObject(i);
                                    String number = j.getString("poh_ordno");
                                    orders.add(new PurchaseOrder(number));
                                }
                                if (count > 0) {
                                    if (task.database.deletePurchaseOrders(task.domain, task.companyId, orders) <= 0) {
                                        saved = false;
                                    }
                                }
                            }
                            // Unavailable orders are marked one by one, and they do not affect
                            // saved.
                            array = json.optJSONArray("unavailable");
                            if (array != null) {
                                final int count = array.length();
                                for (int i = 0; i < count; i++) {
                                    JSONObject j = array.getJSONObject(i);
                                    String number = j.getString("poh_ordno");
                                    task.database.markPurchaseOrderUnavailable(task.domain, task.companyId, number);
                                }
                            }
                        } catch (JSONException e) {
                            AppHelpers.logResponseParseFailure(SERVICE_PASS_THROUGH, requestId, "poj004", e);
                            saved = false;
                        }

                        if (saved) {
                            // The stamp uses the same key as the read above. It advances only when
                            // parsing succeeded and every save and delete reported rows.
                            task.database.setKeyedLastUpdate(task.domain, task.companyId, 2, type + ":" + headerCode, timeStamp);
                        }

                        success = true;
                    } else {
                        final NetworkError networkError = LogBuffer.getError(requestId);
                        AppHelpers.logRequestFailure(SERVICE_PASS_THROUGH, "poj004", requestId, networkError);
                        AppHelpers.addNetworkError(actionDataList, networkError);
                        success = null;
                    }
                    LogBuffer.responses.remove(requestId);
                }
            }
        }
        // When the request was skipped because forceSync found cached orders, the result is TRUE
        // without any network call.
        if (forceSync && hasOrders) {
            success = true;
        }
        // Order observers are notified even when no request was sent or it failed.
        AppHelpers.notifyDataChanged(application, PurchaseOrderColumns.CONTENT_URI);
        return new ConfigResult(success, actionDataList);
    }

    /**
     * The time of day is dropped, and the date is taken in the zone returned by ZoneId.systemDefault().
     */
    public LocalDate toLocalDate(Date date) {
        final Instant instant = Instant.ofEpochMilli(date.getTime());
        final ZoneId zone = ZoneId.systemDefault();
        CommonUtils.requireNonNull(instant, "instant");
        CommonUtils.requireNonNull(zone, "zone");
        // The instant is converted in the default zone before the date is taken. For example, an
        // instant at 23:30 UTC read in a zone two hours ahead gives the following day.
        return ZonedDateTime.ofInstant(instant, zone).toLocalDate();
    }
}
