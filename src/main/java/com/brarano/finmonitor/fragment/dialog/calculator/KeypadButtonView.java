/*
 * Calculator keypad button that keeps TintButton's behaviour but always measures itself square.
 */
package com.brarano.finmonitor.fragment.dialog.calculator;

import android.content.Context;
import android.util.AttributeSet;

import com.brarano.finmonitor.core.ui.tint.TintButton;

public class KeypadButtonView extends TintButton {


    public KeypadButtonView(Context context) {
        super(context);
    }

    public KeypadButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeypadButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec from the parent is discarded, so any height the layout asks for is
        // replaced by the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec); //final height == final width
    }

}
