/*
 * Gives a FrameLayout the same measuring rule for its height as for its width in portrait, and
 * measures normally in any other orientation.
 */
package com.brarano.finmonitor.core.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that is square in portrait orientation: its height is measured from its width.
 */
public class SquareLayout extends FrameLayout {

    public SquareLayout(Context context) {
        super(context);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The orientation is read on every measure, so a rotation changes the result without
        // creating the view again.
        Configuration config = getContext().getResources().getConfiguration();
        super.onMeasure(
            widthMeasureSpec,
            (config.orientation == Configuration.ORIENTATION_PORTRAIT)? widthMeasureSpec : heightMeasureSpec);
    }
}
