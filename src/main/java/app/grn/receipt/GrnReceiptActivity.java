package app.grn.receipt;

import android.animation.LayoutTransition;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import b.g.h_2;
import b.x.t;

import app.auth.ui.BaseActivity;
import app.common.data.DataUtils;
import app.util.EntityAssocDelegate;
import app.common.data.OperationMessage;
import app.common.data.OperationResult;
import app.common.filter.QueryFilter;
import app.common.util.Logger;
import app.comms.Request;
import app.comms.ResponseStore;
import app.comms.protocol.RequestError;
import app.comms.protocol.data.JsonPayload;
import app.comms.protocol.data.Response;
import app.cache.CacheHelper;
import app.grn.data.CostCategoriesTable;
import app.grn.data.CostHeadsTable;
import app.grn.data.GrnDataModel;
import app.grn.data.GrnHistoryItemsTable;
import app.grn.data.GrnHistoryTable;
import app.grn.data.MaterialRequisitionLinesTable;
import app.grn.data.MaterialRequisitionsTable;
import app.grn.data.PurchaseOrderItemsTable;
import app.grn.data.PurchaseOrdersTable;
import app.grn.data.UnitsTable;
import app.grn.data.request.GrnRequestBuilder;
import app.grn.model.GrnDetails;
import app.grn.model.GrnHistoryEntry;
import app.grn.model.MaterialRequisition;
import app.grn.model.MaterialResource;
import app.grn.model.MeasurementUnit;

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

/**
 * Base activity for the GRN receipt screens. executeOperation, save and submit dispatch on an
 * Integer code in params[0], and the remaining params are cast by position. Callers must pass
 * exactly the types each case expects, or a ClassCastException follows.
 */
public abstract class GrnReceiptActivity extends BaseActivity<GrnDataModel, MgrnApplication> {

    public static i.b.a.b.b_2 dateFormatter;

    /**
     * A null date gives an empty string. Otherwise the time part of the output is always fixed at
     * midnight.
     */
    public static String formatDate(Long date) {
        if (date == null) {
            return "";
        }

        return DataUtils.formatDate(i.b.a.b.b_2.b("yyyy-MM-dd'T'00:00:00"), date);
    }

    /**
     * Sets zero start delays so layout changes run at once, each lasting 200 ms. root must already
     * have a LayoutTransition, because getLayoutTransition() returns null otherwise.
     */
    public static void configureLayoutTransition(ViewGroup root) {
        LayoutTransition lt = root.getLayoutTransition();
        lt.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        lt.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        lt.setStartDelay(LayoutTransition.APPEARING, 0);
        lt.setDuration(200);
    }

