package com.brarano.finmonitor.core.ui.sortlistview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose rows can be dragged to a new place: a floating image of the row follows the finger and the drop
 * listener is told the row's old and new position.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    /**
     * Makes the floating image of a dragged row.
     */
    public interface FloatViewManager {
        /**
         * The list takes ownership of the bitmap and recycles it when the drag ends.
         */
        Bitmap createFloatImage(View row);
    }

    private DropListener dropListener;
    private FloatViewManager floatViewManager;
    private boolean dragEnabled;

    private Bitmap floatImage;
    private View draggedRow;
    /**
     * INVALID_POSITION while no drag is in progress.
     */
    private int dragFrom = INVALID_POSITION;
    private float floatTop;
    private float touchOffset;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    public void setFloatViewManager(FloatViewManager floatViewManager) {
        this.floatViewManager = floatViewManager;
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
        if (!dragEnabled) {
            stopDrag(false);
        }
    }

    public boolean isDragging() {
        return dragFrom != INVALID_POSITION;
    }

    /**
     * Lifts the row at the adapter position, touched at y (in list coordinates).
     */
    public boolean startDrag(int position, float y) {
        if (!dragEnabled || floatViewManager == null || isDragging()) {
            return false;
        }
        // Only a row on screen can be lifted; children are indexed from the first visible
        // position.
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) {
            return false;
        }
        floatImage = floatViewManager.createFloatImage(row);
        draggedRow = row;
        // The real row stays in place but invisible, so the floating image looks like the row
        // itself.
        draggedRow.setAlpha(0f);
        dragFrom = position;
        // Keeps where the row was grabbed, so it doesn't jump under the finger.
        touchOffset = y - row.getTop();
        floatTop = row.getTop();
        invalidate();
        return true;
    }

    /**
     * Moves the floating row with the finger at y.
     */
    public void moveDrag(float y) {
        if (!isDragging()) {
            return;
        }
        // Keeps the image within the list's height.
        floatTop = Math.max(0, Math.min(y - touchOffset, getHeight() - floatImage.getHeight()));
        invalidate();
    }

    /**
     * Puts the row down; when drop, at the row under the floating image's middle.
     */
    public void stopDrag(boolean drop) {
        if (!isDragging()) {
            return;
        }
        int from = dragFrom;
        // The target is worked out before the drag state is cleared.
        int to = positionAt(floatTop + floatImage.getHeight() / 2f);
        draggedRow.setAlpha(1f);
        draggedRow = null;
        floatImage.recycle();
        floatImage = null;
        dragFrom = INVALID_POSITION;
        invalidate();
        // The listener runs after the state is cleared, so it may change the adapter or start a
        // new drag. A drop onto the same row, or into an empty list, isn't reported.
        if (drop && dropListener != null && to != INVALID_POSITION && to != from) {
            dropListener.drop(from, to);
        }
    }

    private int positionAt(float y) {
        int count = getCount();
        if (count == 0) {
            return INVALID_POSITION;
        }
        // Probes the middle of the width; between rows or below the last row this gives
        // INVALID_POSITION.
        int position = pointToPosition(getWidth() / 2, (int) y);
        if (position != INVALID_POSITION) {
            return position;
        }
        View first = getChildAt(0);
        // Above the first child it snaps to the first visible row, otherwise to the last visible
        // one.
        if (first != null && y < first.getTop()) {
            return getFirstVisiblePosition();
        }
        return Math.min(count - 1, getLastVisiblePosition());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children, so it floats above them.
        if (floatImage != null) {
            canvas.drawBitmap(floatImage, 0, floatTop, null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Restores the hidden row and frees the bitmap without reporting a drop.
        stopDrag(false);
        super.onDetachedFromWindow();
    }
}
