/*
 * An ImageView that tints its background and image with one color, by default the theme's icon
 * color (a fixed cyan in the layout editor). The constructor reads the color from its styleable.
 * It then routes the XML background and src through the overridden setters so both are tinted.
 * setImageTintColor recolors the current image and any later ones. setEnabled dims the image and
 * the background by different amounts.
 */
package com.brarano.finmonitor.core.ui.tint;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brarano.finmonitor.R;

import unnamed.EntityUtils;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import unnamed.DimensionUtils;

/**
 * An {@link ImageView} whose background and image are tinted. The tint color is read from the
 * TintImageView styleable; if none is given, the theme's icon color is used.
 */
public class TintImageView extends ImageView {
    private static final int[] imageViewAttrs = {
            android.R.attr.background,
            android.R.attr.src
    };

    private int tintColor = 0;

    public TintImageView(Context context) {
        this(context, null);
    }

    public TintImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TintImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        //get the tint color
        TypedArray styleTint = context.obtainStyledAttributes(attrs, R.styleable.TintImageView);
        // Styleable index 0 holds the color; the theme lookup is only the fallback when that
        // attribute is absent.
        tintColor = styleTint.getColor(0,
                isInEditMode() ? 0xff00ffff : EntityUtils
                        .resolveThemeColor(context, R.attr.colorIcon));
        styleTint.recycle();

        ///tint the background and src specified in xml
        TypedArray a = context.obtainStyledAttributes(attrs, imageViewAttrs, defStyle, 0);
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
        // mutate keeps the tint on this view's copy of the drawable state instead of the one
        // shared from resources.
        super.setBackgroundDrawable(DimensionUtils.tintDrawable(background.mutate(), tintColor));
    }

    @Override
    public void setBackground(Drawable background) {
        super.setBackground(DimensionUtils.tintDrawable(background.mutate(), tintColor));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (tintColor != 0)
            super.setImageDrawable(DimensionUtils.tintDrawable(drawable.mutate(), tintColor));
    }

    @Override
    public void setImageResource(int resId) {
        // Going through setImageDrawable means images set by resource id are tinted just like the
        // XML src.
        setImageDrawable(ContextCompat.getDrawable(getContext(), resId).mutate());
    }

    public void setImageTintColor(int color) {
        // Stored so later setImageDrawable calls use the new color; a background set earlier keeps
        // its old tint.
        this.tintColor = color;
        final Drawable drawable = getDrawable();
        // Tints the image already shown, in place, without replacing it; with no image, only the
        // stored color changes.
        if (drawable != null) DrawableCompat.setTint(drawable, color);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // When disabled, the image drops to 125 of 255 (about half) and the background to 85
        // (about a third); enabling restores both to 255.
        if (getDrawable() != null) getDrawable().setAlpha(enabled ? 255 : 125);
        if (getBackground() != null) getBackground().setAlpha(enabled ? 255 : 85);
    }
}
