/*
 * Stand-in for haibison's lock-pattern library activity (com.haibison.android.lockpattern.LockPatternActivity):
 * the user draws a pattern through a 3x3 grid of dots. To create one, it is drawn twice and returned in
 * EXTRA_PATTERN (the dots as the characters '1'..'9'); to compare, it is drawn until it matches the given one.
 * RESULT_OK on success, RESULT_CANCELED on back.
 */
package com.haibison.android.lockpattern;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarano.finmonitor.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LockPatternActivity extends Activity {
    public static final String ACTION_CREATE_PATTERN = "com.haibison.android.lockpattern.LockPatternActivity.CREATE_PATTERN";
    public static final String ACTION_COMPARE_PATTERN = "com.haibison.android.lockpattern.LockPatternActivity.COMPARE_PATTERN";
    public static final String EXTRA_PATTERN = "com.haibison.android.lockpattern.LockPatternActivity.PATTERN";
    private static final int MIN_DOTS = 4;

    private TextView promptView;
    private PatternView patternView;
    private char[] firstPattern;

    public static Intent newIntentToCreatePattern(Context context) {
        return new Intent(ACTION_CREATE_PATTERN, null, context, LockPatternActivity.class);
    }

    public static Intent newIntentToComparePattern(Context context, char[] pattern) {
        return new Intent(ACTION_COMPARE_PATTERN, null, context, LockPatternActivity.class)
                .putExtra(EXTRA_PATTERN, pattern);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        root.setPadding(padding, padding, padding, padding);
        promptView = new TextView(this);
        promptView.setGravity(Gravity.CENTER);
        promptView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        root.addView(promptView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        patternView = new PatternView(this);
        root.addView(patternView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        if (savedInstanceState != null) {
            firstPattern = savedInstanceState.getCharArray("FIRST_PATTERN");
        }
        if (isCreating()) {
            promptView.setText(firstPattern == null ? R.string.lockpattern_draw_new : R.string.lockpattern_confirm);
        } else {
            promptView.setText(R.string.lockpattern_draw);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharArray("FIRST_PATTERN", firstPattern);
    }

    private boolean isCreating() {
        return ACTION_CREATE_PATTERN.equals(getIntent().getAction());
    }

    void onPatternDrawn(char[] pattern) {
        if (isCreating()) {
            if (pattern.length < MIN_DOTS) {
                promptView.setText(getString(R.string.lockpattern_too_short, MIN_DOTS));
            } else if (firstPattern == null) {
                firstPattern = pattern;
                promptView.setText(R.string.lockpattern_confirm);
            } else if (Arrays.equals(firstPattern, pattern)) {
                // This returns the dot characters; the library returns the pattern's SHA-1 unless
                // an encrypter is set.
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, pattern));
                finish();
                return;
            } else {
                firstPattern = null;
                promptView.setText(R.string.lockpattern_mismatch);
            }
        } else {
            char[] expected = getIntent().getCharArrayExtra(EXTRA_PATTERN);
            // Wrong tries are unlimited here; the library ends with RESULT_FAILED after its
            // maximum retry count.
            if (expected != null && expected.length > 0 && Arrays.equals(expected, pattern)) {
                setResult(RESULT_OK);
                finish();
                return;
            }
            promptView.setText(R.string.lockpattern_wrong);
        }
        patternView.clear();
    }

    /** The 3x3 grid of dots the pattern is drawn through with one stroke. */
    class PatternView extends View {
        private final List<Integer> cells = new ArrayList<>();
        private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float fingerX;
        private float fingerY;
        private boolean drawing;

        PatternView(Context context) {
            super(context);
            dotPaint.setColor(Color.GRAY);
            pathPaint.setColor(0xff2196f3);
            pathPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                    getResources().getDisplayMetrics()));
            pathPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        void clear() {
            cells.clear();
            drawing = false;
            invalidate();
        }

        private float cellSize() {
            return Math.min(getWidth(), getHeight()) / 3f;
        }

        private float centerX(int cell) {
            return (getWidth() - 3 * cellSize()) / 2 + (cell % 3 + 0.5f) * cellSize();
        }

        private float centerY(int cell) {
            return (getHeight() - 3 * cellSize()) / 2 + (cell / 3 + 0.5f) * cellSize();
        }

        private void touch(float x, float y) {
            float hitRadius = cellSize() * 0.35f;
            for (int cell = 0; cell < 9; cell++) {
                if (!cells.contains(cell) && Math.hypot(x - centerX(cell), y - centerY(cell)) <= hitRadius) {
                    cells.add(cell);
                }
            }
            fingerX = x;
            fingerY = y;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    cells.clear();
                    drawing = true;
                    touch(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        touch(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    touch(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    touch(event.getX(), event.getY());
                    drawing = false;
                    if (!cells.isEmpty()) {
                        char[] pattern = new char[cells.size()];
                        for (int i = 0; i < pattern.length; i++) {
                            pattern[i] = (char) ('1' + cells.get(i));
                        }
                        onPatternDrawn(pattern);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    clear();
                    break;
            }
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float radius = cellSize() * 0.1f;
            for (int i = 1; i < cells.size(); i++) {
                canvas.drawLine(centerX(cells.get(i - 1)), centerY(cells.get(i - 1)),
                        centerX(cells.get(i)), centerY(cells.get(i)), pathPaint);
            }
            if (drawing && !cells.isEmpty()) {
                int last = cells.get(cells.size() - 1);
                canvas.drawLine(centerX(last), centerY(last), fingerX, fingerY, pathPaint);
            }
            for (int cell = 0; cell < 9; cell++) {
                canvas.drawCircle(centerX(cell), centerY(cell), radius, cells.contains(cell) ? pathPaint : dotPaint);
            }
        }
    }
}
