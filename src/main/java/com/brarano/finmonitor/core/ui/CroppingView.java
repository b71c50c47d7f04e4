package com.brarano.finmonitor.core.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.brarano.finmonitor.core.opencv.Point;

import java.util.ArrayList;

/**
 * Shows a photo fitted to the view with the four corners of the receipt on it (top-left, top-right, bottom-right,
 * bottom-left, in the photo's pixels), which the user drags into place.
 */
public class CroppingView extends View {
    private static final int CORNERS = 4;

    /**
     * Four x,y pairs in the photo's pixels, ordered top-left, top-right, bottom-right,
     * bottom-left. screenCorners holds the same points mapped into view coordinates and is
     * refreshed before each draw and each hit test.
     */
    private final float[] corners = new float[CORNERS * 2];
    private final float[] screenCorners = new float[CORNERS * 2];
    private final Matrix imageMatrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float handleRadius;
    private final float touchRadius;
    private Bitmap bitmap;
    private ValueAnimator animator;
    private int draggedCorner = -1;

    public CroppingView(Context context) {
        this(context, null);
    }

    public CroppingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // The touch radius is four times the drawn handle, so a corner can be grabbed without
        // hitting its small dot exactly.
        handleRadius = 8 * density;
        touchRadius = 32 * density;
        shadePaint.setColor(0x88000000);
        shadePaint.setStyle(Paint.Style.FILL);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        TypedValue accent = new TypedValue();
        // The theme accent is used only when it resolves to a plain colour int; any other kind of
        // value falls back to cyan.
        linePaint.setColor(context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT && accent.type <= TypedValue.TYPE_LAST_COLOR_INT
                ? accent.data : Color.CYAN);
        handlePaint.setColor(linePaint.getColor());
        handlePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Shows the photo with the corners; without four of them the whole photo is taken. With animate the corners
     * move from where they were to their new places.
     */
    public void setImageWithPoints(Bitmap bitmap, ArrayList<Point> points, boolean animate) {
        // Animation needs a previous photo, otherwise the corners would fly in from the zeroed
        // array at the origin.
        boolean hadImage = this.bitmap != null;
        this.bitmap = bitmap;
        // Cloned before the running animator is cancelled, so a new animation starts from wherever
        // the corners are midway.
        final float[] from = corners.clone();
        final float[] to = new float[CORNERS * 2];
        if (points != null && points.size() == CORNERS) {
            for (int i = 0; i < CORNERS; i++) {
                to[i * 2] = clamp(points.get(i).x, bitmap.getWidth());
                to[i * 2 + 1] = clamp(points.get(i).y, bitmap.getHeight());
            }
        } else {
            float w = bitmap.getWidth();
            float h = bitmap.getHeight();
            // The whole photo in corner order; for a 400x300 photo this is {0,0, 400,0, 400,300,
            // 0,300}.
            float[] whole = {0, 0, w, 0, w, h, 0, h};
            System.arraycopy(whole, 0, to, 0, to.length);
        }
        // Stops the old animator writing its own targets into corners after the new ones are set.
        if (animator != null) {
            animator.cancel();
        }
        // The new photo may have a different size, so the fit must be recomputed before drawing.
        updateMatrix();
        if (animate && hadImage) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float f = (float) animation.getAnimatedValue();
                    for (int i = 0; i < corners.length; i++) {
                        corners[i] = from[i] + (to[i] - from[i]) * f;
                    }
                    invalidate();
                }
            });
            animator.start();
        } else {
            System.arraycopy(to, 0, corners, 0, corners.length);
            invalidate();
        }
    }

    /** The corners in the photo's pixels: top-left, top-right, bottom-right, bottom-left. */
    public ArrayList<Point> getPoints() {
        ArrayList<Point> points = new ArrayList<>(CORNERS);
        for (int i = 0; i < CORNERS; i++) {
            points.add(new Point(corners[i * 2], corners[i * 2 + 1]));
        }
        return points;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling keeps the animator from invalidating a view that is no longer attached.
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    /** Fits the photo in the view, centred, leaving room for the corner handles. */
    private void updateMatrix() {
        imageMatrix.reset();
        if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
            // Inset by the handle radius so handles sitting on the photo's edge are drawn in full.
            // CENTER keeps the aspect ratio.
            RectF bounds = new RectF(handleRadius, handleRadius, getWidth() - handleRadius, getHeight() - handleRadius);
            imageMatrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), bounds,
                    Matrix.ScaleToFit.CENTER);
        }
        imageMatrix.invert(inverseMatrix);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, imageMatrix, bitmapPaint);
        imageMatrix.mapPoints(screenCorners, corners);

        // shade what will be cut off
        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        imageMatrix.mapRect(image);
        path.reset();
        // With even-odd filling, the area covered by both the photo rectangle and the corner quad
        // stays clear, so only the part outside the quad is shaded.
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(image, Path.Direction.CW);
        path.moveTo(screenCorners[0], screenCorners[1]);
        for (int i = 1; i < CORNERS; i++) {
            path.lineTo(screenCorners[i * 2], screenCorners[i * 2 + 1]);
        }
        path.close();
        canvas.drawPath(path, shadePaint);

        for (int i = 0; i < CORNERS; i++) {
            // Wraps to 0 so the last edge joins bottom-left back to top-left.
            int j = (i + 1) % CORNERS;
            canvas.drawLine(screenCorners[i * 2], screenCorners[i * 2 + 1],
                    screenCorners[j * 2], screenCorners[j * 2 + 1], linePaint);
        }
        // Handles are drawn after the lines so they sit on top.
        for (int i = 0; i < CORNERS; i++) {
            canvas.drawCircle(screenCorners[i * 2], screenCorners[i * 2 + 1], handleRadius, handlePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggedCorner = findCorner(event.getX(), event.getY());
                if (draggedCorner < 0) {
                    // Returning false on a down away from every corner means this view gets no
                    // more events from that gesture.
                    return false;
                }
                // Otherwise the animation would keep overwriting the corner being dragged.
                if (animator != null) {
                    animator.cancel();
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggedCorner >= 0) {
                    float[] point = {event.getX(), event.getY()};
                    // The finger is mapped back into photo pixels and clamped, so a corner never
                    // leaves the photo.
                    inverseMatrix.mapPoints(point);
                    corners[draggedCorner * 2] = clamp(point[0], bitmap.getWidth());
                    corners[draggedCorner * 2 + 1] = clamp(point[1], bitmap.getHeight());
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedCorner = -1;
                return true;
            default:
                return true;
        }
    }

    /** The corner under the touch (the nearest within reach), or -1. */
    private int findCorner(float x, float y) {
        // Recomputed because screenCorners is only refreshed in onDraw, and the matrix or corners
        // may have changed since.
        imageMatrix.mapPoints(screenCorners, corners);
        int nearest = -1;
        // Only corners within the touch radius count. With <=, a tie goes to the later corner.
        float nearestDistance = touchRadius;
        for (int i = 0; i < CORNERS; i++) {
            float distance = (float) Math.hypot(screenCorners[i * 2] - x, screenCorners[i * 2 + 1] - y);
            if (distance <= nearestDistance) {
                nearest = i;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    private static float clamp(float value, int size) {
        // Keeps value in [0, size]; with size 400, -5 becomes 0 and 410 becomes 400.
        return Math.max(0, Math.min(size, value));
    }
}
