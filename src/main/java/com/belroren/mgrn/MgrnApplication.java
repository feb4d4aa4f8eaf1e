/*
 * Extends the shared base application with goods-received-note settings and with the selections
 * that the receipt screens share. The config key constants are returned from the
 * getExtraConfigKeys override and read back through getConfigBoolean and getConfigString, and some
 * flags are also combined with version checks. The selected purchase order header, the selected
 * purchase order and the GRN in progress all live on the session object. The selection setters
 * write and call notifyChanged only when the new value differs from the current one. On process
 * start it seeds the last known location when location permission is held, and it initialises the
 * time zone data.
 */
package com.belroren.mgrn;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import android.support.annotation.Nullable;

import app.auth.ui.BaseApplication;
import app.log.AppLogger;
import app.util.CommonUtils;

import com.belroren.mgrn.activity.LoginActivity;
import com.belroren.mgrn.activity.MainActivity;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.belroren.mgrn.controller.datahandling.GrnActions;
import com.belroren.mgrn.controller.datahandling.MgrnSession;
import com.belroren.mgrn.model.PurchaseOrder;
import com.belroren.mgrn.model.PurchaseOrderHeader;

@SuppressWarnings("unused")
public class MgrnApplication extends BaseApplication<MgrnSession> {
    /**
     * Every constant from here down is also listed in getExtraConfigKeys; a new key left out of
     * that array is not returned from it.
     */
    public static final String KEY_GRN_SHOW_DISTANCE_IN_MILES = "GRNSHOWDISTANCEINMILES";
    public static final String KEY_GRN_FOR_CONTRACTS = "GRNFORCONTRACTS";
    public static final String KEY_GRN_FOR_OVERHEAD_DEPARTMENTS = "GRNFOROVERHEADDEPARTMENTS";
    public static final String KEY_GRN_FOR_STOCK_LOCATIONS = "GRNFORSTOCKLOCATIONS";
    public static final String KEY_GRN_PHOTO_MAX_NUM_PER_GRN = "GRNPHOTOMAXNUMBERPERGRN";
    public static final String KEY_GRN_PHOTO_MANDATORY = "GRNPHOTOMANDATORY";
    public static final String KEY_GRN_PHOTO_MIN_NUM_PER_GRN = "GRNPHOTOMINNUMBERPERGRN";
    public static final String KEY_GRN_PHOTO_MAX_HEIGHT = "GRNPHOTOMAXHEIGHT";
    public static final String KEY_GRN_PHOTO_MAX_WIDTH = "GRNPHOTOMAXWIDTH";
    public static final String KEY_GRN_STAMP_PHOTO = "GRNSTAMPPHOTO";
    public static final String KEY_GRN_STAMP_PHOTO_GPS = "GRNSTAMPPHOTOGPS";
    public static final String KEY_GRN_SUMMARY = "GRNSUMMARY";
    public static final String KEY_GRN_SHOW_UNTRANSMITTED_GRN = "GRNSHOWUNTRANSMITTEDGRN";
    public static final String KEY_GRN_GROUP_ITEMS_BY_WBS = "GRNGROUPITEMSBYWBS";
    public static final String KEY_GRN_ONHOLD = "GRNONHOLD";
    public static final String KEY_SY_TERMCODE = "SY/TERMCODE";
    public static final String KEY_OAVERSION = "OAVERSION";
    public static final String KEY_JC_AUTOCH = "JC/AUTOCH";
    public static final String KEY_PO_REQ_AMBER = "POREQAMBER";
    public static final String KEY_PO_REQ_RED = "POREQRED";
    public static final String KEY_PO_PR_DEF_PRI = "PO/PRDEFPRI";
    public static final String KEY_PO_RQ_ALLWCE = "PO/RQALLWCE";
    public static final String KEY_PO_ALW_AD_RQL = "PO/ALWADRQL";
    public static final String KEY_PO_ALW_DL_RQL = "PO/ALWDLRQL";
    public static final String KEY_PO_ALW_UP_RQL = "PO/ALWUPRQL";
    public static final String KEY_PO_ALW_UP_DSC = "PO/ALWUPDSC";
    public static final String KEY_PO_ALW_UP_DUN = "PO/ALWUPDUN";
    public static final String KEY_PO_UNIT_WARN = "PO/UNITWARN";
    public static final String KEY_GRN_NO_DEFAULT_DELIVERY_DATE = "GRNNODEFAULTDELIVERYDATE";
    public static final String KEY_GRN_HIDE_RECEIPTS = "GRNHIDEPORECEIPTS";
    public static final String KEY_GRN_HIDE_REQUISITIONS = "GRNHIDEREQUISITIONS";
    public static final String KEY_GRN_SHOW_PO_LINE_PRICE = "GRNSHOWPOLINEPRICE";
    public static final String KEY_PO_ALLOW_CHASING_V6 = "PO/ALWCHOV6";
    public static final String KEY_PO_ALLOW_CHASING_V2 = "PO/ALWCHOV2";
    public static final String KEY_MM_AUTOISSUEREQ = "AUTOISSUEREQ";
    public static final String KEY_PO_DIMENSION_MAND = "PO/MDIM";
    public static final String KEY_PO_DEC_PLCS_MAND = "PO/MDPREC";
    public static final String KEY_PO_FRAIGHT_CHG_TYPE_MAND = "PO/MDDFRTYP";
    public static final String KEY_PO_IGNORE_GRN_X_DAYS_OLD = "POIGNOREGRNXDAYSOLD";
    public static final String KEY_PO_GRN_DUP_TRK = "PO/GRNDUPTK";
    public static final String KEY_GRN_SHOW_DOC_WITH_M1X = "GRNSUBMITDOCWITHM1XREF";
    public static final String KEY_PO_USE_ALT_DQ = "PO/USEALTDQ";

