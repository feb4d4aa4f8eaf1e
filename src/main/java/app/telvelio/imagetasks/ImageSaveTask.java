/*
 * Saves an edited bitmap by drawing it over the image already stored at a path and rewriting that
 * file in a format chosen from the path's extension. doInBackground decodes the existing file and
 * scales the new bitmap to its size. It then copies the old pixels into a mutable bitmap through a
 * memory-mapped temporary file, draws, and compresses back to the same path. onPostExecute casts
 * the callback to ImageSaveState and either finishes its activity with RESULT_OK or shows a toast.
 * startSave runs the task on AsyncTask's default executor.
 */
package app.telvelio.imagetasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.coinsglobal.poreceipts.R;
import app.auth.ui.BaseFragment;
import app.log.AppLogger;

import app.util.AppHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class ImageSaveTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Marker only: onPostExecute casts any non-null callback to ImageSaveState, so other
     * implementations fail there with a ClassCastException.
     */
    public interface ImageSaveCallback {

    }

    public String path;

    public Bitmap bitmap;

    public ImageSaveCallback callback;

    public final Context context;


    public ImageSaveTask(Context context, String path, Bitmap bitmap, ImageSaveCallback callback) {

        this.context = context;
        this.path = path;
        this.bitmap = bitmap;
        this.callback = callback;
    }

    public void startSave() {

        // A null varargs array is acceptable because doInBackground ignores its parameters.
        execute((Void[]) null);
    }

    public Boolean doInBackground(Void... unused) {

        boolean success = true;

        // resolve the mime type
        Uri imageUri = Uri.parse(path);
        // Example: a path ending in photo.png gives the extension png and the mime type image/png;
        // an unknown or missing extension leaves format null, which is later treated as JPEG.
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(imageUri.toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);

        Bitmap.CompressFormat format = null;

        // select the compression algorithm
        if ("image/jpeg".equals(mimeType)) {
            format = Bitmap.CompressFormat.JPEG;

        } else if ("image/png".equals(mimeType)) {
            format = Bitmap.CompressFormat.PNG;

        } else if ("image/webp".equals(mimeType)) {
            format = Bitmap.CompressFormat.WEBP;
        }

        // load the existing bitmap
        File image = new File(path);
        // The existing file sets the output size; the new bitmap is stretched to exactly those
        // dimensions, without keeping its aspect ratio.
        Bitmap oldBitmap = BitmapFactory.decodeFile(image.getAbsolutePath());

        // scale the new bitmap
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, oldBitmap.getWidth(), oldBitmap.getHeight(), true);

        // use a mutable bitmap
        Bitmap mutableBitmap = null;
        try {
			//Copy the old bitmap pixels into a memory-mapped tmp file and restore them into a new bitmap
			File tempFile = File.createTempFile("image", ".tmp", context.getCacheDir());
			RandomAccessFile accessFile = new RandomAccessFile(tempFile, "rw");
			int oldBitmapWidth = oldBitmap.getWidth();
			int oldBitmapHeight = oldBitmap.getHeight();
			Bitmap.Config oldBitmapConfig = oldBitmap.getConfig();

			FileChannel accessFileChannel = accessFile.getChannel();
			// The mapping is sized from getAllocationByteCount, which is at least the pixel data;
			// a 100×100 ARGB_8888 bitmap needs 40,000 bytes.
			MappedByteBuffer mappedOldBitmapBuffer = accessFileChannel.map(FileChannel.MapMode.READ_WRITE, 0, oldBitmap.getAllocationByteCount());
			oldBitmap.copyPixelsToBuffer(mappedOldBitmapBuffer);
			oldBitmap.recycle();
			// The same width, height and config as the original keep the copied bytes aligned
			// pixel for pixel.
			mutableBitmap = Bitmap.createBitmap(oldBitmapWidth, oldBitmapHeight, oldBitmapConfig);
			// copyPixelsToBuffer advanced the buffer's position, so it is rewound for
			// copyPixelsFromBuffer to start at the first pixel.
			mappedOldBitmapBuffer.position(0);
			mutableBitmap.copyPixelsFromBuffer(mappedOldBitmapBuffer);

			//Close buffer and delete tmp file
			accessFileChannel.close();
			accessFile.close();
			tempFile.delete();
        } catch (IOException e) {
            AppLogger.exception("ImageUtils", "Error mapping bitmap", e);
            // A temp-file failure abandons the save before anything is written to the path.
            return false;
        }
        // The scaled bitmap has the same size and is drawn at 0,0 with no paint, so it covers the
        // whole old image; its transparent pixels let the old image show through.
        Canvas canvas = new Canvas(mutableBitmap);

        // draw the new image over the old one
        canvas.drawBitmap(scaledBitmap, 0, 0, null);

        // recycle the bitmaps
        oldBitmap.recycle();
        scaledBitmap.recycle();

        // Fallback for extensions that map to none of the three formats.
        if (format == null) {
            format = Bitmap.CompressFormat.JPEG;
        }

        try {
            FileOutputStream out = new FileOutputStream(path);
            // Quality 100 is the highest setting for JPEG and WEBP; PNG is lossless and ignores
            // it.
            mutableBitmap.compress(format, 100, out);
            out.flush();
            out.close();

        } catch (IOException e) {
            AppLogger.exception("ImageUtils", "Error scaling bitmap and merging it with file", e);
            success = false;
        }
        // recycle the bitmap
        mutableBitmap.recycle();
        return success;
    }

    public void onPostExecute(Boolean success) {

        if (callback != null) {
            ImageSaveState saveState = (ImageSaveState) callback;
            saveState.fragment.getView().destroyDrawingCache();

            // When finishing, the activity closes with RESULT_OK whatever the save returned;
            // otherwise a success or error toast is shown.
            if (saveState.finishActivity) {
                // report the result and close the activity
                Activity activity = saveState.activity;
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            } else {
                BaseFragment<?> fragment = saveState.fragment;
                if (success) {
                    AppHelpers.notifyDataChanged(fragment.getContext(), Uri.parse("content://" + fragment.getContext().getPackageName() + "/photos"));
                    Toast.makeText(fragment.getContext(), R.string.mcm_image_saved_message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(fragment.getContext(), R.string.mcm_error_image_saving_message, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

}
