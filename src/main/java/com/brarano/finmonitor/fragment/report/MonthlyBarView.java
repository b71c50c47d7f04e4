/*
 * Draws one vertical stacked bar for a report row, with one full-width segment per child, stacked
 * upward from the bottom and with the last child lowest. Each segment is the child's fraction of a
 * bar whose height is the view height times the scale set in setData. Nothing is drawn until
 * setData and a nonzero size have both arrived. A touch-down finds and highlights the segment
 * under the finger, a click passes that segment's index to the row listener, and ending the press
 * clears the highlight.
 */
package com.brarano.finmonitor.fragment.report;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.brarano.finmonitor.fragment.report.core.ReportRow;

import java.util.ArrayList;

import unnamed.EntityUtils;
import unnamed.GestureDispatcher;
import unnamed.DimensionUtils;

public class MonthlyBarView extends View implements View.OnClickListener {

    private final Paint paint;
    private final RectF barRect;
    private final GestureDispatcher gestureDispatcher;

    float scale;
    ReportRow data;
    ReportRow selectedRow;
    int viewHeight;
    private int viewWidth;

    private OnRowClickListener onRowClickListener;

    public MonthlyBarView(Context context) {
        this(context, null);
    }

    public MonthlyBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MonthlyBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        // The view registers itself through super because the overridden setOnClickListener
        // ignores all callers, and clicks must still reach onClick.
        super.setOnClickListener(this);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        barRect = new RectF();
        gestureDispatcher = new GestureDispatcher(getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent evt) {

                if (viewHeight != 0 && data != null) {
                    // xc holds the touch's y coordinate, and a touch above the bar's top edge (y -
                    // th) selects nothing.
                    float xc = evt.getY();
                    float y = viewHeight;
                    float th = viewHeight * scale; //target height
                    if (xc > y - th) {
                        ArrayList<ReportRow> children = data.children;
                        // Children are walked last to first, the same order onDraw uses, so these
                        // segment edges match the drawn rectangles; y then moves up to each
                        // segment's top.
                        for (int i = data.children.size() - 1; i >= 0; i--) {
                            ReportRow row = children.get(i);
                            float my = y - row.fraction * th; //my:new height
                            if (xc > my && xc < y) {
                                selectedRow = row;
                                invalidate();
                                break;
                            }
                            y = my;
                        }
                    }

                }
                return super.onDown(evt);
            }

        });
    }

    /**
     * The scale is the children's summed absolute amount plus scheduled amount, divided by
     * totalAmount and multiplied by width; for example, a sum of 300 with totalAmount 600 and
     * width 1 gives 0.5, so the bar fills half the view height.
     */
    public void setData(ReportRow data, float width, float totalAmount) {
        this.data = data;
        float totalHeight = 0;
        for (ReportRow childNode : data.children) {
            totalHeight += EntityUtils.absValue(childNode.amount + childNode.scheduledAmount);
        }
        this.scale = totalHeight / totalAmount * width;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A zero width or height keeps the previous values, so drawing and hit-testing stay off
        // until a real size arrives.
        if (w != 0 && h != 0) {
            viewHeight = h;
            viewWidth = w;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (viewHeight == 0 || data == null) {
            return;            //data must be set for drawing
        }

        float fullHeight = viewHeight * scale; //target height

        barRect.top = viewHeight; //start from bottom
        for (int i = data.children.size() - 1; i >= 0; i--) {
            ReportRow childNode = data.children.get(i);
            barRect.bottom = barRect.top;
            barRect.left = 0;
            barRect.right = viewWidth;
            barRect.top = barRect.bottom - (childNode.fraction) * fullHeight;
            // The selected segment's colour goes through withAlpha at 0.7 to mark it.
            paint.setColor(childNode != selectedRow ? childNode.color : DimensionUtils.withAlpha(childNode.color, 0.7f));
            canvas.drawRect(barRect, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The dispatcher sees each event before the superclass, so a segment is already selected
        // on touch-down when the view's own press and click handling runs.
        gestureDispatcher.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        if (onRowClickListener != null && selectedRow != null) {
            // indexOf gives -1 when setData replaced the rows after the touch, and then no
            // callback fires; the highlight is cleared either way.
            int index = data.children.indexOf(selectedRow);
            selectedRow = null;
            invalidate();
            if (index != -1) {
                onRowClickListener.onRowClick(index);
            }
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        // Ending a press drops the highlight, so a press that never becomes a click leaves no
        // segment selected.
        if (!pressed && selectedRow != null) {
            selectedRow = null;
            invalidate();
        }
        super.setPressed(pressed);
    }

    /**
     * This is empty so outside code cannot replace the view's own click handling; callers should
     * use setOnRowClickListener.
     */
    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        //not allowed
    }

    public void setOnRowClickListener(OnRowClickListener onRowClickListener) {
        this.onRowClickListener = onRowClickListener;
    }

    public interface OnRowClickListener {
        void onRowClick(int position);
    }

    public interface OnBarRangeListener {
        void onRangeChanged(int rangeFrom, int rangeTo);
    }

}
