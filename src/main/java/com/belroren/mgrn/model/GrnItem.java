/*
 * Holds one received line tied to a purchase order item: the quantities delivered and rejected,
 * notes, serial number, WBS and cost objects, and any split of the quantity across WBS codes. An
 * item is built fresh from an order item, copied from another item, or restored from a cursor row
 * whose columns share a prefix and whose splits are packed into one string. The quantity helpers
 * compare against the order item's converted quantity, and the nested comparator orders items by
 * WBS code.
 */
package com.belroren.mgrn.model;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import app.util.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

public class GrnItem implements Serializable, Cloneable
{
    public static final long serialVersionUID = 5L;
    public String exception = "";
    public String notes = "";
    public double quantityDelivered = 0;
    public double quantityRejected = 0;
    public String serialNumber = "";
    public String wbsCode;
    public String costHead;
    public String costCategory;
    public Wbs wbs;
    public PurchaseOrderItem purchaseOrderItem;
    public ArrayList<SplitWbs> splitWbsArrayList = new ArrayList();

    public GrnItem(PurchaseOrderItem purchaseOrderItem)
    {
        String wbsCode = purchaseOrderItem.wbsCode;
        // A costToSection of "N" in any case drops the order's WBS code. For example, wbsCode
        // "W10" with costToSection "n" gives "", and with "Y" gives "W10". The Wbs object is taken
        // as it is in both cases.
        this.wbsCode =
            TextUtils.isEmpty(wbsCode) || "N".equalsIgnoreCase(purchaseOrderItem.costToSection) ? "" : wbsCode;
        this.wbs = purchaseOrderItem.wbs;
        this.purchaseOrderItem = purchaseOrderItem;
        costHead = "";
        costCategory = "";
    }

    /**
     * Copies the fields one by one. A new purchase order item is built through its own
     * constructor, while the split list and the Wbs object are the same instances as in the
     * source.
     */
    public GrnItem(GrnItem grnItem)
    {
        exception = grnItem.exception;
        notes = grnItem.notes;
        quantityDelivered = grnItem.quantityDelivered;
        quantityRejected = grnItem.quantityRejected;
        serialNumber = grnItem.serialNumber;
        splitWbsArrayList = grnItem.splitWbsArrayList;
        wbsCode = grnItem.wbsCode;
        purchaseOrderItem = new PurchaseOrderItem(grnItem.purchaseOrderItem);
        wbs = grnItem.wbs;
        costHead = grnItem.costHead;
        costCategory = grnItem.costCategory;
    }

    /**
     * Each column name is the prefix plus a fixed name, e.g. prefix "g_" reads "g_notes". The wbs
     * field is not read here and stays null.
     */
    public GrnItem(Cursor cursor, String prefix, PurchaseOrderItem purchaseOrderItem)
    {
        exception = cursor.getString(cursor.getColumnIndex(prefix + "exception"));
        notes = cursor.getString(cursor.getColumnIndex(prefix + "notes"));
        quantityDelivered = cursor.getDouble(cursor.getColumnIndex(prefix + "quantity_delivered"));
        quantityRejected = cursor.getDouble(cursor.getColumnIndex(prefix + "quantity_rejected"));
        serialNumber = cursor.getString(cursor.getColumnIndex(prefix + "serial_number"));
        wbsCode = cursor.getString(cursor.getColumnIndex(prefix + "wbs_code"));
        costHead = cursor.getString(cursor.getColumnIndex(prefix + "cost_head"));
        costCategory = cursor.getString(cursor.getColumnIndex(prefix + "cost_category"));

        // Split items are stored as "code|quantity[|costHead|costCategory]" entries separated by ';'
        String splitItems = cursor.getString(cursor.getColumnIndex(prefix + "split_items"));
        // An empty or null split string leaves this array empty, so no splits are created.
        String[] split = new String[0];
        if (!TextUtils.isEmpty(splitItems))
        {
            split = splitItems.split(";");
        }

        splitWbsArrayList = new ArrayList();
        for (int i = 0; i < split.length; i++)
        {
            // Each entry needs at least a code and a quantity, and one without '|' throws on index
            // 1. An unparsable quantity becomes 0; a decimal comma (the quantity was written with
            // the locale's separator) reads as a point. For example, "A1|2.5;B2|1|C3|n" gives A1
            // with 2.5 and empty cost head and category, then B2 with 1, cost head C3 and
            // category "n".
            String[] splitItem = split[i].split("\\|", -1);
            double splitQuantity = CommonUtils.parseDoubleOrZero(splitItem[1].replace(',', '.'));
            String splitCostHead = "";
            String splitCostCategory = "";
            // Cost head and category are read only when all four parts are present. Trailing
            // empty parts are kept, so "B2|1|C3|" keeps cost head C3 with an empty category.
            if (splitItem.length == 4)
            {
                splitCostHead = splitItem[2];
                splitCostCategory = splitItem[3];
            }
            String code = splitItem[0];
            // Only the code is stored for a split, so it fills both of the first two Wbs fields
            // and the rest are empty.
            Wbs splitWbs = new Wbs(code, code, "", "", "", "");
            splitWbsArrayList.add(new SplitWbs(splitWbs, splitQuantity, splitCostHead, splitCostCategory));
        }
        this.purchaseOrderItem = purchaseOrderItem;
    }

