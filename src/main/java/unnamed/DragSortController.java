package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.brarano.finmonitor.core.ui.sortlistview.DragSortListView;

/**
 * Starts, moves and drops the drags of a DragSortListView from touches on a row's drag handle, and draws the
 * floating row on the given background colour.
 */
public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {
    /** Start a drag as soon as the handle is touched. */
    private static final int ON_DOWN = 0;

    private final DragSortListView listView;
    private final int touchSlop;
    private final Rect handleRect = new Rect();
    private int dragHandleId;
    private boolean sortEnabled = true;
    private int dragInitMode = ON_DOWN;
    /**
     * Painted behind the dragged row, so a transparent row still shows a solid image.
     */
    private int backgroundColor;

    private int pendingPosition = DragSortListView.INVALID_POSITION;
    private float downY;

    /**
     * The touch slop is read once, in pixels scaled for this screen.
     */
    public DragSortController(DragSortListView listView) {
        this.listView = listView;
        touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    public void setDragHandleId(int dragHandleId) {
        this.dragHandleId = dragHandleId;
    }

    /**
     * This controller only sorts: rows cannot be removed by dragging them away.
     */
    public void setRemoveEnabled(boolean removeEnabled) {
        if (removeEnabled) {
            throw new UnsupportedOperationException("Removing rows is not supported");
        }
    }

    public void setSortEnabled(boolean sortEnabled) {
        this.sortEnabled = sortEnabled;
    }

    /**
     * ON_DOWN starts a drag when the handle is touched; any other mode once the finger has moved off it.
     */
    public void setDragInitMode(int dragInitMode) {
        this.dragInitMode = dragInitMode;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // A drag pending from a previous gesture is dropped on every new touch.
                pendingPosition = DragSortListView.INVALID_POSITION;
                int position = handlePositionAt((int) event.getX(), (int) event.getY());
                if (position == DragSortListView.INVALID_POSITION) {
                    // Returning false lets the list handle the touch itself (scroll, click).
                    return false;
                }
                if (dragInitMode == ON_DOWN) {
                    return listView.startDrag(position, event.getY());
                }
                // Delayed mode: remember where the finger went down and still let the list see the
                // touch.
                pendingPosition = position;
                downY = event.getY();
                return false;
            }
            case MotionEvent.ACTION_MOVE:
                if (listView.isDragging()) {
                    listView.moveDrag(event.getY());
                    return true;
                }
                // Only vertical movement beyond the slop starts a delayed drag.
                if (pendingPosition != DragSortListView.INVALID_POSITION && Math.abs(event.getY() - downY) > touchSlop) {
                    int position = pendingPosition;
                    pendingPosition = DragSortListView.INVALID_POSITION;
                    // The drag starts at the original touch point, then jumps to where the finger
                    // is now.
                    if (listView.startDrag(position, downY)) {
                        listView.moveDrag(event.getY());
                        return true;
                    }
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pendingPosition = DragSortListView.INVALID_POSITION;
                if (listView.isDragging()) {
                    // Only ACTION_UP drops the row in place; a cancel passes false.
                    listView.stopDrag(event.getActionMasked() == MotionEvent.ACTION_UP);
                    return true;
                }
                return false;
            default:
                // While dragging, all other events (for example a second finger) are consumed.
                return listView.isDragging();
        }
    }

    /**
     * Returns INVALID_POSITION unless sorting is on and (x, y) falls on the handle of a visible
     * row.
     */
    private int handlePositionAt(int x, int y) {
        if (!sortEnabled) {
            return DragSortListView.INVALID_POSITION;
        }
        int position = listView.pointToPosition(x, y);
        if (position == DragSortListView.INVALID_POSITION) {
            return position;
        }
        // Child views are indexed from the first visible row, not from the adapter start.
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        // A dragHandleId of 0 makes the whole row the handle.
        View handle = row != null && dragHandleId != 0 ? row.findViewById(dragHandleId) : row;
        if (handle == null) {
            return DragSortListView.INVALID_POSITION;
        }
        handle.getDrawingRect(handleRect);
        // The handle's rectangle is moved into list coordinates; x and y are compared as list
        // coordinates, so this listener belongs on the list itself.
        listView.offsetDescendantRectToMyCoords(handle, handleRect);
        return handleRect.contains(x, y) ? position : DragSortListView.INVALID_POSITION;
    }

    @Override
    public Bitmap createFloatImage(View row) {
        // At least 1×1, because createBitmap rejects a zero width or height, as a row not laid out
        // yet would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, row.getWidth()), Math.max(1, row.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The background goes first; the row is drawn over it.
        canvas.drawColor(backgroundColor);
        row.draw(canvas);
        return bitmap;
    }
}
