/*
 * Coordinates photo post-processing for an activity. The constructor finds or adds a headless
 * retained fragment that keeps the result listener, the photo options and the location tracking
 * flag across activity recreation. That fragment also starts location updates on resume and stops
 * them on pause. PhotoPostProcessingTask takes a PhotoRequest, copies a non-file source into a
 * file, then resizes or stamps that file according to the task's PhotoOptions and returns a
 * PhotoResult. Subclasses decide in onPostExecute where the result goes.
 */
package app.telvelio;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.coinsglobal.poreceipts.R;
import app.ui.support.ImageUtils;
import app.log.AppLogger;
import app.util.CommonUtils;

import com.belroren.mcommons.location.LocationService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@SuppressLint("MissingPermission")
public class TelveLioDelegate {

    /**
     * The fragment found or added by the constructor; a newly added one may not be attached yet,
     * because commit() runs asynchronously.
     */
    public TelveLioFragment delegateFragment;

    public TelveLioDelegate(FragmentActivity activity) {

        FragmentManager fm = activity.getSupportFragmentManager();
        // Looking up by tag first reuses a fragment retained from before a configuration change,
        // with its listener, options and flag, instead of adding a second one.
        Fragment telveLioDelegateFragment = fm.findFragmentByTag("photo_processing_delegate_fragment");
        if (telveLioDelegateFragment == null) {
            telveLioDelegateFragment = new TelveLioFragment();
            fm.beginTransaction()
                    .add(telveLioDelegateFragment, "photo_processing_delegate_fragment")
                    .commit();
        }

        delegateFragment = (TelveLioFragment)telveLioDelegateFragment;
    }

    public static class TelveLioFragment extends Fragment {

        /**
         * Weak so the retained fragment does not keep a listening activity alive; it starts as an
         * empty reference rather than null, so get() needs no null check.
         */
        public WeakReference<PhotoResultListener> listener = new WeakReference<>(null);

        /**
         * Static and single-threaded: shared by every instance, and tasks given to it run one at a
         * time in submission order.
         */
        public static Executor executor = Executors.newSingleThreadExecutor();

        public PhotoOptions options;

        /**
         * Read in onResume, so it must be set before resume for updates to start.
         */
        public boolean locationTracking;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            // use the context as listener when none is set yet
            Object callback = this.listener.get();
            // An explicitly set listener takes priority; the context is only adopted when the
            // reference is empty, as it is after onDetach cleared it.
            if (callback == null && context instanceof PhotoResultListener) {
                this.listener = new WeakReference<>((PhotoResultListener) context);
            }
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Keeps this instance and its fields alive across activity recreation; onAttach then
            // installs the new activity as listener.
            setRetainInstance(true);
        }

        @Override
        public void onDetach() {
            super.onDetach();

            // Dropping the old activity here lets the next onAttach install the new one.
            listener.clear();
        }

        @Override
        public void onPause() {
            super.onPause();

            // Updates stop on every pause, whether or not tracking was on.
            LocationService.stopUpdates(getContext());
        }

