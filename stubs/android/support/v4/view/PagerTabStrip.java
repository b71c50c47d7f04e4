/*
 * Stand-in for the support library's PagerTabStrip: a decor strip inside a ViewPager that shows the
 * titles of the previous, current and next pages, underlines the current one, and pages when the
 * previous or next title is tapped.
 */
package android.support.v4.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PagerTabStrip extends LinearLayout implements View.OnClickListener {
    private final TextView prevText;
    private final TextView currText;
    private final TextView nextText;
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private int currentItem;

    public PagerTabStrip(Context context) {
        this(context, null);
    }

    public PagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        indicatorHeight = (int) (3 * density);
        int padding = (int) (8 * density);
        if (getPaddingTop() == 0 && getPaddingBottom() == 0) {
            setPadding(getPaddingLeft(), padding, getPaddingRight(), padding + indicatorHeight);
        }
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        indicatorPaint.setColor(a.getColor(0, 0xFF009688));
        a.recycle();
        prevText = createTitle(context, Gravity.START | Gravity.CENTER_VERTICAL);
        currText = createTitle(context, Gravity.CENTER);
        nextText = createTitle(context, Gravity.END | Gravity.CENTER_VERTICAL);
        currText.setAlpha(1f);
        prevText.setAlpha(0.6f);
        nextText.setAlpha(0.6f);
        prevText.setOnClickListener(this);
        nextText.setOnClickListener(this);
    }

    private TextView createTitle(Context context, int gravity) {
        TextView view = new TextView(context);
        view.setSingleLine();
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setGravity(gravity);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return view;
    }

    /** Called by the ViewPager whenever its adapter, its pages or its current page change. */
    void updateText(int currentItem, PagerAdapter adapter) {
        // Titles and underline change only on these calls, so they stay put during a drag; the
        // library's strip slides them with the scroll offset.
        this.currentItem = currentItem;
        int count = adapter != null ? adapter.getCount() : 0;
        prevText.setText(currentItem >= 1 && currentItem - 1 < count ? adapter.getPageTitle(currentItem - 1) : null);
        currText.setText(currentItem < count ? adapter.getPageTitle(currentItem) : null);
        nextText.setText(currentItem + 1 < count ? adapter.getPageTitle(currentItem + 1) : null);
        invalidate();
    }

    @Override
    public void onClick(View v) {
        ViewParent parent = getParent();
        if (parent instanceof ViewPager) {
            ((ViewPager) parent).setCurrentItem(v == prevText ? currentItem - 1 : currentItem + 1, true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int bottom = getHeight();
        canvas.drawRect(currText.getLeft(), bottom - indicatorHeight, currText.getRight(), bottom, indicatorPaint);
    }
}
