package app.cache;

import android.net.Uri;

/**
 * Defines the SQLite table that contains Submitted GRN entries
 */
public final class SubmittedGrnColumns extends BaseContract {

    /**
     * Content URI for submitted GRNs. The authority must match the provider's declared authority.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.coinsglobal.poreceipts/submitted_grns");

    /**
     * Unique identifier
     */
    public static final String ID = "GRN_History._id";

    /**
     * Header code
     * Type = String
     */
    public static final String CONTRACT_ID = "header_code";

    /**
     * PO type
     * Type = String
     */
    public static final String TYPE = "type";

    /**
     * PO Number
     * Type = String
     */
    public static final String ORDER_NUMBER = "order_number";

    /**
     * PO Name
     * Type = String
     */
    public static final String ORDER_NAME = "order_name";

    /**
     * The GRN reference number
     */
    public static final String GRN_NUMBER = "grn_number";

    /**
     * The reference number assigned by the supplier to the GRN
     * Type = String
     */
    public static final String SUPPLIER_REFERENCE = "supplier_reference";

    /**
     * Delivery date
     * Type = long
     */
    public static final String DELIVERY_DATE = "delivery_date";

    /**
     * Date and time this GRN was created
     * Type = long
     */
    public static final String CREATION_DATE_TIME = "creation_date_time";

    /**
     * If populated, then this GRN has been submitted
     */
    public static final String SUBMISSION_DATE_TIME = "submission_date_time";

    /**
     * Contract type of PO associated with this GRN
     * Type = int
     */
    public static final String CONTRACT_TYPE = "contract_type";

    /**
     * Unordered goods
     */
    public static final String UNORDERED_GOODS = "unordered_goods";

    /**
     * If populated, an error occurred while attempting to submit the GRN
     * Type = String
     */
    public static final String ERROR_MESSAGE = "error_message";

    /**
     * The number of grn items.
     */
    public static final String ITEMS_COUNT = "count(quantity_delivered) AS items_count";

    /**
     * Aliases take the form table_column. For example, GRN_History.header_code becomes
     * GRN_History_header_code, and _id becomes GRN_History__id with a double underscore. The last
     * entry reads from Purchase_Orders, so a query using this list must include that table.
     */
    public static final String[] ALIASED_COLUMNS = new String[]{
        "GRN_History._id AS GRN_History__id",
        "GRN_History.header_code AS GRN_History_header_code",
        "GRN_History.type AS GRN_History_type",
        "GRN_History.order_number AS GRN_History_order_number",
        "GRN_History.order_name AS GRN_History_order_name",
        "GRN_History.supplier_reference AS GRN_History_supplier_reference",
        "GRN_History.delivery_date AS GRN_History_delivery_date",
        "Purchase_Orders.unavailable AS Purchase_Orders_unavailable",
    };

    /**
     * Only ID is table-qualified. ITEMS_COUNT is an aggregate, so the query needs a GROUP BY per
     * GRN to return one row per GRN. It counts only items whose quantity_delivered is not null.
     */
    public static final String[] COLUMNS = new String[]{
            ID, CONTRACT_ID, TYPE, ORDER_NUMBER, ORDER_NAME, GRN_NUMBER, SUPPLIER_REFERENCE, DELIVERY_DATE,
            CREATION_DATE_TIME, SUBMISSION_DATE_TIME, CONTRACT_TYPE, UNORDERED_GOODS, ERROR_MESSAGE, ITEMS_COUNT
    };
}
