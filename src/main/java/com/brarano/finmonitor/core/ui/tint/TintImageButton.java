/*
 * An ImageButton that tints its background and its image. The constructor reads a tint color and
 * an on/off flag from its styleable. It then re-applies the XML background and src through the
 * overridden setters so both pick up that color. Background tinting follows the flag, while image
 * tinting depends only on the color. Images set by resource id go through setImageDrawable, and
 * disabling the button dims its image.
 */
package com.brarano.finmonitor.core.ui.tint;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.brarano.finmonitor.R;

import unnamed.EntityUtils;
import android.support.v4.content.ContextCompat;
import unnamed.DimensionUtils;

/**
 * An {@link ImageButton} whose background and image are tinted. The tint color is read from the
 * TintImageButton styleable; if none is given, the theme's accent color is used.
 */
public class TintImageButton extends ImageButton {
    private static final int[] imageAttrs = {
            android.R.attr.background,
            android.R.attr.src
    };
    private int tintColor = 0;
    private final boolean tintEnabled;

    public TintImageButton(Context context) {
        this(context, null);
    }

    public TintImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TintImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        //get the tint color
        TypedArray styleTint = context.obtainStyledAttributes(attrs, R.styleable.TintImageButton);
        // Styleable index 1 holds the color; when it is absent, the theme accent is resolved, or a
        // fixed cyan is used in the layout editor.
        tintColor = styleTint.getColor(1,
                isInEditMode() ? 0xff00ffff : EntityUtils
                        .resolveThemeColor(context, R.attr.colorAccent));
        // Index 0 turns background tinting on and defaults to true; the field is final, so it
        // cannot change after construction.
        tintEnabled = styleTint.getBoolean(0, true);
        styleTint.recycle();

        //tint the background and src specified in xml
        TypedArray a = context.obtainStyledAttributes(attrs, imageAttrs, defStyle, 0);
        if (a.length() > 0) {
            if (a.hasValue(0)) {
                Drawable background = a.getDrawable(0);
                if (background != null) {
                    setBackgroundDrawable(background.mutate());
                }
            }

            if (a.hasValue(1)) {
                Drawable src = a.getDrawable(1);
                if (src != null) {
                    setImageDrawable(src.mutate());
                }
            }
        }
        a.recycle();
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        // Both background setters are overridden so either route tints; with tinting off, the
        // drawable is passed through unchanged.
        super.setBackgroundDrawable(
                tintEnabled ? DimensionUtils.tintDrawable(background.mutate(), tintColor) : background);
    }

    @Override
    public void setBackground(Drawable background) {
        super.setBackground(
                tintEnabled ? DimensionUtils.tintDrawable(background.mutate(), tintColor) : background);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (tintColor != 0)
            super.setImageDrawable(DimensionUtils.tintDrawable(drawable.mutate(), tintColor));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // 85 of 255 leaves about a third of the opacity, and enabling restores 255; only the image
        // is dimmed, not the background.
        if (getDrawable() != null) getDrawable().setAlpha(enabled ? 255 : 85);
    }

    @Override
    public void setImageResource(int resId) {
        setImageDrawable(ContextCompat.getDrawable(getContext(), resId).mutate());
    }
}
