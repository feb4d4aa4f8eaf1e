/*
 * Keeps an on-device SQLite cache of purchase order headers, orders and items, job WBSs, cost
 * codes and heads, rejection reasons, GRN history with its items, photos and signatures, and
 * material requisitions with their lines. onCreate builds the inherited common tables and then
 * this class's tables, views and indexes; onUpgrade and onDowngrade drop them and call onCreate
 * again, so a version change empties the cache. Most save methods insert with CONFLICT_REPLACE
 * against each table's UNIQUE key, so a repeated key overwrites the stored row, and multi-row
 * saves run inside one transaction marked successful only after the loop. Readers turn cursors
 * into model objects and close them in finally blocks, while queryWbss hands its cursor to the
 * caller. Rows are scoped by domain and kco, except in tables that have no domain column.
 */
package app.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import app.util.AppHelpers;
import app.log.AppLogger;

import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.controller.datahandling.GrnActions;
import com.belroren.mgrn.model.CostCategory;
import com.belroren.mgrn.model.CostCode;
import com.belroren.mgrn.model.CostHead;
import com.belroren.mgrn.model.GrnItem;
import com.belroren.mgrn.model.GrnPhoto;
import com.belroren.mgrn.model.GrnSignature;
import com.belroren.mgrn.model.PurchaseOrder;
import com.belroren.mgrn.model.PurchaseOrderHeader;
import com.belroren.mgrn.model.PurchaseOrderHeaderType;
import com.belroren.mgrn.model.PurchaseOrderItem;
import com.belroren.mgrn.model.RejectionReason;
import com.belroren.mgrn.model.Wbs;

import app.grn.model.JobLine;
import app.grn.model.CostDimension;
import app.grn.model.Requisition;
import app.grn.model.RequisitionLine;
import app.util.ServerApi;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Local cache database of purchase orders, GRNs and material requisitions.
 */
public class CacheHelper extends ServerApi {

	/**
	 * Purchase order table names: headers are unique on (domain, kco, type, code), orders on
	 * (domain, kco, order_number) and items on (domain, kco, order_number, item_number, seq).
	 */
	private static final String TABLE_PURCHASE_ORDERS = "Purchase_Orders";
	private static final String TABLE_PURCHASE_ORDERS_HEADERS = "Purchase_Orders_Headers";
	private static final String TABLE_PURCHASE_ORDERS_ITEMS = "Purchase_Orders_Items";

	private static final String CONTRACT_PURCHASE_ORDERS = "Contract_Purchase_Orders";
	private static final String OVERHEAD_DEPARTMENTS_PURCHASE_ORDERS = "Overhead_Departments_Purchase_Orders";
	private static final String STOCK_LOCATIONS_PURCHASE_ORDERS = "Stock_Locations_Purchase_Orders";
	/**
	 * View joining WBSs to cost codes that have an empty phase, matched on company, contract,
	 * section and activity; queryWbss reads it when a GRN has a cost head.
	 */
	private static final String VIEW_JOB_WBSS_FILTERED_BY_COST_CODES = "WBSs_Filtered_By_Cost_Codes";

	private static final String REJECTION_REASONS = "Rejection_Reasons";
	/**
	 * Requisition types table; isRequisitionTypeAllowMDim reads its allowMDim flag, looking only
	 * at rows whose type is MATERIAL.
	 */
	private static final String REQUSITION_TYPES = "RequsitionTypes";

	private static final String JOB_WBSS = "WBSs";
	/**
	 * Table of SDNs keyed by a composite PRIMARY KEY of (kco, account_number, sdn); unlike most
	 * tables here it has no domain column.
	 */
	private static final String LEDGER_SDNS = "SDNs";

	private static final String GRN_PHOTOS = "GRN_Photos";
	private static final String GRN_SIGNATURES = "GRN_Signatures";
	/**
	 * One history row per GRN, unique on transaction_id; GRN items, photos and signatures point
	 * back to its _id through the grn_history_id column.
	 */
	private static final String GRN_HISTORY = "GRN_History";
	private static final String GRN_HISTORY_ITEMS = "GRN_History_Items";
	/**
	 * GRN header table; a partial unique index created at the end of onCreate keeps non-empty
	 * grnNo values unique per kco.
	 */
	private static final String GRN_HEADER = "GRN_Header";
	/**
	 * A column name, not a table: the link from GRN items, photos and signatures to
	 * GRN_History._id.
	 */
	private static final String GRN_HISTORY_ID = "grn_history_id";
	private static final String COST_HEADS = "CostHeads";
	private static final String COST_CODES = "CostCodes";

	/**
	 * Requisitions get AUTOINCREMENT ids, and their lines refer to them through requisitionId.
	 */
	private static final String MATERIAL_REQUISITIONS = "MaterialRequisitions";
	private static final String MATERIAL_REQUISITION_LINES = "MaterialRequisitionLines";

	private static final String UNITS = "Units";
	private static final String REQUISITION_PRIORITIES = "RequisitionPriorities";
	private static final String COST_CATEGORIES = "CostCategories";
	private static final String MATERIAL_RESOURCES = "MaterialResources";
	private static final String COMMODITY_CODES = "CommodityCodes";

	/**
	 * Log tag used for error messages in this class.
	 */
	private static final String TAG = "CacheHelper";
	/**
	 * File name of the cache database handed to the helper base.
	 */
	private static final String DATABASE_NAME = "mGRNCache";

	/**
	 * A stored database with a lower version goes through onUpgrade and one with a higher version
	 * through onDowngrade; both drop and rebuild the whole cache, so raising this number discards
	 * every cached row.
	 */
	private static final int DATABASE_VERSION = 74;

	/**
	 * Process-wide instance set on the first getInstance call. It is public and not final, so code
	 * that assigns it directly bypasses getInstance.
	 */
	public static CacheHelper instance;

	/**
	 * Turns qualified columns ("table.column") into "(table.column) AS prefixcolumn";
	 * unqualified columns are kept as they are.
	 */
	public static List<String> prefixColumns(final String[] projection, final String prefix) {
		final List<String> list = new ArrayList<>(projection.length);
		for (int index = 0; index < projection.length; index++) {
			// The entry is split on literal dots and only the last part names the alias. With
			// prefix "line_", "MaterialRequisitionLines.code" becomes
			// "(MaterialRequisitionLines.code) AS line_code", while a bare "code" stays "code".
			String[] parts = projection[index].split("\\.");
			if (parts.length > 1) {
				// The parentheses keep the qualified name as one expression and the alias drops
				// the table part, so joined tables with columns of the same name can still be told
				// apart. An empty projection yields an empty list, and order and length match the
				// input.
				list.add("(" + projection[index] + ") AS " + prefix + parts[parts.length - 1]);
			} else {
				list.add(projection[index]);
			}
		}
		return list;
	}

	/**
	 * Opens the helper under DATABASE_NAME and DATABASE_VERSION; getInstance reuses one object
	 * built this way across calls.
	 */
	public CacheHelper(final Context context) {
		super(context, DATABASE_NAME, DATABASE_VERSION);
	}

	/**
	 * Synchronized so two threads cannot both see null and build two helpers. Only the context of
	 * the first call is used to build the instance; contexts passed later are ignored.
	 */
	public static synchronized CacheHelper getInstance(final Context context) {
		if (instance == null) {
			instance = new CacheHelper(context);
		}
		return instance;
	}

