package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Sticky header required methods.
 *
 * @param <T> view holder for sticky items.
 */
public interface StickyHeaderAdapter<T extends RecyclerView.ViewHolder> {
    /**
     * Create new view holder for specified item.
     * @param parent parent view group.
     * @param headerTitle title of the header.
     * @return view holder for sticky view.
     */
    T onCreateHeaderViewHolder(ViewGroup parent, String headerTitle);

    /**
     * Bind view holder {@link T}
     *
     * @param viewholder holder for header view
     * @param position item position from dataset.
     */
    void onBindHeaderViewHolder(T viewholder, int position);

    /**
     * Get header title for specified position. A {@code null} return value is treated
     * as "-". Sequential items with the same title share one sticky header.
     *
     * @param position item position from adapter dataset.
     * @return title for header item.
     */
    String getHeaderTitle(int position);
}
