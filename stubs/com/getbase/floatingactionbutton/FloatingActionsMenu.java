/*
 * Stand-in for com.getbase.floatingactionbutton.FloatingActionsMenu (the library is served only
 * as an .aar): a main "+" button (id fab_expand_menu_button) that expands the FloatingActionButtons
 * declared inside it into a column above (or below) it, each with its title as a label beside it
 * (the label view is kept as the button's tag R.id.fab_label). Expanding and collapsing animate and
 * are reported to an OnFloatingActionsMenuUpdateListener.
 * Layout attributes: fab_addButtonColorNormal, fab_addButtonColorPressed, fab_addButtonPlusIconColor,
 * fab_addButtonSize, fab_labelStyle, fab_labelsPosition (left/right), fab_expandDirection (up/down).
 */
package com.getbase.floatingactionbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarano.finmonitor.R;

public class FloatingActionsMenu extends ViewGroup {
    private static final int EXPAND_UP = 0;
    private static final int LABELS_ON_LEFT_SIDE = 0;

    private static final int ANIMATION_DURATION = 300;

    public interface OnFloatingActionsMenuUpdateListener {
        void onMenuExpanded();

        void onMenuCollapsed();
    }

    private final FloatingActionButton addButton;
    private final PlusDrawable plusDrawable;
    private final int expandDirection;
    private final int labelsPosition;
    private final int labelStyle;
    private final int buttonSpacing;
    private final int labelMargin;
    /**
     * This flag is not kept in the view's saved state here; the library restores an expanded menu
     * after the activity is recreated.
     */
    private boolean expanded;
    private OnFloatingActionsMenuUpdateListener listener;

    public FloatingActionsMenu(Context context) {
        this(context, null);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        buttonSpacing = Math.round(16 * density);
        labelMargin = Math.round(8 * density);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatingActionsMenu, defStyle, 0);
        int colorNormal = a.getColor(R.styleable.FloatingActionsMenu_fab_addButtonColorNormal, 0xffff4081);
        int colorPressed = a.getColor(R.styleable.FloatingActionsMenu_fab_addButtonColorPressed, 0xffc51162);
        int plusColor = a.getColor(R.styleable.FloatingActionsMenu_fab_addButtonPlusIconColor, 0xffffffff);
        int size = a.getInt(R.styleable.FloatingActionsMenu_fab_addButtonSize, FloatingActionButton.SIZE_NORMAL);
        labelStyle = a.getResourceId(R.styleable.FloatingActionsMenu_fab_labelStyle, 0);
        labelsPosition = a.getInt(R.styleable.FloatingActionsMenu_fab_labelsPosition, LABELS_ON_LEFT_SIDE);
        expandDirection = a.getInt(R.styleable.FloatingActionsMenu_fab_expandDirection, EXPAND_UP);
        a.recycle();

        addButton = new FloatingActionButton(context);
        addButton.setId(R.id.fab_expand_menu_button);
        addButton.colorNormal = colorNormal;
        addButton.colorPressed = colorPressed;
        addButton.size = size;
        addButton.updateBackground();
        plusDrawable = new PlusDrawable(plusColor, Math.round(14 * density), Math.max(1, Math.round(2 * density)));
        addButton.setImageDrawable(plusDrawable);
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        addView(addButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bringChildToFront(addButton);
        createLabels();
        applyCollapsedState();
    }

