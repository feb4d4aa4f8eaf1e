/*
 * Holds a purchase order's header details, its item list, its date and whether cost objects are
 * allowed, built from values or a cursor row. Orders are identified only by number, compared
 * without case, and only objects of exactly this class can be equal. A blanket order is one with a
 * non-empty blanket type.
 */
package com.belroren.mgrn.model;

import android.database.Cursor;

import app.util.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class PurchaseOrder implements Serializable
{
    public static final long serialVersionUID = 2L;
    public final String number;
    public final String description;
    public final String headerCode;
    public final String supplierName;
    public final String accountNumber;
    public final String attention;
    public final String attentionPhone;
    public final int quantityError;
    public final String type;
    public final String blanketType;
    public ArrayList<PurchaseOrderItem> purchaseOrderItems;
    public Date orderDate;
    /**
     * Whether the receipt may give its lines cost heads and categories (cost objects). Set from the
     * server's order ("poh_costobj") and kept in the "allow_cost_objects" column.
     */
    public boolean allowCostObjects;

    /**
     * Leaves allowCostObjects false, and fromCursor sets it afterwards. The parameter order
     * differs from the field order: type and blanket type come before supplier name.
     */
    public PurchaseOrder(String number, String description,
                         String headerCode, String type, String blanketType, String supplierName,
                         String accountNumber, String attention, String attentionPhone,
                         int quantityError, Date orderDate, ArrayList<PurchaseOrderItem> purchaseOrderItems)
    {
        this.number = number;
        this.description = description;
        this.headerCode = headerCode;
        this.supplierName = supplierName;
        this.accountNumber = accountNumber;
        this.attention = attention;
        this.attentionPhone = attentionPhone;
        this.quantityError = quantityError;
        this.orderDate = orderDate;
        this.purchaseOrderItems = purchaseOrderItems;
        this.type = type;
        this.blanketType = blanketType;
    }

    /**
     * Builds an order known only by its number. blanketType is "" so isBlanket is false, and the
     * other fields are null or 0.
     */
    public PurchaseOrder(String number)
    {
        this.number = number;
        this.description = null;
        this.headerCode = null;
        this.supplierName = null;
        this.accountNumber = null;
        this.attention = null;
        this.attentionPhone = null;
        this.quantityError = 0;
        this.purchaseOrderItems = null;
        this.type = null;
        this.orderDate = null;
        this.blanketType = "";
    }

    public static PurchaseOrder fromCursor(Cursor cursor)
    {
        PurchaseOrder purchaseOrder;

        // The "order_name" column fills supplierName, and the item list starts empty and mutable.
        // A NULL "order_date" gives a null date rather than a date built from 0.
        purchaseOrder = new PurchaseOrder(
            cursor.getString(cursor.getColumnIndex("order_number")),
            cursor.getString(cursor.getColumnIndex("order_description")),
            cursor.getString(cursor.getColumnIndex("header_code")),
            cursor.getString(cursor.getColumnIndex("type")),
            cursor.getString(cursor.getColumnIndex("blanket_type")),
            cursor.getString(cursor.getColumnIndex("order_name")),
            cursor.getString(cursor.getColumnIndex("account_number")),
            cursor.getString(cursor.getColumnIndex("attention")),
            cursor.getString(cursor.getColumnIndex("attention_phone")),
            cursor.getInt(cursor.getColumnIndex("quantity_error")),
            cursor.isNull(cursor.getColumnIndex("order_date")) ? null : new Date(cursor.getLong(cursor.getColumnIndex("order_date"))),
            new ArrayList<PurchaseOrderItem>());
        // Projections without the column read as not allowed.
        int allowCostObjectsColumn = cursor.getColumnIndex("allow_cost_objects");
        purchaseOrder.allowCostObjects = allowCostObjectsColumn != -1 && cursor.getInt(allowCostObjectsColumn) > 0;

        return purchaseOrder;
    }

    public boolean isBlanket()
    {
        // Any non-empty blanket type, e.g. "B", makes the order a blanket order; blanketType must
        // not be null.
        return !blanketType.equals("");
    }

    /**
     * Whether cost heads and categories may be chosen for the lines of a receipt of this order.
     */
    public boolean allowsCostObjects()
    {
        return allowCostObjects;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain order.
        if (o == null || PurchaseOrder.class != o.getClass())
        {
            return false;
        }
        PurchaseOrder that = (PurchaseOrder)o;
        // E.g. "po123" equals "PO123", so the hash below must also ignore case to stay consistent
        // with this.
        return number.equalsIgnoreCase(that.number);
    }

    @Override
    public int hashCode()
    {
        return CommonUtils.hashIgnoreCase(number);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Joins supplier, number and attention with ", ". Null parts appear as "null", as they do
        // for an order made from a number alone.
        sb.append(supplierName).append(", ");
        sb.append(number).append(", ");
        sb.append(attention);
        return sb.toString();
    }
}
