/*
 * A TextView that tints each background it receives with tintColor, resolved from the theme accent
 * or set to a fixed cyan in the layout editor. The constructor re-applies the XML background
 * through the overridden setBackground once the color is known. setEnabled dims that background
 * while the view is disabled. setTintColor affects only backgrounds set after the call.
 */
package com.brarano.finmonitor.core.ui.tint;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brarano.finmonitor.R;

import unnamed.EntityUtils;
import android.support.v4.content.ContextCompat;
import unnamed.DimensionUtils;

/**
 * A text view whose background is tinted, by default with the theme's accent color.
 */
public class TintTextView extends TextView {
    private static final int[] backgroundAttrs = {
            android.R.attr.background
    };
    private int tintColor;

    public TintTextView(Context context) {
        this(context, null);
    }

    public TintTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TintTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        tintColor = isInEditMode() ? 0xff00ffff : EntityUtils.resolveThemeColor(context,
                R.attr.colorAccent);

        // Obtained after tintColor is set so the XML background is tinted with it; index 0 is
        // android:background.
        TypedArray a = context.obtainStyledAttributes(attrs, backgroundAttrs, defStyle, 0);
        if (a.length() > 0) {
            if (a.hasValue(0)) {
                Drawable background = a.getDrawable(0);
                if (background != null) {
                    setBackground(background.mutate());
                }
            }
        }
        a.recycle();
    }

    public void setTintColor(int tintColor) {
        this.tintColor = tintColor;
    }

    @Override
    public void setBackground(Drawable background) {
        super.setBackground(DimensionUtils.tintDrawable(background.mutate(), tintColor));
    }

    @Override
    public void setBackgroundResource(int resid) {
        // Loads the resource itself and tints it, so backgrounds set by id are tinted the same way
        // as drawables.
        super.setBackground(
                DimensionUtils.tintDrawable(ContextCompat.getDrawable(getContext(), resid).mutate(),
                        tintColor));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // 85 of 255 leaves about a third of the opacity while disabled; enabling restores 255.
        if (getBackground() != null) getBackground().setAlpha(enabled ? 255 : 85);
    }
}
