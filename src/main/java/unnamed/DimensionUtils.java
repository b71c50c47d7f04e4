package unnamed;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.R;
import com.brarano.finmonitor.core.ui.tint.TintImageView;

public class DimensionUtils {
    /**
     * screen density of the device
     */
    public static final float density = Resources.getSystem().getDisplayMetrics().density;

    /**
     * convert dp to pixels
     */
    public static int dpToPx(int dp) {
        return (int) (dp * density + 0.5f);
    }


    /**
     * get the toolbar height
     */
    public static int getActionBarHeight(Context context) {
        int actionBarHeight;

        //  get toolbar heigt
        final TypedArray styledAttributes = context.obtainStyledAttributes(
                new TypedValue().resourceId, new int[]{android.R.attr.actionBarSize}
        );
        actionBarHeight = styledAttributes.getDimensionPixelSize(0, -1);
        styledAttributes.recycle();
        return actionBarHeight;
    }

    /**
     * get status bar size
     */
    public static int getStatusBarHeight(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.status_bar_size);
    }


    /**
     * set cloud icon
     */
    public static void setCloudSyncIcon(Cursor cursor, TintImageView imageView) {
        if (cursor.isNull(cursor.getColumnIndex("dirty"))) {
            imageView.setImageResource(R.drawable.ic_action_cloud_done);
        } else {
            imageView.setImageResource(R.drawable.ic_action_cloud_off);
        }
    }

    /**
     * set tint for the view's background
     */
    public static void setBackgroundTint(View view, int color) {
        tintDrawable(view.getBackground(), color);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Drawable tintDrawable(Drawable drawable, int tintColor) {
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrappedDrawable, tintColor);
        return wrappedDrawable;
    }

    static public void bindAccountLabel(Cursor labelCursor, TextView textView,
                                        String accountIdColumnName, String accountNameColumnName,
                                        String accountColorColumnName) {
        String accountId = labelCursor.getString(labelCursor.getColumnIndex(accountIdColumnName));
        if ("currentAccount".equals(accountId)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            String accountName = labelCursor.getString(labelCursor.getColumnIndex(accountNameColumnName));
            textView.setText(!TextUtils.isEmpty(accountName) ? accountName : accountId);
            int hexRGBColor = labelCursor.getInt(labelCursor.getColumnIndex(accountColorColumnName));
            int color = hexRGBColor == 0 ? ContextCompat.getColor(
                    FinmonitorApp.instance, R.color.teal
            ) : hexRGBColor;
            setBackgroundTint(textView, color);
        }
    }

    static public void bindAccountLabelValues(ContentValues values, TextView textView,
                                        String accountIdColumnName, String accountNameColumnName,
                                        String accountColorColumnName) {

        String accountId = values.getAsString(accountIdColumnName);
        if ("currentAccount".equals(accountId)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            String accountName = values.getAsString(accountNameColumnName);
            textView.setText(!TextUtils.isEmpty(accountName) ? accountName : accountId);
            Integer hexRGBColor = values.getAsInteger(accountColorColumnName);
            if (hexRGBColor == null) {
                hexRGBColor = ContextCompat.getColor(
                        FinmonitorApp.instance, R.color.teal
                );
            }
            setBackgroundTint(textView, hexRGBColor);
        }
    }


    public static void disableChildren(ViewGroup viewGroup) {

        if (viewGroup != null) {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                child.setEnabled(false);

                if (ViewGroup.class.isInstance(child)) {
                    disableChildren((ViewGroup) child);
                }
            }
        }
    }

    /**
     * Shows the soft keyboard for the view (which should hold the focus).
     */
    public static void showKeyboard(View view) {
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void playShakeAnimation(View v) {
        Animation shakeAnimation = AnimationUtils.loadAnimation(v.getContext(), R.anim.shake);
        v.startAnimation(shakeAnimation);
    }

    public static int withAlpha(int color, float ratio) {
        int newColor = 0;
        int alpha = Math.round(Color.alpha(color) * ratio);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        newColor = Color.argb(alpha, r, g, b);
        return newColor;
    }
}
