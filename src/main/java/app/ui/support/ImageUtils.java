/*
 * Shrinks, orientation-corrects and watermarks photo files on the device. decodeBitmap reads a
 * file at a power-of-two reduced size and rotates or flips it according to its EXIF orientation
 * tag. scaleBitmap then fits the result exactly within the limits. resizePhoto and stampPhoto
 * chain these two steps, stampPhoto also drawing a text band through drawWatermark, and both write
 * the result back over the same file as a JPEG at quality 90 through an AtomicFile. When no limits
 * are given, maxImageSize picks one from the app's memory class.
 */
package app.ui.support;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.support.v4.util.AtomicFile;

import app.auth.ui.BaseApplication;
import app.log.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ImageUtils {
    /**
     * Fits the bitmap inside maxWidth by maxHeight while keeping its aspect ratio; a limit of zero
     * or less means no limit on that side. For example, 4000x3000 with limits 1600x1600 becomes
     * 1600x1200 and needs no height step, while 1000x3000 skips the width step and becomes
     * 533x1600. When a new bitmap is made, the input is recycled and must not be used again.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth,
            int maxHeight) {
        Bitmap ret_bitmap = bitmap;
        int bitmap_width = bitmap.getWidth();
        int bitmap_height = bitmap.getHeight();
        boolean rescale = false;
        int actual_max_width = (maxWidth > 0) ? maxWidth : bitmap_width;
        int actual_max_height = (maxHeight > 0) ? maxHeight : bitmap_height;

        if (bitmap_width > actual_max_width) {
            rescale = true;
            bitmap_height = bitmap_height * actual_max_width / bitmap_width;
            bitmap_width = actual_max_width;
        }
        if (bitmap_height > actual_max_height) {
            rescale = true;
            // The width is derived from the original size, not from the already reduced one
            bitmap_width = actual_max_height * ret_bitmap.getWidth() / ret_bitmap.getHeight();
            bitmap_height = actual_max_height;
        }

        if ((rescale) && (bitmap != null)) {
            // Filtering is off, so scaling uses nearest-neighbour sampling. If the same object
            // comes back, nothing is recycled.
            bitmap = Bitmap.createScaledBitmap(ret_bitmap, bitmap_width, bitmap_height, false);
            if (bitmap != ret_bitmap) {
                ret_bitmap.recycle();
                ret_bitmap = bitmap;
            }
        }
        return ret_bitmap;
    }

    /**
     * Decodes in two passes: the first reads only the image size, and the second decodes with a
     * sample size chosen from that size. The decoded bitmap can still exceed the limits, so
     * callers follow with scaleBitmap. Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeBitmap(Context context, String filePath, int maxWidth, int maxHeight,
            boolean createMutableBitmap) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // Now we calculate the required inSampleSize
        final int requestHeight = maxHeight;
        final int requestWidth = maxWidth;
        final int original_height = options.outHeight;
        final int original_width = options.outWidth;
        int actualRequestHeight = requestHeight > 0 ? requestHeight : original_height;
        int actualRequestWidth = requestWidth > 0 ? requestWidth : original_width;

        // For example, a 4000x3000 file with limits 1024x1024 has halves of 2000x1500. Both exceed
        // 1024, so the sample size doubles to 2; then 1000 fails the check, so decoding uses 2 and
        // gives about 2000x1500.
        int inSampleSize = 1;
        if (original_height > actualRequestHeight || original_width > actualRequestWidth) {
            final int halfHeight = original_height / 2;
            final int halfWidth = original_width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > actualRequestHeight
                    && (halfWidth / inSampleSize) > actualRequestWidth) {
                inSampleSize *= 2;
            }
        }
        options.inSampleSize = inSampleSize;

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // RGB_565 uses two bytes per pixel instead of four and keeps no alpha, which halves the
        // memory the decode needs.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // A mutable result is needed when the caller draws on the bitmap, as stampPhoto does.
        options.inMutable = createMutableBitmap;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        /* Fix the orientation number if the bitmap is decoded */
        if (bitmap != null) {
            Matrix matrix = null;
            Bitmap ret_bitmap = bitmap;
            try {
                ExifInterface exif = new ExifInterface(filePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
                // The normal, undefined and any unlisted tags return the decoded bitmap as it is.
                // Each other tag sets a matrix that rotates and/or mirrors the image.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        return ret_bitmap;
                    case ExifInterface.ORIENTATION_UNDEFINED:
                        return ret_bitmap;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix = new Matrix();
                        matrix.setRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix = new Matrix();
                        matrix.setRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix = new Matrix();
                        matrix.setRotate(-90);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        matrix = new Matrix();
                        matrix.setScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        matrix = new Matrix();
                        matrix.setRotate(180);
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        matrix = new Matrix();
                        matrix.setRotate(90);
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        matrix = new Matrix();
                        matrix.setRotate(-90);
                        matrix.postScale(-1, 1);
                        break;
                    default:
                        return ret_bitmap;
                }
                try {
                    System.gc();
                    // The transformed copy is made with filtering on. If it runs out of memory,
                    // ret_bitmap stays the unrotated bitmap, and that bitmap is returned.
                    ret_bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    System.gc();
                } catch (OutOfMemoryError ex) {
                    AppLogger.error("ImageUtils",
                            "Out of memory in fixing photo orientation");
                }
                return ret_bitmap;
            } catch (IOException e) {
                AppLogger.error("ImageUtils", "Error fixing photo orientation", e);
            } finally {
                // This runs before either return completes. It frees the unrotated bitmap only
                // when a transformed copy has replaced it, so the bitmap handed back is never the
                // recycled one.
                if (ret_bitmap != bitmap) {
                    AppLogger.debug("ImageUtils", "Free bitmap", null);
                    bitmap.recycle();
                }
            }
        }
        return bitmap;
    }

    /**
     * Maps the app's per-process heap limit, in megabytes, to a maximum image side in pixels, in
     * steps of 16 MB. For example, 64 MB gives 64/16 = 4 and so 1280, 24 MB gives 1 and so 800,
     * and 208 MB or more falls through to the default of 2560.
     */
    public static int maxImageSize(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = am.getMemoryClass();
        int maxSize = 2560;
        switch (memoryClass / 16) {
            case 0:
            case 1:
                maxSize = 800;
                break;
            case 2:
                maxSize = 960;
                break;
            case 3:
                maxSize = 1024;
                break;
            case 4:
                maxSize = 1280;
                break;
            case 5:
            case 6:
            case 7:
                maxSize = 1600;
                break;
            case 8:
            case 9:
            case 10:
                maxSize = 2048;
                break;
            case 11:
            case 12:
                maxSize = 2240;
                break;
        }
        return maxSize;
    }

    public static void resizePhoto(Context context, String filePath, int maxWidth, int maxHeight)
            throws IOException {
        // Returns without changing anything only when both limits are negative. A single negative
        // limit passes on, and the helpers treat it as no limit on that side.
        if (maxWidth < 0 && maxHeight < 0) {
            AppLogger.warn("ImageUtils",
                    "maxWidth or maxHeight pass to resizePhoto is not valid");
            return;
        }
        // Only when both limits are zero is the memory-based size used as a square bound; a single
        // zero stays as no limit on that side.
        if (maxHeight == 0 && maxWidth == 0) {
            maxWidth = maxImageSize(context);
            maxHeight = maxWidth;
        }
        Bitmap bitmap = decodeBitmap(context, filePath, maxWidth, maxHeight, false);
        if (bitmap != null) {
            bitmap = scaleBitmap(bitmap, maxWidth, maxHeight);
            AtomicFile atomicFile = null;
            FileOutputStream fos = null;
            try {
                // AtomicFile keeps a backup of the old file while writing, so the photo is
                // replaced only once a write finishes.
                atomicFile = new AtomicFile(new File(filePath));
                fos = atomicFile.startWrite();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                // Pushes the bytes to the device, closes the file and drops the backup. A failure
                // there is ignored.
                atomicFile.finishWrite(fos);
            } catch (Throwable e) {
                // On any failure, the partial output is discarded and the previous file is
                // restored. The bitmap is then freed and the error is rethrown to the caller.
                if (atomicFile != null && fos != null) {
                    atomicFile.failWrite(fos);
                }
                if (bitmap != null) {
                    bitmap.recycle();
                }
                throw e;
            }
            bitmap.recycle();
        } else {
            AppLogger.warn("ImageUtils",
                    "Fail to decode bitmap from " + filePath);
        }
    }

    /**
     * Decodes the photo as mutable, scales it, draws the text band and overwrites the file as
     * resizePhoto does. Returns false only when memory runs out. A file that cannot be decoded
     * logs a warning and returns true, and other errors are rethrown.
     */
    public static boolean stampPhoto(Context context, String filePath,
            String text, String bottomText, int maxWidth, int maxHeight) throws IOException {
        // When bottomText is given, it is joined to text with one space, so both are drawn on a
        // single line.
        if (bottomText != null) {
            text = text + " " + bottomText;
        }
        int readMaxSize = 0;
        // As in resizePhoto, only both limits at zero bring in the memory-based square bound.
        if (maxHeight == 0 && maxWidth == 0) {
            readMaxSize = maxImageSize(context);
            maxHeight = maxWidth = readMaxSize;
        }
        try {
            System.gc();
            final float scale = context.getResources().getDisplayMetrics().scaledDensity;
            Bitmap bitmap = decodeBitmap(context, filePath, maxWidth, maxHeight, true);
            if (bitmap != null) {
                Bitmap temp_bitmap = bitmap;
                bitmap = scaleBitmap(bitmap, maxWidth, maxHeight);
                FileOutputStream fos = null;
                AtomicFile atomicFile = null;
                try {
                    drawWatermark(bitmap, scale, text);
                    atomicFile = new AtomicFile(new File(filePath));
                    fos = atomicFile.startWrite();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    atomicFile.finishWrite(fos);
                } catch (Throwable e) {
                    if (atomicFile != null && fos != null) {
                        atomicFile.failWrite(fos);
                    }
                    temp_bitmap.recycle();
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    throw e;
                }
                temp_bitmap.recycle();
                bitmap.recycle();
                System.gc();
                return true;
            } else {
                AppLogger.warn("ImageUtils",
                        "Fail to decode bitmap from " + filePath);
            }
        } catch (OutOfMemoryError e) {
            AppLogger.error("ImageUtils",
                    "Out of memory in stamping photo (max width: "
                            + maxWidth + " max height: " + maxHeight + ")");
            BaseApplication.reportException(e);
            return false;
        }
        return true;
    }

    /**
     * Draws white text over a black band near the bottom-left corner of the image. The padding is
     * 12 times scale pixels. The text starts at 40 times scale and shrinks one step at a time
     * until its width plus padding on both sides fits the image, stopping at size 1. For example,
     * at scale 2 on a 600-pixel-wide image the padding is 24, so the text must measure at most 552
     * pixels.
     */
    public static void drawWatermark(Bitmap image, float scale, String text) {
        int cornerPadding = (int) (scale * 12);

        Canvas canvas = new Canvas(image);

        Paint watermarkBackground = new Paint();
        watermarkBackground.setColor(0xFF000000);
        watermarkBackground.setStyle(Paint.Style.FILL);

        Paint watermarkText = new Paint(Paint.ANTI_ALIAS_FLAG);
        watermarkText.setColor(0xFFFFFFFF);
        int initialTextSize = 40;
        int finalTextSize = initialTextSize;

        watermarkText.setTextSize((int) (initialTextSize * scale));
        watermarkText.setTextAlign(Paint.Align.LEFT);

        Rect watermarkBounds = new Rect();
        watermarkText.getTextBounds(text, 0, text.length(), watermarkBounds);

        while (watermarkBounds.width() + cornerPadding * 2 > image.getWidth() && finalTextSize > 1) {
            finalTextSize--;
            watermarkText.setTextSize((int) (finalTextSize * scale));
            watermarkText.getTextBounds(text, 0, text.length(), watermarkBounds);
        }

        // Places the band at x equal to the padding, with its bottom edge twice the padding above
        // the bottom of the image. The band is exactly the text bounds, with no margin around the
        // text.
        watermarkBounds.offsetTo(cornerPadding, image.getHeight() - watermarkBounds.height() - cornerPadding * 2);

        canvas.drawRect(watermarkBounds, watermarkBackground);
        canvas.drawText(text, watermarkBounds.left, watermarkBounds.bottom, watermarkText);
    }
}
