package com.brarano.finmonitor.core.ui.reveal;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;

import unnamed.DimensionUtils;

/**
 * A foreground overlay over a list, revealed in a circle from the floating action menu's button (bottom end corner)
 * while that menu is expanded.
 */
public class RevealForegroundView extends RevealLayout {
    /**
     * Distance of the reveal centre from the bottom and end edges, in dp.
     */
    private static final int BUTTON_OFFSET_DP = 54;
    private static final long DURATION = 450L;

    public RevealForegroundView(Context context) {
        super(context);
    }

    public RevealForegroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RevealForegroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the overlay, growing it from the menu button when animate.
     */
    public void setRevealed(boolean animate) {
        float x = getRevealX();
        float y = getRevealY();
        // Before layout the width is 0 and no radius can be worked out, so the overlay is shown at
        // once instead.
        if (animate && getWidth() > 0) {
            Animator animator = createRevealAnimator(x, y, 0.0F, false);
            animator.setDuration(DURATION);
            animator.start();
        } else {
            cancelReveal();
            setCenter(x, y);
            setClipRadius(getMaxRadius(x, y));
        }
    }

    /**
     * Hides the overlay, shrinking it back into the menu button.
     */
    public void hide() {
        // Animates only when laid out and showing; otherwise the overlay is hidden at once.
        if (getWidth() > 0 && getVisibility() == VISIBLE) {
            Animator animator = createRevealAnimator(getRevealX(), getRevealY(), 0.0F, true);
            animator.setDuration(DURATION);
            animator.start();
        } else {
            setContentShown(false);
        }
    }

    /**
     * Back to the menu's closed state: the overlay hidden.
     */
    @Override
    public void reset() {
        // Overrides the base reset, which would show the whole content, so the menu's closed state
        // keeps the overlay hidden.
        cancelReveal();
        setContentShown(false);
    }

    private float getRevealX() {
        // In right-to-left layouts the button sits at the left, so the centre mirrors to the same
        // offset from the left edge.
        return getLayoutDirection() == LAYOUT_DIRECTION_RTL
                ? DimensionUtils.dpToPx(BUTTON_OFFSET_DP) : getWidth() - DimensionUtils.dpToPx(BUTTON_OFFSET_DP);
    }

    private float getRevealY() {
        return getHeight() - DimensionUtils.dpToPx(BUTTON_OFFSET_DP);
    }
}
