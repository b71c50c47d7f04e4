/*
 * Stand-in for TapTargetView: an overlay over the activity's window that dims the screen, rings the target view (drawn
 * again inside its target circle) with an outer circle that holds the title and description, and reports taps to its listener.
 */
package com.getkeepsafe.taptargetview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class TapTargetView extends View {

    /** Receives the taps on a shown target; by default a tap on the target or a cancel dismisses it. */
    public static class Listener {
        public void onTargetClick(TapTargetView view) {
            view.dismiss(true);
        }

        public void onTargetCancel(TapTargetView view) {
            view.dismiss(false);
        }

        public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
        }
    }

    private final TapTarget target;
    private final Listener listener;
    private final Paint dimPaint = new Paint();
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint targetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint descriptionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final int[] location = new int[2];
    private final int[] ownLocation = new int[2];
    private final float density;
    private float centerX, centerY, targetRadius, outerRadius, textReach;
    private boolean dismissed;

    public static TapTargetView showFor(Activity activity, TapTarget target, Listener listener) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        TapTargetView view = new TapTargetView(activity, target, listener);
        decor.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    public TapTargetView(Context context, TapTarget target, Listener listener) {
        super(context);
        this.target = target;
        this.listener = listener != null ? listener : new Listener();
        density = context.getResources().getDisplayMetrics().density;

        int dim = context.getColor(target.dimColorRes);
        dimPaint.setColor(Color.argb((int) (Color.alpha(dim) * 0.3f), Color.red(dim), Color.green(dim), Color.blue(dim)));
        int outer = context.getColor(target.outerCircleColorRes);
        outerPaint.setColor(Color.argb((int) (255 * 0.96f), Color.red(outer), Color.green(outer), Color.blue(outer)));
        if (target.drawShadow) {
            outerPaint.setShadowLayer(10 * density, 0, 4 * density, 0x80000000);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        targetPaint.setColor(context.getColor(target.targetCircleColorRes));
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTextSize(20 * density);
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        descriptionPaint.setColor(Color.WHITE);
        descriptionPaint.setTextSize(16 * density);
        descriptionPaint.setAlpha(0xDD);
        setClickable(true);
    }

    /** Removes the overlay and tells the listener whether the user's tap on the target closed it. */
    public void dismiss(boolean tappedTarget) {
        if (dismissed) {
            return;
        }
        dismissed = true;
        // The overlay goes at once; the library plays a dismiss animation before removing it.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        listener.onTargetDismissed(this, tappedTarget);
    }

    public boolean isVisible() {
        return !dismissed && getParent() != null;
    }

    private void locateTarget() {
        View view = target.view;
        view.getLocationOnScreen(location);
        getLocationOnScreen(ownLocation);
        centerX = location[0] - ownLocation[0] + view.getWidth() / 2f;
        centerY = location[1] - ownLocation[1] + view.getHeight() / 2f;
        targetRadius = Math.max(view.getWidth(), view.getHeight()) / 2f + 20 * density;
        outerRadius = Math.max(Math.max(targetRadius * 2.5f, Math.min(getWidth(), getHeight()) * 0.55f), textReach);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        locateTarget();
        int margin = (int) (40 * density);
        int textWidth = Math.max(1, Math.min(getWidth() - 2 * margin, (int) (360 * density)));
        StaticLayout title = new StaticLayout(target.title != null ? target.title : "", titlePaint, textWidth,
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        StaticLayout description = new StaticLayout(target.description != null ? target.description : "",
                descriptionPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        float textHeight = title.getHeight() + 8 * density + description.getHeight();
        float left = Math.max(margin, Math.min(centerX - textWidth / 2f, getWidth() - margin - textWidth));
        float top = centerY > getHeight() / 2f
                ? centerY - targetRadius - 20 * density - textHeight
                : centerY + targetRadius + 20 * density;
        // the outer circle holds the white text, so that it reads on any screen behind
        textReach = (float) Math.hypot(Math.max(centerX - left, left + textWidth - centerX),
                Math.max(centerY - top, top + textHeight - centerY)) + 16 * density;
        outerRadius = Math.max(outerRadius, textReach);

        canvas.drawRect(0, 0, getWidth(), getHeight(), dimPaint);
        canvas.drawCircle(centerX, centerY, outerRadius, outerPaint);
        canvas.drawCircle(centerX, centerY, targetRadius, targetPaint);
        // the target itself shows inside its circle
        canvas.save();
        canvas.translate(centerX - target.view.getWidth() / 2f, centerY - target.view.getHeight() / 2f);
        target.view.draw(canvas);
        canvas.restore();

        canvas.save();
        canvas.translate(left, top);
        title.draw(canvas);
        canvas.translate(0, title.getHeight() + 8 * density);
        description.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && !dismissed) {
            locateTarget();
            double distance = Math.hypot(event.getX() - centerX, event.getY() - centerY);
            if (distance <= targetRadius) {
                listener.onTargetClick(this);
            } else if (distance > outerRadius && target.cancelable) {
                listener.onTargetCancel(this);
            }
        }
        return true;
    }
}