    @Override
    public OperationResult executeOperation(Object... params) {
        // Unknown codes return null here, while save throws and submit ignores them.
        int requestType = (Integer) params[0];
        switch (requestType) {
            case 0:
                return model.syncPurchaseOrderHeaders(app.getSessionUser(), (Boolean) params[1]);

            case 1:
                return model.syncContractHeaders(app.getSessionUser(), (Boolean) params[1]);

            case 2:
                return model.syncBlanketHeaders(app.getSessionUser(), (Boolean) params[1]);

            case 3:
                // The final flag is always false for this code.
                return model.syncPurchaseOrders(app.getSessionUser(), (PurchaseOrderHeaderType) params[1], (String) params[2], false);

            case 4:
                return model.syncStockLocations(app.getSessionUser(), (Boolean) params[1]);

            case 6: {
                User user = app.getSessionUser();
                PurchaseOrder order = (PurchaseOrder) params[1];
                CacheHelper cache = model.cache;
                String domain = user.domain;
                int kco = user.kco;
                String number = order.number;
                ArrayList<PurchaseOrderItem> items = new ArrayList<>();
                Map<String, Wbs> wbsMap = cache.getWbsMapForOrder(domain, kco, number);
                Cursor cursor = cache.db.query("Purchase_Orders_Items", null,
                        "domain=? AND kco=? AND order_number=?",
                        new String[]{domain, Integer.toString(kco), number}, null, null, null);
                try {
                    // isAfterLast() is true for an empty cursor, so this skips empty results.
                    // moveToNext() then starts from the position before the first row, so the
                    // first row is read.
                    if (cursor != null && !cursor.isAfterLast()) {
                        while (cursor.moveToNext()) {
                            PurchaseOrderItem item = new PurchaseOrderItem(cursor, "");
                            String wbsCode = item.wbsCode;
                            // An empty wbsCode means the item has no WBS. A code missing from the
                            // map is logged, and the item is kept without a WBS.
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
                return new OperationResult(items, new ArrayList<OperationMessage>());
            }

            case 7: {
                User user = app.getSessionUser();
                String code = (String) params[1];
                String searchText = (String) params[2];
                // The config flag JC/AUTOCH is passed inverted.
                boolean autoChangeDisabled = !model.app.getConfigBoolean("JC/AUTOCH", null);
                ArrayList<Wbs> wbss = model.cache.findWbss(user.domain, user.kco, code, autoChangeDisabled, searchText);
                return new OperationResult(wbss, new ArrayList<OperationMessage>());
            }

            case 8:
                return model.queryPurchaseOrderHeaders(app.getSessionUser(), (PurchaseOrderHeaderType) params[1], (QueryFilter) params[2]);

            case 9:
                return model.queryPurchaseOrders(app.getSessionUser(), (PurchaseOrderHeaderType) params[1], (String) params[2], (QueryFilter) params[3]);

            case 10: {
                User user = app.getSessionUser();
                String headerCode = (String) params[1];
                String orderNumber = (String) params[2];
                QueryFilter filter = (QueryFilter) params[3];
                CacheHelper cache = model.cache;
                String domain = user.domain;
                int kco = user.kco;
                Cursor cursor;
                if (filter.isDefault()) {
                    cursor = cache.db.query("Purchase_Orders_Items", null, "domain=? AND kco=? AND order_number=?",
                            new String[]{domain, Integer.toString(kco), orderNumber}, null, null, null);
                } else {
                    ArrayList<String> args = new ArrayList<>(Arrays.asList(domain, Integer.toString(kco), orderNumber));
                    Date today = DataUtils.getDayStart(0);
                    String selection;
                    if (filter.hasFilters() && filter.getFilter("PO_ITEMS_FILTER") != null) {
                        String filterType = filter.getFilter("PO_ITEMS_FILTER");
                        if ("TODAY_FILTER_TYPE".equals(filterType)) {
                            // TODAY keeps due_date in the half-open range from the start of today
                            // up to the start of tomorrow, in epoch milliseconds. An item due
                            // exactly at the start of tomorrow is excluded.
                            Date tomorrow = DataUtils.getDayStart(1);
                            args.add(String.valueOf(today.getTime()));
                            args.add(String.valueOf(tomorrow.getTime()));
                            selection = "domain=? AND kco=? AND order_number=? AND due_date>=? AND due_date<?";
                        } else if ("OVERDUE_FILTER_TYPE".equals(filterType)) {
                            // OVERDUE keeps only items due before the start of today.
                            args.add(String.valueOf(today.getTime()));
                            selection = "domain=? AND kco=? AND order_number=? AND due_date<? ";
                        } else {
                            // A filter type that is neither TODAY nor OVERDUE applies no date
                            // restriction.
                            selection = "domain=? AND kco=? AND order_number=?";
                        }
                    } else {
                        selection = "domain=? AND kco=? AND order_number=?";
                    }
                    String searchText = filter.searchText;
                    // Backslashes are escaped before % and _, so the escapes added for those two
                    // are not doubled. For example, 50%_off becomes the pattern %50\%\_off%.
                    if (searchText != null && !searchText.isEmpty()) {
                        // Escape LIKE wildcards in the user's search text
                        String pattern = "%"
                                + searchText.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
                        // Each LIKE takes its own ESCAPE parameter. Arguments are appended in the
                        // order pattern, escape, repeated, and must match the placeholders
                        // exactly.
                        selection = selection
                                + " AND (item_number LIKE ? ESCAPE ? OR item_description LIKE ? ESCAPE ? OR extra_description LIKE ? ESCAPE ?)";
                        args.addAll(Arrays.asList(pattern, "\\", pattern, "\\", pattern, "\\"));
                    }
                    QueryFilter.SortOrder sortOrder = filter.sortOrder;
                    // With no sort order, orderBy is null and rows come back in SQLite's natural
                    // order.
                    String orderBy = !sortOrder.isNone() ? sortOrder.toSql() : null;
                    cursor = cache.db.query("Purchase_Orders_Items", null, selection,
                            args.toArray(new String[args.size()]), null, null, orderBy);
                }
                // The cursor is returned open, and the caller must close it.
                return new OperationResult(cursor);
            }

            case 12: {
                User user = app.getSessionUser();
                long grnId = (Long) params[1];
                String domain = user.domain;
                int kco = user.kco;
                CacheHelper cache = model.cache;
                Cursor cursor = cache.db.query("GRN_History", null, "_id=? AND on_hold = 1 ",
                        new String[]{String.valueOf(grnId)}, null, null, null);
                GrnHistoryEntry entry = null;
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        entry = new GrnHistoryEntry(cursor);
                    }
                } finally {
                    cache.closeCursor(cursor);
                }
                // The header, order and items below are all resolved from this held history entry.
                String orderNumber = entry.orderNumber;
                String headerCode = entry.headerCode;
                PurchaseOrderHeaderType type = PurchaseOrderHeaderType.fromCode(entry.headerType);
                PurchaseOrderHeader header = model.cache.findPurchaseOrderHeader(domain, kco, headerCode, type);
                // Header types map by ordinal to the purchase order, contract and blanket header
                // syncs, in that order.
                if (header == null) {
                    // Header not cached yet: sync the headers of its type and look again
                    int ordinal = type.ordinal();
                    if (ordinal == 0) {
                        model.syncPurchaseOrderHeaders(user, false);
                    } else if (ordinal == 1) {
                        model.syncContractHeaders(user, false);
                    } else if (ordinal == 2) {
                        model.syncBlanketHeaders(user, false);
                    } else {
                        new OperationResult(null);
                    }
                    header = model.cache.findPurchaseOrderHeader(domain, kco, headerCode, type);
                }
                // GrnDetails.EMPTY is returned whenever the header, its WBS or the order cannot be
                // loaded even after syncing.
                if (header == null) {
                    return new OperationResult(GrnDetails.EMPTY);
                }
                // WBS data is synced only when the header uses WBS and none is cached yet. A
                // failed sync yields EMPTY, while already cached data is used as is.
                if (header.useWbs
                        && (!model.cache.hasWbs(user.domain, user.kco, header.code) && model.syncWbs(user, header.code).hasErrors())) {
                    return new OperationResult(GrnDetails.EMPTY);
                }
                // A missing order triggers a sync of all orders under its header, followed by one
                // more lookup.
                PurchaseOrder order = model.cache.findPurchaseOrder(domain, kco, orderNumber);
                if (order == null) {
                    model.syncPurchaseOrdersOfHeader(user, type, headerCode, false);
                    order = model.cache.findPurchaseOrder(domain, kco, orderNumber);
                }
                if (order == null) {
                    return new OperationResult(GrnDetails.EMPTY);
                }
                List<GrnPhoto> photos = model.cache.getGrnPhotos(grnId);
                ArrayList<GrnItem> items = new ArrayList<>();
                // The LEFT OUTER JOIN keeps every item of the order, including items this GRN has
                // not received. grnId is a long, so concatenating it puts only digits into the
                // join text. Items pair up on both item_number and seq.
                String tables = "Purchase_Orders_Items LEFT OUTER JOIN GRN_History_Items ON grn_history_id = " + grnId
                        + " AND Purchase_Orders_Items.item_number = GRN_History_Items.item_number"
                        + " AND Purchase_Orders_Items.seq = GRN_History_Items.seq";
                // Both tables share column names, so each side gets its own prefix.
                // PurchaseOrderItem and GrnItem must be read with exactly these prefixes.
                List<String> columns = CacheHelper.prefixColumns(PurchaseOrderItemsTable.COLUMNS, "Purchase_Orders_Items_");
                List<String> historyColumns = CacheHelper.prefixColumns(GrnHistoryItemsTable.COLUMNS, "GRN_History_Items_");
                columns.addAll(historyColumns);
                Cursor itemsCursor = cache.db.query(tables, columns.toArray(new String[columns.size()]),
                        "Purchase_Orders_Items.domain=? AND Purchase_Orders_Items.kco=? AND Purchase_Orders_Items.order_number=?",
                        new String[]{domain, Integer.toString(kco), orderNumber}, null, null,
                        "Purchase_Orders_Items.item_number");
                if (itemsCursor != null) {
                    Map<String, Wbs> wbsMap = cache.getWbsMapForOrder(domain, kco, orderNumber);
                    // Looked up once, before the loop. A null value in this column means the row
                    // has no GRN history match.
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
                            // Same WBS rule as for order items: empty means none, and unknown
                            // codes are logged.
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
                return new OperationResult(new GrnDetails(header, order, entry, photos, items, signature));
            }

            case 14: {
                User user = app.getSessionUser();
                String accountNumber = (String) params[1];
                String supplierReference = (String) params[2];
                Date deliveryDate = (Date) params[3];
                // The delivery day is stored as an epoch day, so 1970-01-02 becomes 1, and a null
                // date counts as today. Submitting (case 5) writes GRN_Header.deliveryDate with
                // the same formula, so both must stay in step or the same-day check never matches.
                long deliveryDay = (deliveryDate == null ? LocalDate.now() : model.toLocalDate(deliveryDate)).toEpochDay();
                CacheHelper cache = model.cache;
                int kco = user.kco;
                // sameDay is true when the supplier reference was already used on this delivery
                // day; anyDay is true when it was used on any day. Both match on kco, account and
                // supplier reference only, not on domain.
                boolean sameDay = DatabaseUtils.queryNumEntries(cache.db, "GRN_Header",
                        "kco=? AND accountNumber=? AND supplierReference=? AND deliveryDate=? ",
                        new String[]{Integer.toString(kco), accountNumber, supplierReference, Long.toString(deliveryDay)}) > 0L;
                boolean anyDay = DatabaseUtils.queryNumEntries(cache.db, "GRN_Header",
                        "kco=? AND accountNumber=? AND supplierReference=? ",
                        new String[]{Integer.toString(kco), accountNumber, supplierReference}) > 0L;
                return new OperationResult(new DuplicateGrn(sameDay, anyDay));
            }

            case 15:
                return model.syncWbs(app.getSessionUser(), (String) params[1]);

            case 16:
                // When JC/AUTOCH is set and the user has GRN permission, the replacement result is
                // returned. The change sync still runs, but its result is discarded.
                if (app.getConfigBoolean("JC/AUTOCH", null) && app.hasGrnPermission()) {
                    OperationResult result = model.replaceJobCostCodes(app.getSessionUser(), (String) params[1]);
                    model.syncJobCostCodeChanges(app.getSessionUser(), (String) params[1]);
                    return result;
                }
                return model.syncJobCostCodeChanges(app.getSessionUser(), (String) params[1]);

            case 17: {
                User user = app.getSessionUser();
                String jobNumber = (String) params[1];
                Boolean hasWbs = model.cache.hasWbs(user.domain, user.kco, jobNumber);
                return new OperationResult(hasWbs);
            }

            case 18:
                return model.queryMaterialRequisitions((String) params[1], (QueryFilter) params[2]);

            case 19: {
                int kco = (Integer) params[1];
                String jobNumber = (String) params[2];
                // Fetch the job's material resources first when online
                if (model.app.isOnline()) {
                    String requestId = model.createRequestId();
                    CacheHelper cache = model.cache;
                    String domain = model.user.domain;
                    // An empty value means nothing has been fetched yet for this kco and job, so
                    // updatesSince is left out and the full set is requested.
                    String updatesSince = cache.getLastUpdate(domain, kco, 8, jobNumber);
                    JsonPayload payload;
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
                        payload = new JsonPayload(message.toString());
                    } catch (JSONException e) {
                        t.o0("M1xPassThrough", "poj009", e);
                        payload = null;
                    }
                    Request request = new Request(requestId, "M1xPassThrough", "poj009");
                    request.waitForResponse = true;
                    request.payload = payload;
                    Response response = request.send();
                    if (ResponseStore.isSuccess(requestId)) {
                        String timestamp = ResponseStore.getTimestamp(requestId);
                        try {
                            JSONObject body = new JSONObject(response.body);
                            // Inserts, deletions and the new last-update timestamp share one
                            // transaction, so the timestamp only advances when every change was
                            // applied. A JSONException thrown inside skips
                            // setTransactionSuccessful, so the whole batch rolls back.
                            cache.db.beginTransaction();
                            try {
                                JSONArray resources = body.optJSONArray("Resources");
                                if (resources != null) {
                                    for (int i = 0; i < resources.length(); i++) {
                                        JSONObject resource = resources.getJSONObject(i);
                                        cache.insertMaterialResource(new MaterialResource(resource));
                                    }
                                }
                                JSONArray deletedResources = body.optJSONArray("deletedResources");
                                if (deletedResources != null) {
                                    for (int i = 0; i < deletedResources.length(); i++) {
                                        JSONObject resource = deletedResources.getJSONObject(i);
                                        String resourceType = DataUtils.jsonString(resource, "tsv_type");
                                        int resourceKco = resource.optInt("kco");
                                        String resourceJob = DataUtils.jsonString(resource, "job_num");
                                        String lineType = DataUtils.jsonString(resource, "type");
                                        String code = DataUtils.jsonString(resource, "code");
                                        // A deleted resource is matched on all five fields: type,
                                        // kco, job, line type and code.
                                        cache.db.delete("MaterialResources",
                                                "MaterialResources.type=? AND MaterialResources.kco=? AND MaterialResources.jobNum=? AND MaterialResources.lineType=? AND MaterialResources.code=?",
                                                new String[]{resourceType, String.valueOf(resourceKco), resourceJob, lineType, code});
                                    }
                                }
                                cache.setLastUpdate(domain, kco, 8, jobNumber, timestamp);
                                cache.db.setTransactionSuccessful();
                            } finally {
                                cache.db.endTransaction();
                            }
                        } catch (JSONException e) {
                            t.p0("M1xPassThrough", requestId, "poj009", e);
                        }
                    } else {
                        RequestError error = ResponseStore.getError(requestId);
                        t.q0("M1xPassThrough", "poj009", requestId, error);
                        t.c(new ArrayList<>(), error);
                    }
                    // Drops the stored response for this request id, whatever the outcome.
                    ResponseStore.responses.remove(requestId);
                }
                return model.syncCommodityCodes((Integer) params[1], (String) params[2]);
            }

            case 20:
                return model.syncAll();

            case 22: {
                int kco = (Integer) params[1];
                String jobNumber = (String) params[2];
                long requisitionId = (Long) params[3];
                QueryFilter filter = (QueryFilter) params[4];
                CacheHelper cache = model.cache;
                if (filter.isDefault()) {
                    // The job number is embedded in the join text, so it goes through
                    // sqlEscapeString. kco is an int and needs no quoting.
                    String tables = String.format("MaterialRequisitionLines LEFT OUTER JOIN CommodityCodes ON CommodityCodes.code=MaterialRequisitionLines.code AND CommodityCodes.type='MATERIAL' AND CommodityCodes.kco=%1$s LEFT OUTER JOIN MaterialResources ON MaterialResources.lineType=MaterialRequisitionLines.type AND MaterialResources.code=MaterialRequisitionLines.code AND MaterialResources.kco=%2$s AND MaterialResources.jobNum=%3$s AND MaterialResources.type='MATERIAL'",
                            Integer.valueOf(kco), Integer.valueOf(kco), DatabaseUtils.sqlEscapeString(String.valueOf(jobNumber)));
                    Cursor cursor = cache.db.query(tables, MaterialRequisitionLinesTable.QUERY_COLUMNS,
                            "MaterialRequisitionLines.requisitionId=? AND MaterialRequisitionLines.deleted=0",
                            new String[]{String.valueOf(requisitionId)}, null, null, null);
                    // The cursor is returned open, and the caller must close it.
                    return new OperationResult(cursor);
                }
                ArrayList<String> args = new ArrayList<>(Arrays.asList(String.valueOf(requisitionId)));
                String searchText = filter.searchText;
                String selection = "MaterialRequisitionLines.requisitionId=? AND MaterialRequisitionLines.deleted=0";
                // Same escaping as the purchase order item search: backslash first, then % and _.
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
                if (filter.hasSortOrder()) {
                    orderBy = filter.sortOrder.toSql();
                } else {
                    orderBy = null;
                }
                // Additional sort orders are appended comma-separated after the primary one. With
                // no primary, the first additional order leads: a, b.
                for (QueryFilter.SortOrder sort : filter.getAdditionalSortOrders()) {
                    if (TextUtils.isEmpty(orderBy)) {
                        orderBy = sort.toSql();
                        continue;
                    }
                    orderBy = orderBy + ", " + sort.toSql();
                }
                String tables = String.format("MaterialRequisitionLines LEFT OUTER JOIN CommodityCodes ON CommodityCodes.code=MaterialRequisitionLines.code AND CommodityCodes.type='MATERIAL' AND CommodityCodes.kco=%1$s LEFT OUTER JOIN MaterialResources ON MaterialResources.lineType=MaterialRequisitionLines.type AND MaterialResources.code=MaterialRequisitionLines.code AND MaterialResources.kco=%2$s AND MaterialResources.jobNum=%3$s AND MaterialResources.type='MATERIAL'",
                        Integer.valueOf(kco), Integer.valueOf(kco), DatabaseUtils.sqlEscapeString(String.valueOf(jobNumber)));
                Cursor cursor = cache.db.query(tables, MaterialRequisitionLinesTable.QUERY_COLUMNS, selection,
                        args.toArray(new String[args.size()]), null, null, orderBy);
                return new OperationResult(cursor);
            }

            case 23: {
                int kco = (Integer) params[1];
                CacheHelper cache = model.cache;
                h_2 units = new b.g.a_2<>();
                Cursor cursor = cache.db.query("Units", UnitsTable.COLUMNS, "kco=?",
                        new String[]{String.valueOf(kco)}, null, null, null);
                while (cursor.moveToNext()) {
                    MeasurementUnit unit = new MeasurementUnit(cursor);
                    units.put(unit.code, unit);
                }
                cache.closeCursor(cursor);
                return new OperationResult(units);
            }

            case 24: {
                int kco = (Integer) params[1];
                CacheHelper cache = model.cache;
                h_2 categories = new b.g.a_2<>();
                Cursor cursor = cache.db.query("CostCategories", CostCategoriesTable.COLUMNS, "kco=?",
                        new String[]{String.valueOf(kco)}, null, null, null);
                while (cursor.moveToNext()) {
                    CostCategory category = new CostCategory(cursor);
                    categories.put(category.code, category);
                }
                cache.closeCursor(cursor);
                return new OperationResult(categories);
            }

            case 25: {
                int kco = (Integer) params[1];
                CacheHelper cache = model.cache;
                h_2 heads = new b.g.a_2<>();
                Cursor cursor = cache.db.query("CostHeads", CostHeadsTable.COLUMNS, "kco=?",
                        new String[]{String.valueOf(kco)}, null, null, null);
                while (cursor.moveToNext()) {
                    CostHead head = new CostHead(cursor);
                    heads.put(head.code, head);
                }
                cache.closeCursor(cursor);
                return new OperationResult(heads);
            }

            case 26: {
                User user = app.getSessionUser();
                String jobNumber = (String) params[1];
                CacheHelper cache = model.cache;
                h_2 wbss = new b.g.a_2<>();
                Cursor cursor = cache.queryWbss(user.domain, user.kco, jobNumber, false, null);
                try {
                    // Same empty-cursor guard as for the order items.
                    if (cursor != null && !cursor.isAfterLast()) {
                        while (cursor.moveToNext()) {
                            Wbs wbs = Wbs.fromCursor(jobNumber, cursor);
                            wbss.put(wbs.code, wbs);
                        }
                    }
                } finally {
                    cache.closeCursor(cursor);
                }
                return new OperationResult(wbss, new ArrayList<OperationMessage>());
            }

            case 28:
                return model.syncPoDetails((Integer) params[1], (String) params[2]);

            case 29:
                return model.syncJobDetails((Integer) params[1], (String) params[2]);

            case 36:
                return model.syncPurchaseOrders(app.getSessionUser(), PurchaseOrderHeaderType.BLANKET, "", false);

            // Codes not listed here produce a null result.
            default:
                return null;
        }
    }

    @Override
    public OperationResult save(Object... params) {
        int requestType = (Integer) params[0];
        switch (requestType) {
            case 0: {
                GrnActions actions = (GrnActions) params[1];
                String headerCode = (String) params[2];
                String orderType = (String) params[3];
                int contractType = (Integer) params[4];
                User user = model.user;
                // Set before insertGrnHistory so the row is stored as held. executeOperation case
                // 12 and save case 13 only find rows with on_hold = 1.
                actions.onHold = true;
                // A request id is generated for the row, but nothing is sent while the GRN is on
                // hold.
                long grnId = model.cache.insertGrnHistory(user.domain, user.kco, user.id, actions, headerCode, orderType,
                        model.createRequestId(), contractType);
                model.cache.insertGrnPhotos(grnId, actions.photos);
                GrnSignature signature = actions.signature;
                // The signature is optional when putting a GRN on hold.
                if (signature != null) {
                    model.cache.insertGrnSignature(grnId, signature);
                }
                t.h0(model.app, GrnHistoryTable.CONTENT_URI);
                return new OperationResult(Boolean.TRUE);
            }

            case 13: {
                long grnId = (Long) params[1];
                boolean deleteFiles = (Boolean) params[2];
                CacheHelper cache = model.cache;
                cache.db.beginTransaction();
                try {
                    // Only held GRNs are deleted. Their items go only if the header row was
                    // removed, and both deletes happen in one transaction.
                    if (cache.db.delete("GRN_History", "_id=? AND on_hold = 1 ", new String[]{String.valueOf(grnId)}) > 0) {
                        cache.db.delete("GRN_History_Items", "grn_history_id=?", new String[]{String.valueOf(grnId)});
                    }
                    cache.db.setTransactionSuccessful();
                } finally {
                    cache.db.endTransaction();
                }
                if (deleteFiles) {
                    // Photo and signature paths are read before their records are deleted below,
                    // because afterwards the paths are gone.
                    for (GrnPhoto photo : model.cache.getGrnPhotos(grnId)) {
                        DataUtils.deleteFile(photo.path);
                    }
                    CoinsDocument document = model.cache.getGrnSignature(grnId);
                    if (document != null) {
                        DataUtils.deleteFile(document.path);
                    }
                    model.cache.deleteGrnPhotos(grnId);
                    model.cache.deleteGrnSignature(grnId);
                }
                t.h0(model.app, GrnHistoryTable.CONTENT_URI);
                return new OperationResult(Boolean.TRUE);
            }

            // Only codes 0 and 13 are supported.
            default:
                throw new UnsupportedOperationException();
        }

    }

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
                // Submitted GRNs are stored as not on hold, unlike GRNs saved through save case 0.
                actions.onHold = false;
                ArrayList<GrnPhoto> photos = actions.photos;
                int size = photos.size();
                int index = 0;
                // index is incremented before formatting, so photo names are numbered from 1.
                while (index < size) {
                    CoinsDocument document = photos.get(index);
                    String description = model.app.getApplicationContext().getString(R.string.photo_description);
                    index++;
                    document.name = String.format(description, index);
                }
                try {
                    String requestId = model.createRequestId();
                    // The payload is built before any cache change. A JSONException here leaves
                    // the cached order and history untouched.
                    JsonPayload payload = GrnRequestBuilder.build(model.app, user.kco, headerCode, actions, requestId);
                    String orderNumber = actions.orderNumber;
                    String domain = user.domain;
                    int kco = user.kco;
                    // With no items left to receive, the order is dropped from the cache.
                    // Otherwise only its remaining items are kept.
                    if (remainingItems.isEmpty()) {
                        model.cache.removePurchaseOrder(domain, kco, orderNumber);
                        t.h0(model.app, PurchaseOrdersTable.CONTENT_URI);
                    } else {
                        model.cache.updatePurchaseOrderItems(domain, kco, orderNumber, remainingItems);
                    }
                    Date deliveryDate = actions.deliveryDate;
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
                        // Conflict algorithm 5 is SQLiteDatabase.CONFLICT_REPLACE, so a clashing
                        // GRN_Header row is replaced rather than failing the insert. This row is
                        // what the duplicate check in executeOperation case 14 counts.
                        cache.db.insertWithOnConflict("GRN_Header", null, values, 5);
                        cache.db.setTransactionSuccessful();
                    } finally {
                        cache.db.endTransaction();
                    }
                    // The history row stores the same requestId as the outgoing request, which
                    // links the GRN to its submission.
                    long grnId = model.cache.insertGrnHistory(user.domain, user.kco, user.id, actions, headerCode, orderType,
                            requestId, contractType);
                    model.cache.insertGrnPhotos(grnId, actions.photos);
                    model.cache.insertGrnSignature(grnId, actions.signature);
                    t.h0(model.app, GrnHistoryTable.CONTENT_URI);
                    Request request = new Request(requestId, "mGRN", "SubmitGrn");
                    request.priority = 1;
                    request.payload = payload;
                    // Persistent, priority 1 request. Its stored response entry is removed
                    // straight after sending.
                    request.persistent = true;
                    request.send();
                    ResponseStore.responses.remove(requestId);
                } catch (JSONException e) {
                    Log.e("CommunicationHelper", "Exception creating json", e);
                }
                break;
            }

            case 21: {
                MaterialRequisition requisition = (MaterialRequisition) params[1];
                // The requisition is saved and observers are notified before the chase request is
                // built. A JSON failure leaves the local save in place.
                model.cache.saveMaterialRequisition(requisition);
                t.h0(model.app, MaterialRequisitionsTable.CONTENT_URI);
                try {
                    JsonPayload payload = DataUtils.createChaseRequisitionPayload(model.user.kco, requisition);
                    String requestId = model.createRequestId();
                    Request request = new Request(requestId, "mGRN", "ChaseRequisition");
                    request.priority = 1;
                    request.payload = payload;
                    request.persistent = true;
                    request.silent = true;
                    request.send();
                    ResponseStore.responses.remove(requestId);
                } catch (JSONException e) {
                    Log.e("CommunicationHelper", "Exception creating json", e);
                }
                break;
            }

            case 35: {
                int kco = (Integer) params[1];
                MaterialRequisition requisition = (MaterialRequisition) params[2];
                try {
                    boolean allowChangeOver = model.app.getConfigBoolean("PO/ALWCHOV6", null);
                    boolean autoIssue = model.app.getConfigBoolean("AUTOISSUEREQ", requisition.jobNumber);
                    JsonPayload payload = DataUtils.createSubmitRequisitionPayload(model.cache, kco, requisition,
                            allowChangeOver, autoIssue);
                    String requestId = model.createRequestId();
                    String requisitionId = String.valueOf(requisition.id);
                    String kcoValue = String.valueOf(kco);
                    CacheHelper cache = model.cache;
                    // Records which requisition and kco belong to this request id. Conflict
                    // algorithm 5 replaces an existing row for the same key.
                    cache.prepareEntityAssocDelegate();
                    EntityAssocDelegate delegate = cache.entityAssocDelegate;
                    if (delegate.enabled) {
                        ContentValues values = new ContentValues();
                        values.put("entity_key", requestId);
                        values.put("value1", requisitionId);
                        values.put("value2", kcoValue);
                        values.put("value3", "");
                        delegate.db.insertWithOnConflict("Entity_Associated_Data", null, values, 5);
                    } else {
                        Logger.log("EntityAssocDelegate", "Entity map data is not enabled");
                    }
                    // Drafts are sent silently and are not marked as sent.
                    boolean sent = !requisition.isDraft();
                    Request request = new Request(requestId, "mGRN", "SubmitRequisition");
                    request.priority = 1;
                    request.payload = payload;
                    request.persistent = true;
                    request.silent = !sent;
                    request.send();
                    // Cleared only after send() returns. On a JSONException the requisition is not
                    // re-saved, but observers are still notified below.
                    requisition.dirty = false;
                    requisition.sent = sent;
                    model.cache.saveMaterialRequisition(requisition);
                    ResponseStore.responses.remove(requestId);
                } catch (JSONException e) {
                    Log.e("CommunicationHelper", "Exception creating json", e);
                }
                t.h0(model.app, MaterialRequisitionsTable.CONTENT_URI);
                break;
            }

            default:
                break;
        }

    }

    @Override
    public boolean handleEvent(int eventType, int messageResId, Object context) {
        return false;
    }

    @Override
    public void initDateFormat() {
        super.initDateFormat();

        // Built once per process from the locale's short date pattern at the first call. Later
        // locale changes are not picked up, since the field is static.
        if (dateFormatter == null) {
            String pattern = ((SimpleDateFormat) DateFormat.getDateFormat(this)).toPattern();
            dateFormatter = i.b.a.b.b_2.b(pattern);
        }
    }

    /**
     * A completed receipt returns to the main screen. Otherwise contracts go to the purchase order
     * and requisition list, and other orders go to the purchase order list. The toast is shown in
     * every case.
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
     * The selected header, order and GRN actions are read before clearSession2(), so the task gets
     * its values before the session is cleared. The selected header and order must be non-null.
     */
    public void completeReceipt(boolean completingReceipt) {
        // Fetch header and action
        PurchaseOrderHeader header = app.getSelectedPurchaseOrderHeader();
        GrnActions grnAction = app.getGrnActions();

        int contractionType = header.contractType;
        String poNumber = app.getSelectedPurchaseOrder().type;
        runAsyncTask(this, 0, grnAction, header.code, poNumber, contractionType);
        // Runs right after starting the task, so nothing below may read the session selections.
        app.clearSession2();
        navigateAfterReceipt(completingReceipt, header.type == PurchaseOrderHeaderType.CONTRACT);
    }

    @Override
    public void onResume() {
        super.onResume();

        validateSession();
    }

    public void showErrorMessage(int messageId) {
        showDialogInternal(this, -7, -1, getString(messageId), true);
    }
}
