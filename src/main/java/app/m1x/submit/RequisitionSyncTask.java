/*
 * Keeps the local copy of one job's material requisitions up to date by incremental fetches.
 * buildJobsRequest sends the company and job with the last stored update marker. saveRequisitions
 * stores each returned requisition with its lines, removes the ones the server lists as deleted
 * and notifies observers by requisition URI. It then saves the new marker under the same key, so
 * each fetch asks only for changes since the last fully parsed one.
 */
package app.m1x.submit;

import android.content.Context;
import android.text.TextUtils;

import app.util.AppHelpers;

import app.cache.CacheHelper;
import app.cache.MaterialRequisitionColumns;
import app.grn.model.Requisition;
import app.grn.model.RequisitionLine;
import app.util.CommonUtils;

import app.network.LogBuffer;
import app.network.model.http.HttpResponse;
import app.network.model.http.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequisitionSyncTask extends BaseM1xTask {

    public Context context;

    public RequisitionSyncTask(Context context, CacheHelper database, String domain,
                               int companyId) {
        super(database, domain, companyId, "M1xPassThrough", "poj008");
        this.context = context;
    }

    /**
     * The companyId parameter, not the field, keys the marker lookup and the body, while
     * saveRequisitions writes the marker with the field. The two ids have to match for the marker
     * to be found. For company 42 and job J1 the body is {"Jobs":[{"kco":42,"job_num":"J1"}]},
     * plus updatesSince when a marker exists.
     */
    public RequestBody buildJobsRequest(int companyId, String jobCode) {
        // Must use the same key 5 as the setKeyedLastUpdate call in saveRequisitions, or every
        // request starts from scratch.
        String updatesSince = database.getKeyedLastUpdate(domain, companyId, 5, jobCode);
        try {
            JSONObject jsonBody = new JSONObject();
            JSONObject jsonJob = new JSONObject();
            jsonJob.put("kco", companyId);
            jsonJob.put("job_num", jobCode);
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(jsonJob);
            jsonBody.put("Jobs", jsonArray);
            // An empty marker leaves the updatesSince key out. The marker must be non-null, as
            // isEmpty is called on it.
            if (!updatesSince.isEmpty()) {
                jsonBody.put("updatesSince", updatesSince);
            }
            return new RequestBody(jsonBody.toString());
        } catch (JSONException e) {
            AppHelpers.logRequestBuildFailure(apiName, method, e);
            // A null return means no body could be built, and callers must check for it.
            return null;
        }
    }

    /**
     * Returns true when any requisition was saved or removed. The new marker is the server's stamp
     * of the response, as for the other syncs.
     */
    public boolean saveRequisitions(HttpResponse response, String jobCode, String requestId) {
        String updatesSince = LogBuffer.getTimestamp(requestId);
        boolean hasUpdates = false;
        try {
            JSONObject body = new JSONObject(response.body);
            JSONArray requisitions = body.optJSONArray("requisitions");
            if (requisitions != null) {
                for (int i = 0; i < requisitions.length(); i++) {
                    // Extract requisition
                    JSONObject jsonRequisition = requisitions.getJSONObject(i);
                    Requisition requisition = new Requisition(jobCode, jsonRequisition);

                    boolean insertedRequisition = false;
                    long requisitionId;
                    // Each requisition gets its own transaction. If a line fails to parse, that
                    // requisition and its lines roll back. The JSONException then skips the
                    // remaining requisitions, the deletions and the marker update.
                    database.db.beginTransaction();
                    try {
                        // Save requisition
                        requisitionId = database.saveMaterialRequisition(requisition);
                        // Delete requisition lines corresponding to this requisition
                        database.deleteRequisitionLines(requisitionId);
                        // Save requisition lines
                        JSONArray lines = jsonRequisition.optJSONArray("lines");

                        // Insert lines if found
                        if (lines != null) {
                            for (int j = 0; j < lines.length(); j++) {
                                // Extract requisition line
                                JSONObject jsonLine = lines.getJSONObject(j);
                                RequisitionLine requisitionLine = new RequisitionLine
                                        (requisitionId, jsonLine);
                                database.saveMaterialRequisitionLine(requisitionLine);
                            }
                        }
                        database.db.setTransactionSuccessful();
                        insertedRequisition = true;
                    } finally {
                        database.db.endTransaction();
                    }
                    if (insertedRequisition) {
                        hasUpdates = true;
                        // An id of -1 still counts as an update but sends no change notification.
                        if (requisitionId != -1) {
                            AppHelpers.notifyDataChanged(context, MaterialRequisitionColumns
                                    .buildUriWithId(requisitionId));
                        }
                    }
                }
            }
            // Delete deleted requisitions
            JSONArray deletedRequisitions = body.optJSONArray("deletedRequisitions");
            if (deletedRequisitions != null) {
                for (int i = 0; i < deletedRequisitions.length(); i++) {
                    JSONObject jsonObject = deletedRequisitions.getJSONObject(i);
                    // Entries with no requisition number are skipped. The id is looked up first so
                    // the notification URI can be built before the row is removed.
                    String requisitionCode = CommonUtils.optString(jsonObject, "rqh_reqno");
                    if (!TextUtils.isEmpty(requisitionCode)) {
                        long requisitionId = database.findRequisitionId(jobCode, requisitionCode);
                        if (requisitionId != -1) {
                            hasUpdates |= database.deleteRequisitionByCode(jobCode,
                                    requisitionCode);
                            AppHelpers.notifyDataChanged(context,
                                    MaterialRequisitionColumns.buildUriWithId(requisitionId));
                        }
                    }
                }
            }
            // The marker moves forward only when the whole body parsed.
            database.setKeyedLastUpdate(domain, companyId, 5, jobCode, updatesSince);
        } catch (JSONException e) {
            AppHelpers.logResponseParseFailure(apiName, requestId, method, e);
        }
        return hasUpdates;
    }
}
