package app.cache;

import android.net.Uri;

/**
 * Defines the SQLite table that contains purchase orders
 */
public final class PurchaseOrderColumns extends BaseContract {

    public static final Uri CONTENT_URI = Uri.parse("content://com.coinsglobal.poreceipts/purchase_orders");

    /**
     * Header code
     */
    public static final String HEADER = "header_code";

    /**
     * Account number
     */
    public static final String ACCOUNT_NUMBER = "account_number";

    /**
     * Order number
     */
    public static final String ORDER_NUMBER = "order_number";

    /**
     * Name associated with PurchaseOrder
     */
    public static final String ORDER_NAME = "order_name";

    /**
     * Description associated with PurchaseOrder
     */
    public static final String ORDER_DESCRIPTION = "order_description";

    /**
     * Attention on PurchaseOrder
     */
    public static final String ATTENTION = "attention";

    /**
     * Attention's phone number on PurchaseOrder
     */
    public static final String ATTENTION_PHONE = "attention_phone";

    /**
     * Quantity error flag on PurchaseOrder
     */
    public static final String QUANTITY_ERROR = "quantity_error";

    /**
     * Date on PurchaseOrder
     */
    public static final String DATE = "order_date";

    public static final String TYPE = "type";

    public static final String BLANKET_TYPE = "blanket_type";

    public static final String ALLOW_COST_OBJECTS = "allow_cost_objects";

    /**
     * This projection order is the one positional reads depend on.
     */
    public static final String[] COLUMNS = new String[]{
            HEADER, ACCOUNT_NUMBER, ORDER_NUMBER, ORDER_NAME, ORDER_DESCRIPTION, ATTENTION, ATTENTION_PHONE, QUANTITY_ERROR, DATE, TYPE, BLANKET_TYPE, ALLOW_COST_OBJECTS
    };
}
