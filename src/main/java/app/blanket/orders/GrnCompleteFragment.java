/*
 * Screen for completing a GRN: it collects an SDN (typed or scanned), a delivery date, notes,
 * optional unordered goods, photos and a drawn signature, and keeps them in the host's grnActions.
 * Each value is written back only when it differs, and the write is followed by notifyChanged.
 * Clicks start the camera, the scanner or dialogs. Their answers come back through
 * onRequestPermissionsResult, onActivityResult and handleEvent. The host calls validateAndSave to
 * check the inputs in a fixed order and then store the text fields. Creation arguments come from
 * newInstance and are read in onCreate before onCreateView uses them. The in-flight photo URI, the
 * selected photo and the signature path survive recreation through instance state.
 */
package app.blanket.orders;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;

import app.adapters.GrnPhotoAdapter;
import app.auth.ui.BaseActivity;
import app.auth.ui.BaseApplication;
import app.log.AppLogger;
import app.telvelio.CallbackPhotoPostProcessingTask;
import app.telvelio.PhotoOptions;
import app.telvelio.TelveLioDelegate;
import app.telvelio.TelveLioDelegate.PhotoRequest;
import app.util.CommonUtils;

import app.util.AppHelpers;

import com.coinsglobal.poreceipts.R;
import com.belroren.mcommons.model.CoinsDocument;
import com.belroren.mcommons.widget.DrawPreview;
import com.belroren.mgrn.activity.CompleteGrnActivity;
import com.belroren.mgrn.controller.datahandling.GrnActions;
import com.belroren.mgrn.controller.datahandling.MgrnSession;
import com.belroren.mgrn.model.DuplicateGrn;
import com.belroren.mgrn.model.GrnPhoto;
import com.belroren.mgrn.model.GrnSignature;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Complete order for the GRN process
 */
