/*
 * Holds one purchase order line as a serializable value object, built from explicit values, as a
 * copy of another item, or from a database cursor. The cursor constructor reads each column by the
 * name in Columns with a caller-given prefix in front. The class also formats quantities, both
 * through formatTrimmed and through the shared decimalFormat that SplitWbs also uses. It builds a
 * full description and converts the balance into alternative delivery units when the application
 * says they apply.
 */
package com.belroren.mgrn.model;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.belroren.mgrn.MgrnApplication;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Date;

/**
 * Each item on a po.
 */
public class PurchaseOrderItem implements Serializable {

    /**
     * Used for serialisation
     */
    public static final long serialVersionUID = 7L;

    /**
     * Always two decimals, so 3.5 prints as "3.50".
     */
    public static final DecimalFormat decimalFormat = new DecimalFormat("0.00");

    public Date dueDate;

    public String itemDescription;

    public String extraDescription;

    public String itemNumber;

    public boolean plant;

    public double quantityBalance;

    public String uoq;

    public String wbsCode;

    public Wbs wbs;

    public boolean single;

    public int seq;

    public String costToSection;

    public String costHead;

    public double altDeliveryQtyFactor;

    public String altDeliveryUnitOfQty;

    public boolean allowChangeWBS;

    /**
     * Final, so every constructor must assign it.
     */
    public final double price;

    /**
     * Stays -1 unless the cursor constructor sets it; the value and copy constructors leave it at
     * -1.
     */
    public long id = -1;

    /**
     * Column names for this class
     */
    public static class Columns {
        /**
         * Names are looked up by exact string in the cursor, so they must match the query's column
         * names after the prefix.
         */
        public static final String _ID = "_id";

        public static final String DUE_DATE = "due_date";

        public static final String ITEM_DESCRIPTION = "item_description";

        public static final String EXTRA_DESCRIPTION = "extra_description";

        public static final String ITEM_NUMBER = "item_number";

        public static final String PLANT = "plant";

        public static final String QUANTITY_BALANCE = "quantity_balance";

        public static final String UOQ = "uoq";

        public static final String WBS_CODE = "wbs_code";

        public static final String SINGLE = "single";

        public static final String SEQ = "seq";

        public static final String COST_TO_SECTION = "cost_to_section";

        /**
         * These camelCase names differ in style from the snake_case ones above but are used
         * verbatim like the rest.
         */
        public static final String COST_HEAD = "costHead";

        public static final String ALT_DELIVERY_QTY_FACTOR = "altDeliveryQtyFactor";
        public static final String ALT_DELIVERY_UNIT_OF_QTY = "altDeliveryUnitOfQty";

        public static final String ALLOW_CHANGE_WBS = "allowChangeWBS";
        public static final String PRICE = "price";

        /**
         * Private so the holder is never instantiated.
         */
        private Columns() {
        }
    }


    /**
     * This constructor leaves wbs and id unset.
     */
    public PurchaseOrderItem(
            Date dueDate,
            String itemDescription,
            String extraDescription,
            String itemNumber,
            boolean plant,
            double quantityBalance,
            String uoq,
            String wbsCode,
            String costToSection,
            boolean single,
            int seq,
            String costHead,
            double altDeliveryQtyFactor,
            String altDeliveryUnitOfQty,
            boolean allowChangeWBS,
            double price) {

        // wbs stays null and id stays -1 after this constructor.
        this.dueDate = dueDate;
        this.itemDescription = itemDescription;
        this.extraDescription = extraDescription;
        this.itemNumber = itemNumber;
        this.plant = plant;
        this.quantityBalance = quantityBalance;
        this.uoq = uoq;
        this.wbsCode = wbsCode;
        this.single = single;
        this.seq = seq;
        this.costToSection = costToSection;
        this.costHead = costHead;
        this.altDeliveryQtyFactor = altDeliveryQtyFactor;
        this.altDeliveryUnitOfQty = altDeliveryUnitOfQty;
        this.allowChangeWBS = allowChangeWBS;
        this.price = price;
    }


    public PurchaseOrderItem(PurchaseOrderItem other) {
        // Date is mutable, so it is cloned to keep later changes to the copy's date off the
        // original; id and wbs are not copied, leaving -1 and null.
        dueDate = other.dueDate == null ? null : (Date) other.dueDate.clone();
        itemDescription = other.itemDescription;
        extraDescription = other.extraDescription;
        itemNumber = other.itemNumber;
        plant = other.plant;
        quantityBalance = other.quantityBalance;
        uoq = other.uoq;
        wbsCode = other.wbsCode;
        single = other.single;
        seq = other.seq;
        costToSection = other.costToSection;
        costHead = other.costHead;
        altDeliveryQtyFactor = other.altDeliveryQtyFactor;
        altDeliveryUnitOfQty = other.altDeliveryUnitOfQty;
        allowChangeWBS = other.allowChangeWBS;
        price = other.price;
    }

