/*
 * Draws nine evenly spaced horizontal lines in the theme's icon colour, at 10% steps of the view's
 * height. The height is forced from the width, 90% of it in portrait and 50% otherwise, using the
 * orientation read once at construction.
 */
package com.brarano.finmonitor.core.ui.chart;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brarano.finmonitor.R;

import unnamed.EntityUtils;

public class LineGraphView extends View {

    private final int orientation;
    private final Paint paint;
    private int measuredWidth, measuredHeight;

    public LineGraphView(Context context) {
        this(context, null);
    }

    public LineGraphView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Resources r = context.getResources();
        // Read only here, so onMeasure uses the orientation the view was created in.
        this.orientation = r.getConfiguration().orientation;

        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setColor(EntityUtils.resolveThemeColor(context, R.attr.colorIcon));
        this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.paint.setStrokeWidth(1.0f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // e.g. width 1000 in portrait gives an exact height of 900.
        super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec((int) (width * (orientation == Configuration.ORIENTATION_PORTRAIT ? 0.9f : 0.5f)), MeasureSpec.EXACTLY)
        );

        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (measuredHeight > 0 && measuredWidth > 0) {
            // i runs from 1 to 9, which skips the top and bottom edges; with height 900 the lines
            // fall at 90, 180 and so on up to 810.
            for (int i = 1; i < 10; i++) {
                float h = measuredHeight * i * 0.1f;
                canvas.drawLine(0.0f, h, measuredWidth, h, paint);
            }
        }
    }
}
