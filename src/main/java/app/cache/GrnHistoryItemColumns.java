package app.cache;

/**
 * Defines the SQLite table that contains items for a single Submitted GRN
 */
public final class GrnHistoryItemColumns extends BaseContract {

    /**
     * Unique identifier
     */
    public static final String ID = "GRN_History_Items._id";

    /**
     * The ID of the corresponding GRN_History entry
     */
    public static final String GRN_HISTORY_ID = "GRN_History_Items.grn_history_id";

    /**
     * Item number
     */
    public static final String ITEM_NUMBER = "GRN_History_Items.item_number";

    /**
     * Item description
     * Type = String
     */
    public static final String PRODUCT_DESCRIPTION = "GRN_History_Items.item_description";

    /**
     * Extra item description
     */
    public static final String EXTRA_DESCRIPTION = "GRN_History_Items.extra_description";

    /**
     * WBS code
     * Type = String
     */
    public static final String WBS_CODE = "GRN_History_Items.wbs_code";

    /**
     * Plant code
     */
    public static final String PLANT = "GRN_History_Items.plant";

    /**
     * Quantity delivered
     */
    public static final String QUANTITY_DELIVERED = "GRN_History_Items.quantity_delivered";

    /**
     * Quantity rejected
     */
    public static final String QUANTITY_REJECTED = "GRN_History_Items.quantity_rejected";

    /**
     * Exceptions encountered
     * Type = String
     */
    public static final String EXCEPTION = "GRN_History_Items.exception";

    /**
     * Notes associated with item
     */
    public static final String NOTES = "GRN_History_Items.notes";

    /**
     * Indicates item has been split
     */
    public static final String SPLIT_ITEMS = "GRN_History_Items.split_items";

    /**
     * Serial number
     */
    public static final String SERIAL_NUMBER = "GRN_History_Items.serial_number";

    /**
     * Sequence position
     */
    public static final String SEQUENCE = "GRN_History_Items.seq";

    /**
     * Cost Head
     */
    public static final String COST_HEAD = "GRN_History_Items.cost_head";

    /**
     * Category
     */
    public static final String COST_CATEGORY = "GRN_History_Items.cost_category";

    /**
     * The qualified names keep columns unambiguous when another table in the query shares a name.
     * COLUMNS below is unqualified and omits ID, GRN_HISTORY_ID, EXTRA_DESCRIPTION, NOTES,
     * SERIAL_NUMBER and SEQUENCE. Its order also differs, with split_items before
     * quantity_delivered.
     */
    public static final String[] ALL_COLUMNS = {ID, GRN_HISTORY_ID, ITEM_NUMBER, PRODUCT_DESCRIPTION, EXTRA_DESCRIPTION,
            WBS_CODE, PLANT, QUANTITY_DELIVERED, QUANTITY_REJECTED, EXCEPTION, NOTES, SPLIT_ITEMS,
            SERIAL_NUMBER, SEQUENCE, COST_HEAD, COST_CATEGORY};

    // Unqualified column names
    public static final String[] COLUMNS = {"item_number", "item_description", "wbs_code", "plant",
            "split_items", "quantity_delivered", "quantity_rejected", "exception", "cost_head", "cost_category"};
}
