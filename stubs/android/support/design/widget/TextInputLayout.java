/*
 * Stand-in for the design library's TextInputLayout: a vertical layout around an EditText whose
 * hint becomes a small label above the field once the field has text or focus.
 */
package android.support.design.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextInputLayout extends LinearLayout {
    private final TextView label;
    private EditText editText;
    private CharSequence hint;

    public TextInputLayout(Context context) {
        this(context, null);
    }

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        label = new TextView(context);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        label.setVisibility(INVISIBLE);
        label.setPadding((int) (4 * getResources().getDisplayMetrics().density), 0, 0, 0);
        super.addView(label, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // A second EditText is added but not wired here; the library throws
        // IllegalArgumentException instead.
        if (child instanceof EditText && editText == null) {
            editText = (EditText) child;
            if (hint == null) {
                hint = editText.getHint();
            }
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateLabel();
                }
            });
            editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    updateLabel();
                }
            });
            updateLabel();
        }
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        updateLabel();
    }

    private void updateLabel() {
        label.setText(hint);
        if (editText == null) {
            return;
        }
        boolean floating = !TextUtils.isEmpty(editText.getText()) || editText.hasFocus();
        label.setVisibility(floating && !TextUtils.isEmpty(hint) ? VISIBLE : INVISIBLE);
        editText.setHint(floating ? null : hint);
    }
}
