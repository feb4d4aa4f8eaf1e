/*
 * Turns a goods received note into the JSON request body for submission, then handles the local
 * records once a result is known. buildGrnRequest reads a GrnActions with its items and splits,
 * and produces header fields, one WBS code and a lineItems array. finalizeGrnSubmission takes the
 * GRN number from the server reply, hands the stored photos and signature to the document request
 * helper keyed on that number, deletes them locally and stamps the GRN_History row. saveGrnHistory
 * does the same keyed on a transaction id, and can also record an error message. All three work on
 * the GRN_History row given by grnHistoryId.
 */
package app.m1x.submit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import app.cache.CacheHelper;
import app.cache.PurchaseOrderSync;
import app.util.ApplicationModel;
import app.util.CommonUtils;

import app.network.LogBuffer;
import app.network.model.http.HttpResponse;
import app.network.model.http.RequestBody;

import com.belroren.mcommons.model.CoinsDocument;
import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.controller.datahandling.GrnActions;
import com.belroren.mgrn.model.GrnItem;
import com.belroren.mgrn.model.GrnPhoto;
import com.belroren.mgrn.model.GrnSignature;
import com.belroren.mgrn.model.PurchaseOrderItem;
import com.belroren.mgrn.model.SplitWbs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GrnPayloadBuilder {

    /**
     * Builds the submission body. grnAction.blanketType must be non-null, since it is compared
     * with equals, and every item needs a purchaseOrderItem once its delivered quantity is
     * positive.
     */
    public static RequestBody buildGrnRequest(Context context, int cid, String jobNumber, GrnActions grnAction, String m1xRef) throws JSONException {
        try {
            JSONObject jsonGrn = new JSONObject();

            jsonGrn.put("kco", cid);
            jsonGrn.put("deliveryDate", LogBuffer.formatDateOnly(grnAction.deliveryDate));
            jsonGrn.put("notes", grnAction.notes);
            jsonGrn.put("orderNumber", grnAction.orderNumber);
            jsonGrn.put("supplierReference", grnAction.supplierReference);
            jsonGrn.put("pgh_unordered_goods", grnAction.unorderedGoods);
            // Send job number only for blanket order
            boolean isBlanketOrder = grnAction.blanketType.equals("B");
            // Any type other than B, including an empty one, still sends job_num, as an empty
            // string rather than leaving the key out.
            jsonGrn.put("job_num", isBlanketOrder ? jobNumber : "");
            //Send wbsCode
            String wbsCode = "";
            // With an empty blanket type the search is skipped and wbsCode goes out empty.
            // Otherwise items are walked in order, and an item's own code comes before its splits.
            // For example, item A with no code and splits with codes empty and W2, followed by
            // item B with W3, yields W2: A's split loop finds it and the outer check then stops
            // before B.
            if (!grnAction.blanketType.equals("")) {
                for (GrnItem grnItem : grnAction.grnItems) {
                    if (!TextUtils.isEmpty(grnItem.wbsCode)) {
                        wbsCode = grnItem.wbsCode;
                        break;
                    } else {
                        //possibly no wbscode at item but at split, so we look for wbscode at split level
                        //to get the first wbscode of the split.
                        for (SplitWbs split : grnItem.splitWbsArrayList) {
                            if (!TextUtils.isEmpty(split.getWbsCode())) {
                                wbsCode = split.getWbsCode();
                                break;
                            }
                        }
                    }
                    // Stop at the first wbs code found
                    if (!TextUtils.isEmpty(wbsCode))
                        break;
                }
            }

            jsonGrn.put("wbsCode", wbsCode);
            jsonGrn.put("m1x_ref", m1xRef);

            JSONArray lineItems = new JSONArray();
            // Loop through items, each corresponding to a PO Line item
            for (GrnItem grnItem : grnAction.grnItems) {
                JSONObject jsonLineItem = new JSONObject();
                // Items with nothing delivered, zero or negative, are left out entirely, so
                // lineItems may be shorter than grnItems or even empty. The JSONObject made above
                // is simply dropped.
                if (grnItem.quantityDelivered > 0) {
                    jsonLineItem.put("exception", grnItem.exception);
                    jsonLineItem.put("item", grnItem.purchaseOrderItem.itemNumber);
                    jsonLineItem.put("notes", grnItem.notes);
                    jsonLineItem.put("quantityDelivered", grnItem.quantityDelivered);
                    jsonLineItem.put("quantityRejected", grnItem.quantityRejected);
                    PurchaseOrderItem purchaseOrderItem = grnItem.purchaseOrderItem;
                    MgrnApplication app = (MgrnApplication) context.getApplicationContext();
                    jsonLineItem.put("unitOfQuantityDelivered", app.usesAltDeliveryQty(purchaseOrderItem.altDeliveryQtyFactor, purchaseOrderItem.altDeliveryUnitOfQty) ? purchaseOrderItem.altDeliveryUnitOfQty : purchaseOrderItem.uoq); // the unit of the delivered quantity: the alt delivery unit when used, else the uoq
                    // The factor is sent whether or not the alternate unit was chosen above.
                    jsonLineItem.put("pgl_factor", grnItem.purchaseOrderItem.altDeliveryQtyFactor);
                    // Include serial number for plant items only
                    if (grnItem.purchaseOrderItem.plant)
                        jsonLineItem.put("serialNumber", grnItem.serialNumber);

                    ArrayList<SplitWbs> splitWbsArrayList = grnItem.splitWbsArrayList;
                    // Exactly one allocation form is sent per line. With no splits the cost codes
                    // sit on the line itself. Otherwise each split carries its own quantity and
                    // codes under po_gdist, and the line-level wbsCode, jsc_cc and pgd_cat keys
                    // are absent.
                    if (splitWbsArrayList.isEmpty()) {
                        jsonLineItem.put("wbsCode", grnItem.wbsCode);
                        jsonLineItem.put("jsc_cc", grnItem.costHead);
                        jsonLineItem.put("pgd_cat", grnItem.costCategory);
                    } else {
                        JSONArray splits = new JSONArray();
                        for (SplitWbs split : splitWbsArrayList) {
                            JSONObject jsonSplit = new JSONObject();
                            jsonSplit.put("quantityDelivered", split.qtyDelivered);
                            jsonSplit.put("wbsCode", split.getWbsCode());
                            jsonSplit.put("jsc_cc", split.costHead);
                            jsonSplit.put("pgd_cat", split.costCategory);

                            splits.put(jsonSplit);
                        }
                        jsonLineItem.put("po_gdist", splits);
                    }
                    lineItems.put(jsonLineItem);
                }
            }

            jsonGrn.put("lineItems", lineItems);
            return new RequestBody(jsonGrn.toString());
        } catch (JSONException e) {
            throw e;
        }
    }

    /**
     * Needs a response body holding a grnNumber string. If it is missing, getString throws before
     * any photo, signature or row is touched.
     */
    public static void finalizeGrnSubmission(ApplicationModel<?> apiClient, CacheHelper database, int cid,
                                             HttpResponse response, long grnHistoryId) throws JSONException {
        try {
            JSONObject jsonSubmitResult = new JSONObject(response.body);
            String grnNumber = jsonSubmitResult.getString("grnNumber");

            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("kco", String.valueOf(cid));
            params.put("pgh_grnno", grnNumber);

            // The photo rows are read first and deleted only after every one has been handed to
            // buildDocumentRequest, with params carrying kco and the GRN number as the link.
            List<GrnPhoto> grnPhotoList = database.getGrnPhotos(grnHistoryId);
            // Placing list of CoinsDocument to initiate uploading of images
            for (CoinsDocument document : grnPhotoList) {
                CommonUtils.buildDocumentRequest(apiClient, document, cid, params,
                        "po_ghdr", document.name, "", true);
            }
            database.deleteGrnPhotos(grnHistoryId);
            GrnSignature signature = database.getGrnSignature(grnHistoryId);
            // A missing signature is not an error here: it is only logged, and the row is still
            // stamped.
            if (signature != null) {
                CommonUtils.buildDocumentRequest(apiClient, signature, cid, params,
                        "po_ghdr", "Signature", "", true);
                database.deleteGrnSignature(grnHistoryId);
            } else {
                Log.e("SubmitGrn", "No Signature");
            }
            SQLiteDatabase db = database.db;
            // grn_number and submission_date_time, in epoch milliseconds, are written in one
            // update, so the row never shows one without the other.
            db.beginTransaction();
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("grn_number", grnNumber);
                contentValues.put("submission_date_time",
                        System.currentTimeMillis());
                db.update("GRN_History", contentValues, "_id=? ",
                        new String[]{String.valueOf(grnHistoryId)});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (JSONException e) {
            throw e;
        }
    }

    /**
     * Finishes a submission that has only a transaction id. It reads the row's order number, hands
     * the photos and the signature on with parameters built from that id, removes them locally,
     * stamps the submission time and stores errorMsg when one is given.
     */
    public static void saveGrnHistory(PurchaseOrderSync poSync, CacheHelper database,
                                      String transactionId, int cid,
                                      long grnHistoryId, String errorMsg, boolean storeInitialCOINSDocument) {
        String orderNumber = "";
        Cursor cursor = database.db.query("GRN_History",
                new String[]{"order_number"},
                "_id=? ", new String[]{Long.toString(grnHistoryId)}, null, null, null);

        try {
            // If the row is missing or the cursor is null, orderNumber stays an empty string and
            // is still passed to buildTransactionParams.
            if (cursor != null && cursor.moveToFirst())
                orderNumber = cursor.getString(cursor
                        .getColumnIndex("order_number"));
        } finally {
            database.closeCursor(cursor);
        }

        Map<String, String> transactionParams = null;
        // storeInitialCOINSDocument picks both the parameter set and the helper. True sends only
        // m1x_ref, with buildDocumentRequest. False sends the parameters built from company, order
        // number and transaction id, with buildDocumentRequestVariant.
        if (storeInitialCOINSDocument) {
            transactionParams = new ArrayMap<>();
            transactionParams.put("m1x_ref", transactionId);
        } else {
            transactionParams = CommonUtils.buildTransactionParams(cid, orderNumber, transactionId);
        }

        List<GrnPhoto> grnPhotoList = database.getGrnPhotos(grnHistoryId);
        // Placing list of CoinsDocument to initiate uploading of images
        for (CoinsDocument document : grnPhotoList) {
            if (storeInitialCOINSDocument) {
                transactionParams.put("m1x_ref", transactionId);
                CommonUtils.buildDocumentRequest(poSync, document, cid,
                        transactionParams, "po_ghdr", document.name, "", true);
                continue;
            }
            // A fresh map is built for each photo in this branch. The signature below reuses
            // whichever map transactionParams last held.
            transactionParams = CommonUtils.buildTransactionParams(cid, orderNumber, transactionId);
            CommonUtils.buildDocumentRequestVariant(poSync, document, cid,
                    transactionParams, "po_ghdr", document.name, "", true);
        }
        database.deleteGrnPhotos(grnHistoryId);
        GrnSignature signature = database.getGrnSignature(grnHistoryId);
        if (signature != null) {
            if (storeInitialCOINSDocument) {
                CommonUtils.buildDocumentRequest(poSync, signature, cid, transactionParams,
                        "po_ghdr", "Signature", "", true);
            } else {
                CommonUtils.buildDocumentRequestVariant(poSync, signature, cid, transactionParams,
                        "po_ghdr", "Signature", "", true);
            }
            database.deleteGrnSignature(grnHistoryId);
        } else {
            Log.e("SubmitGrn", "No Signature");
        }
        SQLiteDatabase db = database.db;
        db.beginTransaction();
        try {
            ContentValues contentValues = new ContentValues();
            // Unlike finalizeGrnSubmission, no grn_number is written here, only the submission
            // time.
            contentValues.put("submission_date_time", System.currentTimeMillis());

            db.update("GRN_History", contentValues, "_id=? ", new String[]{String.valueOf(grnHistoryId)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The error goes in a second transaction after the timestamp has committed, so a failure
        // here leaves the time stored. A null or empty errorMsg leaves error_message untouched.
        if (errorMsg != null && !errorMsg.isEmpty()) {
            db.beginTransaction();
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("error_message", errorMsg);

                db.update("GRN_History", contentValues, "_id=? ", new String[]{String.valueOf(grnHistoryId)});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }
}