    /**
     * Extracts the POI info from the columns given the prefix added
     *
     */
    public PurchaseOrderItem(Cursor cursor, String prefix) {

        // The id column is required; the lookup name is prefix plus "_id", e.g. "poi__id" for
        // prefix "poi_".
        id = cursor.getLong(cursor.getColumnIndex(prefix + Columns._ID));

        int colDueDate = cursor.getColumnIndex(prefix + Columns.DUE_DATE);
        // A NULL due date leaves dueDate null; otherwise the column holds epoch milliseconds.
        if (!cursor.isNull(colDueDate)) {
            dueDate = new Date(cursor.getLong(colDueDate));
        }

        itemDescription = cursor.getString(cursor.getColumnIndex(prefix + Columns.ITEM_DESCRIPTION));
        extraDescription = cursor.getString(cursor.getColumnIndex(prefix + Columns.EXTRA_DESCRIPTION));
        itemNumber = cursor.getString(cursor.getColumnIndex(prefix + Columns.ITEM_NUMBER));

        // Booleans are stored as integers, and any value above 0 reads as true.
        plant = cursor.getInt(cursor.getColumnIndex(prefix + Columns.PLANT)) > 0;
        quantityBalance = cursor.getDouble(cursor.getColumnIndex(prefix + Columns.QUANTITY_BALANCE));
        uoq = cursor.getString(cursor.getColumnIndex(prefix + Columns.UOQ));

        wbsCode = cursor.getString(cursor.getColumnIndex(prefix + Columns.WBS_CODE));

        single = cursor.getInt(cursor.getColumnIndex(prefix + Columns.SINGLE)) > 0;
        seq = cursor.getInt(cursor.getColumnIndex(prefix + Columns.SEQ));

        costToSection = cursor.getString(cursor.getColumnIndex(prefix + Columns.COST_TO_SECTION));
        costHead = cursor.getString(cursor.getColumnIndex(prefix + Columns.COST_HEAD));

        altDeliveryQtyFactor = cursor.getDouble(cursor.getColumnIndex(prefix + Columns.ALT_DELIVERY_QTY_FACTOR));
        altDeliveryUnitOfQty = cursor.getString(cursor.getColumnIndex(prefix + Columns.ALT_DELIVERY_UNIT_OF_QTY));
        allowChangeWBS = cursor.getInt(cursor.getColumnIndex(prefix + Columns.ALLOW_CHANGE_WBS)) > 0;
        price = cursor.getDouble(cursor.getColumnIndex(prefix + Columns.PRICE));
    }

    /**
     * Formats to 8 decimal places, trimming trailing 0s (but keeps 3 if there is nothing after the decimal points
     *
     */
    public static String formatTrimmed(Double number) {
        // Worked cases: 2.5 gives "2.50000000", trimmed to "2.5"; 4.0 gives "4.00000000", trimmed
        // to "4." then "4", which has no decimals and is re-formatted as "4.000".
        String numberStr = String.format("%.8f", number);
        // Formatter changes . to , depending on the locale
        numberStr = numberStr.replaceAll(",", ".");

        // Remove trailing zeros
        if (numberStr.contains(".")) {
            // Strips every trailing zero, then a decimal point left bare at the end.
            numberStr = numberStr.replaceAll("0*$", "");
            numberStr = numberStr.replaceAll("\\.$", "");
        }
        int decimalPlaces = 3;
        String[] parts = numberStr.split("\\.");
        int numDecimalPlacesAfterTrimming = 0;
        if (parts.length > 1) {
            numDecimalPlacesAfterTrimming = parts[1].length();
        }
        // Retrieve number again with 3 dp
        if (numDecimalPlacesAfterTrimming == 0) {
            // Formats the original number again rather than the trimmed string, normalising the
            // separator the same way.
            numberStr = String.format("%." + decimalPlaces + "f", number).replaceAll(",", ".");
        }
        return numberStr;
    }

    /**
     * Get the full description.
     * This joins the {@link PurchaseOrderItem#itemDescription} and {@link PurchaseOrderItem#extraDescription}
     *
     */
    public String getFullDescription() {
        // Null or empty extra text returns the item description alone; otherwise the two are
        // joined with one space.
        if (TextUtils.isEmpty(extraDescription)) {
            return itemDescription;
        }

        return itemDescription + " " + extraDescription;
    }

    /**
     * Gets the quantity, and converted it if it uses alternative delivery factor
     *
     * @return Quantity converted
     */
    public double getConvertedQuantity(Context context) {
        // The application decides from the factor and unit whether conversion applies; if so, a
        // balance of 10 with factor 4 gives 2.5.
        if (((MgrnApplication) context.getApplicationContext()).usesAltDeliveryQty(altDeliveryQtyFactor, altDeliveryUnitOfQty)) {
            return quantityBalance / altDeliveryQtyFactor;
        } else {
            return quantityBalance;
        }
    }


    @Override
    public String toString() {
        // Example output: "A12: Bolts [10.00 EA]" for item number "  A12 ". A null itemNumber
        // throws NullPointerException here.
        return itemNumber.trim()
                + ": "
                + itemDescription + " [" + decimalFormat.format(quantityBalance) + " " + uoq + "]";
    }

    @Override
    public Object clone() {
        // Goes through the copy constructor, so the clone also has id -1 and a null wbs.
        return new PurchaseOrderItem(this);
    }

}