    /** Whether the post-login data load has still to finish. */
    public boolean dataLoadPending;

    /**
     * Plain field write with no session notification, unlike the selection setters below.
     */
    public void setDataLoadPending(boolean dataLoadPending) {
        this.dataLoadPending = dataLoadPending;
    }

    /**
     * @return GrnActions object
     */
    @Nullable
    public GrnActions getGrnActions() {
        // Null once clearGrnActions has run. Callers that dereference the result need a GRN in
        // progress.
        return session.grnActions;
    }

    /**
     * Clear GrnActions object
     */
    public void clearGrnActions() {
        session.setGrnActions(null);
    }

    /**
     * Puts the session's selections back after the local cache was rebuilt: the given header (or none), no
     * purchase order and no GRN in progress, since the cached rows they referred to are gone.
     */
    public void resetState(@Nullable PurchaseOrderHeader header) {
        // With no session there is nothing to reset, so the call does nothing.
        if (session != null) {
            // Each setter calls notifyChanged only when its value really changes, so resetting to
            // the same header while no order is selected sends no notification.
            setSelectedPurchaseOrderHeader(header);
            setSelectedPurchaseOrder(null);
            clearGrnActions();
        }
    }

    /**
     * @return whether version 11.13 is supported.
     */
    public boolean hasGrnPermission() {
        // Decided only by the base class version check with 11 and 13; no config flag is read.
        return isVersionSupported(11, 13);
    }

    /**
     * Whether GRN document will have M1x reference.
     *
     * @return whether
     */
    public boolean isSubmitDocWithM1xRef() {
        // The version check comes first; the flag is read, with no warehouse, only when that check
        // fails. So the flag can turn the reference on for older versions but never off for
        // supported ones.
        return isVersionSupported(12, 1) || getConfigBoolean(KEY_GRN_SHOW_DOC_WITH_M1X, null);
    }

    public boolean isShowPoLinePrice() {
        // Global setting: a null warehouse is passed, unlike the per-order photo settings read in
        // CompleteGrnActivity.
        return getConfigBoolean(KEY_GRN_SHOW_PO_LINE_PRICE, null);
    }

    @Override
    public String[] getExtraConfigKeys() {
        // Returns all 42 key constants declared above, and builds a new array on each call.
        return new String[]{
                KEY_GRN_SHOW_DISTANCE_IN_MILES, KEY_GRN_FOR_CONTRACTS,
                KEY_GRN_FOR_OVERHEAD_DEPARTMENTS, KEY_GRN_FOR_STOCK_LOCATIONS,
                KEY_GRN_PHOTO_MAX_NUM_PER_GRN, KEY_GRN_PHOTO_MANDATORY,
                KEY_GRN_PHOTO_MIN_NUM_PER_GRN, KEY_GRN_PHOTO_MAX_HEIGHT,
                KEY_GRN_PHOTO_MAX_WIDTH, KEY_GRN_STAMP_PHOTO,
                KEY_GRN_STAMP_PHOTO_GPS, KEY_GRN_SUMMARY,
                KEY_GRN_SHOW_UNTRANSMITTED_GRN, KEY_GRN_GROUP_ITEMS_BY_WBS,
                KEY_GRN_ONHOLD, KEY_SY_TERMCODE, KEY_OAVERSION, KEY_JC_AUTOCH,
                KEY_PO_REQ_AMBER, KEY_PO_REQ_RED, KEY_PO_PR_DEF_PRI, KEY_PO_RQ_ALLWCE,
                KEY_PO_ALW_AD_RQL, KEY_PO_ALW_DL_RQL, KEY_PO_ALW_UP_RQL,
                KEY_PO_ALW_UP_DSC, KEY_PO_ALW_UP_DUN, KEY_PO_UNIT_WARN,
                KEY_GRN_NO_DEFAULT_DELIVERY_DATE, KEY_GRN_HIDE_RECEIPTS,
                KEY_GRN_HIDE_REQUISITIONS, KEY_PO_ALLOW_CHASING_V6,
                KEY_PO_ALLOW_CHASING_V2, KEY_MM_AUTOISSUEREQ, KEY_PO_DIMENSION_MAND,
                KEY_PO_DEC_PLCS_MAND, KEY_PO_FRAIGHT_CHG_TYPE_MAND,
                KEY_PO_IGNORE_GRN_X_DAYS_OLD, KEY_PO_GRN_DUP_TRK, KEY_PO_USE_ALT_DQ,
                KEY_GRN_SHOW_PO_LINE_PRICE, KEY_GRN_SHOW_DOC_WITH_M1X
        };
    }

