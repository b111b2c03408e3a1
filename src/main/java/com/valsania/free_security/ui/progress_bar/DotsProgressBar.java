/*
 * Draws ten circles in one row across the padded width; setProgress stores a clamped percentage
 * and onDraw turns it into a count of filled circles.
 */
package com.valsania.free_security.ui.progress_bar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots; the share of filled dots follows the progress percentage.
 */
public class DotsProgressBar extends View {
    private static final int DOTS = 10;

    private final Paint filledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Kept within 0..100 by setProgress; it starts at 0, with no dot filled.
     */
    private int progress;

    public DotsProgressBar(Context context) {
        this(context, null);
    }

    public DotsProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotsProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        filledPaint.setColor(Color.WHITE);
        emptyPaint.setColor(0x55FFFFFF);
    }

    /**
     * Sets the percentage (clamped to 0..100) and redraws when it changes.
     */
    public void setProgress(int percent) {
        int p = Math.max(0, Math.min(100, percent));
        // Skipping invalidate for an unchanged value avoids needless redraws: setting 150 twice
        // clamps to 100 the first time and does nothing the second.
        if (p != progress) {
            progress = p;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float step = width / (float) DOTS;
        // Each dot is centred in a cell of width/10, and its radius is a third of the smaller of
        // cell width and height, so dots never touch each other or leave the view.
        float radius = Math.min(step, height) / 3f;
        float cy = getPaddingTop() + height / 2f;
        // Integer division rounds down: 45% fills 4 dots, 99% fills 9, and only 100% fills all 10.
        int filled = progress * DOTS / 100;
        for (int i = 0; i < DOTS; i++) {
            float cx = getPaddingLeft() + step * (i + 0.5f);
            canvas.drawCircle(cx, cy, radius, i < filled ? filledPaint : emptyPaint);
        }
    }
}