    private void createLabels() {
        Context context = getContext();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof FloatingActionButton) || child == addButton) {
                continue;
            }
            FloatingActionButton button = (FloatingActionButton) child;
            String title = button.getTitle();
            if (title == null || button.getTag(R.id.fab_label) != null) {
                continue;
            }
            // Without fab_labelStyle this stub still makes labels, in a default style; the library
            // makes labels only when that style is set.
            TextView label = labelStyle != 0
                    ? new TextView(context, null, 0, labelStyle)
                    : createDefaultLabel(context);
            label.setText(title);
            // A tap on a label does nothing here; in the library a tap on the label of an expanded
            // menu reaches its button.
            addView(label);
            button.setTag(R.id.fab_label, label);
        }
    }

    private TextView createDefaultLabel(Context context) {
        float density = getResources().getDisplayMetrics().density;
        TextView label = new TextView(context);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xcc000000);
        background.setCornerRadius(2 * density);
        label.setBackground(background);
        label.setTextColor(0xffffffff);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int h = Math.round(8 * density);
        int v = Math.round(4 * density);
        label.setPadding(h, v, h, v);
        return label;
    }

    private boolean isMenuChild(View child) {
        return child != addButton;
    }

    private void applyCollapsedState() {
        plusDrawable.rotation = expanded ? 135f : 0f;
        addButton.invalidate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isMenuChild(child)) {
                child.animate().cancel();
                child.setAlpha(expanded ? 1f : 0f);
                child.setTranslationY(0f);
                child.setVisibility(expanded ? VISIBLE : INVISIBLE);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int buttonsWidth = 0;
        int labelsWidth = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (child instanceof FloatingActionButton) {
                buttonsWidth = Math.max(buttonsWidth, child.getMeasuredWidth());
                height += child.getMeasuredHeight() + (height > 0 ? buttonSpacing : 0);
            } else {
                labelsWidth = Math.max(labelsWidth, child.getMeasuredWidth());
            }
        }
        int width = buttonsWidth + (labelsWidth > 0 ? labelsWidth + labelMargin : 0);
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int buttonsWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof FloatingActionButton) {
                buttonsWidth = Math.max(buttonsWidth, getChildAt(i).getMeasuredWidth());
            }
        }
        int centerX = labelsPosition == LABELS_ON_LEFT_SIDE
                ? width - getPaddingRight() - buttonsWidth / 2
                : getPaddingLeft() + buttonsWidth / 2;
        // Any direction other than up lays out downward here; the library can also expand to the
        // left and to the right.
        boolean up = expandDirection == EXPAND_UP;

        int addH = addButton.getMeasuredHeight();
        int addTop = up ? height - getPaddingBottom() - addH : getPaddingTop();
        layoutButton(addButton, centerX, addTop);

        int next = up ? addTop - buttonSpacing : addTop + addH + buttonSpacing;
        // the buttons declared last sit nearest to the main button
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child == addButton || !(child instanceof FloatingActionButton) || child.getVisibility() == GONE) {
                continue;
            }
            int h = child.getMeasuredHeight();
            int top = up ? next - h : next;
            layoutButton(child, centerX, top);
            View label = (View) child.getTag(R.id.fab_label);
            if (label != null && label.getParent() == this) {
                int labelTop = top + (h - label.getMeasuredHeight()) / 2;
                int labelLeft = labelsPosition == LABELS_ON_LEFT_SIDE
                        ? centerX - buttonsWidth / 2 - labelMargin - label.getMeasuredWidth()
                        : centerX + buttonsWidth / 2 + labelMargin;
                label.layout(labelLeft, labelTop, labelLeft + label.getMeasuredWidth(),
                        labelTop + label.getMeasuredHeight());
            }
            next = up ? top - buttonSpacing : top + h + buttonSpacing;
        }
    }

    private static void layoutButton(View button, int centerX, int top) {
        int w = button.getMeasuredWidth();
        button.layout(centerX - w / 2, top, centerX - w / 2 + w, top + button.getMeasuredHeight());
    }

    public boolean isExpanded() {
        return expanded;
    }

    private void toggle() {
        if (expanded) {
            collapse();
        } else {
            expand();
        }
    }

    public void expand() {
        if (expanded) {
            return;
        }
        expanded = true;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (!isMenuChild(child)) {
                continue;
            }
            float offset = addButton.getTop() - child.getTop();
            child.setVisibility(VISIBLE);
            child.setAlpha(0f);
            child.setTranslationY(offset);
            child.animate().alpha(1f).translationY(0f).setDuration(ANIMATION_DURATION).withEndAction(null);
        }
        animatePlus(135f);
        if (listener != null) {
            listener.onMenuExpanded();
        }
    }

    public void collapse() {
        collapse(false);
    }

    public void collapseImmediately() {
        collapse(true);
    }

    private void collapse(boolean immediately) {
        if (!expanded) {
            return;
        }
        expanded = false;
        if (immediately) {
            applyCollapsedState();
        } else {
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);
                if (!isMenuChild(child)) {
                    continue;
                }
                float offset = addButton.getTop() - child.getTop();
                child.animate().alpha(0f).translationY(offset).setDuration(ANIMATION_DURATION)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                if (!expanded) {
                                    child.setVisibility(INVISIBLE);
                                    child.setTranslationY(0f);
                                }
                            }
                        });
            }
            animatePlus(0f);
        }
        if (listener != null) {
            listener.onMenuCollapsed();
        }
    }

    private void animatePlus(final float to) {
        android.animation.ValueAnimator animator = android.animation.ValueAnimator.ofFloat(plusDrawable.rotation, to);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(android.animation.ValueAnimator animation) {
                plusDrawable.rotation = (float) animation.getAnimatedValue();
                addButton.invalidate();
            }
        });
        animator.start();
    }

    public void setOnFloatingActionsMenuUpdateListener(OnFloatingActionsMenuUpdateListener listener) {
        this.listener = listener;
    }

    /** The "+" of the main button, turned into an "x" (135 degrees) while the menu is expanded. */
    static class PlusDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int length;
        float rotation;

        PlusDrawable(int color, int length, int thickness) {
            this.length = length;
            paint.setColor(color);
            paint.setStrokeWidth(thickness);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float cx = bounds.exactCenterX();
            float cy = bounds.exactCenterY();
            float half = length / 2f;
            canvas.save();
            canvas.rotate(rotation, cx, cy);
            canvas.drawLine(cx - half, cy, cx + half, cy, paint);
            canvas.drawLine(cx, cy - half, cx, cy + half, paint);
            canvas.restore();
        }

        @Override
        public int getIntrinsicWidth() {
            return length;
        }

        @Override
        public int getIntrinsicHeight() {
            return length;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
