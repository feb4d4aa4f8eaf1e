/*
 * Holds one share of a delivered quantity assigned to a WBS, with its cost head and cost category.
 * toString joins the WBS code, two-decimal quantity, cost head and category with pipes, e.g.
 * "A1|2.50|H|C", and uses an empty code when wbs is null.
 */
package com.belroren.mgrn.model;

import java.io.Serializable;

public class SplitWbs implements Serializable, Cloneable {

    public Wbs wbs;

    public double qtyDelivered;

    public String costHead;

    public String costCategory;

    public SplitWbs(Wbs wbs, double qtyDelivered, String costHead, String costCategory) {
        this.wbs = wbs;
        this.qtyDelivered = qtyDelivered;
        this.costHead = costHead;
        this.costCategory = costCategory;
    }

    public String getWbsCode() {
        return wbs == null ? "" : wbs.code;
    }

    @Override
    public String toString() {
        return getWbsCode() + "|" + PurchaseOrderItem.decimalFormat.format(qtyDelivered) + "|" + costHead + "|" + costCategory;
    }
}
