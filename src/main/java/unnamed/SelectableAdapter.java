/*
 * Adapter that keeps a selected flag per item id, so a selection follows the item rather than its
 * position. Binding first applies the stored flag to the holder and then calls the subclass's
 * onBindItem. setItemSelected records new flags.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.util.LongSparseArray;

/**
 * Default adapter implementation with selection support
 *
 * @param <VH> view holder
 */
public abstract class SelectableAdapter<VH extends BaseViewHolder> extends RecyclerView.Adapter implements BaseViewHolder.ItemSwipeListener {
    private final LongSparseArray<Boolean> selectedItems = new LongSparseArray<>();

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((VH) (BaseViewHolder) viewHolder, position);
    }

    public abstract void onBindItem(VH viewHolder, int position);

    public void bindHolder(VH viewHolder, int position) {
        // set initial selection value
        viewHolder.setSelected(selectedItems.get(getItemId(position), false));
        onBindItem(viewHolder, position);
    }

    @Override
    public void setItemSelected(int position, boolean selected) {
        selectedItems.put(getItemId(position), selected);
    }
}