	@Override
	public void onCreate(final SQLiteDatabase database) {
		// Logger set-up runs first, then the base class's common tables, then the tables below.
		// Every CREATE here uses IF NOT EXISTS, so objects that already exist are left as they
		// are.
		AppLogger.init();
		createCommonTables(database);
		// type holds PurchaseOrderHeaderType.typeValue. longitude and latitude default to NULL
		// because insertPurchaseOrderHeaders leaves out a coordinate of 0. code may be NULL, and
		// SQLite treats NULLs as distinct inside a UNIQUE key.
		database.execSQL(
				"CREATE TABLE IF NOT EXISTS " + TABLE_PURCHASE_ORDERS_HEADERS + " ("
				+ " domain TEXT NOT NULL COLLATE NOCASE,"
				+ "kco INTEGER NOT NULL,"
				+ "name TEXT NOT NULL,"
				+ "code TEXT NULL COLLATE NOCASE,"
				+ "type INTEGER DEFAULT 0,"
				+ "address1 TEXT NULL COLLATE NOCASE,"
				+ "address2 TEXT NULL COLLATE NOCASE,"
				+ "address3 TEXT NULL COLLATE NOCASE,"
				+ "address4 TEXT NULL COLLATE NOCASE,"
				+ "post_code TEXT NULL COLLATE NOCASE,"
				+ "distance REAL NULL,"
				+ "longitude REAL DEFAULT NULL,"
				+ "latitude REAL DEFAULT NULL,"
				+ "use_wbs INTEGER DEFAULT 0,"
				+ "jobSectionAtTheEnd INTEGER DEFAULT 0,"
				+ "po_available INTEGER DEFAULT 0,"
				+ "contractType INTEGER NOT NULL DEFAULT 0,"
				+ "costHeadSeries INTEGER,"
				+ "_id INTEGER NOT NULL PRIMARY KEY,"
				+ "UNIQUE ( domain,kco,type,code));");
		// WBS codes are unique per (domain, kco, contract_number) and compared without case, so
		// saveWbs replaces a stored row whose code differs only in letter case.
		database.execSQL(
				"CREATE TABLE IF NOT EXISTS " + JOB_WBSS + " ("
				+ "domain TEXT NOT NULL COLLATE NOCASE,"
				+ "kco INTEGER NOT NULL,"
				+ "contract_number TEXT NOT NULL COLLATE NOCASE,"
				+ "code TEXT NOT NULL COLLATE NOCASE,"
				+ "code_description TEXT NOT NULL,"
				+ "phase_number TEXT NOT NULL COLLATE NOCASE,"
				+ "jcs_section TEXT NOT NULL COLLATE NOCASE,"
				+ "jca_activity TEXT NOT NULL COLLATE NOCASE,"
				+ "UNIQUE (domain, kco, contract_number, code));");
		// The type letter here drives the three views below. unavailable is set by
		// markPurchaseOrderUnavailable when GRNs still refer to an order that would otherwise be
		// deleted.
		database.execSQL(
				"CREATE TABLE IF NOT EXISTS " + TABLE_PURCHASE_ORDERS + " ("
				+ " domain TEXT NOT NULL COLLATE NOCASE,"
				+ "kco INTEGER NOT NULL,"
				+ "order_number TEXT NOT NULL COLLATE NOCASE,"
				+ "order_description TEXT NOT NULL,"
				+ "header_code TEXT NOT NULL COLLATE NOCASE,"
				+ "type TEXT NOT NULL COLLATE NOCASE,"
				+ "blanket_type TEXT NOT NULL COLLATE NOCASE,"
				+ "order_name TEXT NULL COLLATE NOCASE,"
				+ "account_number TEXT NULL COLLATE NOCASE,"
				+ "attention TEXT NULL COLLATE NOCASE,"
				+ "attention_phone TEXT NULL,"
				+ "quantity_error INTEGER NOT NULL,"
				+ "_id INTEGER NOT NULL PRIMARY KEY,"
				+ "order_date INTEGER NULL,"
				+ "unavailable INTEGER DEFAULT 0,"
				+ "allow_cost_objects INTEGER DEFAULT 0,"
				+ "UNIQUE ( domain,kco,order_number));");
		// seq is part of the UNIQUE key, so one item_number can be stored several times with
		// different seq values.
		database.execSQL(
				"CREATE TABLE IF NOT EXISTS " + TABLE_PURCHASE_ORDERS_ITEMS + " ("
				+ " _id INTEGER PRIMARY KEY,"
				+ "domain TEXT NOT NULL COLLATE NOCASE,"
				+ "kco INTEGER NOT NULL,"
				+ "order_number TEXT NULL COLLATE NOCASE,"
				+ "item_number TEXT NULL COLLATE NOCASE,"
				+ "due_date INTEGER NULL,"
				+ "item_description TEXT NULL,"
				+ "extra_description TEXT NULL,"
				+ "plant INTEGER NULL,"
				+ "quantity_balance REAL NULL,"
				+ "uoq TEXT NULL,"
				+ "wbs_code TEXT NULL COLLATE NOCASE,"
				+ "single INTEGER NOT NULL DEFAULT 0,"
				+ "seq INTEGER NOT NULL DEFAULT 0,"
				+ "cost_to_section TEXT NOT NULL COLLATE NOCASE DEFAULT '',"
				+ "costHead TEXT NOT NULL COLLATE NOCASE DEFAULT '',"
				+ "altDeliveryQtyFactor REAL NULL,"
				+ "altDeliveryUnitOfQty TEXT NOT NULL COLLATE NOCASE DEFAULT '',"
				+ "allowChangeWBS INTEGER NOT NULL DEFAULT 0,"
				+ "price REAL NULL,"
				+ "UNIQUE ( domain,kco,order_number,item_number,seq));");
		// The only table here keyed by a composite PRIMARY KEY instead of an _id or a UNIQUE
		// constraint.
		database.execSQL(
				"CREATE TABLE IF NOT EXISTS " + LEDGER_SDNS + " ("
				+ "kco INTEGER NOT NULL,"
				+ "account_number TEXT NOT NULL COLLATE NOCASE,"
				+ "sdn TEXT NOT NULL COLLATE NOCASE,"
				+ "date INTEGER NOT NULL COLLATE NOCASE,"
				+ "PRIMARY KEY (kco, account_number, sdn));");
		// Unique on (domain, kco, cta_code), which is the key saveRejectionReasons replaces on.
		database.execSQL(
				"CREATE TABLE IF NOT EXISTS " + REJECTION_REASONS + " ("
				+ "domain TEXT NOT NULL COLLATE NOCASE,"
				+ "kco INTEGER NOT NULL,"
				+ "cta_code TEXT NOT NULL COLLATE NOCASE,"
				+ "cta_desc TEXT NOT NULL,"
				+ "UNIQUE (domain, kco, cta_code));");
		// There is no key to replace on, so insertGrnPhotos deletes a history's photos before
		// inserting the new set.
		database.execSQL(
				"CREATE TABLE IF NOT EXISTS " + GRN_PHOTOS + " ("
				+ "grn_history_id INTEGER NOT NULL,"
				+ "referenceNumber TEXT NOT NULL COLLATE NOCASE,"
				+ "path TEXT NOT NULL,"
				+ "name TEXT NOT NULL COLLATE NOCASE,"
				+ "extension TEXT NOT NULL,"
				+ "creation_date_time INTEGER NOT NULL);");
		// UNIQUE(grn_history_id) allows one signature per GRN history, and insertGrnSignature
		// replaces it.
		database.execSQL(
				"CREATE TABLE IF NOT EXISTS " + GRN_SIGNATURES + " ("
				+ "grn_history_id INTEGER NOT NULL,"
				+ "referenceNumber TEXT NOT NULL COLLATE NOCASE,"
				+ "path TEXT NOT NULL,"
				+ "name TEXT NOT NULL COLLATE NOCASE,"
				+ "extension TEXT NOT NULL,"
				+ "creation_date_time INTEGER NOT NULL,"
				+ "UNIQUE(grn_history_id));");
		// transaction_id is UNIQUE, which insertGrnHistory relies on with CONFLICT_REPLACE.
		// deleted defaults to 0, and deleteGrnHistory removes a row only once the flag is 1.
		database.execSQL(
				"CREATE TABLE IF NOT EXISTS " + GRN_HISTORY + " ("
				+ " _id INTEGER NOT NULL PRIMARY KEY,"
				+ "domain TEXT NOT NULL COLLATE NOCASE,"
				+ "kco INTEGER,"
				+ "transaction_id TEXT NOT NULL,"
				+ "header_code TEXT NOT NULL COLLATE NOCASE,"
				+ "type TEXT NOT NULL COLLATE NOCASE,"
				+ "order_name TEXT NULL COLLATE NOCASE,"
				+ "order_number TEXT NULL COLLATE NOCASE,"
				+ "grn_number TEXT,"
				+ "supplier_reference TEXT,"
				+ "delivery_date INTEGER,"
				+ "creation_date_time INTEGER NOT NULL,"
				+ "submission_date_time INTEGER,"
				+ "on_hold INTEGER DEFAULT 0,"
				+ "notes TEXT DEFAULT '',"
				+ "account_number TEXT NULL COLLATE NOCASE,"
				+ "contract_type INTEGER NOT NULL DEFAULT 0,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "unordered_goods TEXT DEFAULT '',"
				+ "user_id TEXT NOT NULL COLLATE NOCASE,"
				+ "error_message TEXT NULL COLLATE NOCASE,"
				+ "UNIQUE(transaction_id));");
		// split_items holds the split WBS entries joined with ';' by insertGrnHistory; cost_head
		// and cost_category are stored per item.
		database.execSQL(
				"CREATE TABLE IF NOT EXISTS " + GRN_HISTORY_ITEMS + " ("
				+ " _id INTEGER NOT NULL PRIMARY KEY,"
				+ "grn_history_id INTEGER NOT NULL,"
				+ "item_number TEXT NULL COLLATE NOCASE,"
				+ "item_description TEXT NULL,"
				+ "extra_description TEXT NULL,"
				+ "wbs_code TEXT NULL COLLATE NOCASE,"
				+ "split_items TEXT NOT NULL DEFAULT '' COLLATE NOCASE,"
				+ "plant INTEGER NULL,"
				+ "quantity_delivered REAL,"
				+ "quantity_rejected REAL,"
				+ "exception TEXT NULL,"
				+ "notes TEXT NULL,"
				+ "serial_number TEXT NULL,"
				+ "seq INTEGER NOT NULL DEFAULT 0,"
				+ "cost_head TEXT NULL,"
				+ "cost_category TEXT NULL"
				+ ");");
		// The table itself has no key; uniqueness of non-empty grnNo per kco comes from the
		// partial index created at the end of onCreate.
		database.execSQL(
				"CREATE TABLE IF NOT EXISTS " + GRN_HEADER + " ("
				+ " kco INTEGER,"
				+ "grnNo TEXT,"
				+ "supplierReference TEXT,"
				+ "deliveryDate INTEGER,"
				+ "accountNumber TEXT NULL COLLATE NOCASE);");
		// Unique on (kco, job_num, phase, cost_code). The filtering view joins only rows whose
		// phase is the empty string.
		database.execSQL(
				"CREATE TABLE IF NOT EXISTS " + COST_CODES + " ("
				+ " kco INTEGER NOT NULL,"
				+ "job_num TEXT NOT NULL COLLATE NOCASE,"
				+ "phase TEXT NOT NULL COLLATE NOCASE,"
				+ "section TEXT NOT NULL COLLATE NOCASE,"
				+ "activity TEXT NOT NULL COLLATE NOCASE,"
				+ "cost_head TEXT NOT NULL COLLATE NOCASE,"
				+ "cost_code TEXT NOT NULL COLLATE NOCASE,"
				+ "validCategories TEXT NOT NULL COLLATE NOCASE, "
				+ "UNIQUE (kco,job_num,phase,cost_code));");
		// Most text columns are NOT NULL without a default, so a null field in a Requisition makes
		// its write fail. requiredDate, requisitionDate and chasedDate may be NULL.
		database.execSQL(
				"CREATE TABLE IF NOT EXISTS " + MATERIAL_REQUISITIONS + " ("
				+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "poHeaderCode TEXT NOT NULL COLLATE NOCASE,"
				+ "req_no TEXT NOT NULL COLLATE NOCASE,"
				+ "status INTEGER NOT NULL,"
				+ "raisedBy TEXT NOT NULL COLLATE NOCASE,"
				+ "description TEXT NOT NULL COLLATE NOCASE,"
				+ "requiredDate INTEGER,"
				+ "requisitionDate INTEGER,"
				+ "priority TEXT NOT NULL COLLATE NOCASE,"
				+ "deliveryInstructions TEXT NOT NULL COLLATE NOCASE,"
				+ "otherNotes TEXT NOT NULL COLLATE NOCASE,"
				+ "isUpdated INTEGER NOT NULL,"
				+ "chasedDate INTEGER,"
				+ "chasedBy TEXT NOT NULL COLLATE NOCASE,"
				+ "chasedNotes TEXT NOT NULL COLLATE NOCASE,"
				+ "isSubmitting INTEGER NOT NULL,"
				+ "allowMDim INTEGER NOT NULL,"
				+ "requsitionType TEXT NOT NULL COLLATE NOCASE"
				+ ");");
		// Priorities are keyed by code alone, with no company or domain column.
		database.execSQL(
				"CREATE TABLE IF NOT EXISTS " + REQUISITION_PRIORITIES + " ("
				+ " code TEXT PRIMARY KEY NOT NULL COLLATE NOCASE,"
				+ "description TEXT NOT NULL COLLATE NOCASE"
				+ ");");
		// deleted marks lines that are hidden but kept: deleteRequisitionLines and the join in
		// getMaterialRequisition look only at lines with deleted=0. dim1 and dim2 default to 0.0.
		database.execSQL(
				"CREATE TABLE IF NOT EXISTS " + MATERIAL_REQUISITION_LINES + " ("
				+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "requisitionId INTEGER NOT NULL,"
				+ "code TEXT NOT NULL COLLATE NOCASE,"
				+ "description TEXT NOT NULL COLLATE NOCASE,"
				+ "type TEXT NOT NULL COLLATE NOCASE,"
				+ "quantity REAL NOT NULL,"
				+ "ordered REAL NOT NULL,"
				+ "unit TEXT NOT NULL COLLATE NOCASE,"
				+ "allowance REAL NOT NULL,"
				+ "dateRequired INTEGER,"
				+ "wbsCode TEXT NOT NULL COLLATE NOCASE,"
				+ "costHead TEXT NOT NULL COLLATE NOCASE,"
				+ "category TEXT NOT NULL COLLATE NOCASE,"
				+ "seq INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "dim1 REAL NOT NULL DEFAULT 0.0,"
				+ "dim2 REAL NOT NULL DEFAULT 0.0"
				+ ");");
		// Commodity codes are unique on (type, code, kco), the key saveCommodityCode replaces on;
		// kco defaults to 0.
		database.execSQL(
				"CREATE TABLE IF NOT EXISTS " + COMMODITY_CODES + " ("
				+ " type TEXT NOT NULL COLLATE NOCASE,"
				+ "kco INTEGER NOT NULL DEFAULT 0,"
				+ "code TEXT NOT NULL COLLATE NOCASE,"
				+ "description TEXT NOT NULL COLLATE NOCASE,"
				+ "extraDescription TEXT NOT NULL COLLATE NOCASE,"
				+ "unit TEXT NOT NULL COLLATE NOCASE,"
				+ "costHead1 TEXT NOT NULL COLLATE NOCASE,"
				+ "category1 TEXT NOT NULL COLLATE NOCASE,"
				+ "costHead2 TEXT NOT NULL COLLATE NOCASE,"
				+ "category2 TEXT NOT NULL COLLATE NOCASE,"
				+ "numberofDimensions INTEGER NOT NULL,"
				+ "dimensionLabel1 TEXT NOT NULL COLLATE NOCASE,"
				+ "dimensionLabel2 TEXT NOT NULL COLLATE NOCASE,"
				+ "dimensionUnit TEXT NOT NULL COLLATE NOCASE,"
				+ "dimensionUnitInFeet INTEGER NOT NULL DEFAULT 0,"
				+ " UNIQUE (type,code,kco));");
		// Unique on (type, kco, jobNum, lineType, code), the key insertMaterialResource replaces
		// on; the quantities and dimensions default to 0.0.
		database.execSQL(
				"CREATE TABLE IF NOT EXISTS " + MATERIAL_RESOURCES + " ("
				+ " kco INTEGER NOT NULL,"
				+ "type TEXT NOT NULL COLLATE NOCASE,"
				+ "jobNum TEXT NOT NULL COLLATE NOCASE,"
				+ "lineType TEXT NOT NULL COLLATE NOCASE,"
				+ "code TEXT NOT NULL COLLATE NOCASE,"
				+ "catNo TEXT NOT NULL COLLATE NOCASE,"
				+ "description TEXT NOT NULL COLLATE NOCASE,"
				+ "budgetQty REAL NOT NULL DEFAULT 0.0,"
				+ "unit TEXT NOT NULL COLLATE NOCASE,"
				+ "validUnits TEXT NOT NULL COLLATE NOCASE,"
				+ "requisitionedQty REAL NOT NULL DEFAULT 0.0,"
				+ "orderedQty REAL NOT NULL DEFAULT 0.0,"
				+ "commodityCode TEXT NOT NULL COLLATE NOCASE,"
				+ "dim1 REAL NOT NULL DEFAULT 0.0,"
				+ "dim2 REAL NOT NULL DEFAULT 0.0,"
				+ " UNIQUE (type,kco,jobNum,lineType,code));");
		// ON CONFLICT REPLACE in the table definition makes even a plain insert replace an
		// existing (kco, unit) row.
		database.execSQL(
				"CREATE TABLE IF NOT EXISTS " + UNITS + " ("
				+ " kco INTEGER NOT NULL,"
				+ "unit TEXT NOT NULL COLLATE NOCASE,"
				+ "description TEXT NOT NULL COLLATE NOCASE,"
				+ "category TEXT NOT NULL COLLATE NOCASE,"
				+ "alias TEXT NOT NULL COLLATE NOCASE,"
				+ "UNIQUE (kco, unit) ON CONFLICT REPLACE);");
		database.execSQL(
				"CREATE TABLE IF NOT EXISTS " + COST_CATEGORIES + " ("
				+ " kco INTEGER NOT NULL,"
				+ "code TEXT NOT NULL COLLATE NOCASE,"
				+ "description TEXT NOT NULL COLLATE NOCASE,"
				+ "UNIQUE (kco, code) ON CONFLICT REPLACE);");
		// Cost heads are unique on (kco, code), the key saveCostHead replaces on; open is stored
		// as 1 or 0.
		database.execSQL(
				"CREATE TABLE IF NOT EXISTS " + COST_HEADS + " ("
				+ " kco INTEGER NOT NULL,"
				+ "code TEXT NOT NULL COLLATE NOCASE,"
				+ "description TEXT NOT NULL COLLATE NOCASE,"
				+ "jobClass TEXT NOT NULL COLLATE NOCASE,"
				+ "defaultCategory TEXT NOT NULL COLLATE NOCASE,"
				+ "open INTEGER NOT NULL,"
				+ "validCategories TEXT NOT NULL COLLATE NOCASE, "
				+ "UNIQUE (kco,code));");
		// Contract orders are the rows whose type is M or P.
		database.execSQL(
				"CREATE VIEW IF NOT EXISTS " + CONTRACT_PURCHASE_ORDERS + " AS SELECT * FROM " + TABLE_PURCHASE_ORDERS
				+ " WHERE type='M' OR type='P'");
		// Overhead department orders are the rows whose type is O.
		database.execSQL(
				"CREATE VIEW IF NOT EXISTS " + OVERHEAD_DEPARTMENTS_PURCHASE_ORDERS + " AS SELECT * FROM "
				+ TABLE_PURCHASE_ORDERS
				+ " WHERE type='O'");
		// Stock location orders are the rows whose type is I.
		database.execSQL(
				"CREATE VIEW IF NOT EXISTS " + STOCK_LOCATIONS_PURCHASE_ORDERS + " AS SELECT * FROM "
				+ TABLE_PURCHASE_ORDERS
				+ " WHERE type='I'");
		// A WBS row appears once for each cost code that matches it, so a WBS can come back
		// several times when several cost codes share its section and activity; queryWbss then
		// narrows the rows by cost_head. Only cost codes with an empty phase take part.
		database.execSQL("CREATE VIEW IF NOT EXISTS " + VIEW_JOB_WBSS_FILTERED_BY_COST_CODES + " AS SELECT * FROM "
						 + JOB_WBSS + " INNER JOIN " + COST_CODES + " ON "
						 + JOB_WBSS + ".kco=" + COST_CODES + ".kco AND "
						 + JOB_WBSS + ".contract_number=" + COST_CODES + ".job_num AND "
						 + COST_CODES + ".phase='' AND "
						 + JOB_WBSS + ".jcs_section=" + COST_CODES + ".section AND "
						 + JOB_WBSS + ".jca_activity=" + COST_CODES + ".activity");
		// Unique on (kco, type, code). allowMDim defaults to 0, which isRequisitionTypeAllowMDim
		// reads as false.
		database.execSQL(
				"CREATE TABLE IF NOT EXISTS " + REQUSITION_TYPES + " ("
				+ " kco INTEGER NOT NULL,"
				+ "type TEXT NOT NULL COLLATE NOCASE,"
				+ "code TEXT NOT NULL COLLATE NOCASE,"
				+ "description TEXT NOT NULL COLLATE NOCASE,"
				+ "allowMDim INTEGER NOT NULL DEFAULT 0,"
				+ " UNIQUE (kco,type,code));");

		// Indexes on the name and order-number columns used by lookups; they are dropped with
		// their tables in onUpgrade and onDowngrade.
		database.execSQL(
				"CREATE INDEX IF NOT EXISTS " + TABLE_PURCHASE_ORDERS_HEADERS + "_Name_Idx ON "
				+ TABLE_PURCHASE_ORDERS_HEADERS + " (domain, kco, name);");
		database.execSQL(
				"CREATE INDEX IF NOT EXISTS " + TABLE_PURCHASE_ORDERS + "_Name_Idx ON "
				+ TABLE_PURCHASE_ORDERS + " (domain, kco, order_number, order_name);");
		database.execSQL(
				"CREATE INDEX IF NOT EXISTS Grn_No_Idx ON " + GRN_HEADER + " (kco,grnNo,supplierReference);");
		// The key that REPLACE inserts of server GRN headers replace on; the local rows of pending
		// submissions (grnNo '') are left out.
		database.execSQL(
				"CREATE UNIQUE INDEX IF NOT EXISTS Grn_Header_No_Idx ON " + GRN_HEADER + " (kco,grnNo) WHERE grnNo<>'';");
	}

