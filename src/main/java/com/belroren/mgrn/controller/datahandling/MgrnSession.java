/*
 * Keeps the purchase order header, the order and the receipt picked in the current session. It
 * relays every change event from the current receipt to listeners on the session's own inherited
 * pCSupport.
 */
package com.belroren.mgrn.controller.datahandling;

import com.belroren.mcommons.controller.datahandling.Session;
import com.belroren.mcommons.model.User;
import com.belroren.mgrn.model.PurchaseOrder;
import com.belroren.mgrn.model.PurchaseOrderHeader;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * State container for receipts in the current session.
 */
public class MgrnSession extends Session {

    public static final long serialVersionUID = 4L;

    /**
     * Static, and never assigned in this class.
     */
    public static MgrnSession instance;
    public PurchaseOrderHeader selectedPurchaseOrderHeader;
    public PurchaseOrder selectedPurchaseOrder;
    public GrnActions grnActions;

    public MgrnSession(String id, long startTime, User user) {
        super(id, startTime, user);
        selectedPurchaseOrderHeader = null;
        selectedPurchaseOrder = null;
        grnActions = null;
    }

    public static boolean isEqual(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    public final void notifyChanged() {
        pCSupport.firePropertyChange("", null, null);
    }

    /**
     * A null argument clears the receipt without adding a listener. Any non-null receipt gets its
     * own forwarder.
     */
    public void setGrnActions(GrnActions grnActions) {
        if (!isEqual(this.grnActions, grnActions)) {
            this.grnActions = grnActions;
            if (grnActions != null) {
                ActionsChangeListener forwarder = new ActionsChangeListener();
                this.grnActions.pCSupport.addPropertyChangeListener(forwarder);
            }
            notifyChanged();
        }
    }

    /**
     * Inner, non-static class, so each event reaches the owning session's pCSupport unchanged.
     */
    public class ActionsChangeListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            pCSupport.firePropertyChange(event);
        }
    }
}
