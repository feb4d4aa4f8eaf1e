/*
 * Runs a single post-login setup step per call, chosen by the task id. The superclass gets first
 * try, and a non-null result from it is returned unchanged. Most ids call a sync method on the
 * model. Ids 33 and 34 make a pass-through API request themselves, store the returned units or
 * cost categories in the local cache, and report success or network errors as a ConfigResult.
 */
package com.belroren.mgrn.activity;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.util.AppHelpers;

import app.util.ApplicationModel;
import app.util.CommonUtils;
import app.util.ConfigResult;
import app.auth.ui.LoginLoadingActivity;
import app.cache.CacheHelper;
import app.cache.PurchaseOrderSync;
import app.network.ApiRequest;
import app.network.LogBuffer;
import app.network.model.NetworkError;
import app.network.model.http.HttpResponse;
import app.network.model.http.RequestBody;
import app.util.ActionData;

import com.belroren.mcommons.model.User;
import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.model.CostCategory;
import com.belroren.mgrn.model.PurchaseOrderHeaderType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the post-login configuration tasks. args[0] is an Integer task id that selects which
 * one.
 */
public class LoginWaitActivity extends LoginLoadingActivity<PurchaseOrderSync, MgrnApplication> {
    @Override
    public ConfigResult executeOperation(Object... args) {
        ConfigResult result = super.executeOperation(args);
        // A non-null result means the base class handled this task id, so the switch is skipped.
        if(result != null) {
            return result;
        }
        // args[0] must be an Integer, or the cast throws; an id not listed here falls to default
        // and returns null.
        final int taskId = (Integer) args[0];
        switch (taskId) {
            case 37:
                result = model.syncRequisitionTypes();
                break;
            case 38:
                result = model.syncGrnHeaders();
                break;
            case 4:
                result = model.syncRejectionReasons(app.getSessionUser(), false);
                break;
            case 36:
                // Fetches blanket purchase orders for the session user, passing an empty string
                // and false as the remaining arguments.
                result = model.syncPurchaseOrders(app.getSessionUser(), PurchaseOrderHeaderType.BLANKET, "", false);
                break;
            case 30:
                result = model.syncRequisitionPriorities();
                break;
            case 31:
                result = model.syncCommodityCodes();
                break;
            case 32:
                result = model.processStandardCostHeads();
                break;
            // units from the "jcu095" pass-through call
            case 33: {
                ApplicationModel sync = model;
                // Without an active session no request is made and the step returns a result with
                // null success and no errors.
                if (!sync.application.isSessionActive()) {
                    result = new ConfigResult(null);
                    break;
                }
                ArrayList<ActionData> errors = new ArrayList<>();
                String requestId = sync.newRequestId();
                CacheHelper cache = (CacheHelper) sync.cache;
                User user = sync.user;
                // The user's kco is sent as CID in the request and also stored on every unit row.
                int kco = user.kco;
                RequestBody body;
                try {
                    JSONObject params = new JSONObject();
                    params.put("CID", kco);
                    body = new RequestBody(params.toString());
                } catch (JSONException e) {
                    AppHelpers.logRequestBuildFailure("M1xPassThrough", "jcu095", e);
                    body = null;
                }
                ApiRequest request = new ApiRequest(requestId, "M1xPassThrough", "jcu095");
                request.stayLoggedIn = true;
                request.content = body;
                HttpResponse response = request.execute();
                Boolean success = null;
                // Success is looked up in LogBuffer by request id, not read from the response
                // object.
                if (LogBuffer.isSuccessful(requestId)) {
                    try {
                        // A body without a ti_unit array inserts nothing but still counts as
                        // success.
                        JSONArray array = new JSONObject(response.body).optJSONArray("ti_unit");
                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonObject = array.getJSONObject(i);
                                String unit = CommonUtils.optString(jsonObject, "tun_unit");
                                String description = CommonUtils.optString(jsonObject, "tun_desc");
                                String category = CommonUtils.optString(jsonObject, "tun_cat");
                                String alias = CommonUtils.optString(jsonObject, "tun_alias");
                                SQLiteDatabase db = cache.db;
                                ContentValues values = new ContentValues();
                                values.put("kco", Integer.valueOf(kco));
                                values.put("unit", unit);
                                values.put("description", description);
                                values.put("category", category);
                                values.put("alias", alias);
                                // Each unit is inserted as a separate row outside any transaction.
                                db.insert("Units", null, values);
                            }
                        }
                    } catch (JSONException e) {
                        AppHelpers.logResponseParseFailure("M1xPassThrough", requestId, "jcu095", e);
                    }
                    // Success is set once the request succeeded, whether or not parsing finished;
                    // rows inserted before a parse error stay in the table.
                    success = Boolean.TRUE;
                } else {
                    // On a failed request success stays null and the network error is added to the
                    // returned list.
                    NetworkError error = LogBuffer.getError(requestId);
                    AppHelpers.logRequestFailure("M1xPassThrough", "jcu095", requestId, error);
                    AppHelpers.addNetworkError(errors, error);
                }
                // This request's entry is dropped from LogBuffer once it has been read.
                LogBuffer.responses.remove(requestId);
                result = new ConfigResult(success, errors);
                break;
            }
            // cost categories from the "jcu077" pass-through call
            case 34: {
                ApplicationModel sync = model;
                if (!sync.application.isSessionActive()) {
                    result = new ConfigResult(null);
                    break;
                }
                ArrayList<ActionData> errors = new ArrayList<>();
                String requestId = sync.newRequestId();
                CacheHelper cache = (CacheHelper) sync.cache;
                User user = sync.user;
                int kco = user.kco;
                RequestBody body;
                try {
                    JSONObject params = new JSONObject();
                    params.put("CID", kco);
                    body = new RequestBody(params.toString());
                } catch (JSONException e) {
                    AppHelpers.logRequestBuildFailure("M1xPassThrough", "jcu077", e);
                    body = null;
                }
                ApiRequest request = new ApiRequest(requestId, "M1xPassThrough", "jcu077");
                request.stayLoggedIn = true;
                request.content = body;
                HttpResponse response = request.execute();
                if (LogBuffer.isSuccessful(requestId)) {
                    try {
                        // The body is parsed before the transaction begins, so a malformed body
                        // never opens one.
                        JSONObject object = new JSONObject(response.body);
                        cache.db.beginTransaction();
                        try {
                            JSONArray array = object.optJSONArray("CostCategory");
                            if (array != null) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject jsonObject = array.getJSONObject(i);
                                    cache.insertCostCategory(new CostCategory(jsonObject));
                                }
                            }
                            // Without this call, an exception from getJSONObject partway through
                            // makes endTransaction roll back every cost category inserted so far.
                            cache.db.setTransactionSuccessful();
                        } finally {
                            cache.db.endTransaction();
                        }
                    } catch (JSONException e) {
                        // A parse failure adds nothing to errors, so this path also reports TRUE.
                        AppHelpers.logResponseParseFailure("M1xPassThrough", requestId, "jcu077", e);
                    }
                } else {
                    NetworkError error = LogBuffer.getError(requestId);
                    AppHelpers.logRequestFailure("M1xPassThrough", "jcu077", requestId, error);
                    AppHelpers.addNetworkError(errors, error);
                }
                LogBuffer.responses.remove(requestId);
                // Success is TRUE or null, as for the units above.
                result = new ConfigResult(errors.isEmpty() ? Boolean.TRUE : null, errors);
                break;
            }
            default:
                break;
        }
        return result;
    }
}
