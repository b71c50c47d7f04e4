/*
 * Draws an animated ring chart of fractional sectors and reports taps on them. setData stores the
 * input; the sectors are built either at once or, when animated, by a runnable that the next
 * onDraw posts, which then starts the sweep animation. onDraw scales every sector's angles by the
 * animation's progress, fills the ring arcs, places a label outside each one and draws dividers
 * between them. A touch on the ring marks the sector under it as selected, and a later click
 * passes that sector's index to the listener.
 */
package com.brarano.finmonitor.core.ui.chart;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.brarano.finmonitor.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.ArcPathUtils;
import unnamed.DimensionUtils;
import unnamed.EaseInterpolator;
import unnamed.EntityUtils;
import unnamed.GestureDispatcher;
import unnamed.SectorData;

public class CircleDiagramView extends View implements ValueAnimator.AnimatorUpdateListener, View.OnClickListener {
    /**
     * Input as last passed to setData; buildSectors derives sectors from it.
     */
    final ArrayList<SectorData> items = new ArrayList<>();
    /**
     * Built sectors with cumulative start angles in degrees; their order matches items and gives
     * the index reported to the click listener.
     */
    final ArrayList<Sector> sectors = new ArrayList<>();
    ValueAnimator animator;
    /**
     * Sector under the current touch, drawn at 70% alpha; cleared when the press ends or the click
     * is delivered.
     */
    Sector selectedSector;
    boolean animated;
    /**
     * Set in onMeasure; radius is the outer edge of the ring, and the inner edge is 62% of it.
     */
    int centerX, centerY, radius;
    private Paint fillPaint, textPaint, dividerPaint;
    private RectF bounds;
    private PointF center;
    private int labelOffset;
    private GestureDispatcher gestureDetector;
    private OnSectorClickListener sectorClickListener;
    /**
     * While true, the next onDraw draws nothing and posts buildSectors instead.
     */
    private boolean needsRebuild = true;
    /**
     * Reused as the x, y output of pointOnCircle for every label and divider.
     */
    private final float[] tmpPoint = new float[2];
    private final Path path = new Path();

    public CircleDiagramView(Context context) {
        this(context, null);
    }

    public CircleDiagramView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleDiagramView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClickable(true);
        // Registers through super because this class's own setOnClickListener ignores its
        // argument.
        super.setOnClickListener(this);

        if (isInEditMode()) {
            return;
        }

