/*
 * Final step of a goods received note. It hosts GrnCompleteFragment, configures a photo capturer
 * from config settings, and submits the session's GRN in progress. The send button validates and
 * saves through the fragment, then opens a loading dialog tagged 14. A DuplicateGrn arriving in
 * handleEvent for id -2 and which 14 leads to one of three outcomes: the GRN is submitted at once,
 * submitted after a confirmation dialog, or refused with an error. Submission reduces each
 * purchase order item's balance by the accepted quantity, keeps only the items still open,
 * submits, clears the session's GRN and navigates on.
 */
package com.belroren.mgrn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import android.support.v7.app.ActionBar;
import android.support.v4.app.FragmentManager;

import app.telvelio.PhotoOptions;
import app.telvelio.TelveLioDelegate;
import app.util.CommonUtils;
import app.grn.receipt.GrnReceiptActivity;
import app.blanket.orders.GrnCompleteFragment;

import com.coins.semver.Version;
import com.coinsglobal.poreceipts.R;
import com.belroren.mcommons.location.LocationService;
import com.belroren.mgrn.MgrnApplication;
import com.belroren.mgrn.controller.datahandling.GrnActions;
import com.belroren.mgrn.model.DuplicateGrn;
import com.belroren.mgrn.model.GrnItem;
import com.belroren.mgrn.model.GrnPhoto;
import com.belroren.mgrn.model.PurchaseOrder;
import com.belroren.mgrn.model.PurchaseOrderHeader;
import com.belroren.mgrn.model.PurchaseOrderHeaderType;
import com.belroren.mgrn.model.PurchaseOrderItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class CompleteGrnActivity extends GrnReceiptActivity implements
        TelveLioDelegate.PhotoResultListener, View.OnClickListener {
    /**
     * Written by createIntent and read both in onCreate and again in submitGrn.
     */
    public static final String EXTRA_GRN_FROM_ON_HOLD = "from_on_hold";
    public TelveLioDelegate photoCapturer;
    public GrnActions grnActions;
    public boolean fromOnHold;
    public GrnCompleteFragment completeFragment;

    public static Intent createIntent(Context context, boolean fromOnHold) {
        Intent intent = new Intent(context, CompleteGrnActivity.class);
        intent.putExtra(EXTRA_GRN_FROM_ON_HOLD, fromOnHold);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A GRN must be in progress. This field is dereferenced throughout, and getGrnActions is
        // null after clearGrnActions.
        grnActions = this.app.getGrnActions();
        // submitGrn reads the same extra again from the intent instead of using this field.
        fromOnHold = getIntent().getBooleanExtra(EXTRA_GRN_FROM_ON_HOLD, false);
        setContentView(R.layout.complete_grn_activity);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            PurchaseOrderHeader purchaseOrderHeader = app.getSelectedPurchaseOrderHeader();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setSubtitle(purchaseOrderHeader.toString());
        }

        View button = findViewById(R.id.grn_complete_send);
        button.setOnClickListener(this);

        if (savedInstanceState == null) {
            // Per-order settings pass the header code as the warehouse argument, whereas the photo
            // size limits further down pass null.
            String poCode = app.getSelectedPurchaseOrderHeader().code;
            // 0 is the fallback handed to parseIntOrDefault for the minimum and for the maximum
            // photo count.
            int grnPhotoMinNumber = CommonUtils.parseIntOrDefault(
                    app.getConfigString(MgrnApplication.KEY_GRN_PHOTO_MIN_NUM_PER_GRN, poCode), 0);
            boolean grnPhotoMandatory = app.getConfigBoolean(
                    MgrnApplication.KEY_GRN_PHOTO_MANDATORY, poCode);
            int grnPhotoMaxNumber = CommonUtils.parseIntOrDefault(
                    app.getConfigString(MgrnApplication.KEY_GRN_PHOTO_MAX_NUM_PER_GRN,
                            app.getSelectedPurchaseOrderHeader().code), 0);

            boolean version11_5Supported;
            // An OAVERSION string that Version.parse rejects with IllegalArgumentException counts
            // as unsupported. Otherwise, for example, 11.4.2 compares below 11.5.0 and gives
            // false, while 11.5.0 or later gives true.
            try {
                version11_5Supported = Version.parse(app.getConfigString(
                        MgrnApplication.KEY_OAVERSION, null)).compareTo(
                        new Version(11, 5, 0, "", "")) >= 0;
            } catch (IllegalArgumentException e) {
                version11_5Supported = false;
            }

            completeFragment = GrnCompleteFragment.newInstance(grnPhotoMandatory, grnPhotoMinNumber,
                    grnPhotoMaxNumber, grnActions.accountNumber, grnActions.orderNumber, version11_5Supported);
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction()
                    .add(R.id.grn_complete_container, completeFragment, GrnCompleteFragment.class.getSimpleName())
                    .commit();
        } else {
            // After recreation the fragment is found by the same tag used when it was added, so
            // completeFragment points at the restored instance.
            completeFragment = (GrnCompleteFragment) getSupportFragmentManager().findFragmentByTag(GrnCompleteFragment.class.getSimpleName());
        }
        // The photo capturer and its options are rebuilt on every create, including after
        // recreation.
        photoCapturer = new TelveLioDelegate(this);
        String poCode = app.getSelectedPurchaseOrderHeader().code;
        // Size limits are read with no warehouse and a default of 0; the stamp settings below are
        // per order.
        int maxWidth = app.getConfigInt(MgrnApplication.KEY_GRN_PHOTO_MAX_WIDTH, null, 0);
        int maxHeight = app.getConfigInt(MgrnApplication.KEY_GRN_PHOTO_MAX_HEIGHT, null, 0);
        boolean stamped = app.getConfigBoolean(MgrnApplication.KEY_GRN_STAMP_PHOTO, poCode);
        boolean includeGps = app.getConfigBoolean(MgrnApplication.KEY_GRN_STAMP_PHOTO_GPS, poCode);
        PhotoOptions photoOptions = new PhotoOptions(maxWidth, maxHeight, stamped, includeGps);
        TelveLioDelegate.TelveLioFragment photoFragment = photoCapturer.delegateFragment;
        photoFragment.options = photoOptions;
        // Location updates are only needed when photos are stamped with GPS data.
        boolean needsLocation = photoOptions.stamped && photoOptions.includeLocation;
        // Acts only when the tracking flag changes. LocationService is started here only if the
        // fragment is already resumed and tracking is now on.
        if (photoFragment.locationTracking != needsLocation) {
            photoFragment.locationTracking = needsLocation;
            if (photoFragment.isResumed() && photoFragment.locationTracking) {
                LocationService.start(photoFragment.getContext());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        if (app.getConfigBoolean(MgrnApplication.KEY_GRN_ONHOLD, null)) {
            menuInflater.inflate(R.menu.menu_onhold, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_onhold:
                // Dialog -7 with which 1 is answered in handleEvent, which saves through
                // validateAndSave(false) and then calls completeReceipt.
                showDialogInternal(this, -7, 1,
                        getString(R.string.place_on_hold), false, true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public String getDeliveryDateText() {
        // Empty when no delivery date is set; otherwise formatted with the device's date format.
        if (grnActions.deliveryDate != null) {
            Date date = grnActions.deliveryDate;
            return DateFormat.getDateFormat(this).format(date);
        } else {
            return "";
        }
    }

    @Override
    public boolean handleEvent(int id, int which, Object object) {
        // The dialog's answer arrives as the object. Only the exact string OK acts, and any other
        // answer still consumes the event.
        if (id == -7) {
            if (which == 1) {
                if ("OK".equals(object)) {
                    completeFragment.validateAndSave(false);
                    completeReceipt(fromOnHold);
                }
                return true;
            } else if (which == 2) {
                if ("OK".equals(object)) {
                    submitGrn();
                }
                return true;
            }
        } else if (id == -2 && which == 14) {
            // A duplicate for the same date asks for confirmation only when duplicate tracking is
            // on, and is an error otherwise. Any other duplicate always asks. No duplicate submits
            // at once. Confirmations come back as id -7 with which 2.
            DuplicateGrn duplicateGrn = (DuplicateGrn) object;
            boolean dupGrnTracking = app.getConfigBoolean(MgrnApplication.KEY_PO_GRN_DUP_TRK, null);
            if (duplicateGrn.duplicateForDate) {
                if (dupGrnTracking) {
                    showDialogInternal(this, -7, 2,
                            getString(R.string.duplicate_grn_warning_msg), false, true);
                } else {
                    showErrorMessage(R.string.duplicate_grn_error_msg);
                }
            } else if (duplicateGrn.duplicate) {
                showDialogInternal(this, -7, 2,
                        getString(R.string.duplicate_grn_warning_msg), false, true);
            } else {
                submitGrn();
            }
            return true;
        }
        return false;
    }

    public final void submitGrn() {
        PurchaseOrderHeader selectedHeader = app.getSelectedPurchaseOrderHeader();
        String headerCode = selectedHeader.code;
        int contractType = selectedHeader.contractType;
        // Both a selected header and a selected purchase order are needed here.
        String orderType = app.getSelectedPurchaseOrder().type;
        ArrayList<GrnItem> grnItems = grnActions.grnItems;
        PurchaseOrder purchaseOrder = app.getSelectedPurchaseOrder();

        ArrayList<PurchaseOrderItem> purchaseOrderItems = new ArrayList<>();

        // Decrement purchase order item balances.
        for (GrnItem grnItem : grnItems) {
            PurchaseOrderItem purchaseOrderItem = grnItem.purchaseOrderItem;
            // NB! multiply by alt delivery qty factor if config is set and altdelivery units are present.
            boolean usesAltDeliveryQty = app.usesAltDeliveryQty(purchaseOrderItem.altDeliveryQtyFactor,
                    purchaseOrderItem.altDeliveryUnitOfQty);
            double balance = purchaseOrderItem.quantityBalance;
            // The accepted quantity is delivered minus rejected, scaled when usesAltDeliveryQty
            // holds. For example, delivered 10, rejected 2, factor 0.5 and balance 6 give an
            // accepted 4, leaving 2. Without the factor, 8 exceeds 6 and the balance clamps to 0.
            double quantityDelivered = usesAltDeliveryQty
                    ? (grnItem.quantityDelivered - grnItem.quantityRejected) * purchaseOrderItem.altDeliveryQtyFactor :
                    grnItem.quantityDelivered - grnItem.quantityRejected;
            balance -= quantityDelivered;
            purchaseOrderItem.getConvertedQuantity(app);
            if (balance < 0)
                balance = 0;
            purchaseOrderItem.quantityBalance = balance;

            // A balance of exactly zero after clamping marks the item finished. It is left out of
            // the list sent on, but its balance is still written on the item object.
            boolean isFinished = balance == 0;
            if (!isFinished) {
                purchaseOrderItems.add(purchaseOrderItem);
            }
        }

        // If every item finished, the order keeps its previous item list while an empty list is
        // submitted.
        if (!purchaseOrderItems.isEmpty()) {
            purchaseOrder.purchaseOrderItems = purchaseOrderItems;
        }

        // Must run before clearGrnActions, because the GRN in progress is passed here and the
        // session drops it next.
        submit(5, grnActions, headerCode, orderType, purchaseOrderItems, contractType);
        app.clearGrnActions();
        boolean fromOnHold = getIntent().getBooleanExtra(EXTRA_GRN_FROM_ON_HOLD, false);
        // The second argument is true only for contract headers.
        navigateAfterReceipt(fromOnHold, selectedHeader.type == PurchaseOrderHeaderType.CONTRACT);
    }

    @Override
    public void onBackPressed() {
        // Back leaves only when the fragment's save succeeds, so an invalid form keeps the user on
        // this screen.
        boolean saved = completeFragment.validateAndSave(false);
        if (saved) {
            super.onBackPressed();
        }
    }

    @Override
    public void onPhotoResult(TelveLioDelegate.PhotoResult photoResult) {
        // The photo's path and date come from the returned URI's file; the date is the file's
        // last-modified time.
        File image = new File(photoResult.uri.getPath());
        GrnPhoto grnPhoto = new GrnPhoto(image.getPath(), "", "JPG",
                "", new Date(image.lastModified()));
        grnActions.photos.add(grnPhoto);
        grnActions.notifyChanged();
        // The adapter is pointed at the same list held by grnActions, reached through the
        // fragment's host. That host must be this activity or the cast fails.
        completeFragment.photoAdapter.setItems(((CompleteGrnActivity) completeFragment.host).grnActions.photos);
        completeFragment.photoAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.grn_complete_send) {
            // Send validates with true, whereas back and the on-hold path pass false.
            boolean saved = completeFragment.validateAndSave(true);
            if (saved) {
                // Tag 14 matches the id -2 case that handleEvent turns into a duplicate check.
                showLoadingDialog(this, true, null, 14, grnActions.accountNumber,
                        grnActions.supplierReference, grnActions.deliveryDate);
            }
        }
    }
}
