package unnamed;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * Sticky header decoration supports section title separation and caches holder views to
 * reuse them for all sections.
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
    /**
     * Titles are cached by adapter position and header holders by title. Both stay stale after the
     * data changes until clearCache is called.
     */
    private final SparseArray<String> headerTitles = new SparseArray<>();
    private final Map<String, RecyclerView.ViewHolder> headerViews;

    private final StickyHeaderAdapter adapter;
    private float pinnedOffset;

    public StickyHeaderDecoration(StickyHeaderAdapter adapter) {
        this.adapter = adapter;
        headerViews = new HashMap<>();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildAdapterPosition(view);
        int headerHeight = 0;
        // Only a section's first item reserves room above it for the header. All other items get a
        // zero top offset.
        if (pos != RecyclerView.NO_POSITION && isFirstInSection(pos)) {
            RecyclerView.ViewHolder holder = getHeaderView(parent, pos);
            View header = holder.itemView;
            headerHeight = header.getHeight();
        }
        outRect.set(0, headerHeight, 0, 0);
    }

    public void clearCache() {
        headerTitles.clear();
        headerViews.clear();
    }

    /**
     * Header titles are the same for items separated by sections so we need to identify first item that holds
     * the sticky hat.
     *
     * @param position adapter position of an item.
     * @return true for first item in a group and false for all next items in a group.
     */
    public boolean isFirstInSection(int position) {
        // Position 0 always starts a section. Titles are compared with equals, and null titles
        // have already been mapped to "-".
        return position == 0 || !getHeaderTitle(position).equals(getHeaderTitle(position - 1));
    }

    /**
     * Create or retrieve header view for specified item.
     *
     * @param parent parent view.
     * @param position position of an item in adapter.
     * @return new or cached header view,
     */
    private RecyclerView.ViewHolder getHeaderView(RecyclerView parent, int position) {
        String title = getHeaderTitle(position);
        // A holder is bound once, for the first position that asks for its title. All sections
        // sharing that title reuse it.
        if (headerViews.containsKey(title)) {
            return headerViews.get(title);
        } else {
            RecyclerView.ViewHolder holder = adapter.onCreateHeaderViewHolder(parent, title);
            View header = holder.itemView;

            adapter.onBindHeaderViewHolder(holder, position);
            // Width is the parent's exact width less its padding. Height is unconstrained, so the
            // header takes its natural height.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

            int childWidth = ViewGroup.getChildMeasureSpec(widthSpec,
                    parent.getPaddingLeft() + parent.getPaddingRight(), header.getLayoutParams().width);
            int childHeight = ViewGroup.getChildMeasureSpec(heightSpec,
                    parent.getPaddingTop() + parent.getPaddingBottom(), header.getLayoutParams().height);

            header.measure(childWidth, childHeight);
            // Laid out at the origin, because onDrawOver positions it with a canvas translation.
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
            headerViews.put(title, holder);
            return holder;
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int count = parent.getChildCount();

        for (int layoutPos = 0; layoutPos < count; ++layoutPos) {
            final View child = parent.getChildAt(layoutPos);

            int adapterPos = parent.getChildAdapterPosition(child);
            // Children without an adapter position, such as views being removed, get no header.
            if (adapterPos == RecyclerView.NO_POSITION) {
                continue;
            }

            // draw the sticky header for the first visible child and for each section start
            if (layoutPos == 0 || isFirstInSection(adapterPos)) {
                RecyclerView.ViewHolder holder = getHeaderView(parent, adapterPos);
                View header = holder.itemView;

                c.save();
                final int left = child.getLeft();
                final float top = calculateHeaderY(parent, child, header, adapterPos, layoutPos);
                c.translate(left, top);
                header.draw(c);
                c.restore();
            }
        }
    }

    /**
     * Translate a header view based on adapter position, view position between sections.
     * Only first item is used to calculate correct translation.
     *
     * @param parent parent view.
     * @param child a child under header.
     * @param header header view (sticky).
     * @param adapterPos adapter position.
     * @param layoutPos layout position.
     * @return translation value for the sticky header.
     */
    private float calculateHeaderY(RecyclerView parent, View child, View header, int adapterPos, int layoutPos) {
        // calculate default translation to stick header to a top of its own holder
        float headerY = getViewTop(child) - header.getHeight();

        // Only the first visible child's header sticks. The loop looks for the first later child
        // from another section and stops after it.
        if (layoutPos == 0) {
            final int count = parent.getChildCount();
            String currentTitle = getHeaderTitle(adapterPos);

            for (int i = 1; i < count; i++) {
                int nextPos = parent.getChildAdapterPosition(parent.getChildAt(i));

                // skip views that are not items or belong to the same section
                if (nextPos == RecyclerView.NO_POSITION || getHeaderTitle(nextPos).equals(currentTitle)) {
                    continue;
                }

                // Where the current header must end so the next section's header fits above its
                // first item. E.g. that item's top is 80 and both headers are 50 high: 80 - 100 =
                // -20.
                int headerTop = getViewTop(parent.getChildAt(i)) - (header.getHeight() + getHeaderView(parent, nextPos).itemView.getHeight());

                // the next section pushes the current header off the screen
                if (headerTop < 0) {
                    // The current header is drawn pushed up by that amount, ignoring pinnedOffset.
                    return headerTop;
                }

                break;
            }

            // Otherwise the header never rises above pinnedOffset, so it stays pinned while its
            // section scrolls.
            headerY = Math.max(pinnedOffset, headerY);
        }

        return headerY;
    }

    private String getHeaderTitle(int position) {
        String title = headerTitles.get(position);
        if (title == null) {
            title = adapter.getHeaderTitle(position);
            if (title == null) {
                // A null title becomes "-", so consecutive untitled positions form one section.
                title = "-";
            }
            headerTitles.put(position, title);
        }
        return title;
    }

    private int getViewTop(View view) {
        // Includes translationY so headers follow items during animations.
        return view.getTop() + (int) view.getTranslationY();
    }

    public void setPinnedOffset(float pinnedOffset) {
        this.pinnedOffset = pinnedOffset;
    }
}
