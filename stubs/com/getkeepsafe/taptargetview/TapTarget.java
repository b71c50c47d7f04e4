/*
 * Stand-in for TapTargetView's TapTarget: the view to highlight, with its title, description and colours.
 */
package com.getkeepsafe.taptargetview;

import android.view.View;

public class TapTarget {
    final View view;
    final CharSequence title;
    final CharSequence description;
    boolean cancelable = true;
    boolean drawShadow;
    int targetCircleColorRes = android.R.color.white;
    int outerCircleColorRes = android.R.color.holo_blue_dark;
    int dimColorRes = android.R.color.black;

    protected TapTarget(View view, CharSequence title, CharSequence description) {
        this.view = view;
        this.title = title;
        this.description = description;
    }

    public static TapTarget forView(View view, CharSequence title, CharSequence description) {
        return new TapTarget(view, title, description);
    }

    /** Whether a tap outside the circles cancels the target. */
    public TapTarget cancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public TapTarget drawShadow(boolean drawShadow) {
        this.drawShadow = drawShadow;
        return this;
    }

    public TapTarget targetCircleColor(int colorRes) {
        this.targetCircleColorRes = colorRes;
        return this;
    }

    public TapTarget outerCircleColor(int colorRes) {
        this.outerCircleColorRes = colorRes;
        return this;
    }

    public TapTarget dimColor(int colorRes) {
        this.dimColorRes = colorRes;
        return this;
    }
}
