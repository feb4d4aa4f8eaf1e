/*
 * Reads one stored goods receipt header from the current row of a database cursor into public
 * mutable fields. Each column is looked up by name, so the query must select every named column.
 */
package app.grn.model;

import android.database.Cursor;

import java.util.Date;

public class GoodsReceiptHeader
{
    public long id;
    public String headerCode;
    public String type;
    public Date deliveryDate;
    public String notes;
    public String orderNumber;
    public String orderName;
    public String supplierReference;
    public String accountNumber;
    public String unorderedGoods;

    public GoodsReceiptHeader(Cursor crs)
    {
        id = crs.getLong(crs.getColumnIndex("_id"));
        headerCode = crs.getString(crs.getColumnIndex("header_code"));
        type =  crs.getString(crs.getColumnIndex("type"));

        // delivery_date holds a millisecond timestamp for java.util.Date. When the column is null,
        // deliveryDate stays null rather than becoming the epoch.
        int deliveryDateIndex = crs.getColumnIndex("delivery_date");
        if (!crs.isNull(deliveryDateIndex))
            deliveryDate = new Date( crs.getLong(deliveryDateIndex) );

        notes = crs.getString(crs.getColumnIndex("notes"));
        orderNumber = crs.getString(crs.getColumnIndex("order_number"));
        orderName = crs.getString(crs.getColumnIndex("order_name"));
        supplierReference = crs.getString(crs.getColumnIndex("supplier_reference"));
        accountNumber = crs.getString(crs.getColumnIndex("account_number"));
        unorderedGoods  = crs.getString(crs.getColumnIndex("unordered_goods"));
    }
}
