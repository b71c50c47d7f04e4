/*
 * Stand-in for com.getbase.floatingactionbutton.FloatingActionButton (the library is served only
 * as an .aar): a round raised image button in its normal colour (pressed colour while pressed,
 * disabled colour when disabled) with an icon in the middle; normal (56dp) or mini (40dp) size;
 * an optional title that FloatingActionsMenu shows as the button's label.
 * Layout attributes: fab_colorNormal, fab_colorPressed, fab_colorDisabled, fab_icon, fab_size, fab_title.
 */
package com.getbase.floatingactionbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.brarano.finmonitor.R;

public class FloatingActionButton extends ImageButton {
    static final int SIZE_NORMAL = 0;
    static final int SIZE_MINI = 1;

    int colorNormal;
    int colorPressed;
    int colorDisabled;
    int size;
    String title;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatingActionButton, defStyle, 0);
        colorNormal = a.getColor(R.styleable.FloatingActionButton_fab_colorNormal, 0xff00bcd4);
        colorPressed = a.getColor(R.styleable.FloatingActionButton_fab_colorPressed, darker(colorNormal));
        colorDisabled = a.getColor(R.styleable.FloatingActionButton_fab_colorDisabled, 0xffbdbdbd);
        size = a.getInt(R.styleable.FloatingActionButton_fab_size, SIZE_NORMAL);
        title = a.getString(R.styleable.FloatingActionButton_fab_title);
        Drawable icon = a.getDrawable(R.styleable.FloatingActionButton_fab_icon);
        a.recycle();

        if (icon != null) {
            setImageDrawable(icon);
        }
        setScaleType(ScaleType.CENTER);
        setElevation(6 * getResources().getDisplayMetrics().density);
        updateBackground();
    }

    private static int darker(int color) {
        int r = (int) (((color >> 16) & 0xff) * 0.8f);
        int g = (int) (((color >> 8) & 0xff) * 0.8f);
        int b = (int) ((color & 0xff) * 0.8f);
        return (color & 0xff000000) | (r << 16) | (g << 8) | b;
    }

    private static Drawable circle(int color) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(color);
        return drawable;
    }

    void updateBackground() {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{-android.R.attr.state_enabled}, circle(colorDisabled));
        background.addState(new int[]{android.R.attr.state_pressed}, circle(colorPressed));
        background.addState(new int[]{}, circle(colorNormal));
        setBackground(background);
    }

    int getCircleSize() {
        float density = getResources().getDisplayMetrics().density;
        return Math.round((size == SIZE_MINI ? 40 : 56) * density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured at the bare circle, whatever the parent's specs; the library measures the
        // circle plus room for the shadow it draws around it.
        int circle = getCircleSize();
        setMeasuredDimension(circle, circle);
    }

    public void setColorNormalResId(int colorNormal) {
        this.colorNormal = getResources().getColor(colorNormal, getContext().getTheme());
        updateBackground();
    }

    public void setColorPressedResId(int colorPressed) {
        this.colorPressed = getResources().getColor(colorPressed, getContext().getTheme());
        updateBackground();
    }

    String getTitle() {
        return title;
    }
}
