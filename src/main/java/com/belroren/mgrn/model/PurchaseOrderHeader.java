/*
 * Holds a typed header record with its name, code, WBS flag, address, distance, coordinates,
 * contract type, an optional cost head series and a job section flag, plus its purchase orders.
 * fromCursor turns the stored integer type into an enum constant and then maps the row onto the
 * second constructor. Two headers are equal when their codes match exactly, and hashCode uses the
 * same code.
 */
package com.belroren.mgrn.model;

import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;

public class PurchaseOrderHeader implements Serializable
{
    public static final long serialVersionUID = 5L;
    /**
     * Never null after fromCursor, which rejects unknown type values.
     */
    public final PurchaseOrderHeaderType type;
    public final String name;
    public final String code;
    public final boolean useWbs;
    public final String address1;
    public final String address2;
    public final String address3;
    public final String address4;
    public final String postCode;
    public final double distance;
    public final double longitude;
    public final double latitude;
    /**
     * Boxed so that a NULL column can be kept as null instead of 0.
     */
    public final Integer costHeadSeries;
    public final boolean jobSectionAtTheEnd;
    public int contractType;
    /**
     * Not final, unlike most fields, so it can be replaced. It can be empty even when
     * hasPurchaseOrders is true.
     */
    public ArrayList<PurchaseOrder> purchaseOrders;
    /**
     * Comes from the "po_available" column, independently of what the list holds.
     */
    public final boolean hasPurchaseOrders;

    /**
     * Creates its own empty order list, whereas the second constructor takes the caller's list as
     * it is.
     */
    public PurchaseOrderHeader(PurchaseOrderHeaderType type, String name, String code, boolean useWbs,
                               boolean hasPurchaseOrders,
                               String address1, String address2, String address3, String address4,
                               String postCode, double distance, double longitude,
                               double latitude, int contractType, Integer costHeadSeries, boolean jobSectionAtTheEnd)
    {
        this.type = type;
        this.name = name;
        this.code = code;
        this.useWbs = useWbs;
        this.address1 = address1;
        this.address2 = address2;
        this.address3 = address3;
        this.address4 = address4;
        this.postCode = postCode;
        this.distance = distance;
        this.longitude = longitude;
        this.latitude = latitude;
        this.purchaseOrders = new ArrayList<PurchaseOrder>();
        this.hasPurchaseOrders = hasPurchaseOrders;
        this.contractType = contractType;
        this.costHeadSeries = costHeadSeries;
        this.jobSectionAtTheEnd = jobSectionAtTheEnd;
    }

    /**
     * Keeps the list passed in, shared with the caller; fromCursor passes a fresh empty one.
     */
    public PurchaseOrderHeader(PurchaseOrderHeaderType type, String name, String code, boolean useWbs, boolean hasPurchaseOrders,
                               ArrayList<PurchaseOrder> purchaseOrders,
                               String address1, String address2, String address3, String address4,
                               String postCode, double distance, double longitude,
                               double latitude, int contractType, Integer costHeadSeries, boolean jobSectionAtTheEnd)
    {
        this.type = type;
        this.name = name;
        this.code = code;
        this.useWbs = useWbs;
        this.address1 = address1;
        this.address2 = address2;
        this.address3 = address3;
        this.address4 = address4;
        this.postCode = postCode;
        this.distance = distance;
        this.purchaseOrders = purchaseOrders;
        this.hasPurchaseOrders = hasPurchaseOrders;
        this.longitude = longitude;
        this.latitude = latitude;
        this.contractType = contractType;
        this.costHeadSeries = costHeadSeries;
        this.jobSectionAtTheEnd = jobSectionAtTheEnd;
    }

    public static PurchaseOrderHeader fromCursor(Cursor cursor)
    {
        // The stored type is an integer matched against each constant's typeValue. A value with no
        // matching constant throws IllegalArgumentException naming that value.
        int typeValue = cursor.getInt(cursor.getColumnIndex("type"));
        final int costHeadSeriesIndex = cursor.getColumnIndex("costHeadSeries");
        // costHeadSeries must be a column of the cursor, and a NULL there becomes null.
        final Integer costHeadSeries = cursor.isNull(costHeadSeriesIndex) ? null : cursor.getInt(costHeadSeriesIndex);
        PurchaseOrderHeaderType type = null;
        PurchaseOrderHeaderType[] types = PurchaseOrderHeaderType.values();
        // Linear search in which the first constant with a matching value is used.
        for (int i = 0; i < types.length; i++)
        {
            if (types[i].typeValue == typeValue)
            {
                type = types[i];
                break;
            }
        }

        if (type == null)
        {
            throw new IllegalArgumentException("'" + typeValue + "' is not valid type value");
        }

        // use_wbs and po_available treat any non-zero value as true, but jobSectionAtTheEnd needs
        // exactly 1. A stored 2 therefore gives true for the first two and false for the last.
        return new PurchaseOrderHeader(type,
            cursor.getString(cursor.getColumnIndex("name")),
            cursor.getString(cursor.getColumnIndex("code")),
            cursor.getInt(cursor.getColumnIndex("use_wbs")) != 0,
            cursor.getInt(cursor.getColumnIndex("po_available")) != 0,
            new ArrayList<PurchaseOrder>(),
            cursor.getString(cursor.getColumnIndex("address1")),
            cursor.getString(cursor.getColumnIndex("address2")),
            cursor.getString(cursor.getColumnIndex("address3")),
            cursor.getString(cursor.getColumnIndex("address4")),
            cursor.getString(cursor.getColumnIndex("post_code")),
            cursor.getDouble(cursor.getColumnIndex("distance")),
            cursor.getDouble(cursor.getColumnIndex("longitude")),
            cursor.getDouble(cursor.getColumnIndex("latitude")),
            cursor.getInt(cursor.getColumnIndex("contractType")),
            costHeadSeries,
            cursor.getInt(cursor.getColumnIndex("jobSectionAtTheEnd")) == 1);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || PurchaseOrderHeader.class != o.getClass())
        {
            return false;
        }
        PurchaseOrderHeader that = (PurchaseOrderHeader)o;
        // Codes are compared with case, unlike order numbers, so "s1" and "S1" are different
        // headers; code must be non-null.
        return code.equals(that.code);
    }

    @Override
    public int hashCode()
    {
        return code.hashCode();
    }

    @Override
    public String toString()
    {
        // E.g. code "S1" with name "North" gives "S1 : North".
        return code + " : " + name;
    }
}
