/*
 * Tells a delegate, after every layout pass, how much of the window's height lies below the
 * visible display frame, which it reports as the keyboard height. The root view's height, less the
 * bottom stable inset read through reflection, is compared with the bottom of the window's visible
 * frame. Before API 19 a positive result also has the status bar height taken off.
 */
package com.brarano.finmonitor.core.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

public class SizeNotifierFrameLayout extends FrameLayout {

    private Rect visibleDisplayFrame = new Rect();
    private KeyboardHeightDelegate delegate;
    /**
     * Stays 0 when the system has no status_bar_height dimension.
     */
    private int statusBarHeight;

    public SizeNotifierFrameLayout(Context context) {
        this(context, null);
    }

    public SizeNotifierFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SizeNotifierFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (delegate != null) {
            View rootView = getRootView();
            // For example, a root height of 1920 with a bottom inset of 96 and a visible frame
            // ending at 1000 gives 824. With no keyboard the frame reaches 1824 and the result is
            // 0.
            int usableViewHeight = rootView.getHeight() - getStableInsetsBottom(rootView);
            getWindowVisibleDisplayFrame(visibleDisplayFrame);
            int h = usableViewHeight - visibleDisplayFrame.bottom;

            if (Build.VERSION.SDK_INT < 19 && h > 0) {
                h -= statusBarHeight;
            }

            // Called on every layout, so the delegate may get the same height many times in a row.
            delegate.onKeyboardHeightChanged(h);
        }
    }

    public interface KeyboardHeightDelegate {
        void onKeyboardHeightChanged(int keyboardHeight);
    }

    /**
     * Reads the hidden View.mAttachInfo.mStableInsets field through reflection, only on API 21 and
     * above. A view that is not attached, or any failure, gives 0.
     */
    private static int getStableInsetsBottom(View view) {
        int bottom = 0;

        if (view != null && Build.VERSION.SDK_INT >= 21) {
            try {
                Field mAttachInfoField = View.class.getDeclaredField("mAttachInfo");
                mAttachInfoField.setAccessible(true);
                Object mAttachInfo = mAttachInfoField.get(view);

                if (mAttachInfo != null) {
                    Field mStableInsetsField = mAttachInfo.getClass().getDeclaredField("mStableInsets");
                    mStableInsetsField.setAccessible(true);

                    Rect stableInsets = (Rect)mStableInsetsField.get(mAttachInfo);
                    bottom = stableInsets.bottom;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bottom;
    }

    public void setDelegate(KeyboardHeightDelegate delegate) {
        this.delegate = delegate;
    }
}
