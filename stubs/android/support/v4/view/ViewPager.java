/*
 * Stand-in for the support library's ViewPager: a ViewGroup that shows one page of a PagerAdapter at a
 * time, pages by horizontal drag/fling or setCurrentItem (smoothly or at once), keeps the pages within
 * the offscreen limit instantiated, lays decor views (PagerTabStrip) at its top or bottom, and reports
 * page changes to its OnPageChangeListeners.
 */
package android.support.v4.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private static final int MAX_SETTLE_DURATION = 600;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        /** A decor view (a tab strip) stays in place at the pager's top or bottom instead of being a page. */
        public boolean isDecor;
        public int gravity;

        public LayoutParams() {
            super(MATCH_PARENT, MATCH_PARENT);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.layout_gravity});
            gravity = a.getInteger(0, Gravity.TOP);
            a.recycle();
        }
    }

    private static class ItemInfo {
        final Object object;
        int position;

        ItemInfo(Object object, int position) {
            this.object = object;
            this.position = position;
        }
    }

    private final ArrayList<ItemInfo> items = new ArrayList<>();
    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private final List<View> adapterViews = new ArrayList<>();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };
    private ValueAnimator settleAnimator;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    private PagerAdapter adapter;
    private int curItem;
    private int offscreenPageLimit = 1;
    private int scrollState = SCROLL_STATE_IDLE;
    private Parcelable pendingAdapterState;
    private int pendingItem = -1;

    private float downX;
    private float downY;
    private float lastX;
    private boolean dragging;
    private VelocityTracker velocityTracker;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        setWillNotDraw(false);
        // Focusable, yet arrow and Tab keys do nothing here; the library's pager turns them into
        // page changes.
        setFocusable(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    public void setAdapter(PagerAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
            for (ItemInfo item : items) {
                adapter.destroyItem(this, item.position, item.object);
            }
            items.clear();
            removeNonDecorViewsAddedByAdapter();
            curItem = 0;
            scrollTo(0, 0);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            if (pendingAdapterState != null) {
                adapter.restoreState(pendingAdapterState, getClass().getClassLoader());
                pendingAdapterState = null;
            }
            int item = pendingItem >= 0 ? pendingItem : 0;
            pendingItem = -1;
            setCurrentItemInternal(item, false, true);
        }
        updateTabStrips();
    }

    // Pages the adapter created itself are removed with the adapter; pages of the layout stay.
    private void removeNonDecorViewsAddedByAdapter() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (adapterViews.contains(child)) {
                removeViewAt(i);
            }
        }
        adapterViews.clear();
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        // Null and repeated listeners are dropped; the library adds each one it is given, so a
        // listener added twice hears every event twice.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        listeners.remove(listener);
    }

    public int getCurrentItem() {
        return curItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItemInternal(item, true, false);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        setCurrentItemInternal(item, smoothScroll, false);
    }

    public int getOffscreenPageLimit() {
        return offscreenPageLimit;
    }

    public void setOffscreenPageLimit(int limit) {
        offscreenPageLimit = Math.max(1, limit);
        populate();
    }

    private void setCurrentItemInternal(int item, boolean smoothScroll, boolean always) {
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (!always && item == curItem && !items.isEmpty()) {
            return;
        }
        boolean changed = item != curItem;
        curItem = item;
        populate();
        int destX = getPageWidth() * item;
        if (smoothScroll && getWidth() > 0) {
            smoothScrollTo(destX);
        } else {
            cancelSettle();
            scrollTo(destX, 0);
            setScrollState(SCROLL_STATE_IDLE);
        }
        if (changed) {
            for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
                listener.onPageSelected(item);
            }
        }
        updateTabStrips();
    }

    private void smoothScrollTo(final int destX) {
        cancelSettle();
        int startX = getScrollX();
        int dx = destX - startX;
        if (dx == 0) {
            setScrollState(SCROLL_STATE_IDLE);
            return;
        }
        setScrollState(SCROLL_STATE_SETTLING);
        int duration = Math.min(MAX_SETTLE_DURATION, 200 + Math.abs(dx) * 400 / Math.max(1, getPageWidth()));
        final ValueAnimator animator = ValueAnimator.ofInt(startX, destX);
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo((Integer) animation.getAnimatedValue(), 0);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (settleAnimator == animator) {
                    settleAnimator = null;
                }
                if (!cancelled) {
                    scrollTo(getPageWidth() * curItem, 0);
                    setScrollState(SCROLL_STATE_IDLE);
                }
            }
        });
        settleAnimator = animator;
        animator.start();
    }

    private void cancelSettle() {
        if (settleAnimator != null) {
            ValueAnimator animator = settleAnimator;
            settleAnimator = null;
            animator.cancel();
        }
    }

    private boolean isSettling() {
        return settleAnimator != null && settleAnimator.isRunning();
    }

    private void setScrollState(int state) {
        if (scrollState == state) {
            return;
        }
        scrollState = state;
        for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
            listener.onPageScrollStateChanged(state);
        }
    }

    private int getPageWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    // Keeps the pages within offscreenPageLimit of the current one instantiated, and destroys the rest.
    private void populate() {
        // The adapter gets no startUpdate, setPrimaryItem or finishUpdate calls, which the
        // library's populate makes around every pass.
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        int start = Math.max(0, curItem - offscreenPageLimit);
        int end = Math.min(count - 1, curItem + offscreenPageLimit);
        for (int i = items.size() - 1; i >= 0; i--) {
            ItemInfo item = items.get(i);
            if (item.position < start || item.position > end) {
                items.remove(i);
                adapter.destroyItem(this, item.position, item.object);
            }
        }
        for (int position = start; position <= end; position++) {
            if (infoForPosition(position) == null) {
                int childCount = getChildCount();
                ItemInfo item = new ItemInfo(adapter.instantiateItem(this, position), position);
                for (int i = childCount; i < getChildCount(); i++) {
                    adapterViews.add(getChildAt(i));
                }
                items.add(item);
            }
        }
        Collections.sort(items, new Comparator<ItemInfo>() {
            @Override
            public int compare(ItemInfo first, ItemInfo second) {
                return first.position - second.position;
            }
        });
        requestLayout();
        invalidate();
    }

    void dataSetChanged() {
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        int newCurItem = curItem;
        boolean needPopulate = false;
        for (int i = items.size() - 1; i >= 0; i--) {
            ItemInfo item = items.get(i);
            int newPosition = adapter.getItemPosition(item.object);
            if (newPosition == PagerAdapter.POSITION_UNCHANGED) {
                continue;
            }
            needPopulate = true;
            if (newPosition == PagerAdapter.POSITION_NONE) {
                items.remove(i);
                adapter.destroyItem(this, item.position, item.object);
                if (curItem == item.position) {
                    newCurItem = Math.max(0, Math.min(curItem, count - 1));
                }
            } else if (item.position != newPosition) {
                if (item.position == curItem) {
                    newCurItem = newPosition;
                }
                item.position = newPosition;
            }
        }
        newCurItem = Math.max(0, Math.min(newCurItem, count - 1));
        if (needPopulate || newCurItem != curItem || curItem >= count) {
            boolean changed = newCurItem != curItem;
            curItem = newCurItem;
            populate();
            cancelSettle();
            scrollTo(getPageWidth() * curItem, 0);
            setScrollState(SCROLL_STATE_IDLE);
            if (changed) {
                for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
                    listener.onPageSelected(curItem);
                }
            }
        } else {
            populate();
        }
        updateTabStrips();
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo item : items) {
            if (item.position == position) {
                return item;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        if (adapter == null) {
            return null;
        }
        for (ItemInfo item : items) {
            if (adapter.isViewFromObject(child, item.object)) {
                return item;
            }
        }
        return null;
    }

    private void updateTabStrips() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof PagerTabStrip) {
                ((PagerTabStrip) child).updateText(curItem, adapter);
            }
        }
    }

    private static boolean isDecor(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return child instanceof PagerTabStrip || (lp instanceof LayoutParams && ((LayoutParams) lp).isDecor);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (!checkLayoutParams(params)) {
            params = generateLayoutParams(params);
        }
        if (child instanceof PagerTabStrip) {
            ((LayoutParams) params).isDecor = true;
        }
        super.addView(child, index, params);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return generateDefaultLayoutParams();
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams && super.checkLayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int childWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int childHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE && isDecor(child)) {
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                int heightSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(Math.max(0, childHeight), MeasureSpec.AT_MOST);
                child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), heightSpec);
                childHeight -= child.getMeasuredHeight();
            }
        }
        int pageWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, childWidth), MeasureSpec.EXACTLY);
        int pageHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, childHeight), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE && !isDecor(child)) {
                child.measure(pageWidthSpec, pageHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int pageWidth = width - getPaddingLeft() - getPaddingRight();
        int top = getPaddingTop();
        int bottom = height - getPaddingBottom();
        int scrollX = getScrollX();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || !isDecor(child)) {
                continue;
            }
            int left = scrollX + getPaddingLeft();
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // Only vertical gravity counts; the library also places decor views left, right or
            // centred by horizontal gravity.
            int gravity = lp instanceof LayoutParams ? ((LayoutParams) lp).gravity & Gravity.VERTICAL_GRAVITY_MASK : Gravity.TOP;
            if (gravity == Gravity.BOTTOM) {
                child.layout(left, bottom - child.getMeasuredHeight(), left + child.getMeasuredWidth(), bottom);
                bottom -= child.getMeasuredHeight();
            } else {
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
                top += child.getMeasuredHeight();
            }
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || isDecor(child)) {
                continue;
            }
            ItemInfo item = infoForChild(child);
            if (item == null) {
                // Not a page of the adapter (now): not shown.
                child.layout(0, 0, 0, 0);
                continue;
            }
            int left = getPaddingLeft() + pageWidth * item.position;
            child.layout(left, top, left + pageWidth, bottom);
        }
        if (!isSettling() && !dragging) {
            scrollTo(pageWidth * curItem, 0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDecor(child)) {
                child.offsetLeftAndRight(l + getPaddingLeft() - child.getLeft());
            }
        }
        int pageWidth = getPageWidth();
        if (pageWidth > 0 && adapter != null) {
            int position = l / pageWidth;
            int offsetPixels = l - position * pageWidth;
            float offset = (float) offsetPixels / pageWidth;
            for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
                listener.onPageScrolled(position, offset, offsetPixels);
            }
        }
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (adapter == null) {
            return false;
        }
        return direction < 0 ? getScrollX() > 0 : getScrollX() < getPageWidth() * (adapter.getCount() - 1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (adapter == null || adapter.getCount() <= 1) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = scrollState == SCROLL_STATE_SETTLING;
                if (dragging) {
                    cancelSettle();
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                trackVelocity(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // A drag starts once x outruns y; the library asks for x to be more than twice y.
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    startDrag(ev);
                }
                trackVelocity(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                recycleVelocityTracker();
                break;
        }
        return dragging;
    }

    private void startDrag(MotionEvent ev) {
        dragging = true;
        lastX = ev.getX();
        setScrollState(SCROLL_STATE_DRAGGING);
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        trackVelocity(ev);
        // Only the first pointer's x is read; the library follows the active pointer through
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                if (isSettling()) {
                    cancelSettle();
                    dragging = true;
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    float dx = ev.getX() - downX;
                    if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                        startDrag(ev);
                    }
                }
                if (dragging) {
                    int maxX = getPageWidth() * (adapter.getCount() - 1);
                    int x = (int) (getScrollX() + lastX - ev.getX());
                    // Clamped to the first and last page with no EdgeEffect glow, which the
                    // library draws at these edges.
                    scrollTo(Math.max(0, Math.min(x, maxX)), 0);
                    lastX = ev.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    float velocity = velocityTracker.getXVelocity();
                    int pageWidth = Math.max(1, getPageWidth());
                    int target;
                    // Any fast enough fling pages and a slow release rounds at half a page; the
                    // library also needs a minimum fling distance and, for slow releases, rounds
                    // at 0.4 or 0.6 of a page by direction.
                    if (Math.abs(velocity) > minFlingVelocity) {
                        int position = getScrollX() / pageWidth;
                        target = velocity < 0 ? position + 1 : position;
                    } else {
                        target = Math.round((float) getScrollX() / pageWidth);
                    }
                    dragging = false;
                    setCurrentItemInternal(target, true, target != curItem);
                    if (scrollState == SCROLL_STATE_DRAGGING) {
                        smoothScrollTo(getPageWidth() * curItem);
                    }
                }
                recycleVelocityTracker();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    smoothScrollTo(getPageWidth() * curItem);
                }
                recycleVelocityTracker();
                return true;
        }
        return true;
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("superState", super.onSaveInstanceState());
        state.putInt("position", curItem);
        if (adapter != null) {
            state.putParcelable("adapterState", adapter.saveState());
        }
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("superState"));
        Parcelable adapterState = bundle.getParcelable("adapterState");
        int position = bundle.getInt("position");
        if (adapter != null) {
            if (adapterState != null) {
                adapter.restoreState(adapterState, getClass().getClassLoader());
            }
            setCurrentItemInternal(position, false, true);
        } else {
            pendingAdapterState = adapterState;
            pendingItem = position;
        }
    }
}
