/*
 * Column-name constants for purchase order items, each qualified with Purchase_Orders_Items so
 * they stay unambiguous in joined queries. Stored names mix snake_case, as in cost_to_section,
 * with camelCase, as in costHead, and UNIT_OF_QUANTITY maps to uoq, so code should always go
 * through the constants.
 */
package app.cache;

/**
 * Defines the SQLite table that contains items for a single purchase order
 */
public final class PurchaseOrderItemColumns extends BaseContract {

    /**
     * Unique identifier
     */
    public static final String ID = "Purchase_Orders_Items._id";

    /**
     * Purchase Order Number
     */
    public static final String ORDER_NUMBER = "Purchase_Orders_Items.order_number";

    /**
     * Item number
     */
    public static final String ITEM_NUMBER = "Purchase_Orders_Items.item_number";

    /**
     * Item description
     */
    public static final String PRODUCT_DESCRIPTION = "Purchase_Orders_Items.item_description";

    /**
     * Extra item description
     */
    public static final String EXTRA_DESCRIPTION = "Purchase_Orders_Items.extra_description";

    /**
     * WBS code
     */
    public static final String WBS_CODE = "Purchase_Orders_Items.wbs_code";

    /**
     * Plant code
     */
    public static final String PLANT = "Purchase_Orders_Items.plant";

    /**
     * Outstanding quantity to deliver
     */
    public static final String QUANTITY_BALANCE = "Purchase_Orders_Items.quantity_balance";

    /**
     * Unit of quantity
     */
    public static final String UNIT_OF_QUANTITY = "Purchase_Orders_Items.uoq";

    /**
     * Due date
     */
    public static final String DUE_DATE = "Purchase_Orders_Items.due_date";

    /**
     * Single item flag
     */
    public static final String IS_SINGLE_ITEM = "Purchase_Orders_Items.single";

    /**
     * Sequence position
     */
    public static final String SEQUENCE = "Purchase_Orders_Items.seq";

    /**
     * Snake_case, while costHead on the next constant is camelCase; both styles sit in one table.
     */
    public static final String COST_TO_SECTION = "Purchase_Orders_Items.cost_to_section";

    public static final String COST_HEAD = "Purchase_Orders_Items.costHead";

    public static final String ALT_DELIVERY_QTY_FACTOR = "Purchase_Orders_Items.altDeliveryQtyFactor";

    /**
     * The constant is ALT_DELIVERY_UOQ but the column is altDeliveryUnitOfQty, whereas
     * UNIT_OF_QUANTITY maps to uoq.
     */
    public static final String ALT_DELIVERY_UOQ = "Purchase_Orders_Items.altDeliveryUnitOfQty";

    public static final String ALLOW_CHANGE_WBS = "Purchase_Orders_Items.allowChangeWBS";

    public static final String PRICE = "Purchase_Orders_Items.price";

    /**
     * All eighteen columns in declaration order.
     */
    public static final String[] COLUMNS = new String[] {
        ID, ORDER_NUMBER, ITEM_NUMBER, PRODUCT_DESCRIPTION, EXTRA_DESCRIPTION, WBS_CODE, PLANT,
        QUANTITY_BALANCE, UNIT_OF_QUANTITY, DUE_DATE, IS_SINGLE_ITEM, SEQUENCE, COST_TO_SECTION, COST_HEAD,
        ALT_DELIVERY_QTY_FACTOR, ALT_DELIVERY_UOQ, ALLOW_CHANGE_WBS, PRICE
    };
}