    public boolean updateQuantityDelivered(Context context)
    {
        // Sets delivered to the order item's converted quantity and returns whether it differed,
        // e.g. 3 against a converted 5 sets 5 and returns true.
        double convertedQuantity = purchaseOrderItem.getConvertedQuantity(context);
        if (quantityDelivered != convertedQuantity)
        {
            quantityDelivered = convertedQuantity;
            return true;
        }
        return false;
    }

    public boolean resetQuantities()
    {
        if (quantityDelivered != 0)
        {
            quantityDelivered = 0;
        }

        if (quantityRejected != 0)
        {
            quantityRejected = 0;
        }

        return true;
    }

    public String getItemLabel()
    {
        return purchaseOrderItem.itemNumber.trim() + ": " + purchaseOrderItem.itemDescription;
    }

    @Override
    public Object clone()
    {
        return new GrnItem(this);
    }

    public double getQuantityAccepted()
    {
        // E.g. 10 delivered with 3 rejected gives 7, while 2 delivered with 5 rejected gives 0,
        // not -3.
        return Math.max(0, quantityDelivered - quantityRejected);
    }

    public double getSplitQuantityDelivered()
    {
        // Adds up the delivered quantity of each split; an empty list gives 0.
        double submitted = 0;
        for (SplitWbs split : splitWbsArrayList)
        {
            submitted = submitted + split.qtyDelivered;
        }

        return submitted;
    }

    public boolean isFullyDelivered(Context context)
    {
        // True once delivered reaches or passes the converted order quantity, e.g. 5 of 5 or 6 of
        // 5.
        return quantityDelivered >= purchaseOrderItem.getConvertedQuantity(context);
    }

    public boolean isWbsLocked()
    {
        return !purchaseOrderItem.allowChangeWBS;
    }

    public void setSplitCostCategory(int position, String costCategory)
    {
        if (splitWbsArrayList != null)
        {
            // position must lie within the list, or get throws IndexOutOfBoundsException.
            SplitWbs splitItem = splitWbsArrayList.get(position);
            splitItem.costCategory = costCategory;
        }
    }

    public void setWbs(Wbs wbs)
    {
        // A null Wbs sets the code to an empty string rather than null, so the comparator's
        // compareTo on wbsCode still works.
        if (wbs != null)
        {
            wbsCode = wbs.code;
        }
        else
        {
            wbsCode = "";
        }
        this.wbs = wbs;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append(getItemLabel()).append(" [");
        // Shows delivered minus rejected, without the zero floor that getQuantityAccepted applies,
        // against the order item's balance and unit.
        sb.append(PurchaseOrderItem.decimalFormat.format(quantityDelivered - quantityRejected))
            .append(" of ")
            .append(PurchaseOrderItem.decimalFormat.format(purchaseOrderItem.quantityBalance))
            .append(" ");
        sb.append(purchaseOrderItem.uoq);
        sb.append("]");

        return sb.toString();
    }

    /**
     * Raw Comparator that casts both arguments to GrnItem. Codes are compared with case by
     * String.compareTo, and descending order just swaps the operands.
     */
    public static class WbsComparator implements Comparator
    {
        public final boolean ascending;

        public WbsComparator(boolean ascending)
        {
            this.ascending = ascending;
        }

        @Override
        public int compare(Object o1, Object o2)
        {
            GrnItem gi1 = (GrnItem)o1;
            GrnItem gi2 = (GrnItem)o2;

            // Both items need a non-null wbsCode. Ascending puts "A2" before "B1", and descending
            // puts them the other way round.
            return ascending ? gi1.wbsCode.compareTo(gi2.wbsCode) : gi2.wbsCode.compareTo(gi1.wbsCode);
        }
    }
}
