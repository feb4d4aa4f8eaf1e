/*
 * Holds the working state of one goods receipt built from a purchase order. The constructor copies
 * the order's header fields and turns each order item into one receipt item, in list order.
 * Listeners on pCSupport get an event from notifyChanged, which setSupplierReference calls only
 * when the value really changes.
 */
package com.belroren.mgrn.controller.datahandling;

import com.belroren.mgrn.model.GrnItem;
import com.belroren.mgrn.model.GrnPhoto;
import com.belroren.mgrn.model.GrnSignature;
import com.belroren.mgrn.model.PurchaseOrder;
import com.belroren.mgrn.model.PurchaseOrderItem;

import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class GrnActions implements Serializable {

    public static final long serialVersionUID = 4L;
    public String accountNumber;
    /**
     * Transient, so it is not serialized and comes back false after deserialization.
     */
    public transient boolean dirty;
    public final String blanketType;
    public GrnSignature signature;
    public Date orderDate;
    public String orderName;
    public String orderNumber;
    public Date deliveryDate;
    public String notes;
    public String supplierReference;
    public String unorderedGoods;
    public long grnHistoryId;
    /** Whether the receipt is saved on hold rather than submitted. */
    public boolean onHold;

    public ArrayList<GrnPhoto> photos;
    public ArrayList<GrnItem> grnItems;
    public PropertyChangeSupport pCSupport;

    /**
     * The order and its item list must be non-null, or this throws. Supplier reference and notes
     * start as empty strings rather than null.
     */
    public GrnActions(PurchaseOrder order, Date deliveryDate) {
        this.pCSupport = new PropertyChangeSupport(this);
        this.orderNumber = order.number;
        this.orderName = order.supplierName;
        this.photos = new ArrayList<>();
        this.accountNumber = order.accountNumber;
        this.grnItems = new ArrayList<>();
        this.orderDate = order.orderDate;
        for (PurchaseOrderItem orderItem : order.purchaseOrderItems) {
            grnItems.add(new GrnItem(orderItem));
        }
        this.grnHistoryId = -1;
        this.blanketType = order.blanketType;
        this.supplierReference = "";
        this.notes = "";
        this.deliveryDate = deliveryDate;
    }

    /**
     * True when both are null, otherwise o1.equals(o2). For example, (null, "") gives false and
     * ("A", "A") gives true.
     */
    public static boolean equalsNullSafe(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    /**
     * The old and new values are both null, so PropertyChangeSupport always delivers the event.
     * Listeners learn that something changed but not what.
     */
    public final void notifyChanged() {
        pCSupport.firePropertyChange("", null, null);
    }

    public void setSupplierReference(String supplierReference) {
        // Setting the same text again, or null over null, fires nothing.
        if (!equalsNullSafe(this.supplierReference, supplierReference)) {
            this.supplierReference = supplierReference;
            notifyChanged();
        }
    }

}
