/*
 * Stand-in for the design library's Snackbar: a short message bar (with an optional action
 * button) added at the bottom of the nearest content frame, slid in, and removed after its
 * duration or when the action is pressed. One snackbar is shown at a time.
 */
package android.support.design.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Snackbar {
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private static Snackbar current;

    private final ViewGroup parent;
    private final LinearLayout view;
    private final TextView messageView;
    private final int duration;
    private Button actionView;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private Snackbar(ViewGroup parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        Context context = parent.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (12 * density);

        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setBackgroundColor(0xff323232);
        view.setElevation(6 * density);
        view.setMinimumHeight((int) (48 * density));
        view.setPadding(2 * padding, 0, padding, 0);

        messageView = new TextView(context);
        messageView.setId(android.support.design.R.id.message);
        messageView.setTextColor(Color.WHITE);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        messageView.setMaxLines(2);
        messageView.setPadding(0, padding, 0, padding);
        messageView.setText(text);
        view.addView(messageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        ViewGroup parent = findSuitableParent(view);
        if (parent == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view.");
        }
        return new Snackbar(parent, text, duration);
    }

    public static Snackbar make(View view, int resId, int duration) {
        return make(view, view.getResources().getText(resId), duration);
    }

    /** The window's content frame above the view, else the outermost FrameLayout, else the view's own group. */
    private static ViewGroup findSuitableParent(View view) {
        ViewGroup fallback = view instanceof ViewGroup ? (ViewGroup) view : null;
        View v = view;
        while (v != null) {
            if (v instanceof FrameLayout) {
                if (v.getId() == android.R.id.content) {
                    return (ViewGroup) v;
                }
                fallback = (ViewGroup) v;
            }
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return fallback;
    }

    public Snackbar setAction(int resId, final View.OnClickListener listener) {
        Context context = view.getContext();
        if (actionView == null) {
            actionView = new Button(context, null, android.R.attr.borderlessButtonStyle);
            actionView.setTextColor(0xffffab40);
            view.addView(actionView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        actionView.setText(context.getText(resId));
        // A null listener throws here when the button is clicked; the library hides the action
        // button instead.
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dismiss();
            }
        });
        return this;
    }

    public void show() {
        if (current != null && current != this) {
            current.dismiss();
        }
        current = this;
        if (view.getParent() == null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            parent.addView(view, generateParams(lp));
            view.setTranslationY(48 * view.getResources().getDisplayMetrics().density);
            view.animate().translationY(0f).setDuration(250);
        }
        view.removeCallbacks(hideRunnable);
        if (duration != LENGTH_INDEFINITE) {
            // Any duration except LENGTH_SHORT waits 2750 ms here; the library treats a positive
            // duration as milliseconds.
            view.postDelayed(hideRunnable, duration == LENGTH_SHORT ? 1500 : 2750);
        }
    }

    private ViewGroup.LayoutParams generateParams(FrameLayout.LayoutParams lp) {
        if (parent instanceof FrameLayout) {
            return lp;
        }
        return new ViewGroup.LayoutParams(lp.width, lp.height);
    }

    private void dismiss() {
        view.removeCallbacks(hideRunnable);
        if (current == this) {
            current = null;
        }
        if (view.getParent() != null) {
            view.animate().translationY(view.getHeight()).setDuration(250).withEndAction(new Runnable() {
                @Override
                public void run() {
                    if (view.getParent() != null) {
                        parent.removeView(view);
                    }
                }
            });
        }
    }
}
