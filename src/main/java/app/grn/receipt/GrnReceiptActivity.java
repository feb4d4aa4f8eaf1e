/*
 * An abstract activity base that serves numbered data requests for goods received notes (GRNs),
 * purchase orders, WBS entries and material requisitions. Callers pass an Integer operation code
 * first, then arguments in the exact order and types each case casts to. executeOperation reads
 * the local SQLite cache or runs model syncs and returns results wrapped in a ConfigResult. save
 * stores or deletes held GRNs, and submit builds JSON payloads, updates the cache and queues
 * persistent ApiRequests. completeReceipt starts an async task with code 0 and arguments in the
 * order save case 0 reads, clears the session's GRN actions and then navigates away. The shared
 * state is the inherited model and its cache, plus the static dateFormatter.
 */
package app.grn.receipt;

import android.animation.LayoutTransition;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;
import app.util.AppHelpers;

import app.auth.ui.BaseActivity;
import app.util.CommonUtils;
import app.util.EntityAssocDelegate;
import app.util.ActionData;
import app.util.ConfigResult;
import app.model.SearchCriteria;
import app.log.AppLogger;
import app.network.ApiRequest;
import app.network.LogBuffer;
import app.network.model.NetworkError;
import app.network.model.http.RequestBody;
import app.network.model.http.HttpResponse;
import app.cache.CacheHelper;
import app.cache.JobCodeColumns;
import app.cache.JobClassColumns;
import app.cache.PurchaseOrderSync;
import app.cache.GrnHistoryItemColumns;
import app.cache.SubmittedGrnColumns;
import app.cache.MaterialRequisitionLineColumns;
import app.cache.MaterialRequisitionColumns;
import app.cache.PurchaseOrderItemColumns;
import app.cache.PurchaseOrderColumns;
import app.cache.UnitColumns;
import app.m1x.submit.GrnPayloadBuilder;
import app.grn.model.GoodsReceiptBundle;
import app.grn.model.GoodsReceiptHeader;
import app.grn.model.Requisition;
import app.grn.model.JobLine;
import app.grn.model.UnitOfMeasure;

import com.coinsglobal.poreceipts.R;
import com.belroren.mcommons.model.CoinsDocument;
import com.belroren.mcommons.model.User;
import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.activity.MainActivity;
import com.belroren.mgrn.activity.PurchaseOrdersActivity;
import com.belroren.mgrn.activity.PurchaseOrdersMaterialRequisitionsActivity;
import com.belroren.mgrn.controller.datahandling.GrnActions;
import com.belroren.mgrn.model.CostCategory;
import com.belroren.mgrn.model.CostHead;
import com.belroren.mgrn.model.DuplicateGrn;
import com.belroren.mgrn.model.GrnItem;
import com.belroren.mgrn.model.GrnPhoto;
import com.belroren.mgrn.model.GrnSignature;
import com.belroren.mgrn.model.PurchaseOrder;
import com.belroren.mgrn.model.PurchaseOrderHeader;
import com.belroren.mgrn.model.PurchaseOrderHeaderType;
import com.belroren.mgrn.model.PurchaseOrderItem;
import com.belroren.mgrn.model.Wbs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * Subclasses inherit the numbered dispatch in executeOperation, save and submit, which reaches
 * data through the inherited model and app fields.
 */
public abstract class GrnReceiptActivity extends BaseActivity<PurchaseOrderSync, MgrnApplication> {

    /**
     * Shared by every instance and built once by initDateFormat from the device's short date
     * pattern. It stays null until some activity has called initDateFormat.
     */
    public static DateTimeFormatter dateFormatter;

