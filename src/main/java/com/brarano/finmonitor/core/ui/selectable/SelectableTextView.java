package com.brarano.finmonitor.core.ui.selectable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A text view holding one selected range, which the user sets by dragging its two cursors or by drawing a new one.
 */
public class SelectableTextView extends TextView {

    /**
     * Told of touches on the text: press, tap (up without moving), release, and each change of the
     * range with both cursors' positions in view pixels.
     */
    public interface OnCursorStateChangedListener {
        void onCursorPressed(View view);

        void onCursorTap(View view);

        void onCursorReleased(View view);

        void onCursorStateChanged(View view, int x1, int y1, int x2, int y2);
    }

    public static class CursorSelection {
        private int start;
        private int end;

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }
    }

    private static final int NONE = 0;
    private static final int START = 1;
    private static final int END = 2;

    /**
     * start <= end, both within 0..text length; equal means nothing is selected.
     */
    private final CursorSelection selection = new CursorSelection();
    private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float cursorRadius;
    private BackgroundColorSpan selectionSpan;
    /**
     * Alpha is replaced with 0x66 when the span is made, so only the RGB part matters here.
     */
    private int selectionColor = 0x6633b5e5;
    private OnCursorStateChangedListener listener;
    private int dragged = NONE;
    private int anchor;
    private boolean moved;

    public SelectableTextView(Context context) {
        this(context, null);
    }

    public SelectableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Cursor dot radius: 6dp in pixels.
        cursorRadius = 6 * getResources().getDisplayMetrics().density;
        cursorPaint.setColor(0xff33b5e5);
    }

    public void setDefaultSelectionColor(int color) {
        selectionColor = color;
        cursorPaint.setColor(color);
        applySelection();
    }

    public void setOnCursorStateChangedListener(OnCursorStateChangedListener listener) {
        this.listener = listener;
    }

    public CursorSelection getCursorSelection() {
        return selection;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Always spannable, so applySelection can set its highlight span; any requested buffer
        // type is ignored.
        super.setText(text, BufferType.SPANNABLE);
        // The old span belonged to the previous text.
        selectionSpan = null;
        // TextView's constructor calls setText before this class's fields are set, when selection
        // is still null.
        if (selection != null) {
            // Keeps the range inside a shorter new text.
            selection.start = Math.min(selection.start, length());
            selection.end = Math.min(selection.end, length());
            applySelection();
        }
    }

    public void selectRange(int start, int end) {
        int length = length();
        // Ordered and clamped: selectRange(9, 3) on a 5-char text selects 3..5.
        selection.start = Math.max(0, Math.min(Math.min(start, end), length));
        selection.end = Math.max(0, Math.min(Math.max(start, end), length));
        applySelection();
    }

    private void applySelection() {
        if (!(getText() instanceof Spannable)) {
            return;
        }
        Spannable text = (Spannable) getText();
        if (selectionSpan != null) {
            text.removeSpan(selectionSpan);
        }
        // A fresh span each time, so a colour change shows; an empty range gets no span.
        selectionSpan = new BackgroundColorSpan(adjustAlpha(selectionColor));
        if (selection.end > selection.start) {
            text.setSpan(selectionSpan, selection.start, selection.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        invalidate();
    }

    private static int adjustAlpha(int color) {
        // Keeps the RGB and sets alpha to 0x66 (40%), so the text shows through.
        return (color & 0x00ffffff) | 0x66000000;
    }

    private float cursorX(int offset) {
        Layout layout = getLayout();
        // Position in view pixels, adjusted for padding and scroll; 0 before layout.
        return layout == null ? 0 : layout.getPrimaryHorizontal(offset) + getTotalPaddingLeft() - getScrollX();
    }

    private float cursorY(int offset) {
        Layout layout = getLayout();
        // The cursor sits at the bottom of the offset's line.
        return layout == null ? 0 : layout.getLineBottom(layout.getLineForOffset(offset)) + getTotalPaddingTop() - getScrollY();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getLayout() != null && selection.end > selection.start) {
            canvas.drawCircle(cursorX(selection.start), cursorY(selection.start), cursorRadius, cursorPaint);
            canvas.drawCircle(cursorX(selection.end), cursorY(selection.end), cursorRadius, cursorPaint);
        }
    }

    private int offsetAt(float x, float y) {
        Layout layout = getLayout();
        if (layout == null) {
            return 0;
        }
        // Inverse of cursorX and cursorY: turns view pixels into a text offset.
        int line = layout.getLineForVertical((int) (y - getTotalPaddingTop() + getScrollY()));
        return layout.getOffsetForHorizontal(line, x - getTotalPaddingLeft() + getScrollX());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                moved = false;
                // The grab area is four cursor radii around each dot.
                float touchRadius = cursorRadius * 4;
                double toStart = Math.hypot(x - cursorX(selection.start), y - cursorY(selection.start));
                double toEnd = Math.hypot(x - cursorX(selection.end), y - cursorY(selection.end));
                if (Math.min(toStart, toEnd) <= touchRadius) {
                    // The nearer cursor wins; when both coincide, the end cursor is taken.
                    dragged = toStart < toEnd ? START : END;
                } else {
                    dragged = NONE;
                    // Away from both cursors, a new range starts at the touched offset.
                    anchor = offsetAt(x, y);
                }
                if (getParent() != null) {
                    // Keeps scrolling parents from taking the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onCursorPressed(this);
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                int offset = offsetAt(x, y);
                int fixed;
                if (dragged == START) {
                    fixed = selection.end;
                } else if (dragged == END) {
                    fixed = selection.start;
                } else if (offset != anchor) {
                    fixed = anchor;
                } else {
                    return true;
                }
                // the moving cursor may cross the fixed one: it then becomes the other edge of the range
                dragged = offset < fixed ? START : END;
                moved = true;
                // The listener is told only when the range actually changes.
                if (Math.min(offset, fixed) != selection.start || Math.max(offset, fixed) != selection.end) {
                    selectRange(offset, fixed);
                    if (listener != null) {
                        listener.onCursorStateChanged(this, (int) cursorX(selection.start), (int) cursorY(selection.start),
                                (int) cursorX(selection.end), (int) cursorY(selection.end));
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // A tap is an up with no move; a cancel never counts.
                if (!moved && event.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
                    listener.onCursorTap(this);
                }
                dragged = NONE;
                if (listener != null) {
                    listener.onCursorReleased(this);
                }
                return true;
            }
        }
        // Other actions, such as extra pointers going down, fall to TextView.
        return super.onTouchEvent(event);
    }
}
