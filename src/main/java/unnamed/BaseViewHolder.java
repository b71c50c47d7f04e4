package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * List row holder: the row's content lies over an action menu that a swipe to the left reveals;
 * clicks on the row, its views and the menu's buttons go to an {@link ItemClickListener}.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Receives the clicks of a row.
     */
    public interface ItemClickListener {
        void onItemClick(int position);

        boolean onItemMoved(int sourcePosition, int targetPosition);

        /**
         * A click on a view inside the row's content other than the row itself.
         */
        void onItemViewClick(BaseViewHolder holder, View v);

        /**
         * Called before the action menu is revealed: shows the buttons that apply to the row and
         * sets the holder as their click listener.
         */
        void bindActionButtons(BaseViewHolder holder, View menuView);

        /**
         * A click on an action button of the menu; returns true if handled.
         */
        default boolean onItemAction(int position, int actionId) {
            return false;
        }

        default void onItemLongClick(int position) {
        }
    }

    /**
     * Told when a row's action menu is opened (selected) or closed.
     */
    public interface ItemSwipeListener {
        void setItemSelected(int position, boolean selected);
    }

    private final ItemClickListener clickListener;
    private final ItemSwipeListener swipeListener;
    private final View contentView;
    private final View menuView;
    private boolean selected;

    /**
     * Plain row: no menu and no listeners, so clicks are not wired and setSelected and
     * playSwipeHint do nothing.
     */
    public BaseViewHolder(View itemView) {
        super(itemView);
        this.clickListener = null;
        this.swipeListener = null;
        this.contentView = itemView;
        this.menuView = null;
    }

    public BaseViewHolder(ViewGroup parent, int layoutId, int menuLayoutId, ItemClickListener clickListener,
                          ItemSwipeListener swipeListener) {
        this(parent, layoutId, menuLayoutId, clickListener, swipeListener, false);
    }

    /**
     * @param centerMenu true for tall rows: the menu keeps its own height, centred in the row,
     *                   instead of taking the row's height
     */
    public BaseViewHolder(ViewGroup parent, int layoutId, int menuLayoutId, ItemClickListener clickListener,
                          ItemSwipeListener swipeListener, boolean centerMenu) {
        // The root is always a SwipeLayout. Its holder must be set before the first touch, because
        // it reads the content through it.
        super(new SwipeLayout(parent.getContext()));
        this.clickListener = clickListener;
        this.swipeListener = swipeListener;
        SwipeLayout layout = (SwipeLayout) itemView;
        layout.holder = this;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Added before the content, so the FrameLayout draws it underneath. It stays invisible
        // until a swipe or an open prepares it.
        menuView = inflater.inflate(menuLayoutId, layout, false);
        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                centerMenu ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.END | Gravity.CENTER_VERTICAL);
        menuView.setVisibility(View.INVISIBLE);
        layout.addView(menuView, menuParams);

        contentView = inflater.inflate(layoutId, layout, false);
        layout.addView(contentView);
        if (contentView.getBackground() == null) {
            // the content must hide the menu lying under it
            contentView.setBackgroundColor(EntityUtils.resolveThemeColor(parent.getContext(), android.R.attr.colorBackground));
        }
        contentView.setOnClickListener(this);
        contentView.setOnLongClickListener(this);
        // The row spans the list's width, and its height follows the content.
        layout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onClick(View v) {
        // NO_POSITION while the row is being removed or the data changes; such clicks are dropped.
        int position = getAdapterPosition();
        if (position == RecyclerView.NO_POSITION || clickListener == null) {
            return;
        }
        if (v == contentView) {
            // While the menu is open, a click on the content only closes it.
            if (selected) {
                setMenuOpen(false, true);
            } else {
                clickListener.onItemClick(position);
            }
        } else if (menuView != null && isInside(menuView, v)) {
            // The menu closes before the action is reported. Whether the action was handled is not
            // used.
            setMenuOpen(false, true);
            clickListener.onItemAction(position, v.getId());
        } else {
            clickListener.onItemViewClick(this, v);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int position = getAdapterPosition();
        if (position == RecyclerView.NO_POSITION || clickListener == null) {
            return false;
        }
        clickListener.onItemLongClick(position);
        return true;
    }

    /**
     * True when v is the parent itself or any view below it.
     */
    private static boolean isInside(View parent, View v) {
        View view = v;
        while (view != null) {
            if (view == parent) {
                return true;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return false;
    }

    /**
     * Sets whether the row's action menu is open, without animation (used when the row is bound).
     */
    public void setSelected(boolean selected) {
        if (menuView == null) {
            return;
        }
        setMenuOpen(selected, false);
    }

    /**
     * Shows the user that the row can be swiped: slides the content to uncover the menu (all of it
     * if {@code fully}, else a part) and, if {@code slideBack}, slides it back after a moment.
     */
    public void playSwipeHint(boolean fully, final boolean slideBack) {
        // No hint when there is no menu or it is already open.
        if (menuView == null || selected) {
            return;
        }
        prepareMenu();
        int width = menuWidth();
        // Example: a 240 px menu gives -240 when fully uncovered and -80 otherwise.
        float target = -(fully ? width : width / 3f);
        contentView.animate().translationX(target).setDuration(300).setStartDelay(0).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (slideBack) {
                    contentView.animate().translationX(0).setStartDelay(700).setDuration(300)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    // The menu may have been opened during the slide back; it is
                                    // hidden only if it is still closed.
                                    if (!selected) {
                                        menuView.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                } else {
                    // Leaving the menu uncovered counts as opening it, the same as a swipe.
                    selected = true;
                    notifySelected(true);
                }
            }
        });
    }

    private int menuWidth() {
        // Before the first layout the menu has width 0. It is measured here to the width it wants,
        // at most the row's width.
        if (menuView.getWidth() == 0) {
            menuView.measure(View.MeasureSpec.makeMeasureSpec(itemView.getWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            return menuView.getMeasuredWidth();
        }
        return menuView.getWidth();
    }

    private void prepareMenu() {
        // Buttons are bound once each time the menu goes from hidden to shown.
        if (menuView.getVisibility() != View.VISIBLE) {
            if (clickListener != null) {
                clickListener.bindActionButtons(this, menuView);
            }
            menuView.setVisibility(View.VISIBLE);
        }
    }

    void setMenuOpen(boolean open, boolean animate) {
        // Compared before the assignment, so the listener hears only real changes.
        boolean changed = selected != open;
        selected = open;
        // A cancelled animation does not run its end action, so an earlier close cannot hide the
        // menu after this.
        contentView.animate().cancel();
        if (open) {
            prepareMenu();
            if (animate) {
                contentView.animate().translationX(-menuWidth()).setStartDelay(0).setDuration(200).withEndAction(null);
            } else {
                // Posted so the width is read after layout. Skipped if the menu is closed again
                // before the post runs.
                itemView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (selected) {
                            contentView.setTranslationX(-menuWidth());
                        }
                    }
                });
            }
        } else if (animate) {
            contentView.animate().translationX(0).setStartDelay(0).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    if (!selected) {
                        menuView.setVisibility(View.INVISIBLE);
                    }
                }
            });
        } else {
            // Used when a row is bound: no animation, and the menu is hidden at once.
            contentView.setTranslationX(0);
            menuView.setVisibility(View.INVISIBLE);
        }
        if (changed) {
            notifySelected(open);
        }
    }

    private void notifySelected(boolean open) {
        int position = getAdapterPosition();
        if (swipeListener != null && position != RecyclerView.NO_POSITION) {
            swipeListener.setItemSelected(position, open);
        }
    }

    /**
     * Row frame that lets the content be dragged sideways to uncover the menu under it.
     */
    static class SwipeLayout extends FrameLayout {
        BaseViewHolder holder;
        private final int touchSlop;
        private float downX;
        private float downY;
        private float startTranslation;
        private boolean dragging;

        SwipeLayout(Context context) {
            super(context);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        /**
         * Takes the gesture from the children only once the horizontal move passes the touch slop
         * and outweighs the vertical one. Until then taps reach the content, and vertical moves
         * stay with the list.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();
                    // Start from the current offset, so dragging an open row continues from the
                    // open position.
                    startTranslation = holder.contentView.getTranslationX();
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = ev.getX() - downX;
                    float dy = ev.getY() - downY;
                    if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                        startDrag();
                    }
                    break;
            }
            return dragging;
        }

        private void startDrag() {
            dragging = true;
            // Keeps the list from taking the gesture over to scroll.
            getParent().requestDisallowInterceptTouchEvent(true);
            holder.contentView.animate().cancel();
            holder.prepareMenu();
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                // Reached when no child took the down event; returning true keeps the rest of the
                // gesture here.
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();
                    startTranslation = holder.contentView.getTranslationX();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Here only the horizontal move is checked against the slop.
                    if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                        startDrag();
                    }
                    if (dragging) {
                        // Limited to between -menuWidth (fully open) and 0 (closed). Example: a
                        // start of -100 and a 30 px move right give -70.
                        float t = startTranslation + ev.getX() - downX;
                        holder.contentView.setTranslationX(Math.max(-holder.menuWidth(), Math.min(0, t)));
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging) {
                        dragging = false;
                        // The menu opens if more than half of it is uncovered. With a 240 px menu,
                        // -130 opens it and -100 closes it.
                        boolean open = -holder.contentView.getTranslationX() > holder.menuWidth() / 2f;
                        holder.setMenuOpen(open, true);
                    }
                    return true;
            }
            return super.onTouchEvent(ev);
        }
    }
}
