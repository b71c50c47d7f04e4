package com.brarano.finmonitor.core.ui.reveal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.FrameLayout;

import unnamed.EntityUtils;

/**
 * A layout shown through a circle around a centre point: the circle's radius can be set or animated (circular
 * reveal) to show or hide the content.
 */
public class RevealLayout extends FrameLayout {
    private final Path clipPath = new Path();
    private float centerX;
    private float centerY;
    /**
     * -1 means no clipping, so the whole content shows; 0 means hidden; a positive value clips to
     * that circle.
     */
    private float clipRadius = -1;
    private Animator revealAnimator;

    public RevealLayout(Context context) {
        this(context, null);
    }

    public RevealLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RevealLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Without this the layout skips draw, and with it the clip applied there.
        setWillNotDraw(false);
    }

    /**
     * Shows the whole content, or hides it (a zero circle).
     */
    public void setContentShown(boolean shown) {
        // Cancelled before the state is set: cancelling a reverse reveal runs its end listener,
        // which hides the layout.
        cancelReveal();
        clipRadius = shown ? -1 : 0;
        setVisibility(shown ? VISIBLE : INVISIBLE);
        invalidate();
    }

    /**
     * Shows the content through a circle of this radius around the current centre (a negative radius shows all).
     */
    public void setClipRadius(float radius) {
        // Public and named to match "clipRadius", which the fallback ObjectAnimator calls by
        // reflection.
        clipRadius = radius;
        // Any non-zero radius, including -1, makes the layout visible.
        setVisibility(radius != 0 ? VISIBLE : INVISIBLE);
        invalidate();
    }

    protected void setCenter(float x, float y) {
        centerX = x;
        centerY = y;
        invalidate();
    }

    /**
     * The radius that covers the whole layout from (x, y); that point becomes the centre of the circle that
     * setClipRadius sets.
     */
    public float getMaxRadius(float x, float y) {
        // Side effect: the centre moves to (x, y).
        setCenter(x, y);
        // Distance to the farthest corner: at (100, 50) in a 400x300 layout, dx is 300, dy is 250
        // and the radius is about 390.5.
        float dx = Math.max(x, getWidth() - x);
        float dy = Math.max(y, getHeight() - y);
        return (float) Math.hypot(dx, dy);
    }

    /**
     * An animator that grows the circle around (x, y) from startRadius to the whole layout, or shrinks it back
     * when reverse; the caller starts it.
     */
    public Animator createRevealAnimator(final float x, final float y, float startRadius, final boolean reverse) {
        cancelReveal();
        setCenter(x, y);
        float maxRadius = getMaxRadius(x, y);
        float from = reverse ? maxRadius : startRadius;
        float to = reverse ? startRadius : maxRadius;
        // Made visible first, so a grow has something to show and hiding runs as a shrink.
        setVisibility(VISIBLE);
        Animator animator;
        if (EntityUtils.isAtLeastLollipop() && isAttachedToWindow()) {
            // The platform circular reveal clips on its own and needs an attached view, so the
            // manual clip is turned off.
            clipRadius = -1;
            animator = ViewAnimationUtils.createCircularReveal(this, (int) x, (int) y, from, to);
        } else {
            // The fallback path starts the manual clip at the first frame's radius.
            clipRadius = from;
            animator = ObjectAnimator.ofFloat(this, "clipRadius", from, to);
        }
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // cancelReveal has already cleared a cancelled animator, so only the current one
                // resets the field.
                if (revealAnimator == animation) {
                    revealAnimator = null;
                }
                // Runs on cancel too, so a stopped shrink still ends hidden.
                if (reverse) {
                    setClipRadius(0);
                }
            }
        });
        revealAnimator = animator;
        return animator;
    }

    /**
     * Stops a running reveal where it is.
     */
    public void cancelReveal() {
        if (revealAnimator != null) {
            // Cleared before cancel, so the end listener no longer sees this animator as current.
            Animator animator = revealAnimator;
            revealAnimator = null;
            animator.cancel();
        }
    }

    /**
     * Stops any reveal and shows the whole content again.
     */
    public void reset() {
        cancelReveal();
        clipRadius = -1;
        setVisibility(VISIBLE);
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        if (clipRadius < 0) {
            super.draw(canvas);
            return;
        }
        // The clip is limited to this draw by save and restore.
        int save = canvas.save();
        clipPath.reset();
        clipPath.addCircle(centerX, centerY, clipRadius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // A layout that stops being visible drops its reveal, leaving the radius where it stopped.
        if (visibility != VISIBLE) {
            cancelReveal();
        }
    }
}
