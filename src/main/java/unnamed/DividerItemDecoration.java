/*
 * Draws the theme's list divider after each visible child of a RecyclerView that uses a
 * LinearLayoutManager. getItemOffsets reserves a gap below or to the right of every item. onDraw
 * paints the drawable into that gap, choosing the axis from the layout manager's orientation on
 * each call.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Holds a single attribute, so the resolved drawable sits at index 0.
     */
    private static final int[] attrs = new int[]{android.R.attr.listDivider};

    private final Drawable divider;
    /**
     * Pixels trimmed from the divider's start: its left edge in vertical lists, its top edge in
     * horizontal ones.
     */
    private final int inset;

    public DividerItemDecoration(Context context) {
        this(context, 0);
    }

    public DividerItemDecoration(Context context, int inset) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs);
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
        this.inset = inset;
    }

    private int getOrientation(RecyclerView parent) {
        try {
            // Any other layout manager fails the cast, which is rethrown as an
            // IllegalStateException stating the requirement.
            return ((LinearLayoutManager) parent.getLayoutManager()).getOrientation();
        } catch (ClassCastException e) {
            throw new IllegalStateException("DividerDecoration can only be used with a LinearLayoutManager.", e);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }

    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            // The band starts below the bottom margin: a bottom of 200 and a margin of 8 give a
            // divider from 208 to 208 plus the drawable's intrinsic height.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left + inset, top, right, bottom);
            // A translated child gets its divider shifted by the same translationY; save and
            // restore keep that shift off later children.
            if (child.getTranslationY() == 0) {
                divider.draw(c);
            } else {
                c.save();
                c.translate(0f, child.getTranslationY());
                divider.draw(c);
                c.restore();
            }
        }
    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicHeight();
            divider.setBounds(left, top + inset, right, bottom);
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            // The gap equals the drawable's intrinsic size along the list axis.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }
}
