/*
 * Image view that records finger strokes into one Path and paints that path over its image in
 * onDraw. onTouchEvent appends to the path only while drawingEnabled is set, and isEmpty reports
 * whether the path holds anything. save renders the view, strokes included, into a bitmap and
 * writes it as PNG.
 */
package com.belroren.mcommons.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An image view that shows a signature and, with {@link #drawingEnabled}, lets the user draw one with a
 * finger. The drawing is written to a PNG file with {@link #save(File)}.
 */
public class DrawPreview extends AppCompatImageView {

    /** When true, touches draw strokes; otherwise the view only shows its image (and takes clicks). */
    public boolean drawingEnabled;

    public final Path path = new Path();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DrawPreview(Context context) {
        this(context, null);
    }

    public DrawPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // 4 dp in pixels, e.g. 8 px at density 2.
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!drawingEnabled) {
            // Normal image-view handling, such as clicks, applies when drawing is off.
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the gesture while a stroke is drawn.
                getParent().requestDisallowInterceptTouchEvent(true);
                path.moveTo(x, y);
                // a tap leaves a dot
                path.lineTo(x + 0.1f, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Points batched between move events are added first, in order, so fast strokes
                // keep their shape instead of becoming straight chords.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                path.lineTo(x, y);
                break;
            default:
                break;
        }
        invalidate();
        // Every event is consumed, including ACTION_DOWN, which is what makes the rest of the
        // gesture arrive here.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    /** True when nothing has been drawn. */
    public boolean isEmpty() {
        // A tap already adds a short segment, so after any touch while drawing this returns false.
        return path.isEmpty();
    }

    /** Writes what the view shows (image and strokes) on white to a PNG file. */
    public void save(File file) throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // The bitmap takes the view's current size; before layout that size is zero and
        // createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White goes down first, so areas the image and strokes leave transparent come out white
        // in the PNG.
        canvas.drawColor(Color.WHITE);
        draw(canvas);
        FileOutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality 100 is ignored; a false return becomes an
            // IOException.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Cannot write " + file);
            }
        } finally {
            // The stream is closed and the bitmap freed whether or not the write succeeded.
            out.close();
            bitmap.recycle();
        }
    }
}
