package com.brarano.finmonitor.core.ui.material;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import unnamed.DimensionUtils;

/**
 * A flat horizontal progress bar (0..100) in one colour over a pale track of the same colour.
 */
public class ProgressBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int progress;

    public ProgressBar(Context context) {
        this(context, null);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Goes through the override below, so the default grey sets both paints; the view itself
        // never gets a background drawable.
        setBackgroundColor(Color.GRAY);
    }

    public void setProgress(int progress) {
        // Clamped to 0..100, so 150 shows full and -5 shows empty.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Sets the bar colour; the track is drawn in the same colour, made pale.
     */
    @Override
    public void setBackgroundColor(int color) {
        progressPaint.setColor(color);
        trackPaint.setColor(DimensionUtils.withAlpha(color, 0.25f));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for a 4dp bar plus vertical padding; an exact or smaller parent limit wins through
        // resolveSize.
        int height = resolveSize(DimensionUtils.dpToPx(4) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // Half the height rounds the ends into semicircles.
        float radius = (bottom - top) / 2f;
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, trackPaint);
        // Skipped at 0, where the bar would have no width.
        if (progress > 0) {
            // Fills the progress share of the content width: with 200px and progress 30, right is
            // left + 60. rect is set again on every draw, so changing it here is safe.
            rect.right = left + (right - left) * progress / 100f;
            canvas.drawRoundRect(rect, radius, radius, progressPaint);
        }
    }
}
