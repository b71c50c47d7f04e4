/*
 * Text view that shows a color icon as its left compound drawable, tinted in the chosen color.
 * Each color change or attach re-tints the icon and reinstalls it. The color survives state save
 * and restore through SavedState, and disabling the view fades the icon.
 */
package com.brarano.finmonitor.core.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brarano.finmonitor.R;

import android.support.v4.content.ContextCompat;
import unnamed.EntityUtils;
import unnamed.DimensionUtils;

public class ColorPicker extends TextView {
  private int color;

  /**
   * Current tinted icon. Each refresh replaces it with the tintDrawable result.
   */
  Drawable drawable;

  public ColorPicker(Context context) {
    this(context, null);
  }

  public ColorPicker(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ColorPicker(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    setPadding(0, 0, DimensionUtils.dpToPx(8), 0);

    // In the layout editor the color is fixed to cyan instead of resolving the theme accent.
    color = isInEditMode() ? Color.CYAN: EntityUtils.resolveThemeColor(context, R.attr.colorAccent);
    drawable = ContextCompat.getDrawable(context, R.drawable.ic_icon_color);
    refreshDrawable();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    refreshDrawable();
  }

  public void setColor(int color) {
    this.color = color;
    refreshDrawable();
  }

  public int getColor() {
    return color;
  }

  private void refreshDrawable() {
    drawable = DimensionUtils.tintDrawable(drawable, color);
    setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    // The posted task reads the field when it runs, so it invalidates whichever icon is current at
    // that time.
    post(new Runnable() {
      @Override
      public void run() {
        invalidateDrawable(drawable);
      }
    });
  }

  @Override
  public Parcelable onSaveInstanceState() {
    SavedState savedState = new SavedState(super.onSaveInstanceState());
    savedState.color = color;
    return savedState;
  }

  @Override
  public void onRestoreInstanceState(Parcelable state) {
    // Assumes the state came from onSaveInstanceState above. The superclass state is restored
    // before the color is re-applied.
    SavedState savedState = (SavedState) state;
    super.onRestoreInstanceState(savedState.getSuperState());
    setColor(savedState.color);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // 85 of 255 is a third of full opacity.
    drawable.setAlpha(enabled? 255: 85);
  }

  public static class SavedState extends BaseSavedState {
    int color;

    public SavedState(Parcelable source) {
      super(source);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      super.writeToParcel(out, flags);
      // The color is written after the superclass state and read back in the same order by the
      // Parcel constructor, so the two must stay in step.
      out.writeInt(color);
    }

    SavedState(Parcel source) {
      super(source);
      color = source.readInt();
    }

    /**
     * Creator the platform uses to rebuild saved state from a parcel.
     */
    public static final Parcelable.Creator<SavedState> CREATOR
        = new Parcelable.Creator<SavedState>() {
      @Override
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      @Override
      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };
  }
}