        float textSize;
        // Index 0 is the label distance outside the ring (default 24dp) and index 1 the label text
        // size.
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.CircleDiagramView, defStyle, 0);
        if (array != null) {
            labelOffset = array.getDimensionPixelSize(0, DimensionUtils.dpToPx(24));
            textSize = array.getDimension(1, getResources().getDimension(R.dimen.text_size_normal));
            array.recycle();
        } else {
            labelOffset = DimensionUtils.dpToPx(24);
            textSize = getResources().getDimension(R.dimen.text_size_normal);
        }

        this.bounds = new RectF();
        this.center = new PointF();
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.dividerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.dividerPaint.setStrokeWidth(DimensionUtils.dpToPx(2));
        // Dividers take the window background colour, so they show as gaps between sectors.
        this.dividerPaint.setColor(EntityUtils.resolveThemeColor(getContext(), android.R.attr.windowBackground));
        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint.setTextSize(textSize);

        // Runs from 0 to 36000; onDraw divides by 100 to get 0 to 360 degrees of revealed ring.
        this.animator = ValueAnimator.ofFloat(0.0f, 360 * 100);
        this.animator.setInterpolator(new EaseInterpolator());
        this.animator.setDuration(600);
        this.animator.addUpdateListener(this);
        this.animator.setStartDelay(200);

        this.gestureDetector = new GestureDispatcher(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent ev) {
                float x = ev.getX();
                float y = ev.getY();
                // Distance from the centre; with radius 100, touches between 62 and 100 px count.
                float dis = (float) Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2));
                // only touches on the ring itself select a sector
                if (dis <= radius && dis >= radius * 0.62f) {
                    // atan only spans -90 to 90 degrees, so the left half gets 180 added and
                    // negative results on the right get 360, giving a full 0 to 360 range.
                    float angle = (float) (Math.atan((y - centerY) / (x - centerX)) * 180 / Math.PI);
                    if (x < centerX) {
                        angle += 180;
                    } else if (angle < 0) {
                        angle += 360;
                    }

                    // Shifts by 180 degrees to match the -180 offset onDraw applies to start
                    // angles, e.g. a touch straight right of centre (0) becomes 180.
                    angle += angle > 180 ? -180 : 180;

                    for (Sector sector : sectors) {
                        // Strict comparisons, so a touch exactly on a sector boundary selects
                        // nothing.
                        if (angle > sector.startAngle && angle < sector.startAngle + sector.sweepAngle) {
                            selectedSector = sector;
                            invalidate();
                            break;
                        }
                    }
                }
                return super.onDown(ev);
            }

        });
    }

    public void setAnimationStartDelay(int delay) {
        animator.setStartDelay(delay);
    }

    /**
     * With animated true, the rebuild waits for the next onDraw and then plays the sweep;
     * otherwise sectors are rebuilt and drawn at once.
     */
    public void setData(List<SectorData> sectors, boolean animated) {
        this.items.clear();
        this.items.addAll(sectors);

        this.animated = animated;
        if (this.animated) {
            needsRebuild = true;
            invalidate();
        } else {
            needsRebuild = false;
            buildSectors.run();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The dispatcher sees every event for hit-testing, while super still handles press state
        // and clicks.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public void setPressed(boolean pressed) {
        // Clears the highlight when the view stops being pressed.
        if (!pressed && selectedSector != null) {
            selectedSector = null;
            invalidate();
        }
        super.setPressed(pressed);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passes the width spec for both dimensions, so the view is measured square.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);

        final int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();

        centerX = getPaddingLeft() + width / 2;
        centerY = getPaddingTop() + width / 2;
        // The ring uses 70% of the half-width, leaving a margin for the labels outside it; e.g.
        // width 400 gives radius 140.
        radius = (int) ((width / 2.0f) * 0.7f);

        bounds.left = centerX - radius;
        bounds.top = centerY - radius;
        bounds.right = centerX + radius;
        bounds.bottom = centerY + radius;
        center.set(centerX, centerY);
    }

    private final Runnable buildSectors = new Runnable() {
        @Override
        public void run() {
            // An empty list leaves the previous sectors in place and starts no animation.
            if (!items.isEmpty()) {
                sectors.clear();

                float start = 0.0f;

                for (SectorData item : items) {
                    // Each call returns its sweep, so start accumulates; fractions 0.25 then 0.5
                    // give sectors starting at 0 and 90 degrees.
                    start += addSector(item.label, start, item.fraction, item.valueText, item.color);
                }

                if (animated) {
                    animator.start();
                } else {
                    invalidate();
                }
            }
        }

        private float addSector(String text, float start, float fraction, String fractionText, int color) {
            // Fractions are used as parts of the full circle without normalising, so their sum
            // decides how much of the ring is covered.
            final float sweep = 360.0f * fraction;
            sectors.add(new Sector(text, start, sweep, color, fraction, fractionText));
            return sweep;
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        if (needsRebuild) {
            needsRebuild = false;

            // Removing first keeps at most one build pending if several frames draw before it
            // runs.
            removeCallbacks(buildSectors);
            post(buildSectors);
        } else {
            final int count = sectors.size();
            if (count > 0) {
                // When the animator is not started this is 360, so fc is 1 and sectors draw at
                // full size.
                float factor = animator.isStarted() ? ((Float) animator.getAnimatedValue()) / 100 : 360;
                float maxAngle = 360;

                // fc scales both start and sweep, so the whole ring unfolds from angle zero; an
                // animated value of 18000 gives fc 0.5, halving every start and sweep.
                float fc = factor / maxAngle;

                for (int i = 0; i < count; i++) {
                    Sector sector = sectors.get(i);

                    fillPaint.setColor(sector == selectedSector ? DimensionUtils.withAlpha(sector.color, 0.7f) : sector.color);

                    float start = (sector.startAngle - 180) * fc + 0;
                    float sweep = sector.sweepAngle * fc;

                    path.reset();
                    // Fills the band from 62% of the radius out to the radius.
                    ArcPathUtils.buildArcDegrees(center, radius * 0.62f, radius, start, sweep, 8, false, path);

                    canvas.drawPath(path, fillPaint);

                    // draw text labels
                    float centerAngle = 90.0f;
                    float shift = 0.0f;

                    // Labels of slivers under 5% are nudged 2 degrees to one side or the other,
                    // depending on their mid-angle.
                    if (sector.fraction < 0.05) {
                        shift = (start + sweep / 2 - centerAngle) > -180 ? -2 : 2;
                    }

                    // The label sits labelOffset beyond the ring at the sector's mid-angle;
                    // subtracting 90 converts the arc angle to pointOnCircle's convention.
                    pointOnCircle(radius + labelOffset, centerX, centerY, start + sweep / 2 - centerAngle + shift, tmpPoint);

                    textPaint.setColor(sector.color);
                    // Labels fade in along with the sweep.
                    textPaint.setAlpha((int) (255 * fc));
                    textPaint.setTextAlign(Paint.Align.CENTER);

                    // Without a label, the value text is shown, but only for sectors above 5%.
                    if (TextUtils.isEmpty(sector.label)) {
                        if (sector.fraction > 0.05) {
                            canvas.drawText(sector.valueText, tmpPoint[0], tmpPoint[1], textPaint);
                        }
                    } else {
                        canvas.drawText(sector.label, tmpPoint[0], tmpPoint[1], textPaint);
                    }
                }

                // A single sector gets no divider.
                if (count > 1) {
                    for (int i = 0; i < count; i++) {
                        Sector sector = sectors.get(i);
                        // Same angle conversion as the labels, taken at each sector's start edge.
                        float angle = ((sector.startAngle - 180) * fc + 0) - 90;

                        pointOnCircle(radius, centerX, centerY, angle, tmpPoint);

                        canvas.drawLine(centerX, centerY, tmpPoint[0], tmpPoint[1], dividerPaint);
                    }
                }
            }
        }
    }

    /**
     * Angle 0 points straight down from the centre and 90 to the left, e.g. a = 90 gives (cx - r,
     * cy).
     */
    private static void pointOnCircle(final float r, final float cx, final float cy, final float a, final float[] result) {
        double angleInRadians = (a * Math.PI) / 180.0;
        result[0] = (float) (cx - (Math.sin(angleInRadians) * r));
        result[1] = (float) (cy + (Math.cos(angleInRadians) * r));
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        // Each animation step redraws, which is how onDraw picks up the new progress.
        invalidate();
    }

    public void setOnSectorClickListener(OnSectorClickListener onSectorClickListener) {
        this.sectorClickListener = onSectorClickListener;
    }

    @Override
    public void onClick(View v) {
        // Selection is cleared before the callback; nothing is reported if the sector is no longer
        // in sectors after a rebuild.
        if (sectorClickListener != null && selectedSector != null) {
            int sectorIndex = sectors.indexOf(selectedSector);
            selectedSector = null;
            invalidate();

            if (sectorIndex != -1) {
                sectorClickListener.onSectorClick(sectorIndex);
            }
        }
    }

    /**
     * Outside click listeners are discarded; taps are reported only through OnSectorClickListener.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
    }

    public interface OnSectorClickListener {
        void onSectorClick(int sector);
    }

    /**
     * Sector geometry in degrees, plus the text and colour its label is drawn with.
     */
    static class Sector {
        final float startAngle;
        final float sweepAngle;
        final int color;
        final String label;
        final double fraction;
        final String valueText;

        Sector(String label, float startAngle, float sweepAngle, int color, double fraction, String valueText) {
            this.label = label;
            this.startAngle = startAngle;
            this.sweepAngle = sweepAngle;
            this.color = color;
            this.fraction = fraction;
            this.valueText = valueText;
        }
    }
}