        @Override
        public void onResume() {
            super.onResume();

            // start location tracking
            if (locationTracking) {
                // Started only when the flag is set, so clearing the flag leaves updates off after
                // the next pause.
                LocationService.start(getContext());
            }
        }

    }

    /**
     * Subclasses supply onPostExecute to deliver the PhotoResult; the image work itself is done
     * here in doInBackground.
     */
    public abstract static class PhotoPostProcessingTask extends AsyncTask<PhotoRequest, Void, PhotoResult> {

        public final Context context;

        public final PhotoOptions options;

        public PhotoPostProcessingTask(Context context, PhotoOptions options) {
            this.context = context;
            this.options = options;
        }

        @Override
        public PhotoResult doInBackground(PhotoRequest... requests) {

            // Only the first request is processed, so execute must be given at least one.
            PhotoRequest request = requests[0];
            boolean success = true;

            Uri result = request.source;
            if (request.output != null) {
                result = request.output;
            }

            // perform a file copy only if the source is not already a file
            if (!"file".equals(request.source.getScheme())) {

                // Without an output, the copy goes to a freshly created photo file.
                if (request.output == null) {
                    // copy into a new photo file
                    File file = CommonUtils.createPhotoFile(context);
                    // The new file's URI becomes both the copy target and the URI processed below.
                    result = Uri.fromFile(file);
                }

                InputStream in = null;
                OutputStream out = null;

                try {
                    ContentResolver resolver = context.getContentResolver();

                    in = resolver.openInputStream(request.source);
                    out = resolver.openOutputStream(result);

                    // Treating a null stream as an IOException sends it to the same fallback as a
                    // read or write failure.
                    if (in == null || out == null) {
                        throw new IOException("No valid streams");
                    }

                    // Copies in 2 KB chunks; read returns -1 at end of stream, which ends the
                    // loop.
                    byte[] buffer = new byte[2048];
                    int length;

                    // copy the file
                    while ((length = in.read(buffer, 0, buffer.length)) > 0) {
                        out.write(buffer, 0, length);
                    }

                } catch (IOException e) {
                    AppLogger.exception("PhotoPostProcessingTask", "Exception coping file", e);
                    // After a failed copy, processing falls back to the source URI.
                    result = request.source;
                }

                // Closing happens after the try, so streams are released after both a completed
                // and a failed copy; close failures are ignored.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // noop
                    }
                }

                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // noop
                    }
                }
            }

            // The bounds come from the task's options, not from request.options.
            int maxWidth = options.maxWidth;
            int maxHeight = options.maxHeight;

            AppLogger.flush();

            if (options.stamped) {
                try {
                    // getBestDateTimePattern adapts the fields and order of this skeleton to the
                    // default locale.
                    String datePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "dd/MM/yyyy HH:mm:ss");
                    SimpleDateFormat sdf = new SimpleDateFormat(datePattern, Locale.getDefault());
                    sdf.setTimeZone(TimeZone.getDefault());
                    sdf.applyLocalizedPattern(datePattern);
                    String stampText = sdf.format(new Date());
                    String locationText = null;
                    if (options.includeLocation) {
                        // stamp the current location on the photo
                        Location location = LocationService.getLastKnownLocation(context);
                        // Without a last known fix, a fixed message replaces the coordinates;
                        // accuracy in meters is truncated to an int, so 12.8 becomes 12.
                        if (location != null) {
                            locationText = context.getString(R.string.mcm_stamp_location,
                                    location.getLatitude(),
                                    location.getLongitude(),
                                    (int) location.getAccuracy());
                        } else {
                            locationText = context.getString(R.string.mcm_stamp_coordinates_not_available);
                        }
                    }
                    // process the photo resizing it and stamping it
                    success = ImageUtils.stampPhoto(context, result.getPath(), stampText, locationText, maxWidth, maxHeight);

                } catch (IOException e) {
                    success = false;
                    AppLogger.exception("PhotoPostProcessingTask", "Exception stamping photo", e);
                }
            } else {
                try {
                    // resize the photo to fit the max width and max height
                    ImageUtils.resizePhoto(context, result.getPath(), maxWidth, maxHeight);

                } catch (IOException e) {
                    // Unlike a stamping failure, a resize failure leaves success true, and the
                    // photo keeps its copied size.
                    AppLogger.exception("PhotoPostProcessingTask", "Exception resizing photo", e);
                }
            }

            return new PhotoResult(request, result, success);
        }

    }

    public static final class PhotoRequest {

        public final Uri source;

        public final Uri output;

        public final PhotoOptions options;

        public PhotoRequest(Uri source, int type, int id, Uri output, PhotoOptions options) {
            this.source = source;
            this.output = output;
            // Null options are replaced with PhotoOptions.DEFAULT, so options is never null.
            if (options == null) {
                this.options = PhotoOptions.DEFAULT;
            } else {
                this.options = options;
            }
        }

    }

    public static final class PhotoResult {

        public final Uri uri;

        public PhotoResult(PhotoRequest request, Uri uri, boolean success) {
            this.uri = uri;
        }

    }

    public interface PhotoResultListener {

        /**
         * Invoked when the result of a photo request is ready.
         *
         * @param result the photo result
         */
        void onPhotoResult(PhotoResult result);

    }

}
