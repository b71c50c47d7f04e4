package com.brarano.finmonitor.core.ui.chip;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarano.finmonitor.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.DimensionUtils;
import unnamed.EntityUtils;
import unnamed.StringWrapper;
import unnamed.ValueListener;

/**
 * A wrapping row of chips, one per text value (e.g. a category's SMS ids); a tap on a chip reports its value.
 */
public class ChipView extends ViewGroup implements View.OnClickListener {

    /**
     * chips.get(i) is always shown by child view i; every change updates both at the same index.
     */
    private final List<StringWrapper> chips = new ArrayList<>();
    private final int spacing;
    private final int chipHeight;
    private final int chipColor;
    private ValueListener chipClickListener;

    public ChipView(Context context) {
        this(context, null);
    }

    public ChipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        spacing = DimensionUtils.dpToPx(8);
        chipHeight = DimensionUtils.dpToPx(32);
        chipColor = DimensionUtils.withAlpha(EntityUtils.resolveThemeColor(context, R.attr.colorIcon), 0.2f);
    }

    public void setOnChipClickListener(ValueListener listener) {
        chipClickListener = listener;
    }

    public List<StringWrapper> getChipList() {
        // A copy of the list, but the wrappers are shared with the view.
        return new ArrayList<>(chips);
    }

    public void addChip(StringWrapper value) {
        // Null, blank and already present values are ignored. Presence is decided by
        // StringWrapper's equals.
        if (value == null || value.getValue() == null || value.getValue().trim().isEmpty() || chips.contains(value)) {
            return;
        }
        chips.add(value);
        addView(createChip(value));
    }

    /**
     * Replaces the chip holding oldValue by newValue; an empty new value removes the chip.
     */
    public void editChip(String oldValue, String newValue) {
        // An unknown old value is treated as adding the new one, which addChip still drops if it
        // is blank or already present.
        int index = chips.indexOf(new StringWrapper(oldValue));
        if (index == -1) {
            addChip(new StringWrapper(newValue));
            return;
        }
        if (newValue == null || newValue.trim().isEmpty()) {
            chips.remove(index);
            removeViewAt(index);
            return;
        }
        StringWrapper replacement = new StringWrapper(newValue);
        int existing = chips.indexOf(replacement);
        // The new value is already on another chip, so this chip is removed rather than
        // duplicated.
        if (existing != -1 && existing != index) {
            chips.remove(index);
            removeViewAt(index);
            return;
        }
        StringWrapper chip = chips.get(index);
        // The wrapper is changed in place. It is the same object as the view's tag, so a tap
        // reports the new value.
        chip.setValue(newValue);
        ((TextView) getChildAt(index)).setText(newValue);
    }

    private TextView createChip(StringWrapper value) {
        TextView chip = new TextView(getContext());
        chip.setText(value.getValue());
        chip.setTag(value);
        chip.setSingleLine();
        chip.setGravity(Gravity.CENTER_VERTICAL);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int padding = DimensionUtils.dpToPx(12);
        chip.setPadding(padding, 0, padding, 0);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(chipHeight / 2f);
        background.setColor(chipColor);
        chip.setBackground(background);
        // Chips follow the group's enabled state, and setEnabled keeps them in step.
        chip.setEnabled(isEnabled());
        chip.setOnClickListener(this);
        return chip;
    }

    @Override
    public void onClick(View v) {
        if (chipClickListener != null && v.getTag() instanceof StringWrapper) {
            chipClickListener.onValueChanged((StringWrapper) v.getTag());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With no width limit nothing wraps, and all chips sit on one line.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int childWidthSpec = maxWidth == Integer.MAX_VALUE
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(Math.max(0, maxWidth), MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(chipHeight, MeasureSpec.EXACTLY);

        int lineWidth = 0;
        int usedWidth = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, childHeightSpec);
            int childWidth = child.getMeasuredWidth();
            // A chip goes to a new line when it does not fit after the spacing. The first chip of
            // a line is always placed there. Example with maxWidth 300 and spacing 8: chips of 120
            // and 120 take 248, and adding 8 + 100 gives 356, so the third chip wraps and the
            // height becomes two chip heights plus one spacing.
            if (lineWidth > 0 && lineWidth + spacing + childWidth > maxWidth) {
                usedWidth = Math.max(usedWidth, lineWidth);
                height += chipHeight + spacing;
                lineWidth = childWidth;
            } else {
                lineWidth += (lineWidth > 0 ? spacing : 0) + childWidth;
            }
        }
        usedWidth = Math.max(usedWidth, lineWidth);
        if (getChildCount() > 0) {
            height += chipHeight;
        }

        int width = resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        setMeasuredDimension(width,
                resolveSize(Math.max(height + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight()),
                        heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childWidth = child.getMeasuredWidth();
            // Uses the same wrapping rule as onMeasure (x already includes the previous spacing),
            // so chips land on the lines that were measured.
            if (x > getPaddingLeft() && x + childWidth > maxRight) {
                x = getPaddingLeft();
                y += chipHeight + spacing;
            }
            child.layout(x, y, x + childWidth, y + chipHeight);
            x += childWidth + spacing;
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the text values are saved. On restore they go back through addChip, so blank and
        // duplicate values are dropped again.
        SavedState state = new SavedState(super.onSaveInstanceState());
        for (StringWrapper chip : chips) {
            state.values.add(chip.getValue());
        }
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        chips.clear();
        removeAllViews();
        for (String value : savedState.values) {
            addChip(new StringWrapper(value));
        }
    }

    static class SavedState extends BaseSavedState {
        final ArrayList<String> values = new ArrayList<>();

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in) {
            super(in);
            // Read back in the order writeToParcel wrote them.
            in.readStringList(values);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeStringList(values);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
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