    @Override
    public String getConfigString(String configName, String warehouse) {
        // Pure pass-through to the base class, as is getConfigBoolean below; neither override adds
        // behaviour.
        return super.getConfigString(configName, warehouse);
    }

    @Override
    public boolean getConfigBoolean(String configName, String warehouse) {
        return super.getConfigBoolean(configName, warehouse);
    }

    /**
     * Returns the current purchase order.
     *
     * @return the current purchase order, or null if no purchase order set.
     */
    @Nullable
    public PurchaseOrder getSelectedPurchaseOrder() {
        return session.selectedPurchaseOrder;
    }

    /**
     * Sets the current purchase order.
     *
     * @param purchaseOrder the purchase order to set.
     */
    public void setSelectedPurchaseOrder(@Nullable PurchaseOrder purchaseOrder) {
        MgrnSession session = this.session;
        // MgrnSession.isEqual decides sameness, so assigning an equal order keeps the existing
        // reference and fires no notifyChanged.
        if (!MgrnSession.isEqual(session.selectedPurchaseOrder, purchaseOrder)) {
            session.selectedPurchaseOrder = purchaseOrder;
            session.notifyChanged();
        }
    }

    /**
     * Returns the current purchase order header.
     *
     * @return the current purchase order header, or null if no purchase order header set.
     */
    @Nullable
    public PurchaseOrderHeader getSelectedPurchaseOrderHeader() {
        return session.selectedPurchaseOrderHeader;
    }

    /**
     * Sets the current purchase order header.
     *
     * @param purchaseOrderHeader the purchase order header to set.
     */
    public void setSelectedPurchaseOrderHeader(@Nullable PurchaseOrderHeader purchaseOrderHeader) {
        MgrnSession session = this.session;
        // Same change-only rule as setSelectedPurchaseOrder.
        if (!MgrnSession.isEqual(session.selectedPurchaseOrderHeader, purchaseOrderHeader)) {
            session.selectedPurchaseOrderHeader = purchaseOrderHeader;
            session.notifyChanged();
        }
    }

    @Override
    public String getTermCode() {
        // The term code is the SY/TERMCODE config entry, read without a warehouse.
        return getConfigString(MgrnApplication.KEY_SY_TERMCODE, null);
    }

    /**
     * Returns whether alternate delivery quantity is to be used or not.
     *
     * @param altDeliveryQtyFactor from {@link com.belroren.mgrn.model.PurchaseOrderItem} object.
     * @param altDeliveryUnitOfQty from {@link com.belroren.mgrn.model.PurchaseOrderItem} object.
     * @return whether
     */
    public boolean usesAltDeliveryQty(double altDeliveryQtyFactor, String altDeliveryUnitOfQty) {
        // All three must hold: a non-zero factor, a non-empty unit (TextUtils.isEmpty treats null
        // as empty), and the PO/USEALTDQ flag. For example, a factor of 2.5 with an empty unit
        // gives false whatever the flag is. The flag is only read once both item checks pass.
        return (altDeliveryQtyFactor != 0.0 && !TextUtils.isEmpty(altDeliveryUnitOfQty))
                && getConfigBoolean(KEY_PO_USE_ALT_DQ, null);
    }

    @Override
    public Intent createLoginIntent() {
        return new Intent(currentActivity, LoginActivity.class);
    }

    @Override
    public Intent getLaunchIntent() {
        return new Intent(this, MainActivity.class);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final String TAG = "BaseApplication";

        // lastLocation is seeded from a last known fix only when the permission is held; otherwise
        // only a log line is written.
        if (CommonUtils.hasLocationPermission(this)) {
            LocationManager locationManager = (LocationManager)
                    getSystemService(Context.LOCATION_SERVICE);
            // The current lastLocation goes in as the candidate to compare against, and a null
            // result leaves it unchanged.
            Location bestLocation = CommonUtils.getBestLastLocation(locationManager, lastLocation);
            if (bestLocation != null) {
                lastLocation = bestLocation;
            }
        } else {
            AppLogger.log(TAG, "No location permissions");
        }

        // Time zone rules initialisation, done once per process.
        AndroidThreeTen.init(this);
    }
}
