/*
 * CardView that paints status decorations over its children in dispatchDraw and reserves space for
 * them by growing the content padding. The setters keep three invariants. Left padding always
 * includes barWidth. Right padding includes iconSize + gap exactly while an icon is set. Bottom
 * padding includes one label line + gap exactly while a label is set.
 */
package com.belroren.mcommons.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * The card of a list row with a status: a bar in the status colour along its left edge, and
 * optionally a status icon in the top right corner and a status label (in the status colour) in the
 * bottom right corner. Room for them is kept free of the card's content.
 */
public class BaseCardView extends CardView {
    public final Paint statusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int barWidth;
    public final int iconSize;
    public final int gap;
    /**
     * Zero means no bar is drawn, so a fully transparent colour also hides the bar.
     */
    public int statusColor;
    public Drawable statusIcon;
    public String statusLabel;

    public BaseCardView(Context context) {
        this(context, null);
    }

    public BaseCardView(Context context, AttributeSet attrs) {
        // Takes the default style attribute CardView itself uses.
        this(context, attrs, android.support.v7.cardview.R.attr.cardViewStyle);
    }

    public BaseCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Pixel sizes fixed at construction, e.g. at density 2: bar 12, icon 48, gap 8.
        barWidth = dp(6);
        iconSize = dp(24);
        gap = dp(4);
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // Right alignment makes the x given to drawText the label's right edge.
        labelPaint.setTextAlign(Paint.Align.RIGHT);
        // The bar's width is added once to the left content padding so children start to its
        // right.
        setContentPadding(getContentPaddingLeft() + barWidth, getContentPaddingTop(),
                getContentPaddingRight(), getContentPaddingBottom());
        setWillNotDraw(false);
    }

    public void setStatusColor(int color) {
        statusColor = color;
        statusPaint.setColor(color);
        labelPaint.setColor(color);
        invalidate();
    }

    public void setStatusColorResource(int colorResId) {
        setStatusColor(ContextCompat.getColor(getContext(), colorResId));
    }

    public void setCardBackgroundColorResource(int colorResId) {
        setCardBackgroundColor(ContextCompat.getColor(getContext(), colorResId));
    }

    /** The icon in the top right corner; 0 for none. */
    public void setStatusIcon(int drawableResId) {
        Drawable icon = drawableResId != 0 ? AppCompatResources.getDrawable(getContext(), drawableResId) : null;
        // Padding changes only when an icon appears or disappears; swapping one icon for another
        // keeps it. E.g. with iconSize 48 and gap 8, adding an icon adds 56 to the right padding
        // and removing it takes 56 away.
        if ((icon == null) != (statusIcon == null)) {
            int room = iconSize + gap;
            setContentPadding(getContentPaddingLeft(), getContentPaddingTop(),
                    getContentPaddingRight() + (icon != null ? room : -room), getContentPaddingBottom());
        }
        statusIcon = icon;
        invalidate();
    }

    /** The label in the bottom right corner; 0 for none. */
    public void setStatusLabel(int stringResId) {
        String label = stringResId != 0 ? getContext().getString(stringResId) : null;
        if ((label == null) != (statusLabel == null)) {
            // The room is one line of label text rounded up, plus gap, e.g. a font spacing of 28.1
            // px and gap 8 give 37; it is added or removed like the icon's.
            int room = (int) Math.ceil(labelPaint.getFontSpacing()) + gap;
            setContentPadding(getContentPaddingLeft(), getContentPaddingTop(),
                    getContentPaddingRight(), getContentPaddingBottom() + (label != null ? room : -room));
        }
        statusLabel = label;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the bar, icon and label sit on top of them.
        super.dispatchDraw(canvas);
        // The card's inner edges: the padding less the content padding (the shadow insets).
        int innerLeft = getPaddingLeft() - getContentPaddingLeft();
        int innerTop = getPaddingTop() - getContentPaddingTop();
        // E.g. width 400, padding right 30 and content padding right 20 leave a 10 px shadow
        // inset, so innerRight is 390.
        int innerRight = getWidth() - (getPaddingRight() - getContentPaddingRight());
        int innerBottom = getHeight() - (getPaddingBottom() - getContentPaddingBottom());
        if (statusColor != 0) {
            canvas.drawRect(innerLeft, innerTop, innerLeft + barWidth, innerBottom, statusPaint);
        }
        if (statusIcon != null) {
            // The icon is an iconSize square set gap in from the inner top and right edges.
            statusIcon.setBounds(innerRight - gap - iconSize, innerTop + gap, innerRight - gap, innerTop + gap + iconSize);
            statusIcon.draw(canvas);
        }
        if (statusLabel != null) {
            // The baseline is raised by the descent, so letters with descenders still end gap
            // above the inner bottom.
            canvas.drawText(statusLabel, innerRight - gap, innerBottom - gap - labelPaint.descent(), labelPaint);
        }
    }

    public int dp(int value) {
        // Rounds to the nearest pixel, e.g. 6 dp at density 1.5 gives 9.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