    /**
     * A null date gives an empty string. Otherwise CommonUtils.formatDate is given a pattern whose
     * time part is literal text, so the output is always the year-month-day followed by T00:00:00,
     * whatever the time of day in the value.
     */
    public static String formatDate(Long date) {
        if (date == null) {
            return "";
        }

        return CommonUtils.formatDate(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'00:00:00"), date);
    }

    /**
     * The root must already carry a LayoutTransition (for example from animateLayoutChanges).
     * getLayoutTransition returns null otherwise, and the first call below would throw. The code
     * removes the start delays and sets every animation to 200 ms so that views appear and
     * collapse quickly.
     */
    public static void configureLayoutTransition(ViewGroup root) {
        LayoutTransition transition = root.getLayoutTransition();
        transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        transition.setStartDelay(LayoutTransition.APPEARING, 0);
        transition.setDuration(200);
    }

    /**
     * Dispatches on params[0]. Each case casts the later elements to fixed types, so a wrong type
     * or order throws ClassCastException, and a null Integer or Long throws when unboxed. Codes
     * that no case handles return null.
     */
    @Override
    public ConfigResult executeOperation(Object... params) {
        // A non-Integer first element fails here, before any case runs.
        int requestType = (Integer) params[0];
        switch (requestType) {
            case 0:
                return model.syncContracts(app.getSessionUser(), (Boolean) params[1]);

            case 1:
                return model.syncStockLocations(app.getSessionUser(), (Boolean) params[1]);

            case 2:
                return model.syncOverheadDepartments(app.getSessionUser(), (Boolean) params[1]);

            case 3:
                return model.syncPurchaseOrders(app.getSessionUser(), (PurchaseOrderHeaderType) params[1], (String) params[2], false);

            case 4:
                return model.syncRejectionReasons(app.getSessionUser(), (Boolean) params[1]);

            // Loads every cached item of one purchase order and attaches to each item the Wbs
            // named by its wbsCode. The items are returned with an empty action list.
            case 6: {
                User user = app.getSessionUser();
                PurchaseOrder order = (PurchaseOrder) params[1];
                CacheHelper cache = model.cache;
                String domain = user.domain;
                int kco = user.kco;
                String number = order.number;
                ArrayList<PurchaseOrderItem> items = new ArrayList<>();
                // The order's WBS entries are read once into a map, so that attaching them costs a
                // map lookup per item and not a query per item.
                Map<String, Wbs> wbsMap = cache.getWbsMapForOrder(domain, kco, number);
                Cursor cursor = cache.db.query("Purchase_Orders_Items", null,
                        "domain=? AND kco=? AND order_number=?",
                        new String[]{domain, Integer.toString(kco), number}, null, null, null);
                try {
                    // On an empty cursor isAfterLast is true, so the loop is skipped. Otherwise
                    // moveToNext starts from position -1 and visits every row.
                    if (cursor != null && !cursor.isAfterLast()) {
                        while (cursor.moveToNext()) {
                            PurchaseOrderItem item = new PurchaseOrderItem(cursor, "");
                            String wbsCode = item.wbsCode;
                            // An empty wbsCode means the item has no WBS. A code missing from the
                            // map is only logged, and the item is still added with no wbs set.
                            if (!"".equals(wbsCode)) {
                                Wbs wbs = wbsMap.get(wbsCode);
                                if (wbs != null) {
                                    item.wbs = wbs;
                                } else {
                                    Log.e("CacheHelper",
                                            "Wbs with code '" + wbsCode + "' not found for PO " + item);
                                }
                            }
                            items.add(item);
                        }
                    }
                } finally {
                    cache.closeCursor(cursor);
                }
                return new ConfigResult(items, new ArrayList<ActionData>());
            }

            // Searches the cached WBS entries of a code for the given text. autoChangeDisabled is
            // the negation of the JC/AUTOCH config flag and is passed through to findWbss.
            case 7: {
                User user = app.getSessionUser();
                String code = (String) params[1];
                String searchText = (String) params[2];
                boolean autoChangeDisabled = !model.application.getConfigBoolean("JC/AUTOCH", null);
                ArrayList<Wbs> wbss = model.cache.findWbss(user.domain, user.kco, code, autoChangeDisabled, searchText);
                return new ConfigResult(wbss, new ArrayList<ActionData>());
            }

            case 8:
                return model.queryPurchaseOrderHeaders(app.getSessionUser(), (PurchaseOrderHeaderType) params[1], (SearchCriteria) params[2]);

            case 9:
                return model.queryPurchaseOrders(app.getSessionUser(), (PurchaseOrderHeaderType) params[1], (String) params[2], (SearchCriteria) params[3]);

            // Returns a live Cursor over one order's items. The caller owns it and must close it.
            // With an empty filter every item is returned in table order. Otherwise an optional
            // due-date filter, a text search and a sort expression are added.
            case 10: {
                User user = app.getSessionUser();
                String headerCode = (String) params[1];
                String orderNumber = (String) params[2];
                SearchCriteria filter = (SearchCriteria) params[3];
                CacheHelper cache = model.cache;
                String domain = user.domain;
                int kco = user.kco;
                Cursor cursor;
                if (filter.isEmpty()) {
                    cursor = cache.db.query("Purchase_Orders_Items", null, "domain=? AND kco=? AND order_number=?",
                            new String[]{domain, Integer.toString(kco), orderNumber}, null, null, null);
                } else {
                    ArrayList<String> args = new ArrayList<>(Arrays.asList(domain, Integer.toString(kco), orderNumber));
                    // Both bounds are day starts in milliseconds. TODAY_FILTER_TYPE keeps the
                    // half-open range from today's start up to, but not including, tomorrow's
                    // start. OVERDUE_FILTER_TYPE keeps due dates strictly before today's start.
                    // Any other filter value adds no date condition.
                    Date today = CommonUtils.getDayStart(0);
                    String selection;
                    if (filter.hasFilters() && filter.getFilterValue("PO_ITEMS_FILTER") != null) {
                        String filterType = filter.getFilterValue("PO_ITEMS_FILTER");
                        if ("TODAY_FILTER_TYPE".equals(filterType)) {
                            Date tomorrow = CommonUtils.getDayStart(1);
                            args.add(String.valueOf(today.getTime()));
                            args.add(String.valueOf(tomorrow.getTime()));
                            selection = "domain=? AND kco=? AND order_number=? AND due_date>=? AND due_date<?";
                        } else if ("OVERDUE_FILTER_TYPE".equals(filterType)) {
                            args.add(String.valueOf(today.getTime()));
                            selection = "domain=? AND kco=? AND order_number=? AND due_date<? ";
                        } else {
                            selection = "domain=? AND kco=? AND order_number=?";
                        }
                    } else {
                        selection = "domain=? AND kco=? AND order_number=?";
                    }
                    String searchText = filter.searchText;
                    // The backslash is escaped first, so the backslashes added before % and _ are
                    // not doubled. For example, 50%_a becomes %50\%\_a%. Each of the three columns
                    // gets its own pattern and ESCAPE pair, so six arguments are added in the
                    // order of the placeholders.
                    if (searchText != null && !searchText.isEmpty()) {
                        // Escape LIKE wildcards in the user's search text
                        String pattern = "%"
                                + searchText.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
                        selection = selection
                                + " AND (item_number LIKE ? ESCAPE ? OR item_description LIKE ? ESCAPE ? OR extra_description LIKE ? ESCAPE ?)";
                        args.addAll(Arrays.asList(pattern, "\\", pattern, "\\", pattern, "\\"));
                    }
                    // groupKey must not be null. When it is empty, orderBy is null and SQLite
                    // returns rows in its default order.
                    SearchCriteria.SortKey sortOrder = filter.groupKey;
                    String orderBy = !sortOrder.isEmpty() ? sortOrder.getExpression() : null;
                    cursor = cache.db.query("Purchase_Orders_Items", null, selection,
                            args.toArray(new String[args.size()]), null, null, orderBy);
                }
                return new ConfigResult(cursor);
            }

            // Rebuilds a held GRN from its history id. It loads the held history row, finds its
            // header (syncing that header type when it is missing), makes sure the WBS entries are
            // cached if the header uses them, and finds the order (syncing once when it is
            // missing). It then joins the order items with this GRN's history items and attaches
            // photos and the signature.
            case 12: {
                User user = app.getSessionUser();
                long grnId = (Long) params[1];
                String domain = user.domain;
                int kco = user.kco;
                CacheHelper cache = model.cache;
                // The query matches only rows with on_hold = 1, so a submitted or unknown id
                // returns GoodsReceiptBundle.EMPTY. The query filters by _id only, not by the
                // user's domain or kco.
                Cursor cursor = cache.db.query("GRN_History", null, "_id=? AND on_hold = 1 ",
                        new String[]{String.valueOf(grnId)}, null, null, null);
                GoodsReceiptHeader entry = null;
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        entry = new GoodsReceiptHeader(cursor);
                    }
                } finally {
                    cache.closeCursor(cursor);
                }
                if (entry == null) {
                    return new ConfigResult(GoodsReceiptBundle.EMPTY);
                }
                String orderNumber = entry.orderNumber;
                String headerCode = entry.headerCode;
                PurchaseOrderHeaderType type = PurchaseOrderHeaderType.fromTypeCode(entry.type);
                PurchaseOrderHeader header = model.cache.findPurchaseOrderHeader(domain, kco, headerCode, type);
                // Header types map by ordinal to the contract, stock location and overhead
                // department header syncs, in that order.
                if (header == null) {
                    // Header not cached yet: sync the headers of its type and look again
                    int ordinal = type.ordinal();
                    if (ordinal == 0) {
                        model.syncContracts(user, false);
                    } else if (ordinal == 1) {
                        model.syncStockLocations(user, false);
                    } else if (ordinal == 2) {
                        model.syncOverheadDepartments(user, false);
                    } else {
                        new ConfigResult(null);
                    }
                    header = model.cache.findPurchaseOrderHeader(domain, kco, headerCode, type);
                }
                // GoodsReceiptBundle.EMPTY is returned whenever the held entry, its header, WBS or order cannot be
                // loaded even after syncing.
                if (header == null) {
                    return new ConfigResult(GoodsReceiptBundle.EMPTY);
                }
                // This is short-circuit logic. A WBS sync runs only when the header uses WBS and
                // none are cached for its code, and the bundle is empty only when that sync
                // reports an error. When WBS entries are already cached, no network call is made.
                if (header.useWbs
                        && (!model.cache.hasWbs(user.domain, user.kco, header.code) && model.syncWbs(user, header.code).hasError())) {
                    return new ConfigResult(GoodsReceiptBundle.EMPTY);
                }
                PurchaseOrder order = model.cache.findPurchaseOrder(domain, kco, orderNumber);
                // A missing order triggers one sync of its header's purchase orders and one more
                // lookup. The second null check covers an order that is still absent after the
                // sync.
                if (order == null) {
                    model.syncPurchaseOrders(user, type, headerCode, false);
                    order = model.cache.findPurchaseOrder(domain, kco, orderNumber);
                }
                if (order == null) {
                    return new ConfigResult(GoodsReceiptBundle.EMPTY);
                }
                List<GrnPhoto> photos = model.cache.getGrnPhotos(grnId);
                ArrayList<GrnItem> items = new ArrayList<>();
                // The LEFT OUTER JOIN yields every order item once, matched to this GRN's history
                // line by item_number and seq. Where no line exists, the history columns are null.
                // grnId is a long, so the concatenated text is digits only.
                String tables = "Purchase_Orders_Items LEFT OUTER JOIN GRN_History_Items ON grn_history_id = " + grnId
                        + " AND Purchase_Orders_Items.item_number = GRN_History_Items.item_number"
                        + " AND Purchase_Orders_Items.seq = GRN_History_Items.seq";
                // Both column lists are prefixed, so the names shared by the two tables stay
                // apart. PurchaseOrderItem and GrnItem then read their own columns through the
                // same prefixes. Rows come back ordered by item_number.
                List<String> columns = CacheHelper.prefixColumns(PurchaseOrderItemColumns.COLUMNS, "Purchase_Orders_Items_");
                List<String> historyColumns = CacheHelper.prefixColumns(GrnHistoryItemColumns.ALL_COLUMNS, "GRN_History_Items_");
                columns.addAll(historyColumns);
                Cursor itemsCursor = cache.db.query(tables, columns.toArray(new String[columns.size()]),
                        "Purchase_Orders_Items.domain=? AND Purchase_Orders_Items.kco=? AND Purchase_Orders_Items.order_number=?",
                        new String[]{domain, Integer.toString(kco), orderNumber}, null, null,
                        "Purchase_Orders_Items.item_number");
                if (itemsCursor != null) {
                    Map<String, Wbs> wbsMap = cache.getWbsMapForOrder(domain, kco, orderNumber);
                    // The index is looked up once for the loop. A null grn_history_id in a row is
                    // how an unmatched join row shows.
                    int historyIdColumn = itemsCursor.getColumnIndex("GRN_History_Items_grn_history_id");
                    try {
                        while (itemsCursor.moveToNext()) {
                            PurchaseOrderItem orderItem = new PurchaseOrderItem(itemsCursor, "Purchase_Orders_Items_");
                            GrnItem item;
                            // Items without a history row have not been received in this GRN yet
                            if (itemsCursor.isNull(historyIdColumn)) {
                                item = new GrnItem(orderItem);
                            } else {
                                item = new GrnItem(itemsCursor, "GRN_History_Items_", orderItem);
                            }
                            String wbsCode = item.wbsCode;
                            if (!"".equals(wbsCode)) {
                                Wbs wbs = wbsMap.get(wbsCode);
                                if (wbs != null) {
                                    item.setWbs(wbs);
                                } else {
                                    Log.e("CacheHelper",
                                            "Wbs with code '" + wbsCode + "' not found for GRN Item " + item);
                                }
                            }
                            items.add(item);
                        }
                    } finally {
                        cache.closeCursor(itemsCursor);
                    }
                }
                GrnSignature signature = model.cache.getGrnSignature(grnId);
                return new ConfigResult(new GoodsReceiptBundle(header, order, entry, photos, items, signature));
            }

            // Checks for possible duplicate receipts by counting rows in GRN_Header. sameDay
            // requires the same kco, account number, supplier reference and delivery day. anyDay
            // ignores the day. The day is counted in days since the epoch, and a null delivery
            // date is taken as today. submit case 5 stores deliveryDate the same way, so the two
            // sides compare equal values.
            case 14: {
                User user = app.getSessionUser();
                String accountNumber = (String) params[1];
                String supplierReference = (String) params[2];
                Date deliveryDate = (Date) params[3];
                long deliveryDay = (deliveryDate == null ? LocalDate.now() : model.toLocalDate(deliveryDate)).toEpochDay();
                CacheHelper cache = model.cache;
                int kco = user.kco;
                boolean sameDay = DatabaseUtils.queryNumEntries(cache.db, "GRN_Header",
                        "kco=? AND accountNumber=? AND supplierReference=? AND deliveryDate=? ",
                        new String[]{Integer.toString(kco), accountNumber, supplierReference, Long.toString(deliveryDay)}) > 0L;
                boolean anyDay = DatabaseUtils.queryNumEntries(cache.db, "GRN_Header",
                        "kco=? AND accountNumber=? AND supplierReference=? ",
                        new String[]{Integer.toString(kco), accountNumber, supplierReference}) > 0L;
                return new ConfigResult(new DuplicateGrn(sameDay, anyDay));
            }

            case 15:
                return model.syncWbs(app.getSessionUser(), (String) params[1]);

            // When the JC/AUTOCH flag is on and the user has GRN permission, cost codes are synced
            // first and then their changes. Only the cost-code result is returned, and the change
            // sync's result is dropped. Otherwise just the change sync runs and its result is
            // returned.
            case 16:
                if (app.getConfigBoolean("JC/AUTOCH", null) && app.hasGrnPermission()) {
                    ConfigResult result = model.syncJobCostCodes(app.getSessionUser(), (String) params[1]);
                    model.syncJobCostCodeChanges(app.getSessionUser(), (String) params[1]);
                    return result;
                }
                return model.syncJobCostCodeChanges(app.getSessionUser(), (String) params[1]);

            // Reports whether any WBS entries are cached for the job under the session user's
            // domain and kco.
            case 17: {
                User user = app.getSessionUser();
                String jobNumber = (String) params[1];
                Boolean hasWbs = model.cache.hasWbs(user.domain, user.kco, jobNumber);
                return new ConfigResult(hasWbs);
            }

            case 18:
                return model.queryMaterialRequisitions((String) params[1], (SearchCriteria) params[2]);

            // When a session is active, the job's MATERIAL resources are first fetched through a
            // pass-through request and merged into MaterialResources. Requisitions for the kco and
            // job are then synced in every case, whether the session is active or not and whether
            // the fetch succeeded or failed. The domain comes from model.user, while kco comes
            // from the caller.
            case 19: {
                int kco = (Integer) params[1];
                String jobNumber = (String) params[2];
                // Fetch the job's material resources first when online
                if (model.application.isSessionActive()) {
                    String requestId = model.newRequestId();
                    CacheHelper cache = model.cache;
                    String domain = model.user.domain;
                    // The last-update value is stored per domain, kco, key 8 and job. When it is
                    // empty, the request omits updatesSince and so asks for the full list, and
                    // later calls ask only for changes since the stored value.
                    String updatesSince = cache.getKeyedLastUpdate(domain, kco, 8, jobNumber);
                    RequestBody payload;
                    try {
                        JSONObject message = new JSONObject();
                        JSONObject job = new JSONObject();
                        job.put("kco", kco);
                        job.put("job_num", jobNumber);
                        JSONArray jobs = new JSONArray();
                        jobs.put(job);
                        message.put("Jobs", jobs);
                        if (!updatesSince.isEmpty()) {
                            message.put("updatesSince", updatesSince);
                        }
                        message.put("tsv_type", "MATERIAL");
                        payload = new RequestBody(message.toString());
                    } catch (JSONException e) {
                        AppHelpers.logRequestBuildFailure("M1xPassThrough", "poj009", e);
                        payload = null;
                    }
                    ApiRequest request = new ApiRequest(requestId, "M1xPassThrough", "poj009");
                    request.stayLoggedIn = true;
                    request.content = payload;
                    // After execute returns, success, the timestamp and the error are all read
                    // from LogBuffer by request id.
                    HttpResponse response = request.execute();
                    if (LogBuffer.isSuccessful(requestId)) {
                        String timestamp = LogBuffer.getTimestamp(requestId);
                        try {
                            JSONObject body = new JSONObject(response.body);
                            // Inserts, deletes and the new last-update timestamp commit together.
                            // If getJSONObject throws part way through, endTransaction runs
                            // without setTransactionSuccessful, so all of it rolls back and the
                            // next call fetches again from the old timestamp.
                            cache.db.beginTransaction();
                            try {
                                JSONArray resources = body.optJSONArray("Resources");
                                if (resources != null) {
                                    for (int i = 0; i < resources.length(); i++) {
                                        JSONObject resource = resources.getJSONObject(i);
                                        cache.insertMaterialResource(new JobLine(resource));
                                    }
                                }
                                JSONArray deletedResources = body.optJSONArray("deletedResources");
                                if (deletedResources != null) {
                                    for (int i = 0; i < deletedResources.length(); i++) {
                                        JSONObject resource = deletedResources.getJSONObject(i);
                                        // Each deleted entry is matched on five fields. optInt
                                        // gives 0 when kco is missing, so such an entry only
                                        // matches rows with kco 0.
                                        String resourceType = CommonUtils.optString(resource, "tsv_type");
                                        int resourceKco = resource.optInt("kco");
                                        String resourceJob = CommonUtils.optString(resource, "job_num");
                                        String lineType = CommonUtils.optString(resource, "type");
                                        String code = CommonUtils.optString(resource, "code");
                                        cache.db.delete("MaterialResources",
                                                "MaterialResources.type=? AND MaterialResources.kco=? AND MaterialResources.jobNum=? AND MaterialResources.lineType=? AND MaterialResources.code=?",
                                                new String[]{resourceType, String.valueOf(resourceKco), resourceJob, lineType, code});
                                    }
                                }
                                cache.setKeyedLastUpdate(domain, kco, 8, jobNumber, timestamp);
                                cache.db.setTransactionSuccessful();
                            } finally {
                                cache.db.endTransaction();
                            }
                        } catch (JSONException e) {
                            AppHelpers.logResponseParseFailure("M1xPassThrough", requestId, "poj009", e);
                        }
                    } else {
                        NetworkError error = LogBuffer.getError(requestId);
                        AppHelpers.logRequestFailure("M1xPassThrough", "poj009", requestId, error);
                        AppHelpers.addNetworkError(new ArrayList<>(), error);
                    }
                    // The buffered response is removed on both the success and the failure path,
                    // so LogBuffer does not keep one entry per call.
                    LogBuffer.responses.remove(requestId);
                }
                return model.syncMaterialRequisitions((Integer) params[1], (String) params[2]);
            }

            // Nothing sends operations 20 and 28, and the model has no such syncs.
            case 20:
                return unsupportedOperation(params);

            // Returns a live Cursor over a requisition's lines that are not deleted, joined to the
            // MATERIAL commodity codes of the kco and to the job's MATERIAL resources. The caller
            // must close it. kco is written into the SQL as an integer, and the job number is
            // quoted by sqlEscapeString. A null job number becomes the text null.
            case 22: {
                int kco = (Integer) params[1];
                String jobNumber = (String) params[2];
                long requisitionId = (Long) params[3];
                SearchCriteria filter = (SearchCriteria) params[4];
                CacheHelper cache = model.cache;
                if (filter.isEmpty()) {
                    String tables = String.format("MaterialRequisitionLines LEFT OUTER JOIN CommodityCodes ON CommodityCodes.code=MaterialRequisitionLines.code AND CommodityCodes.type='MATERIAL' AND CommodityCodes.kco=%1$s LEFT OUTER JOIN MaterialResources ON MaterialResources.lineType=MaterialRequisitionLines.type AND MaterialResources.code=MaterialRequisitionLines.code AND MaterialResources.kco=%2$s AND MaterialResources.jobNum=%3$s AND MaterialResources.type='MATERIAL'",
                            Integer.valueOf(kco), Integer.valueOf(kco), DatabaseUtils.sqlEscapeString(String.valueOf(jobNumber)));
                    Cursor cursor = cache.db.query(tables, MaterialRequisitionLineColumns.COLUMNS,
                            "MaterialRequisitionLines.requisitionId=? AND MaterialRequisitionLines.deleted=0",
                            new String[]{String.valueOf(requisitionId)}, null, null, null);
                    return new ConfigResult(cursor);
                }
                ArrayList<String> args = new ArrayList<>(Arrays.asList(String.valueOf(requisitionId)));
                String searchText = filter.searchText;
                String selection = "MaterialRequisitionLines.requisitionId=? AND MaterialRequisitionLines.deleted=0";
                // The escaping follows case 10, with two searched columns, so four arguments are
                // added in the order of the placeholders.
                if (!TextUtils.isEmpty(searchText)) {
                    // Escape LIKE wildcards in the user's search text
                    String pattern = "%"
                            + searchText.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
                    selection = "MaterialRequisitionLines.requisitionId=? AND MaterialRequisitionLines.deleted=0"
                            + " AND "
                            + "(MaterialRequisitionLines.code LIKE ? ESCAPE ? OR MaterialRequisitionLines.description LIKE ? ESCAPE ?)";
                    args.addAll(Arrays.asList(pattern, "\\", pattern, "\\"));
                }
                String orderBy;
                if (!filter.groupKey.isEmpty()) {
                    orderBy = filter.groupKey.getExpression();
                } else {
                    orderBy = null;
                }
                // The group key comes first, then each active sort key, joined by commas. For
                // example, a group expression a with sort keys b and c gives a, b, c. An empty
                // group key with the same keys gives b, c.
                for (SearchCriteria.SortKey sort : filter.getActiveSortKeys()) {
                    if (TextUtils.isEmpty(orderBy)) {
                        orderBy = sort.getExpression();
                        continue;
                    }
                    orderBy = orderBy + ", " + sort.getExpression();
                }
                String tables = String.format("MaterialRequisitionLines LEFT OUTER JOIN CommodityCodes ON CommodityCodes.code=MaterialRequisitionLines.code AND CommodityCodes.type='MATERIAL' AND CommodityCodes.kco=%1$s LEFT OUTER JOIN MaterialResources ON MaterialResources.lineType=MaterialRequisitionLines.type AND MaterialResources.code=MaterialRequisitionLines.code AND MaterialResources.kco=%2$s AND MaterialResources.jobNum=%3$s AND MaterialResources.type='MATERIAL'",
                        Integer.valueOf(kco), Integer.valueOf(kco), DatabaseUtils.sqlEscapeString(String.valueOf(jobNumber)));
                Cursor cursor = cache.db.query(tables, MaterialRequisitionLineColumns.COLUMNS, selection,
                        args.toArray(new String[args.size()]), null, null, orderBy);
                return new ConfigResult(cursor);
            }

            // Cases 23 to 25 each load one kco's rows into a map keyed by code (by unit name
            // here). A later row with the same key replaces an earlier one.
            case 23: {
                int kco = (Integer) params[1];
                CacheHelper cache = model.cache;
                SimpleArrayMap units = new ArrayMap<>();
                Cursor cursor = cache.db.query("Units", UnitColumns.COLUMNS, "kco=?",
                        new String[]{String.valueOf(kco)}, null, null, null);
                while (cursor.moveToNext()) {
                    UnitOfMeasure unit = new UnitOfMeasure(cursor);
                    units.put(unit.unit, unit);
                }
                cache.closeCursor(cursor);
                return new ConfigResult(units);
            }

            case 24: {
                int kco = (Integer) params[1];
                CacheHelper cache = model.cache;
                SimpleArrayMap categories = new ArrayMap<>();
                Cursor cursor = cache.db.query("CostCategories", JobCodeColumns.COLUMNS, "kco=?",
                        new String[]{String.valueOf(kco)}, null, null, null);
                while (cursor.moveToNext()) {
                    CostCategory category = new CostCategory(cursor);
                    categories.put(category.code, category);
                }
                cache.closeCursor(cursor);
                return new ConfigResult(categories);
            }

            case 25: {
                int kco = (Integer) params[1];
                CacheHelper cache = model.cache;
                SimpleArrayMap heads = new ArrayMap<>();
                Cursor cursor = cache.db.query("CostHeads", JobClassColumns.COLUMNS, "kco=?",
                        new String[]{String.valueOf(kco)}, null, null, null);
                while (cursor.moveToNext()) {
                    CostHead head = new CostHead(cursor);
                    heads.put(head.code, head);
                }
                cache.closeCursor(cursor);
                return new ConfigResult(heads);
            }

            // Lists every WBS of the job under the session user's domain and kco, with no search
            // text, keyed by code. Empty cursors are skipped as in case 6.
            case 26: {
                User user = app.getSessionUser();
                String jobNumber = (String) params[1];
                CacheHelper cache = model.cache;
                SimpleArrayMap wbss = new ArrayMap<>();
                Cursor cursor = cache.queryWbss(user.domain, user.kco, jobNumber, false, null);
                try {
                    if (cursor != null && !cursor.isAfterLast()) {
                        while (cursor.moveToNext()) {
                            Wbs wbs = Wbs.fromCursor(jobNumber, cursor);
                            wbss.put(wbs.code, wbs);
                        }
                    }
                } finally {
                    cache.closeCursor(cursor);
                }
                return new ConfigResult(wbss, new ArrayList<ActionData>());
            }

            case 28:
                return unsupportedOperation(params);

            case 29:
                return model.loadCostCodeMap((Integer) params[1], (String) params[2]);

            case 36:
                // Syncs the blanket purchase orders, with an empty header code.
                return model.syncPurchaseOrders(app.getSessionUser(), PurchaseOrderHeaderType.BLANKET, "", false);

            default:
                return null;
        }
    }

    /**
     * Case 0 stores the session's GRN as held, case 13 deletes a held GRN, and any other code
     * throws UnsupportedOperationException. Both handled cases return Boolean.TRUE.
     */
    @Override
    public ConfigResult save(Object... params) {
        int requestType = (Integer) params[0];
        switch (requestType) {
            case 0: {
                GrnActions actions = (GrnActions) params[1];
                String headerCode = (String) params[2];
                String orderType = (String) params[3];
                int contractType = (Integer) params[4];
                User user = model.user;
                // This sets the flag on the caller's actions object before the object is handed to
                // insertGrnHistory. The same history table is read back by executeOperation case
                // 12, which only matches on_hold = 1.
                actions.onHold = true;
                long grnId = model.cache.insertGrnHistory(user.domain, user.kco, user.id, actions, headerCode, orderType,
                        model.newRequestId(), contractType);
                model.cache.insertGrnPhotos(grnId, actions.photos);
                GrnSignature signature = actions.signature;
                if (signature != null) {
                    model.cache.insertGrnSignature(grnId, signature);
                }
                // Observers of the submitted-GRN URI are told to reload, so lists show the new
                // held entry.
                AppHelpers.notifyDataChanged(model.application, SubmittedGrnColumns.CONTENT_URI);
                return new ConfigResult(Boolean.TRUE);
            }

            // The history row and its items are deleted in one transaction. Items are removed only
            // when a held row with that id was actually deleted, so a submitted GRN's items stay.
            // File cleanup depends only on deleteFiles.
            case 13: {
                long grnId = (Long) params[1];
                boolean deleteFiles = (Boolean) params[2];
                CacheHelper cache = model.cache;
                cache.db.beginTransaction();
                try {
                    if (cache.db.delete("GRN_History", "_id=? AND on_hold = 1 ", new String[]{String.valueOf(grnId)}) > 0) {
                        cache.db.delete("GRN_History_Items", "grn_history_id=?", new String[]{String.valueOf(grnId)});
                    }
                    cache.db.setTransactionSuccessful();
                } finally {
                    cache.db.endTransaction();
                }
                if (deleteFiles) {
                    // File paths are read from the cache before the photo and signature rows are
                    // deleted, because the paths are lost once those rows are gone. The signature
                    // is typed as a CoinsDocument because GrnSignature is one.
                    for (GrnPhoto photo : model.cache.getGrnPhotos(grnId)) {
                        CommonUtils.deleteFile(photo.path);
                    }
                    CoinsDocument document = model.cache.getGrnSignature(grnId);
                    if (document != null) {
                        CommonUtils.deleteFile(document.path);
                    }
                    model.cache.deleteGrnPhotos(grnId);
                    model.cache.deleteGrnSignature(grnId);
                }
                AppHelpers.notifyDataChanged(model.application, SubmittedGrnColumns.CONTENT_URI);
                return new ConfigResult(Boolean.TRUE);
            }

            default:
                throw new UnsupportedOperationException();
        }

    }

    /**
     * Code 5 submits a GRN, 21 chases a requisition and 35 submits a requisition. Any other code
     * does nothing. Each case queues a persistent priority-1 ApiRequest and then drops its
     * buffered response.
     */
    @Override
    public void submit(Object... params) {
        int requestType = (Integer) params[0];
        switch (requestType) {
            case 5: {
                User user = app.getSessionUser();
                GrnActions actions = (GrnActions) params[1];
                String headerCode = (String) params[2];
                String orderType = (String) params[3];
                ArrayList remainingItems = (ArrayList) params[4];
                int contractType = (Integer) params[5];
                // The flag is cleared before the history row is stored, which is the reverse of
                // save case 0.
                actions.onHold = false;
                ArrayList<GrnPhoto> photos = actions.photos;
                int size = photos.size();
                int index = 0;
                // index is incremented before formatting, so names are numbered from 1. For
                // example, three photos get 1, 2 and 3 passed to the photo_description format.
                // GrnPhoto is a CoinsDocument, which is why the name can be set here.
                while (index < size) {
                    CoinsDocument document = photos.get(index);
                    String description = model.application.getApplicationContext().getString(R.string.photo_description);
                    index++;
                    document.name = String.format(description, index);
                }
                try {
                    String requestId = model.newRequestId();
                    // The payload is built before any cache change. If building it throws
                    // JSONException, the order, header, history and request steps are all skipped,
                    // and only the photo names and onHold above have changed.
                    RequestBody payload = GrnPayloadBuilder.buildGrnRequest(model.application, user.kco, headerCode, actions, requestId);
                    String orderNumber = actions.orderNumber;
                    String domain = user.domain;
                    int kco = user.kco;
                    // An empty remaining list means the whole order has been received, so it is
                    // removed and the purchase-order list is notified. Otherwise the cached items
                    // are replaced by the remaining ones.
                    if (remainingItems.isEmpty()) {
                        model.cache.removePurchaseOrder(domain, kco, orderNumber);
                        AppHelpers.notifyDataChanged(model.application, PurchaseOrderColumns.CONTENT_URI);
                    } else {
                        model.cache.updatePurchaseOrderItems(domain, kco, orderNumber, remainingItems);
                    }
                    Date deliveryDate = actions.deliveryDate;
                    // The delivery day uses the same epoch-day rule as executeOperation case 14,
                    // so the row written below matches that duplicate check.
                    long deliveryDay = (deliveryDate == null ? LocalDate.now() : model.toLocalDate(deliveryDate)).toEpochDay();
                    int headerKco = user.kco;
                    String supplierReference = actions.supplierReference;
                    String accountNumber = actions.accountNumber;
                    CacheHelper cache = model.cache;
                    cache.db.beginTransaction();
                    try {
                        ContentValues values = new ContentValues();
                        values.put("kco", Integer.valueOf(headerKco));
                        values.put("grnNo", "");
                        values.put("supplierReference", supplierReference);
                        values.put("deliveryDate", Long.valueOf(deliveryDay));
                        values.put("accountNumber", accountNumber);
                        // With CONFLICT_REPLACE a clashing GRN_Header row is replaced rather than
                        // failing the insert. This row is what the duplicate check in
                        // executeOperation case 14 counts.
                        cache.db.insertWithOnConflict("GRN_Header", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                        cache.db.setTransactionSuccessful();
                    } finally {
                        cache.db.endTransaction();
                    }
                    // The history row is stored with the same requestId as the SubmitGrn request,
                    // which ties the row to that request.
                    long grnId = model.cache.insertGrnHistory(user.domain, user.kco, user.id, actions, headerCode, orderType,
                            requestId, contractType);
                    model.cache.insertGrnPhotos(grnId, actions.photos);
                    model.cache.insertGrnSignature(grnId, actions.signature);
                    AppHelpers.notifyDataChanged(model.application, SubmittedGrnColumns.CONTENT_URI);
                    ApiRequest request = new ApiRequest(requestId, "mGRN", "SubmitGrn");
                    request.priority = 1;
                    request.content = payload;
                    request.persistent = true;
                    request.execute();
                    LogBuffer.responses.remove(requestId);
                } catch (JSONException e) {
                    Log.e("CommunicationHelper", "Exception creating json", e);
                }
                break;
            }

            case 21: {
                // The requisition is saved and observers are notified before the payload is built,
                // so the local change stands even when building the payload throws. The chase
                // request is sent silent.
                Requisition requisition = (Requisition) params[1];
                model.cache.saveMaterialRequisition(requisition);
                AppHelpers.notifyDataChanged(model.application, MaterialRequisitionColumns.CONTENT_URI);
                try {
                    RequestBody payload = CommonUtils.createChaseRequisitionPayload(model.user.kco, requisition);
                    String requestId = model.newRequestId();
                    ApiRequest request = new ApiRequest(requestId, "mGRN", "ChaseRequisition");
                    request.priority = 1;
                    request.content = payload;
                    request.persistent = true;
                    request.silent = true;
                    request.execute();
                    LogBuffer.responses.remove(requestId);
                } catch (JSONException e) {
                    Log.e("CommunicationHelper", "Exception creating json", e);
                }
                break;
            }

            case 35: {
                // Submits a requisition. The request id is first linked to the requisition id and
                // kco through the entity-association table, then the requisition is saved and the
                // request is queued.
                int kco = (Integer) params[1];
                Requisition requisition = (Requisition) params[2];
                try {
                    // ALWCHOV6 is read globally, while AUTOISSUEREQ is read for the requisition's
                    // poHeaderCode. Both values are passed into the payload.
                    boolean allowChangeOver = model.application.getConfigBoolean("PO/ALWCHOV6", null);
                    boolean autoIssue = model.application.getConfigBoolean("AUTOISSUEREQ", requisition.poHeaderCode);
                    RequestBody payload = CommonUtils.createSubmitRequisitionPayload(model.cache, kco, requisition,
                            allowChangeOver, autoIssue);
                    String requestId = model.newRequestId();
                    String requisitionId = String.valueOf(requisition.id);
                    String kcoValue = String.valueOf(kco);
                    CacheHelper cache = model.cache;
                    // Records which requisition and kco belong to this request id. CONFLICT_REPLACE
                    // replaces an existing row for the same key.
                    cache.prepareEntityAssocDelegate();
                    EntityAssocDelegate delegate = cache.entityAssocDelegate;
                    if (delegate.enabled) {
                        ContentValues values = new ContentValues();
                        values.put("entity_key", requestId);
                        values.put("value1", requisitionId);
                        values.put("value2", kcoValue);
                        values.put("value3", "");
                        delegate.db.insertWithOnConflict("Entity_Associated_Data", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    } else {
                        AppLogger.log("EntityAssocDelegate", "Entity map data is not enabled");
                    }
                    // An open requisition is sent silently and is not marked as submitting. Any
                    // other status makes the request visible and sets submitting on the saved row.
                    boolean sent = requisition.status != Requisition.STATUS_OPEN;
                    ApiRequest request = new ApiRequest(requestId, "mGRN", "SubmitRequisition");
                    request.priority = 1;
                    request.content = payload;
                    request.persistent = true;
                    request.silent = !sent;
                    // Saved before the request is queued, since its answer can be handled at once
                    // and must find the row marked as submitting. On a JSONException the
                    // requisition is not re-saved, but observers are still notified below.
                    requisition.updated = false;
                    requisition.submitting = sent;
                    model.cache.saveMaterialRequisition(requisition);
                    request.execute();
                    LogBuffer.responses.remove(requestId);
                } catch (JSONException e) {
                    Log.e("CommunicationHelper", "Exception creating json", e);
                }
                AppHelpers.notifyDataChanged(model.application, MaterialRequisitionColumns.CONTENT_URI);
                break;
            }

            default:
                break;
        }

    }

    /**
     * Returns false for every event, leaving all events to other handlers.
     */
    @Override
    public boolean handleEvent(int type, int key, Object data) {
        return false;
    }

    /**
     * The static formatter is built only once, from the date pattern of the first activity that
     * calls this method. Later calls keep the existing formatter even if the locale has changed.
     */
    @Override
    public void initDateFormat() {
        super.initDateFormat();

        if (dateFormatter == null) {
            // The cast assumes the platform returns a SimpleDateFormat. Its pattern text is then
            // reused as a DateTimeFormatter pattern.
            String pattern = ((SimpleDateFormat) DateFormat.getDateFormat(this)).toPattern();
            dateFormatter = DateTimeFormatter.ofPattern(pattern);
        }
    }

    /**
     * Shows the completion toast, then opens the main screen when completingReceipt is true.
     * Otherwise it opens the combined purchase-order and requisition list for contract headers, or
     * the purchase-order list for any other header type.
     */
    public void navigateAfterReceipt(boolean completingReceipt, boolean isContract) {
        Class<?> targetClass;
        if (completingReceipt) {
            targetClass = MainActivity.class;
        } else {
            if (isContract) {
                targetClass = PurchaseOrdersMaterialRequisitionsActivity.class;
            } else {
                targetClass = PurchaseOrdersActivity.class;
            }
        }
        Toast.makeText(this, R.string.alert_receipt_completed_msg, Toast.LENGTH_SHORT).show();
        startActivityOfClass(targetClass, true);
    }

    /**
     * The selected header, order and GRN actions are read before clearGrnActions(), so the task gets
     * its values before the session is cleared. The selected header and order must be non-null.
     */
    public void completeReceipt(boolean completingReceipt) {
        // Fetch header and action
        PurchaseOrderHeader header = app.getSelectedPurchaseOrderHeader();
        GrnActions actions = app.getGrnActions();

        // The arguments to runAsyncTask follow the order save case 0 casts (actions, header code,
        // order type, contract type), and all of them are read before clearGrnActions runs.
        int contractType = header.contractType;
        String orderType = app.getSelectedPurchaseOrder().type;
        runAsyncTask(this, 0, actions, header.code, orderType, contractType);
        app.clearGrnActions();
        // isContract is true only for CONTRACT headers. The header reference was taken before the
        // session was cleared.
        navigateAfterReceipt(completingReceipt, header.type == PurchaseOrderHeaderType.CONTRACT);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The session is checked every time the activity returns to the foreground, not only when
        // it is first created.
        validateSession();
    }

    public void showErrorMessage(int messageId) {
        // Resolves the string resource to text and shows it through showDialogInternal with fixed
        // dialog codes.
        showDialogInternal(this, -7, -1, getString(messageId), true);
    }

    /** The search field of the action bar closed: the menu is built again with the items it covered. */
    public void onActionViewCollapsed() {
        invalidateOptionsMenu();
    }
}