	@Override
	public void onDowngrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
		super.onDowngrade(database, oldVersion, newVersion);
		// Drops every cache table, the three type views and the named indexes, then rebuilds
		// through onCreate. Cached data is lost, including GRN history and requisitions.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_PURCHASE_ORDERS_HEADERS);
		database.execSQL("DROP TABLE IF EXISTS " + JOB_WBSS);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_PURCHASE_ORDERS);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_PURCHASE_ORDERS_ITEMS);
		database.execSQL("DROP TABLE IF EXISTS " + LEDGER_SDNS);
		database.execSQL("DROP TABLE IF EXISTS " + REJECTION_REASONS);
		database.execSQL("DROP TABLE IF EXISTS " + GRN_PHOTOS);
		database.execSQL("DROP TABLE IF EXISTS " + GRN_SIGNATURES);
		database.execSQL("DROP TABLE IF EXISTS " + GRN_HISTORY);
		database.execSQL("DROP TABLE IF EXISTS " + GRN_HISTORY_ITEMS);
		database.execSQL("DROP TABLE IF EXISTS " + COST_CODES);
		database.execSQL("DROP TABLE IF EXISTS " + MATERIAL_REQUISITIONS);
		database.execSQL("DROP TABLE IF EXISTS " + REQUISITION_PRIORITIES);
		database.execSQL("DROP TABLE IF EXISTS " + MATERIAL_REQUISITION_LINES);
		database.execSQL("DROP TABLE IF EXISTS " + COMMODITY_CODES);
		database.execSQL("DROP TABLE IF EXISTS " + MATERIAL_RESOURCES);
		database.execSQL("DROP TABLE IF EXISTS " + UNITS);
		database.execSQL("DROP TABLE IF EXISTS " + COST_CATEGORIES);
		database.execSQL("DROP TABLE IF EXISTS " + COST_HEADS);
		database.execSQL("DROP TABLE IF EXISTS " + REQUSITION_TYPES);
		database.execSQL("DROP TABLE IF EXISTS " + GRN_HEADER);
		database.execSQL("DROP VIEW IF EXISTS " + CONTRACT_PURCHASE_ORDERS);
		database.execSQL("DROP VIEW IF EXISTS " + OVERHEAD_DEPARTMENTS_PURCHASE_ORDERS);
		database.execSQL("DROP VIEW IF EXISTS " + STOCK_LOCATIONS_PURCHASE_ORDERS);
		database.execSQL("DROP INDEX IF EXISTS " + TABLE_PURCHASE_ORDERS + "_Name_Idx");
		database.execSQL("DROP INDEX IF EXISTS " + TABLE_PURCHASE_ORDERS_HEADERS + "_Name_Idx");
		database.execSQL("DROP INDEX IF EXISTS " + GRN_PHOTOS + "_Reference_Idx");
		database.execSQL("DROP INDEX IF EXISTS Grn_No_Idx");
		// Rebuilds the schema empty after the drops; without this call the database would have no
		// tables.
		onCreate(database);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
		// The base class's common tables are dropped first, then every table, view and index of
		// this class, so onCreate below starts from an empty schema and all cached rows are gone.
		dropCommonTables(database);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_PURCHASE_ORDERS_HEADERS);
		database.execSQL("DROP TABLE IF EXISTS " + JOB_WBSS);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_PURCHASE_ORDERS);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_PURCHASE_ORDERS_ITEMS);
		database.execSQL("DROP TABLE IF EXISTS " + LEDGER_SDNS);
		database.execSQL("DROP TABLE IF EXISTS " + REJECTION_REASONS);
		database.execSQL("DROP TABLE IF EXISTS " + GRN_PHOTOS);
		database.execSQL("DROP TABLE IF EXISTS " + GRN_SIGNATURES);
		database.execSQL("DROP TABLE IF EXISTS " + GRN_HISTORY);
		database.execSQL("DROP TABLE IF EXISTS " + GRN_HISTORY_ITEMS);
		database.execSQL("DROP TABLE IF EXISTS " + COST_CODES);
		database.execSQL("DROP TABLE IF EXISTS " + MATERIAL_REQUISITIONS);
		database.execSQL("DROP TABLE IF EXISTS " + REQUISITION_PRIORITIES);
		database.execSQL("DROP TABLE IF EXISTS " + MATERIAL_REQUISITION_LINES);
		database.execSQL("DROP TABLE IF EXISTS " + COMMODITY_CODES);
		database.execSQL("DROP TABLE IF EXISTS " + MATERIAL_RESOURCES);
		database.execSQL("DROP TABLE IF EXISTS " + UNITS);
		database.execSQL("DROP TABLE IF EXISTS " + COST_CATEGORIES);
		database.execSQL("DROP TABLE IF EXISTS " + COST_HEADS);
		database.execSQL("DROP TABLE IF EXISTS " + REQUSITION_TYPES);
		database.execSQL("DROP TABLE IF EXISTS " + GRN_HEADER);
		database.execSQL("DROP VIEW IF EXISTS " + CONTRACT_PURCHASE_ORDERS);
		database.execSQL("DROP VIEW IF EXISTS " + OVERHEAD_DEPARTMENTS_PURCHASE_ORDERS);
		database.execSQL("DROP VIEW IF EXISTS " + STOCK_LOCATIONS_PURCHASE_ORDERS);
		database.execSQL("DROP VIEW IF EXISTS " + VIEW_JOB_WBSS_FILTERED_BY_COST_CODES);
		database.execSQL("DROP INDEX IF EXISTS " + TABLE_PURCHASE_ORDERS + "_Name_Idx");
		database.execSQL("DROP INDEX IF EXISTS " + TABLE_PURCHASE_ORDERS_HEADERS + "_Name_Idx");
		database.execSQL("DROP INDEX IF EXISTS " + GRN_PHOTOS + "_Reference_Idx");
		database.execSQL("DROP INDEX IF EXISTS Grn_No_Idx");
		onCreate(database);
		// Databases at version 52 or earlier also have their saved master host reset to the empty
		// string before the application state is reset.
		if (oldVersion <= 52) {
			// A null application context throws NullPointerException here instead of reaching
			// saveMasterHost.
			final MgrnApplication application = (MgrnApplication) context.getApplicationContext();
			if (application == null) {
				throw new NullPointerException();
			}
			AppHelpers.saveMasterHost(application, "");
		}
		((MgrnApplication) context.getApplicationContext()).resetState(null);
	}

	/**
	 * Returns the specified purchase order header.
	 *
	 * @param kco  client company.
	 * @param code PO header code.
	 * @param type PO header type.
	 * @return the specified purchase order header.
	 */
	public PurchaseOrderHeader findPurchaseOrderHeader(final String domain, final int kco,
	                                                  final String code,
	                                                  final PurchaseOrderHeaderType type) {
		// kco and type.typeValue are bound as strings, and code matches without case. When no row
		// matches, null is returned after the cursor is closed.
		Cursor cursor = db.query(TABLE_PURCHASE_ORDERS_HEADERS,
								 null,
								 "domain=? AND kco=? AND code=? AND type=?",
								 new String[]{domain, Integer.toString(kco), code, Integer.toString(type.typeValue)},
								 null,
								 null,
								 null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				return PurchaseOrderHeader.fromCursor(cursor);
			}
		} finally {
			closeCursor(cursor);
		}
		return null;
	}

	/**
	 * Returns all the WBS belonging to the specified client company and contract number.
	 *
	 * @param kco            client company.
	 * @param contractNumber contract number.
	 * @return all the WBS belonging to the specified client company and contract number.
	 */
	public ArrayList<Wbs> findWbss(final String domain, final int kco,
	                              final String contractNumber,
	                              final boolean grnHasCostHead,
	                              final String costGroup) {
		// The list starts empty and stays empty when the cursor has no rows; otherwise it is sized
		// to the row count before the loop.
		ArrayList<Wbs> list = new ArrayList<>();
		Cursor cursor = queryWbss(domain, kco, contractNumber, grnHasCostHead, costGroup);
		if (cursor != null) {
			try {
				if (!cursor.isAfterLast()) {
					list.ensureCapacity(cursor.getCount());
					while (cursor.moveToNext()) {
						// The contract number comes from the argument, not the row, so every Wbs
						// gets the contract that was asked for.
						list.add(Wbs.fromCursor(contractNumber, cursor));
					}
				}
			} finally {
				closeCursor(cursor);
			}
		} else {
			closeCursor(cursor);
		}
		return list;
	}

	/**
	 * Returns stored WBSs, filtered by cost head when the GRN has one.
	 *
	 * @param kco            client company.
	 * @param contractNumber contract number of the desired WBSs.
	 * @return stored WBSs.
	 */
	public final Cursor queryWbss(final String domain, final int kco,
	                              final String contractNumber,
	                              final boolean grnHasCostHead,
	                              final String costGroup) {
		Cursor cursor;
		// With a cost head, the filtering view keeps only WBSs that have a phase-less cost code of
		// cost head costGroup. Without one, costGroup is not read and all WBSs of the contract
		// come back. The caller owns the returned cursor and must close it.
		if (grnHasCostHead) {
			cursor = db.query(VIEW_JOB_WBSS_FILTERED_BY_COST_CODES,
							  null,
							  "domain=? AND kco=? AND contract_number=? AND cost_head=?",
							  new String[]{domain, Integer.toString(kco), contractNumber, costGroup},
							  null,
							  null,
							  null);
		} else {
			cursor = db.query(JOB_WBSS,
							  null,
							  "domain=? AND kco=? AND contract_number=?",
							  new String[]{domain, Integer.toString(kco), contractNumber},
							  null,
							  null,
							  null);
		}
		return cursor;
	}

	/**
	 * Returns the specified purchase order.
	 *
	 * @param kco         client company.
	 * @param orderNumber order number.
	 * @return the specified purchase order.
	 */
	public PurchaseOrder findPurchaseOrder(final String domain, final int kco, final String orderNumber) {
		// Returns the first matching order as a PurchaseOrder, or null when the order is not
		// cached.
		Cursor cursor = db.query(TABLE_PURCHASE_ORDERS,
								 null,
								 "domain=? AND kco=? AND order_number=?",
								 new String[]{domain, String.valueOf(kco), orderNumber},
								 null,
								 null,
								 null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				return PurchaseOrder.fromCursor(cursor);
			}
		} finally {
			closeCursor(cursor);
		}
		return null;
	}

	/**
	 * Returns whether purchase orders are available or not for the
	 * specified purchase order header type.
	 *
	 * @param kco        client company.
	 * @param poType     purchase order header type.
	 * @return whether purchase orders are available or not for the
	 *         specified purchase order header type.
	 */
	public boolean hasPurchaseOrderHeaders(final String domain, final int kco,
	                                       final PurchaseOrderHeaderType poType) {
		// True when at least one header of that type is cached for the domain and company,
		// whatever its po_available flag.
		return DatabaseUtils.queryNumEntries(db,
											 TABLE_PURCHASE_ORDERS_HEADERS,
											 "domain=? AND kco=? AND type=? ",
											 new String[]{domain,
														  Integer.toString(kco),
														  Integer.toString(poType.typeValue)}) > 0;
	}

	/**
	 * Returns whether WBSs exist for the specified contract number.
	 *
	 * @param kco            client company.
	 * @param contractNumber contract number to be checked.
	 * @return whether WBSs exist for the specified contract number.
	 */
	public boolean hasWbs(final String domain, final int kco,
	                       final String contractNumber) {
		// True when any WBS row is cached for the contract; the cost-code view is not consulted.
		return DatabaseUtils.queryNumEntries(db,
											 JOB_WBSS,
											 "domain=? AND kco=? AND contract_number=?",
											 new String[]{domain,
														  Integer.toString(kco),
														  contractNumber}) > 0;
	}

	/**
	 * Returns the WBSs of a contract, already mapped by code.
	 *
	 * @param kco         client company.
	 * @param orderNumber order number used to get the contract number.
	 * @return the WBSs of a contract, already mapped by code.
	 */
	public final Map<String, Wbs> getWbsMapForOrder(final String domain, final int kco,
	                                           final String orderNumber) {
		final Map<String, Wbs> wbsByCode = new ArrayMap<>();
		// The order's header_code is read and used as the contract number of its WBSs. The limit
		// of 1 only stops after the first row; (domain, kco, order_number) is unique anyway.
		Cursor cursor = db.query(TABLE_PURCHASE_ORDERS,
								 new String[]{"header_code"},
								 "domain=? AND kco=? AND order_number=?",
								 new String[]{domain, String.valueOf(kco), orderNumber},
								 null,
								 null,
								 null,
								 "1");
		String contractNumber = null;
		try {
			if (cursor != null && cursor.moveToFirst()) {
				contractNumber = cursor.getString(0);
			}
		} finally {
			closeCursor(cursor);
		}
		// A missing order is only logged, and the method then returns an empty map instead of
		// null.
		if (contractNumber == null) {
			Log.e(TAG, "Contract for order '" + orderNumber + "' not found");
		}
		if (contractNumber != null) {
			// false skips the cost-code view, so the null cost group is never read.
			ArrayList<Wbs> wbss = findWbss(domain, kco, contractNumber, false, null);
			int wbsSize = wbss.size();
			for (int index = 0; index < wbsSize; index++) {
				Wbs wbs = wbss.get(index);
				// Codes are unique per contract in the table, so no entry overwrites another.
				// Lookups in this map are case-sensitive, although the table compares codes
				// without case.
				wbsByCode.put(wbs.code, wbs);
			}
		}
		return wbsByCode;
	}

	/**
	 * Returns rejection reasons.
	 *
	 * @param kco client company.
	 * @return rejection reasons.
	 */
	public ArrayList<RejectionReason> getRejectionReasons(final String domain,
	                                                      final int kco) {
		final ArrayList<RejectionReason> rejectionReasons = new ArrayList<>();
		// An empty list is returned when no reasons are cached for the domain and company.
		Cursor cursor = db.query(REJECTION_REASONS,
								 null,
								 "domain=? AND kco=?",
								 new String[]{domain, Integer.toString(kco)},
								 null,
								 null,
								 null);
		if (cursor != null) {
			try {
				if (!cursor.isAfterLast()) {
					rejectionReasons.ensureCapacity(cursor.getCount());
					while (cursor.moveToNext()) {
						// Columns are found by name, so the model does not depend on column order
						// in the table.
						String code = cursor.getString(cursor.getColumnIndex("cta_code"));
						String description = cursor.getString(cursor.getColumnIndex("cta_desc"));
						rejectionReasons.add(new RejectionReason(code, description));
					}
				}
			} finally {
				closeCursor(cursor);
			}
		} else {
			closeCursor(cursor);
		}
		return rejectionReasons;
	}

	/**
	 * Returns stored photos for the specified GRN.
	 *
	 * @param id cached GRN id.
	 * @return stored photos for the specified GRN.
	 */
	public List<GrnPhoto> getGrnPhotos(final long id) {
		final ArrayList<GrnPhoto> photos = new ArrayList<>();
		// No ORDER BY is given, so photos come back in whatever order the query yields; an empty
		// list is returned when there are none.
		Cursor cursor = db.query(GRN_PHOTOS,
								 null,
								 GRN_HISTORY_ID + "=?",
								 new String[]{String.valueOf(id)},
								 null,
								 null,
								 null);
		try {
			if (cursor != null && !cursor.isAfterLast()) {
				photos.ensureCapacity(cursor.getCount());
				while (cursor.moveToNext()) {
					photos.add(GrnPhoto.fromCursor(cursor));
				}
			}
		} finally {
			closeCursor(cursor);
		}
		return photos;
	}

	/**
	 * Returns the stored signature details for the specified GRN.
	 *
	 * @param id cached GRN id.
	 * @return the stored signature details for the specified GRN.
	 */
	public GrnSignature getGrnSignature(final long id) {
		// UNIQUE(grn_history_id) allows at most one row here, and null is returned when none is
		// stored.
		Cursor cursor = db.query(GRN_SIGNATURES,
								 null,
								 GRN_HISTORY_ID + "=?",
								 new String[]{String.valueOf(id)},
								 null,
								 null,
								 null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				return GrnSignature.fromCursor(cursor);
			}
		} finally {
			closeCursor(cursor);
		}
		return null;
	}

	/**
	 * Inserts the specified purchase order headers.
	 *
	 * @param purchaseOrderHeaders headers to be inserted.
	 * @return inserted headers count.
	 */
	public int insertPurchaseOrderHeaders(final String domain, final int kco,
	                                      ArrayList<PurchaseOrderHeader> purchaseOrderHeaders) {
		// inserted counts rows written, including those that replaced a stored header. A failed
		// row is logged and skipped, and the transaction is still committed for the others.
		int inserted = 0;
		db.beginTransaction();
		try {
			for (PurchaseOrderHeader purchaseOrderHeader : purchaseOrderHeaders) {
				final ContentValues values = new ContentValues();
				values.put("domain", domain);
				values.put("kco", kco);
				values.put("name", purchaseOrderHeader.name);
				values.put("code", purchaseOrderHeader.code);
				values.put("address1", purchaseOrderHeader.address1);
				values.put("address2", purchaseOrderHeader.address2);
				values.put("address3", purchaseOrderHeader.address3);
				values.put("address4", purchaseOrderHeader.address4);
				values.put("post_code", purchaseOrderHeader.postCode);
				values.put("distance", purchaseOrderHeader.distance);
				// A coordinate of exactly 0 is left out so the column keeps its NULL default; a
				// header at longitude 0 or latitude 0 is therefore stored without that coordinate.
				if (purchaseOrderHeader.longitude != 0) {
					values.put("longitude", purchaseOrderHeader.longitude);
				}
				if (purchaseOrderHeader.latitude != 0) {
					values.put("latitude", purchaseOrderHeader.latitude);
				}
				// The enum's typeValue is stored, matching the integer that
				// findPurchaseOrderHeader and deletePurchaseOrderHeaders bind.
				values.put("type", purchaseOrderHeader.type.typeValue);
				values.put("use_wbs", purchaseOrderHeader.useWbs ? 1 : 0);
				values.put("po_available", purchaseOrderHeader.hasPurchaseOrders ? 1 : 0);
				values.put("contractType", purchaseOrderHeader.contractType);
				values.put("costHeadSeries", purchaseOrderHeader.costHeadSeries);
				values.put("jobSectionAtTheEnd", purchaseOrderHeader.jobSectionAtTheEnd ? 1 : 0);
				// A header with the same (domain, kco, type, code) replaces the stored one. NULLs
				// never clash in a UNIQUE key, so headers without a code always add new rows.
				long id = db.insertWithOnConflict(TABLE_PURCHASE_ORDERS_HEADERS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
				if (id > -1) {
					++inserted;
					continue;
				}
				Log.e(TAG, "Failed to inserting purchaseOrderHeader");
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return inserted;
	}

	/**
	 * Replaces the items of the specified purchase order.
	 *
	 * @param orderNumber        order number.
	 * @param purchaseOrderItems items to be inserted.
	 * @return inserted items count.
	 */
	public int updatePurchaseOrderItems(final String domain, final int kco, final String orderNumber,
	                                    List<PurchaseOrderItem> purchaseOrderItems) {
		// The old items are deleted inside this transaction before the new ones go in, so the
		// order keeps only the given items, or its old items if anything throws.
		// deletePurchaseOrderItems opens its own transaction, which nests inside this one.
		int inserted = 0;
		db.beginTransaction();
		try {
			deletePurchaseOrderItems(domain, kco, orderNumber);
			for (PurchaseOrderItem item : purchaseOrderItems) {
				final ContentValues values = new ContentValues();
				values.put("domain", domain);
				values.put("kco", kco);
				values.put("order_number", orderNumber);
				values.put("item_number", item.itemNumber);
				values.put("item_description", item.itemDescription);
				values.put("extra_description", item.extraDescription);
				Date dueDate = item.dueDate;
				// A missing due date is stored as NULL; otherwise it is stored as milliseconds
				// from Date.getTime.
				if (dueDate == null) {
					values.putNull("due_date");
				} else {
					values.put("due_date", dueDate.getTime());
				}
				values.put("plant", item.plant ? 1 : 0);
				values.put("single", item.single ? 1 : 0);
				values.put("quantity_balance", item.quantityBalance);
				values.put("uoq", item.uoq);
				values.put("wbs_code", item.wbsCode);
				values.put("seq", item.seq);
				values.put("cost_to_section", item.costToSection);
				values.put("costHead", item.costHead);
				values.put("altDeliveryQtyFactor", item.altDeliveryQtyFactor);
				values.put("altDeliveryUnitOfQty", item.altDeliveryUnitOfQty);
				values.put("allowChangeWBS", item.allowChangeWBS ? 1 : 0);
				values.put("price", item.price);
				// Two items with the same item_number and seq replace one another, yet both count:
				// a list of 3 with one such pair returns 3 while 2 rows remain.
				long id = db.insertWithOnConflict(TABLE_PURCHASE_ORDERS_ITEMS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
				if (id > -1) {
					++inserted;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return inserted;
	}

	/**
	 * Inserts the specified purchase orders together with their items.
	 *
	 * @param purchaseOrders purchase orders to be inserted.
	 * @return inserted purchase orders count.
	 */
	public int savePurchaseOrders(final String domain, final int kco,
	                                List<PurchaseOrder> purchaseOrders) {
		// Every order row and its item replacement share one outer transaction. The returned count
		// covers order rows only, not items.
		int inserted = 0;
		db.beginTransaction();
		try {
			for (PurchaseOrder order : purchaseOrders) {
				final ContentValues values = new ContentValues();
				values.put("domain", domain);
				values.put("kco", kco);
				values.put("order_name", order.supplierName);
				values.put("order_number", order.number);
				values.put("order_description", order.description);
				values.put("attention", order.attention);
				values.put("attention_phone", order.attentionPhone);
				values.put("quantity_error", order.quantityError);
				values.put("type", order.type);
				values.put("blanket_type", order.blanketType);
				values.put("header_code", order.headerCode);
				values.put("account_number", order.accountNumber);
				values.put("allow_cost_objects", order.allowCostObjects);
				Date orderDate = order.orderDate;
				if (orderDate == null) {
					values.putNull("order_date");
				} else {
					values.put("order_date", orderDate.getTime());
				}
				// Replaces on (domain, kco, order_number), so a refreshed order overwrites the
				// cached one, including its unavailable flag, which is not in values and returns
				// to 0.
				long id = db.insertWithOnConflict(TABLE_PURCHASE_ORDERS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
				if (id > -1) {
					++inserted;
				}
				// Items are replaced for each order, so an order that arrives with an empty item
				// list loses its stored items.
				updatePurchaseOrderItems(domain, kco, order.number, order.purchaseOrderItems);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return inserted;
	}

	/**
	 * Inserts the specified WBSs.
	 *
	 * @param wbss WBSs to be inserted.
	 * @return inserted WBSs count.
	 */
	public int saveWbs(final String domain, final int kco,
	                      List<Wbs> wbss) {
		// Replaces on (domain, kco, contract_number, code); inserted counts every successful
		// write, new or replaced.
		int inserted = 0;
		db.beginTransaction();
		try {
			Iterator<Wbs> iterator = wbss.iterator();
			while (iterator.hasNext()) {
				Wbs wbs = iterator.next();
				final ContentValues values = new ContentValues();
				values.put("domain", domain);
				values.put("kco", kco);
				values.put("contract_number", wbs.contractNumber);
				values.put("phase_number", wbs.phaseNumber);
				values.put("code", wbs.code);
				values.put("code_description", wbs.description);
				values.put("jcs_section", wbs.section);
				values.put("jca_activity", wbs.activity);
				long id = db.insertWithOnConflict(JOB_WBSS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
				if (id > -1) {
					++inserted;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return inserted;
	}

	/**
	 * Deletes the specified WBSs.
	 *
	 * @param kco  client company.
	 * @param wbss WBSs to be deleted.
	 * @return rows deleted.
	 */
	public int deleteWbs(final String domain, final int kco,
	                      List<Wbs> wbss) {
		int deleted = 0;
		db.beginTransaction();
		try {
			for (Wbs wbs : wbss) {
				// Each delete adds the rows it matched, so a WBS that is not cached adds 0.
				deleted += db.delete(JOB_WBSS,
									"kco=? AND domain=? AND contract_number=? AND code=?",
									new String[]{Integer.toString(kco),
												 domain, wbs.contractNumber,
												 wbs.code});
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return deleted;
	}

	//RejectionReasons

	/**
	 * Inserts new rejection reasons.
	 *
	 * @param kco              client company.
	 * @param rejectionReasons rejection reasons to be inserted.
	 * @return inserted rejection reasons count.
	 */
	public int saveRejectionReasons(final String domain, final int kco,
	                                  List<RejectionReason> rejectionReasons) {
		// Replaces on (domain, kco, cta_code), so a changed description overwrites the stored one;
		// the count includes replacements.
		int inserted = 0;
		db.beginTransaction();
		try {
			for (RejectionReason rejectionReason : rejectionReasons) {
				final ContentValues values = new ContentValues();
				values.put("domain", domain);
				values.put("kco", kco);
				values.put("cta_code", rejectionReason.code);
				values.put("cta_desc", rejectionReason.description);
				long id = db.insertWithOnConflict(REJECTION_REASONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
				if (id > -1) {
					++inserted;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return inserted;
	}

	/**
	 * Deletes the specified rejection reasons.
	 *
	 * @param kco              client company.
	 * @param rejectionReasons rejection reasons to be deleted.
	 * @return rows deleted.
	 */
	public int deleteRejectionReasons(final String domain, final int kco,
	                                  final List<RejectionReason> rejectionReasons) {
		int deleted = 0;
		db.beginTransaction();
		try {
			for (RejectionReason rejectionReason : rejectionReasons) {
				// Reasons are matched by code only, so their descriptions play no part in the
				// delete.
				deleted += db.delete(REJECTION_REASONS,
									 "kco=? AND domain=? AND cta_code=?",
									 new String[]{String.valueOf(kco),
												  domain,
												  rejectionReason.code});
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return deleted;
	}

	//GrnPhoto locations

	/**
	 * Replaces the stored photos of the specified GRN history.
	 *
	 * @param id     GRN history id.
	 * @param photos photos of the GRN.
	 */
	public void insertGrnPhotos(final long id, final List<GrnPhoto> photos) {
		// The delete and the inserts share one transaction, so an empty list clears the GRN's
		// photos and an exception part-way keeps the old set.
		db.beginTransaction();
		try {
			db.delete(GRN_PHOTOS, GRN_HISTORY_ID + "=?", new String[]{String.valueOf(id)});
			for (GrnPhoto photo : photos) {
				final ContentValues values = photo.toContentValues();
				// put overwrites any grn_history_id that toContentValues may have set, so the
				// photo is always tied to the id argument.
				values.put(GRN_HISTORY_ID, id);
				db.insert(GRN_PHOTOS, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Inserts the specified GRN signature details.
	 *
	 * @param id           GRN history id.
	 * @param grnSignature GRN signature details.
	 */
	public void insertGrnSignature(final long id, final GrnSignature grnSignature) {
		// A null signature throws NullPointerException before anything is written.
		if (grnSignature == null) {
			throw new NullPointerException();
		}
		ContentValues values = new ContentValues();
		values.put("path", grnSignature.path);
		values.put("name", grnSignature.name);
		values.put("extension", grnSignature.extension);
		values.put("referenceNumber", grnSignature.referenceNumber);
		// creationDateTime must be non-null, or getTime() throws a NullPointerException. The column
		// is also NOT NULL.
		values.put("creation_date_time", grnSignature.creationDateTime.getTime());
		values.put(GRN_HISTORY_ID, id);
		// Replaces any earlier signature for the same history id because of
		// UNIQUE(grn_history_id); the result of the insert is not passed back.
		db.insertWithOnConflict(GRN_SIGNATURES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Inserts the specified GRN actions.
	 *
	 * @param domain  domain
	 * @param kco     client company.
	 * @param userId  user id.
	 * @param actions GRN actions to be cached.
	 * @return cached GRN history id.
	 */
	public long insertGrnHistory(final String domain, final int kco, final String userId,
	                           final GrnActions actions, final String headerCode,
	                           final String type, final String transactionId,
	                           final int contractType) {
		// The history row and the items that pass the filter are written in one transaction. The
		// returned id is the history row id, or -1 when that insert failed.
		final long id;
		db.beginTransaction();
		try {
			final String orderNumber = actions.orderNumber;
			final String orderName = actions.orderName;
			final boolean onHold = actions.onHold;
			// Insert GrnAction object.
			ContentValues values = new ContentValues();
			values.put("domain", domain);
			values.put("kco", kco);
			values.put("transaction_id", transactionId);
			values.put("header_code", headerCode);
			values.put("type", type);
			values.put("order_number", orderNumber);
			values.put("order_name", orderName);
			values.put("supplier_reference", actions.supplierReference);
			// A missing delivery date is stored as NULL. The conditional has type Long, so the
			// null branch is not unboxed.
			values.put("delivery_date", actions.deliveryDate != null ? actions.deliveryDate.getTime() : null);
			// Set to the current time on every call, so re-saving an existing GRN gives it a new
			// creation time.
			values.put("creation_date_time", System.currentTimeMillis());
			values.put("notes", actions.notes);
			values.put("on_hold", onHold ? 1 : 0);
			values.put("account_number", actions.accountNumber);
			values.put("contract_type", contractType);
			values.put("unordered_goods", actions.unorderedGoods);
			values.put("user_id", userId);
			// A grnHistoryId of -1 or less means a new GRN. For an existing one, its old items are
			// deleted first, so re-saving does not duplicate them.
			if (actions.grnHistoryId > -1) {
				values.put("_id", actions.grnHistoryId);
				db.delete(GRN_HISTORY_ITEMS, GRN_HISTORY_ID + "=?", new String[]{String.valueOf(actions.grnHistoryId)});
			}
			// With a preset _id this overwrites the existing history row under the same id. Columns
			// absent from values, such as deleted, grn_number, submission_date_time and
			// error_message, go back to their defaults or NULL. Because transaction_id is UNIQUE, a
			// row holding the same transaction_id under another _id is removed as well. Returns -1
			// when the insert fails.
			id = db.insertWithOnConflict(GRN_HISTORY, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			for (GrnItem grnItem : actions.grnItems) {
				// Items with a positive delivered quantity are always kept. Otherwise a GRN not on
				// hold skips the item, while an on-hold GRN keeps it unless delivered and rejected
				// are both 0 and wbsCode and notes are empty. Example: delivered 0, rejected 2 is
				// skipped when not on hold but kept on hold. The negated comparison also sends NaN
				// down this path.
				if (!(grnItem.quantityDelivered > 0)) {
					if (!onHold) {
						continue;
					}
					if (grnItem.quantityDelivered == 0
						&& grnItem.quantityRejected == 0
						&& TextUtils.isEmpty(grnItem.wbsCode)
						&& TextUtils.isEmpty(grnItem.notes)) {
						continue;
					}
				}
				// Item number, seq, descriptions and plant flag come from the linked purchase
				// order item, while quantities, WBS, notes, serial number and cost fields come
				// from the GRN item.
				final PurchaseOrderItem item = grnItem.purchaseOrderItem;
				values = new ContentValues();
				values.put(GRN_HISTORY_ID, id);
				values.put("item_number", item.itemNumber);
				values.put("seq", item.seq);
				values.put("item_description", item.itemDescription);
				values.put("extra_description", item.extraDescription);
				values.put("wbs_code", grnItem.wbsCode);
				values.put("plant", item.plant ? 1 : 0);
				values.put("quantity_delivered", grnItem.quantityDelivered);
				values.put("quantity_rejected", grnItem.quantityRejected);
				values.put("exception", grnItem.exception);
				values.put("notes", grnItem.notes);
				values.put("serial_number", grnItem.serialNumber);
				// Split entries are joined with ';', so ["A", "B"] is stored as "A;B" and an empty
				// list as an empty string.
				values.put("split_items", TextUtils.join(";", grnItem.splitWbsArrayList));
				values.put("cost_head", grnItem.costHead);
				values.put("cost_category", grnItem.costCategory);
				db.insert(GRN_HISTORY_ITEMS, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return id;
	}

	/**
	 * Deletes the specified GRN history if it is marked as deleted.
	 *
	 * @param id cached GRN history id.
	 */
	public void deleteGrnHistory(final long id) {
		// Only a row whose deleted flag is 1 is removed; with deleted 0 nothing happens. Items,
		// photos and signature of the id are not touched; deleteGrnPhotos and deleteGrnSignature
		// remove the last two.
		db.delete(GRN_HISTORY,
				  "_id=? AND deleted =1",
				  new String[]{Long.toString(id)});
	}

	/**
	 * Deletes pictures associated with the specified GRN history.
	 *
	 * @param id cached GRN history id.
	 */
	public void deleteGrnPhotos(final long id) {
		// Removes every photo row of the history id; returns nothing, and an id with no photos is
		// not an error.
		db.delete(GRN_PHOTOS,
				  GRN_HISTORY_ID + "=?",
				  new String[]{String.valueOf(id)});
	}

	/**
	 * Deletes the stored GRN signature.
	 *
	 * @param id cached GRN id.
	 */
	public void deleteGrnSignature(final long id) {
		// Removes the single signature row allowed for the history id, if one is stored.
		db.delete(GRN_SIGNATURES,
				  GRN_HISTORY_ID + "=?",
				  new String[]{String.valueOf(id)});
	}

	public void saveCostCodes(final int kco, List<CostCode> costCodes) {
		// One ContentValues is reused across iterations. Each pass sets all eight keys again, so
		// no value leaks from one cost code into the next. No transaction wraps the loop, so each
		// insert stands on its own.
		final ContentValues values = new ContentValues();
		for (CostCode costCode : costCodes) {
			values.put("kco", kco);
			values.put("job_num", costCode.jobNumber);
			values.put("phase", costCode.phase);
			values.put("cost_code", costCode.code);
			values.put("cost_head", costCode.head);
			values.put("section", costCode.section);
			values.put("activity", costCode.activity);
			values.put("validCategories", costCode.validCategories);
			// Replaces on (kco, job_num, phase, cost_code); the insert result is not checked.
			db.insertWithOnConflict(COST_CODES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/**
	 * Updates the requisition by id or by header code and number, inserting it when nothing was updated.
	 *
	 * @return the requisition id.
	 */
	public long saveMaterialRequisition(final Requisition requisition) {
		// A null requisition throws NullPointerException before any values are built.
		if (requisition == null) {
			throw new NullPointerException();
		}
		final ContentValues values = new ContentValues();
		values.put("poHeaderCode", requisition.poHeaderCode);
		values.put("req_no", requisition.reqNo);
		values.put("status", requisition.status);
		values.put("raisedBy", requisition.raisedBy);
		values.put("description", requisition.description);
		values.put("requiredDate", requisition.requiredDate);
		values.put("requisitionDate", requisition.requisitionDate);
		values.put("priority", requisition.priority);
		values.put("deliveryInstructions", requisition.deliveryInstructions);
		values.put("otherNotes", requisition.otherNotes);
		values.put("isUpdated", requisition.updated ? 1 : 0);
		values.put("chasedDate", requisition.chasedDate);
		values.put("chasedBy", requisition.chasedBy);
		values.put("chasedNotes", requisition.chasedNotes);
		values.put("isSubmitting", requisition.submitting ? 1 : 0);
		values.put("allowMDim", requisition.allowMDim);
		values.put("requsitionType", requisition.requisitionType);
		long id = -1;
		boolean success = false;
		// With a known id, only that row is updated. If no row has that id, the insert below adds
		// a row whose id comes from AUTOINCREMENT rather than from requisition.id, and that new id
		// is returned.
		if (requisition.id != -1) {
			id = requisition.id;
			success = db.update(MATERIAL_REQUISITIONS,
								values,
								"MaterialRequisitions._id=?",
								new String[]{String.valueOf(id)}) > 0;
		} else if (requisition.hasReqNo()) {
			// The update by header code and number and the id lookup share one transaction, so the
			// returned id belongs to the row just updated.
			db.beginTransaction();
			try {
				success = db.update(MATERIAL_REQUISITIONS,
									values,
									"MaterialRequisitions.poHeaderCode=? AND MaterialRequisitions.req_no=?",
									new String[]{requisition.poHeaderCode, requisition.reqNo}) > 0;
				// When no row matched, this gives -1 and the insert below then supplies the id.
				id = findRequisitionId(requisition.poHeaderCode, requisition.reqNo);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		// Reached with neither an id nor a number, or when nothing was updated. A new row is
		// inserted, and -1 comes back if the insert fails.
		if (!success) {
			id = db.insert(MATERIAL_REQUISITIONS, null, values);
		}
		return id;
	}

	/**
	 * Updates the requisition line by row id or by requisition and sequence, inserting it when nothing was updated.
	 */
	public void saveMaterialRequisitionLine(final RequisitionLine line) {
		// A null line throws NullPointerException before any values are built.
		if (line == null) {
			throw new NullPointerException();
		}
		final ContentValues values = new ContentValues();
		values.put("requisitionId", line.requisitionId);
		values.put("code", line.code);
		values.put("description", line.description);
		values.put("type", line.type);
		values.put("ordered", line.orderedQty);
		values.put("quantity", line.quantity);
		values.put("unit", line.unit);
		values.put("allowance", line.allowance);
		values.put("dateRequired", line.dateRequired);
		values.put("wbsCode", line.wbsCode);
		values.put("costHead", line.costHead);
		values.put("category", line.category);
		values.put("seq", line.sequence);
		values.put("deleted", line.deleted ? 1 : 0);
		values.put("dim1", line.dimension1);
		values.put("dim2", line.dimension2);
		boolean success = false;
		// A rowId of -1 marks a line that is not stored yet. Such a line is matched by
		// requisitionId and seq when it has a sequence.
		if (line.rowId != -1) {
			success = db.update(MATERIAL_REQUISITION_LINES,
								values,
								"_id=?",
								new String[]{String.valueOf(line.rowId)}) > 0;
		} else if (line.hasSequence()) {
			success = db.update(MATERIAL_REQUISITION_LINES,
								values,
								"requisitionId=? AND seq=?",
								new String[]{String.valueOf(line.requisitionId),
											 String.valueOf(line.sequence)}) > 0;
		}
		if (success) {
			return;
		}
		// _id is not in values and the table has no other UNIQUE key, so this adds a new row
		// instead of replacing one.
		db.insertWithOnConflict(MATERIAL_REQUISITION_LINES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Marks the specified requisition as updated.
	 *
	 * @param requisitionId requisition id.
	 */
	public void markRequisitionUpdated(long requisitionId) {
		final ContentValues values = new ContentValues();
		// The boolean is bound as 1, the same value saveMaterialRequisition writes for an updated
		// requisition.
		values.put("isUpdated", true);
		db.update(MATERIAL_REQUISITIONS,
				  values,
				  "MaterialRequisitions._id=?",
				  new String[]{String.valueOf(requisitionId)});
	}

	/**
	 * Deletes the lines of the specified requisition that are not marked as deleted.
	 *
	 * @param requisitionId requisition id.
	 */
	public void deleteRequisitionLines(final long requisitionId) {
		// Lines flagged deleted=1 are kept, so a requisition's deleted lines survive this call.
		db.delete(MATERIAL_REQUISITION_LINES,
				  "MaterialRequisitionLines.requisitionId=? AND MaterialRequisitionLines.deleted=0",
				  new String[]{String.valueOf(requisitionId)});
	}

	/**
	 * Deletes the specified requisition and its lines.
	 *
	 * @param requisitionId requisition id.
	 * @return whether the requisition has been deleted.
	 */
	public boolean deleteMaterialRequisition(final long requisitionId) {
		// Delete previous requisition lines.
		deleteRequisitionLines(requisitionId);
		// The lines delete and this delete run without a transaction. The result tells only
		// whether the requisition row existed; lines flagged deleted stay in the table under this
		// requisitionId.
		int deleted = db.delete(MATERIAL_REQUISITIONS,
								"MaterialRequisitions._id=?",
								new String[]{String.valueOf(requisitionId)});
		return deleted > 0;
	}

	/**
	 * Returns the specified requisition, or null when it is not stored.
	 *
	 * @param requisitionId requisition id.
	 */
	public Requisition getMaterialRequisition(final long requisitionId) {
		final Requisition requisition;
		// The LEFT OUTER JOIN brings in only lines with deleted=0, and the GROUP BY on _id folds
		// them into one row, so a requisition with no lines still yields a row for Requisition to
		// read.
		final Cursor cursor = db.query(MATERIAL_REQUISITIONS
									   + " LEFT OUTER JOIN "
									   + MATERIAL_REQUISITION_LINES
									   + " ON "
									   + MATERIAL_REQUISITION_LINES + ".requisitionId=" + MATERIAL_REQUISITIONS + "._id"
									   + " AND "
									   + MATERIAL_REQUISITION_LINES + ".deleted=0",
									   MaterialRequisitionColumns.COLUMNS,
									   "MaterialRequisitions._id=?",
									   new String[]{String.valueOf(requisitionId)},
									   "MaterialRequisitions._id",
									   null,
									   null);
		try {
			// No row means the id is not stored, and null is returned after the cursor is closed.
			if (!cursor.moveToFirst()) {
				return null;
			}
			requisition = new Requisition(cursor);
		} finally {
			closeCursor(cursor);
		}
		return requisition;
	}

	/**
	 * Deletes the specified purchase order.
	 *
	 * @param kco         client company.
	 * @param orderNumber order number.
	 * @return rows deleted.
	 */
	public int removePurchaseOrder(final String domain, final int kco,
	                               final String orderNumber) {
		int deleted = 0;
		db.beginTransaction();
		try {
			// The count adds order rows and item rows, so an order with three cached items returns
			// 4 and an unknown order returns 0.
			deleted += db.delete(TABLE_PURCHASE_ORDERS,
								 "domain=? AND kco=? AND order_number=?",
								 new String[]{domain,
											  Integer.toString(kco),
											  orderNumber});
			deleted += db.delete(TABLE_PURCHASE_ORDERS_ITEMS,
								 "kco=? AND domain=? AND order_number=? ",
								 new String[]{Integer.toString(kco),
											  domain,
											  orderNumber});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return deleted;
	}

	/**
	 * Deletes the specified purchase orders.
	 *
	 * @param kco                  client company.
	 * @param purchaseOrders       orders to be deleted.
	 * @return rows deleted.
	 */
	public int deletePurchaseOrders(final String domain, final int kco,
	                                final List<PurchaseOrder> purchaseOrders) {
		int deleted = 0;
		db.beginTransaction();
		try {
			for (PurchaseOrder purchaseOrder : purchaseOrders) {
				// Each order adds its own row and item rows to the count, inside one transaction
				// for the whole list.
				deleted += db.delete(TABLE_PURCHASE_ORDERS,
									 "kco=? AND domain=? AND order_number=? ",
									 new String[]{Integer.toString(kco),
												  domain,
												  purchaseOrder.number});
				deleted += db.delete(TABLE_PURCHASE_ORDERS_ITEMS,
									 "kco=? AND domain=? AND order_number=? ",
									 new String[]{Integer.toString(kco),
												  domain,
												  purchaseOrder.number});
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return deleted;
	}

	/**
	 * Deletes the items of the specified purchase order.
	 *
	 * @param kco         client company.
	 * @param orderNumber order number.
	 * @return rows deleted.
	 */
	public int deletePurchaseOrderItems(final String domain, final int kco,
	                                    final String orderNumber) {
		int deleted = 0;
		db.beginTransaction();
		try {
			// Opens its own transaction; when called from updatePurchaseOrderItems it nests inside
			// the caller's transaction.
			deleted += db.delete(TABLE_PURCHASE_ORDERS_ITEMS,
								 "kco=? AND domain=? AND order_number=? ",
								 new String[]{Integer.toString(kco),
											  domain,
											  orderNumber});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return deleted;
	}

	//Headers
	public int deletePurchaseOrderHeaders(final String domain, final int kco,
	                                      final PurchaseOrderHeaderType poType) {
		// Removes every header of the given type for the domain and company; orders and items are
		// left as they are.
		int deleted = 0;
		db.beginTransaction();
		try {
			deleted += db.delete(TABLE_PURCHASE_ORDERS_HEADERS,
								 "kco=? AND domain=? AND type=? ",
								 new String[]{Integer.toString(kco),
											  domain, Integer
												 .toString(poType.typeValue)});

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return deleted;
	}

	/**
	 * Marks the order unavailable when GRNs reference it, otherwise deletes it;
	 * notifies listeners when something changed.
	 */
	public void markPurchaseOrderUnavailable(final String domain, final int kco,
	                                 final String orderNumber) {
		boolean success = false;
		// A GRN history row with the same domain, company and order number keeps the order: it is
		// flagged unavailable so its rows stay readable. Without such GRNs the order and its items
		// are removed.
		if (DatabaseUtils.queryNumEntries(
				db,
				GRN_HISTORY, "domain=? AND kco =? AND order_number=?",
				new String[]{domain, String.valueOf(kco), orderNumber})
			> 0) {
			final ContentValues values = new ContentValues();
			values.put("unavailable", 1);
			success = db.update(TABLE_PURCHASE_ORDERS, values, "domain=? AND kco=? AND order_number=?", new String[]{domain, Integer.toString(kco), orderNumber}) > 0;
		} else {
			success = removePurchaseOrder(domain, kco, orderNumber) > 0;
		}
		// Listeners are notified only when a row was updated or deleted, so an unknown order
		// causes no notification.
		if (success) {
			AppHelpers.notifyDataChanged(context, PurchaseOrderColumns.CONTENT_URI);
		}
	}

	public boolean saveCostHead(final CostHead costhead) {
		// Replaces on (kco, code); returns true unless the insert failed.
		final ContentValues values = new ContentValues();
		values.put("kco", costhead.kco);
		values.put("code", costhead.code);
		values.put("description", costhead.description);
		values.put("jobClass", costhead.jobClass);
		values.put("defaultCategory", costhead.defaultCategory);
		values.put("open", costhead.open ? 1 : 0);
		values.put("validCategories", costhead.validCategories);
		long id = db.insertWithOnConflict(COST_HEADS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		return id > -1;
	}

	public boolean insertMaterialResource(final JobLine jobLine) {
		// Replaces on (type, kco, jobNum, lineType, code); returns true unless the insert failed.
		final ContentValues values = new ContentValues();
		values.put("type", jobLine.tsvType);
		values.put("kco", jobLine.kco);
		values.put("jobNum", jobLine.jobNum);
		values.put("lineType", jobLine.lineType);
		values.put("code", jobLine.code);
		values.put("catNo", jobLine.catNo);
		values.put("description", jobLine.description);
		values.put("budgetQty", jobLine.budgetQty);
		values.put("unit", jobLine.unit);
		values.put("validUnits", jobLine.validUnits);
		values.put("requisitionedQty", jobLine.requisitionedQty);
		values.put("orderedQty", jobLine.orderedQty);
		values.put("commodityCode", jobLine.commodityCode);
		values.put("dim1", jobLine.dimension1);
		values.put("dim2", jobLine.dimension2);
		long id = db.insertWithOnConflict(MATERIAL_RESOURCES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		return id > -1;
	}

	public boolean saveCommodityCode(final CostDimension commodityCode) {
		// Replaces on (type, code, kco); dimensionCount is stored in the numberofDimensions
		// column. Returns true unless the insert failed.
		final ContentValues values = new ContentValues();
		values.put("kco", commodityCode.kco);
		values.put("type", commodityCode.type);
		values.put("code", commodityCode.code);
		values.put("description", commodityCode.description);
		values.put("extraDescription", commodityCode.extraDescription);
		values.put("unit", commodityCode.unit);
		values.put("costHead1", commodityCode.costHead1);
		values.put("category1", commodityCode.category1);
		values.put("costHead2", commodityCode.costHead2);
		values.put("category2", commodityCode.category2);
		values.put("numberofDimensions", commodityCode.dimensionCount);
		values.put("dimensionLabel1", commodityCode.dimensionLabel1);
		values.put("dimensionLabel2", commodityCode.dimensionLabel2);
		values.put("dimensionUnit", commodityCode.dimensionUnit);
		values.put("dimensionUnitInFeet", commodityCode.inFeet);
		long id = db.insertWithOnConflict(COMMODITY_CODES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		return id > -1;
	}

	public boolean insertCostCategory(final CostCategory costCategory) {
		final ContentValues values = new ContentValues();
		values.put("kco", costCategory.kco);
		values.put("code", costCategory.code);
		values.put("description", costCategory.description);
		// CostCategories is unique on (kco, code) with ON CONFLICT REPLACE, so inserting the same
		// category again replaces it.
		return db.insert(COST_CATEGORIES, null, values) > -1;
	}

	/**
	 * Returns false when the requisition is not found or its allowMDim is 0 or less.
	 */
	public boolean isAllowMDim(final long requisitionId) {
		boolean allowMDim = false;
		final Cursor cursor = db.query(MATERIAL_REQUISITIONS,
									   new String[]{"allowMDim"},
									   "MaterialRequisitions._id=?",
									   new String[]{String.valueOf(requisitionId)},
									   null,
									   null,
									   null);
		try {
			if (cursor.moveToFirst()) {
				allowMDim = cursor.getInt(cursor.getColumnIndex("allowMDim")) > 0;
			}
		} finally {
			closeCursor(cursor);
		}
		return allowMDim;
	}

	/**
	 * Only rows of type MATERIAL are checked, and an unknown code gives false. moveToNext on a
	 * fresh cursor reads the first row.
	 */
	public boolean isRequisitionTypeAllowMDim(int kco, String code) {
		final Cursor cursor = db.query(REQUSITION_TYPES,
									   new String[]{"allowMDim"},
									   "kco=? AND type=?   AND code=?  ",
									   new String[]{String.valueOf(kco), "MATERIAL", code},
									   null,
									   null,
									   null);
		try {
			if (cursor.moveToNext()) {
				return cursor.getInt(cursor.getColumnIndex("allowMDim")) > 0;
			}
		} finally {
			closeCursor(cursor);
		}
		return false;
	}

	/**
	 * The id lookup, the lines delete and the requisition delete share one transaction. An empty
	 * reqNo makes findRequisitionId throw IllegalArgumentException, which leaves the transaction
	 * unsuccessful and is passed on to the caller.
	 */
	public boolean deleteRequisitionByCode(final String poHeaderCode,
	                                       final String reqNo) {
		boolean deleted = false;
		db.beginTransaction();
		try {
			// Find reqNo id
			final long requisitionId = findRequisitionId(poHeaderCode, reqNo);

			// Delete previous requisition lines.
			deleteRequisitionLines(requisitionId);

			// The requisition is deleted by header code and number; when the lookup gave -1, no
			// requisition matches and false is returned.
			int count = db.delete(MATERIAL_REQUISITIONS,
								  "MaterialRequisitions.poHeaderCode=? AND MaterialRequisitions.req_no=?",
								  new String[]{poHeaderCode, reqNo});
			deleted = count > 0;
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return deleted;
	}

	/**
	 * Returns the id of the requisition with the specified header code and number, or -1.
	 *
	 * @throws IllegalArgumentException when the requisition number is empty.
	 */
	public long findRequisitionId(final String poHeaderCode, final String reqNo)
			throws IllegalArgumentException {
		// TextUtils.isEmpty is true for null as well as "", so both are rejected before any query.
		if (TextUtils.isEmpty(reqNo)) {
			throw new IllegalArgumentException();
		}
		long requisitionId = -1;
		// Both columns compare without case. With several matches the first row's id is returned,
		// and -1 when there is none.
		Cursor cursor = db.query(MATERIAL_REQUISITIONS,
								 new String[]{"_id"},
								 "MaterialRequisitions.poHeaderCode=? AND MaterialRequisitions.req_no=?",
								 new String[]{poHeaderCode, reqNo},
								 null,
								 null,
								 null);
		try {
			if (cursor.moveToFirst()) {
				requisitionId = cursor.getLong(0);
			}
		} finally {
			closeCursor(cursor);
		}
		return requisitionId;
	}
}
