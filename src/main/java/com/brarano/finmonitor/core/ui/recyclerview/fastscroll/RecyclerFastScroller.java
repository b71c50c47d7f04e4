package com.brarano.finmonitor.core.ui.recyclerview.fastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import unnamed.DimensionUtils;
import unnamed.EntityUtils;

import com.brarano.finmonitor.R;

/**
 * A thin bar beside a RecyclerView with a thumb that follows the list's scroll position and can be
 * dragged to scroll the list quickly; it shows while the list scrolls and fades out when it stops.
 */
public class RecyclerFastScroller extends View {
    /**
     * Milliseconds the bar stays fully shown after the last scroll or drag.
     */
    private static final int HIDE_DELAY = 1500;

    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF thumb = new RectF();
    private final int thumbWidth;
    private final int minThumbHeight;
    private RecyclerView recyclerView;
    private boolean dragging;
    private float dragOffset;

    /**
     * Posted after each show. A drag in progress keeps the bar up, and releasing the drag posts
     * this again.
     */
    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            if (!dragging) {
                animate().alpha(0f).setDuration(200);
            }
        }
    };

    public RecyclerFastScroller(Context context) {
        this(context, null);
    }

    public RecyclerFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbWidth = DimensionUtils.dpToPx(4);
        minThumbHeight = DimensionUtils.dpToPx(48);
        thumbPaint.setColor(isInEditMode() ? 0xff888888 : EntityUtils.resolveThemeColor(context, R.attr.colorAccent));
        // Starts invisible until the list first scrolls.
        setAlpha(0f);
    }

    public void attachTo(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Only vertical scrolling brings the bar up; any scroll still redraws the thumb.
                if (dy != 0) {
                    show();
                }
                invalidate();
            }
        });
    }

    private void show() {
        // Drops an earlier pending hide and any running fade, so the bar stays opaque for a full
        // HIDE_DELAY from now.
        removeCallbacks(hide);
        animate().cancel();
        setAlpha(1f);
        postDelayed(hide, HIDE_DELAY);
    }

    private boolean updateThumb() {
        if (recyclerView == null) {
            return false;
        }
        int range = recyclerView.computeVerticalScrollRange();
        int extent = recyclerView.computeVerticalScrollExtent();
        int offset = recyclerView.computeVerticalScrollOffset();
        // There is no thumb when there is no list, the content fits on screen, or the list has no
        // height yet; this also keeps range - extent above zero below.
        if (range <= extent || extent <= 0) {
            return false;
        }
        int track = getHeight() - getPaddingTop() - getPaddingBottom();
        // Thumb length follows the visible share but never drops under 48dp. Example: track 1000,
        // extent 500 and range 2000 give 250; offset 750 of 1500 puts its top 375 below the
        // padding.
        float height = Math.max(minThumbHeight, track * (float) extent / range);
        float top = getPaddingTop() + (track - height) * offset / (float) (range - extent);
        thumb.set(getWidth() - getPaddingRight() - thumbWidth, top, getWidth() - getPaddingRight(), top + height);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (updateThumb()) {
            canvas.drawRoundRect(thumb, thumbWidth / 2f, thumbWidth / 2f, thumbPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touches are taken only while the bar shows and only within the thumb's vertical
                // span; everything else goes to the views below.
                if (getAlpha() == 0f || !updateThumb() || event.getY() < thumb.top || event.getY() > thumb.bottom) {
                    return false;
                }
                dragging = true;
                // Keeps where in the thumb it was grabbed, so the thumb doesn't jump to the
                // finger.
                dragOffset = event.getY() - thumb.top;
                // Stops the parent, such as the list, from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                show();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging && updateThumb()) {
                    int range = recyclerView.computeVerticalScrollRange();
                    int extent = recyclerView.computeVerticalScrollExtent();
                    float track = getHeight() - getPaddingTop() - getPaddingBottom() - thumb.height();
                    // Maps the thumb's top within the free track to a scroll offset, clamped so
                    // that dragging past either end stops at the top or bottom.
                    float fraction = Math.max(0f, Math.min(1f, (event.getY() - dragOffset - getPaddingTop()) / track));
                    int target = Math.round(fraction * (range - extent));
                    // scrollBy takes a delta, so the current offset is subtracted from the target.
                    recyclerView.scrollBy(0, target - recyclerView.computeVerticalScrollOffset());
                    show();
                }
                // Moves that didn't start on the thumb aren't consumed.
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    postDelayed(hide, HIDE_DELAY);
                    return true;
                }
                return false;
        }
        return false;
    }
}