public class GrnCompleteFragment extends ScannerBaseFragment<CompleteGrnActivity>
        implements View.OnClickListener, GrnPhotoAdapter.GrnPhotoListener {

    /**
     * Used both as the permission request code and as the camera activity request code, so the
     * permission callback and the activity result each branch on it separately.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 1;
    /**
     * Permission code for the scanner; once granted, the scanner itself starts with
     * SCANNER_REQUEST.
     */
    private static final int SCANNER_CAMERA_PERMISSION_REQUEST = 2;
    private static final int SCANNER_REQUEST = 3;

    /**
     * Whether photos are mandatory on this screen
     */
    public boolean mandatoryPhotos;
    /**
     * Minimum number of photos required
     */
    public int minNumberOfPhotos;
    /**
     * Maximum number allowed
     */
    public int maxNumberOfPhotos;

    /**
     * Sent with the scanned SDN to the duplicate check; orderNumber is only shown in the header.
     */
    public String accountNumber;
    public String orderNumber;

    /**
     * Whether to show the special unordered goods field
     */
    public boolean showUnorderedGoods;
    /**
     * These two rows are hidden in onViewCreated unless showUnorderedGoods is set.
     */
    public View unorderedLabelRow;
    public View unorderedValueRow;
    public TextView unorderedGoodsView;

    /**
     * Works directly on host.grnActions.photos, so removing an entry there changes what the
     * adapter shows.
     */
    public GrnPhotoAdapter photoAdapter;
    public TextView photoCountView;
    public View addPhotoButton;

    public TextView sdnView;
    public TextView deliveryDateView;
    public TextView notesView;

    public DrawPreview signaturePreview;
    /**
     * Kept in instance state, and it takes precedence over the stored signature when the view is
     * rebuilt.
     */
    public String signaturePath;
    /**
     * Set only by updateSignatureView and read by validateAndSave for the blank-signature check.
     */
    public boolean hasSignature;

    /**
     * URI of the photo currently being captured
     */
    public Uri currentPhotoUri;

    /**
     * Selected photo index (or -1, if none)
     */
    public int selectedPhoto = -1;

    /**
     * Dialog type of the signature pad
     */
    private static final int DIALOG_SIGNATURE = -12;
    /**
     * Dialog type of a message alert
     */
    private static final int DIALOG_MESSAGE = -7;
    /**
     * Dialog type of the date picker
     */
    private static final int DIALOG_DATE = -5;
    /**
     * Result type of a background request
     */
    private static final int REQUEST_RESULT = -2;

    /**
     * Request code of the delivery date dialog, passed back to handleEvent together with
     * DIALOG_DATE.
     */
    private static final int DLG_FIELD_PICK_DELIVERY_DATE = 1;

    /**
     * Confirmation before launching the camera
     */
    private static final int DLG_CONFIRM_TAKE_PHOTO = 2;
    /**
     * Alert before deleting a photo
     */
    private static final int DLG_CONFIRM_DELETE_PHOTO = 3;

    /**
     * Request id of the duplicate SDN check
     */
    private static final int SDN_DUPLICATE_CHECK = 14;

    /**
     * The values go into the argument Bundle so they survive recreation; onCreate reads them back
     * under the same keys, so the keys in both places must match.
     */
    public static GrnCompleteFragment newInstance(boolean mandatoryPhotos, int minNumberOfPhotos,
                                                  int maxNumberOfPhotos, String accountNumber,
                                                  String orderNumber, boolean showUnorderedGoods) {
        Bundle args = new Bundle();
        args.putBoolean("mandatoryPhotos", mandatoryPhotos);
        args.putInt("minNumberOfPhotos", minNumberOfPhotos);
        args.putInt("maxNumberOfPhotos", maxNumberOfPhotos);
        args.putString("accountNumber", accountNumber);
        args.putString("orderNumber", orderNumber);
        args.putBoolean("showUnorderedGoods", showUnorderedGoods);
        GrnCompleteFragment fragment = new GrnCompleteFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Depends on onCreate having filled the argument fields and on host.grnActions already
     * existing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter is built over host.grnActions.photos. The observer re-runs
        // updatePhotoCount when notified, so the counter and the add button follow deletions.
        photoAdapter = new GrnPhotoAdapter(host, host.grnActions.photos);
        photoAdapter.listener = this;
        photoAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updatePhotoCount();
            }
        });

        View view = inflater.inflate(R.layout.complete_grn, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.grn_complete_photos);
        recyclerView.setAdapter(photoAdapter);
        sdnView = view.findViewById(R.id.grn_order_sdn);
        view.findViewById(R.id.grn_complete_scan_sdn).setOnClickListener(this);
        deliveryDateView = view.findViewById(R.id.grn_order_delivery_date);
        view.findViewById(R.id.grn_complete_pick_delivery_date).setOnClickListener(this);
        deliveryDateView.setOnClickListener(this);

        addPhotoButton = view.findViewById(R.id.grn_complete_add_photo);
        addPhotoButton.setOnClickListener(this);
        photoCountView = view.findViewById(R.id.grn_complete_photo_count);
        notesView = view.findViewById(R.id.grn_complete_notes);
        unorderedLabelRow = view.findViewById(R.id.unordered_goods_label_row);
        unorderedValueRow = view.findViewById(R.id.unordered_goods_value_row);
        unorderedGoodsView = view.findViewById(R.id.grn_complete_unordered_goods);
        signaturePreview = view.findViewById(R.id.grn_complete_signature);
        signaturePreview.setOnClickListener(this);

        // Set header info
        TextView poView = view.findViewById(R.id.po_name);
        // Filled from the orderNumber argument read in onCreate.
        poView.setText(orderNumber);

        // Sets the counter and the add button once the views have been found.
        updatePhotoCount();

        // The fields are filled from grnActions, so values saved earlier reappear when the view is
        // rebuilt.
        sdnView.setText(host.grnActions.supplierReference);
        deliveryDateView.setText(host.getDeliveryDateText());
        notesView.setText(host.grnActions.notes);
        if (showUnorderedGoods) {
            unorderedGoodsView.setText(host.grnActions.unorderedGoods);
        }
        CoinsDocument drawSignature = host.grnActions.signature;
        // The stored signature is used only when no path was restored from instance state.
        if (signaturePath == null && drawSignature != null) {
            signaturePath = drawSignature.path;
        }
        // Also sets hasSignature, which validation depends on.
        updateSignatureView();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getArguments is non-null only when the fragment was built through newInstance.
        mandatoryPhotos = args.getBoolean("mandatoryPhotos");
        minNumberOfPhotos = args.getInt("minNumberOfPhotos");
        maxNumberOfPhotos = args.getInt("maxNumberOfPhotos");
        accountNumber = args.getString("accountNumber");
        orderNumber = args.getString("orderNumber");
        showUnorderedGoods = args.getBoolean("showUnorderedGoods");
        // Restores the transient state written in onSaveInstanceState.
        if (savedInstanceState != null) {
            currentPhotoUri = savedInstanceState.getParcelable("currentPhotoUri");
            selectedPhoto = savedInstanceState.getInt("selectedPhoto");
            signaturePath = savedInstanceState.getString("signaturePath");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        unorderedLabelRow.setVisibility(showUnorderedGoods ? View.VISIBLE : View.GONE);
        unorderedValueRow.setVisibility(showUnorderedGoods ? View.VISIBLE : View.GONE);
    }

    /**
     * Updates the UI elements for the photo count
     */
    public void updatePhotoCount() {
        // The count comes from the adapter, so it matches the photos shown on screen.
        int count = photoAdapter.getItemCount();
        // Both views are checked for null because the adapter observer can call this method before
        // or after the views exist.
        if (photoCountView != null) {
            photoCountView.setText(getString(R.string.complete_grn_photo_range, count, maxNumberOfPhotos));
        }
        if (addPhotoButton != null) {
            // A maximum of 0 means no limit. Example: with max 3 and 3 photos the button becomes
            // invisible; with max 0 it stays visible at any count.
            if (maxNumberOfPhotos > 0 && count >= maxNumberOfPhotos) {
                addPhotoButton.setVisibility(View.INVISIBLE);
            } else {
                addPhotoButton.setVisibility(View.VISIBLE);
            }
        }
    }

    public final void updateSignatureView() {
        if (signaturePath != null) {
            CommonUtils.loadImage(host, signaturePath, signaturePreview);
            hasSignature = true;
        } else {
            // A transparent resource clears any signature image shown earlier.
            signaturePreview.setImageResource(android.R.color.transparent);
            hasSignature = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Holds the three fields that onCreate restores.
        outState.putParcelable("currentPhotoUri", currentPhotoUri);
        outState.putInt("selectedPhoto", selectedPhoto);
        outState.putString("signaturePath", signaturePath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than OK skip all handling, but the photo URI is still cleared below.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAMERA_PERMISSION_REQUEST) {
                // currentPhotoUri is the file URI saved by launchCamera, or the one restored after
                // recreation.
                File file = new File(currentPhotoUri.getPath());
                Uri uri = Uri.fromFile(file);
                PhotoOptions defaultOptions = PhotoOptions.DEFAULT;
                CommonUtils.validateNotNull(uri);
                // The request starts with PhotoOptions.DEFAULT, so the check below replaces those
                // options with the delegate's options whenever the delegate has some.
                PhotoRequest request = new PhotoRequest(uri, -1, 0, null, defaultOptions);
                TelveLioDelegate.TelveLioFragment delegate = host.photoCapturer.delegateFragment;
                Context applicationContext = delegate.getActivity().getApplicationContext();
                PhotoOptions options = request.options;
                if (options == PhotoOptions.DEFAULT) {
                    PhotoOptions delegateOptions = delegate.options;
                    if (delegateOptions != null) {
                        options = delegateOptions;
                    }
                }
                // Post-processing runs on the delegate's shared executor with the application
                // context of the delegate's activity.
                new CallbackPhotoPostProcessingTask(delegate, applicationContext, options)
                        .executeOnExecutor(TelveLioDelegate.TelveLioFragment.executor, new PhotoRequest[]{request});
            } else if (requestCode == SCANNER_REQUEST) {
                // The scanned SDN is shown first, then a duplicate check runs with the account,
                // the SDN and the current delivery date. The answer comes back in handleEvent
                // as REQUEST_RESULT with SDN_DUPLICATE_CHECK.
                String sdn = ScannerBaseFragment.parseScanResult(resultCode, data, getContext());
                if (sdn != null) {
                    sdnView.setText(sdn);
                    showLoading(false, SDN_DUPLICATE_CHECK, accountNumber, sdn, host.grnActions.deliveryDate);
                }
            }
        }
        // Cleared after every result so a later result cannot reuse an old capture target.
        currentPhotoUri = null;
    }

    /**
     * Returns true for each dialog and request pair handled here; any other pair breaks out of the
     * switch and returns false.
     */
    @Override
    public boolean handleEvent(final int dialogId, int requestCode, Object data) {
        switch (dialogId) {
            case DIALOG_DATE: {
                if (requestCode == DLG_FIELD_PICK_DELIVERY_DATE) {
                    String value = (String) data;
                    Date date = BaseActivity.parseDate(value);
                    // Any moment after now is rejected. Example: picking tomorrow shows the
                    // future-date error and leaves the stored date unchanged.
                    boolean error = date.after(new Date());
                    if (error) {
                        showErrorMessage(R.string.alert_date_in_future_msg);
                    } else {
                        GrnActions actions = host.grnActions;
                        if (!MgrnSession.isEqual(actions.deliveryDate, date)) {
                            actions.deliveryDate = date;
                            actions.notifyChanged();
                        }
                        // The text comes from the host's formatting of the stored date, not from
                        // the raw picked string.
                        deliveryDateView.setText(host.getDeliveryDateText());
                    }
                    return true;
                }
                break;
            }
            case DIALOG_MESSAGE:
                if (requestCode == DLG_CONFIRM_TAKE_PHOTO) {
                    // Only the "OK" answer launches the camera; any other answer just consumes the
                    // event.
                    if ("OK".equals(data)) {
                        launchCamera();
                    }
                    return true;
                }
                if (requestCode == DLG_CONFIRM_DELETE_PHOTO) {
                    if ("OK".equals(data)) {
                        // -1 means no photo is selected. A cancelled delete resets the selection
                        // to -1.
                        if (selectedPhoto != -1) {
                            GrnPhoto toDelete = (GrnPhoto) photoAdapter.getItem(selectedPhoto);
                            if (toDelete != null) {
                                GrnActions actions = host.grnActions;
                                // The entry is removed from the shared list by index, and its file
                                // is deleted from disk.
                                CoinsDocument removed = actions.photos.remove(selectedPhoto);
                                actions.notifyChanged();
                                if (removed != null) {
                                    CommonUtils.deleteFile(removed.path);
                                } else {
                                    Log.e("CompleteGrnActivity", "Invalid photo index");
                                }
                                // Refreshing the adapter fires the observer, which updates the
                                // counter and shows the add button again.
                                photoAdapter.setItems(host.grnActions.photos);
                                photoAdapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        selectedPhoto = -1;
                    }
                    return true;
                }
                break;
            case DIALOG_SIGNATURE: {
                // A null path clears the preview and hasSignature but leaves actions.signature as
                // it is.
                String path = (String) data;
                signaturePath = path;
                if (path != null) {
                    File file = new File(path);
                    // The name is the file name without its extension. Example: "sig_1.png" gives
                    // "sig_1".
                    String name = file.getName().substring(0, file.getName().lastIndexOf('.'));
                    GrnSignature signature = new GrnSignature(path, name, "png", "", new Date());
                    GrnActions actions = host.grnActions;
                    if (!MgrnSession.isEqual(actions.signature, signature)) {
                        actions.signature = signature;
                        actions.notifyChanged();
                    }
                }
                updateSignatureView();
                return true;
            }
            case REQUEST_RESULT:
                if (requestCode == SDN_DUPLICATE_CHECK) {
                    DuplicateGrn response = (DuplicateGrn) data;
                    // Either flag raises a short warning only; the scanned SDN stays in the field.
                    if (response.duplicateForDate || response.duplicate) {
                        Toast.makeText(getContext(), R.string.alert_duplicate_sdn_msg, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Launch the camera intent to capture a new photo.
     */
    public final void launchCamera() {
        // The photo file comes from CommonUtils first. If that fails, a temp file is made in a
        // "photos" folder under the app's files directory.
        Context context = host;
        File mediaFile = CommonUtils.createPhotoFile(context);
        if (mediaFile == null) {
            // Fall back to the app's internal photo folder
            try {
                File photoDir = new File(context.getFilesDir(), "photos");
                // The folder is used if it already exists or can be created; otherwise no file is
                // made.
                if (photoDir.exists() || photoDir.mkdirs()) {
                    mediaFile = CommonUtils.createTempFile("photo_", ".jpg", photoDir);
                    mediaFile.getAbsolutePath();
                    AppLogger.debug();
                } else {
                    AppLogger.warn("PhotoUtils", "Failed to create photo folder - " + photoDir);
                    mediaFile = null;
                }
            } catch (IOException exception) {
                AppLogger.error("PhotoUtils", "Failed to generate photo file", exception);
                mediaFile = null;
            }
        }
        // With no file the method returns without any message.
        if (mediaFile == null) {
            return;
        }
        // The plain file URI is kept for onActivityResult, while the camera gets a FileProvider
        // content URI whose authority is the package name plus ".fileprovider". Example: package p
        // gives authority p.fileprovider.
        currentPhotoUri = Uri.fromFile(mediaFile);
        Context launchContext = getContext();
        Intent launchCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        launchCamera.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(launchContext,
                        ((BaseApplication) launchContext.getApplicationContext()).getPackageName() + ".fileprovider",
                        mediaFile));
        // Gives the camera app read access to the content URI.
        launchCamera.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(launchCamera, CAMERA_PERMISSION_REQUEST);
        } catch (ActivityNotFoundException exception) {
            // Shown when no app can handle the capture intent.
            Toast.makeText(getContext(), R.string.no_camera_gallery_application, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.grn_complete_add_photo:
                // When checkPermission returns false, the camera starts only from
                // onRequestPermissionsResult with this same code.
                if (checkPermission(Manifest.permission.CAMERA, CAMERA_PERMISSION_REQUEST)) {
                    launchCamera();
                }
                break;
            case R.id.grn_order_delivery_date:
            case R.id.grn_complete_pick_delivery_date: {
                // The date shown now is passed as the dialog's starting value.
                String existing = String.valueOf(deliveryDateView.getText());
                showDialog(DIALOG_DATE, DLG_FIELD_PICK_DELIVERY_DATE,
                        existing, 1);
                break;
            }
            case R.id.grn_complete_signature:
                // DIALOG_SIGNATURE is handled in handleEvent whatever the request code, so -1 is
                // enough here.
                showDialog(DIALOG_SIGNATURE, -1, signaturePath);
                break;
            case R.id.grn_complete_scan_sdn:
                if (checkPermission(Manifest.permission.CAMERA, SCANNER_CAMERA_PERMISSION_REQUEST)) {
                    startActivityForResult(AppHelpers.createScanIntent(getContext()), SCANNER_REQUEST);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as from a cancelled request, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            if (granted) {
                launchCamera();
            }
        } else if (requestCode == SCANNER_CAMERA_PERMISSION_REQUEST) {
            if (granted) {
                startActivityForResult(AppHelpers.createScanIntent(getContext()), SCANNER_REQUEST);
            }
        }
    }

    /**
     * Optionally validates the input, then saves the view data.
     *
     * @return true if validated
     */
    public boolean validateAndSave(boolean showValidationErrors) {
        // With false, validation is skipped and the fields are saved as they are.
        if (showValidationErrors) {
            // Validate
            String sdn = sdnView.getText().toString();
            int photoCount = photoAdapter.getItemCount();
            String deliveryDate = deliveryDateView.getText().toString();
            int errorStringId = 0;
            boolean passed = false;
            // The single-pass loop lets the first failed check break out. The order is photos,
            // SDN, delivery date, order date, signature.
            do {
                // The photo error is shown as its own dialog and errorStringId stays 0, so no
                // second message appears. Example: mandatory photos with minimum 2 and 1 photo
                // shows the dialog.
                if (mandatoryPhotos && photoCount < minNumberOfPhotos) {
                    String errorText = getString(R.string.alert_mandatory_photo_number);
                    errorText = String.format(errorText, minNumberOfPhotos);
                    showDialog(DIALOG_MESSAGE, -1, errorText, Boolean.TRUE);
                    break;
                }
                // Trimming makes a whitespace-only SDN fail, although the untrimmed text is what
                // gets saved below.
                if (TextUtils.isEmpty(sdn.trim())) {
                    errorStringId = R.string.alert_invalid_sdn_msg;
                    break;
                }
                // Checks the displayed text; the stored date is only compared with the order date
                // below.
                if (TextUtils.isEmpty(deliveryDate)) {
                    errorStringId = R.string.alert_delivery_date_not_set_msg;
                    break;
                }
                GrnActions actions = host.grnActions;
                Date actualDeliveryDate = actions.deliveryDate;
                // The order-date check runs only when a delivery date and an order date are stored.
                if (actualDeliveryDate != null && actions.orderDate != null
                        && actualDeliveryDate.before(actions.orderDate)) {
                    errorStringId = R.string.alert_delivery_date_before_order_date_msg;
                    break;
                }
                if (!hasSignature) {
                    errorStringId = R.string.alert_blank_signature_msg;
                    break;
                }
                passed = true;
            } while (false);
            // Validation failures return without saving anything.
            if (!passed) {
                if (errorStringId != 0) {
                    showErrorMessage(errorStringId);
                }
                return false;
            }
        }

        // Save view data
        String supplierReference = sdnView.getText().toString();
        GrnActions actions = host.grnActions;
        if (!MgrnSession.isEqual(actions.supplierReference, supplierReference)) {
            actions.supplierReference = supplierReference;
            actions.notifyChanged();
        }

        String notes = notesView.getText().toString();
        if (!MgrnSession.isEqual(actions.notes, notes)) {
            actions.notes = notes;
            actions.notifyChanged();
        }

        // Unordered goods are saved only when that field is shown.
        if (showUnorderedGoods) {
            String unordered = unorderedGoodsView.getText().toString();
            if (!MgrnSession.isEqual(actions.unorderedGoods, unordered)) {
                actions.unorderedGoods = unordered;
                actions.notifyChanged();
            }
        }
        return true;
    }
}
