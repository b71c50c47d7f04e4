package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * Cursor adapter of the list screens' rows ({@link BaseViewHolder}s): binds each row from its
 * cursor row and keeps at most one row's action menu open.
 */
public abstract class BaseItemAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder>
        implements BaseViewHolder.ItemSwipeListener {

    /**
     * Tracked by item id rather than position, so the open row survives inserts and moves. NO_ID
     * means no menu is open.
     */
    private long openItemId = RecyclerView.NO_ID;

    public BaseItemAdapter(Context context) {
        super(context, null);
    }

    public abstract void bindView(BaseViewHolder holder, Cursor cursor);

    @Override
    public final void bindView(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        // Every holder this adapter creates must be a BaseViewHolder, or this cast fails.
        bindView((BaseViewHolder) viewHolder, cursor);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Recycled holders take their open or closed state from openItemId, so a reused view never
        // keeps another row's menu.
        super.onBindViewHolder(viewHolder, position);
        ((BaseViewHolder) viewHolder).setSelected(openItemId != RecyclerView.NO_ID && getItemId(position) == openItemId);
    }

    @Override
    public void setItemSelected(int position, boolean selected) {
        long itemId = getItemId(position);
        if (selected) {
            // Looked up before openItemId is replaced, to find the row that was open.
            int openPosition = findPosition(openItemId);
            openItemId = itemId;
            if (openPosition != -1 && openPosition != position) {
                // close the menu of the row that was open before
                notifyItemChanged(openPosition);
            }
        } else if (itemId == openItemId) {
            // Closing a row that is not the open one leaves the record unchanged.
            openItemId = RecyclerView.NO_ID;
        }
    }

    private int findPosition(long itemId) {
        if (itemId == RecyclerView.NO_ID) {
            return -1;
        }
        // Linear scan over the rows. Returns -1 when the row is no longer in the cursor.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemId(i) == itemId) {
                return i;
            }
        }
        return -1;
    }
}
