package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;

/**
 * Adapter with one item per cursor row. Item ids come from the "_id" column. The item count is
 * zero whenever there is no cursor or the observer has marked the data invalid.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public abstract void bindView(VH viewHolder, Cursor cursor);

    private final Context context;
    private Cursor cursor;
    boolean dataValid;
    private int rowIdColumn;
    private final DataSetObserver changeObserver;

    /**
     * Registered only when autoRequery is true. It sets dataValid and refreshes the whole list on
     * every cursor change or invalidation.
     */
    class CursorObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            super.onChanged();
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            dataValid = false;
            notifyDataSetChanged();
        }
    }

    public CursorRecyclerAdapter(Context context, Cursor cursor) {
        this(context, cursor, false);
    }

    public CursorRecyclerAdapter(Context context, Cursor cursor, boolean autoRequery) {
        this.context = context;
        this.cursor = cursor;
        // A null cursor starts the adapter empty, with rowIdColumn set to -1.
        dataValid = this.cursor != null;
        rowIdColumn = dataValid ? this.cursor.getColumnIndex("_id") : -1;
        if (autoRequery) {
            changeObserver = new CursorObserver();
        } else {
            changeObserver = null;
        }
        // The observer is attached only when there is both a cursor and autoRequery.
        // swapCursorNotify moves it onto later cursors.
        if (this.cursor != null && autoRequery) {
            this.cursor.registerDataSetObserver(changeObserver);
        }
    }

    /**
     * Returns the cursor.
     *
     * @return the cursor.
     */
    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getItemCount() {
        if (dataValid && cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    /**
     * Returns 0 when the data is invalid or the cursor cannot move to the position.
     */
    @Override
    public long getItemId(int position) {
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(rowIdColumn);
        } else {
            return 0;
        }
    }

    /**
     * The argument is ignored and stable ids are always enabled, since getItemId returns the row's
     * _id.
     */
    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        // getItemCount returns 0 while the data is invalid, so a bind should not arrive in that
        // state.
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        bindView(viewHolder, cursor);
    }

    /**
     * <p>Swap in a new Cursor, returning the old Cursor. The returned old Cursor
     * is <em>not</em> closed and <em>notifyDataSetChanged</em> is called.</p>
     *
     * @param newCursor The new cursor to be used.
     * @return Returns the previously set Cursor, or null if there was not one.
     * If the given new Cursor is the same instance is the previously set
     * Cursor, null is also returned.
     */
    public Cursor swapCursor(Cursor newCursor) {
        return swapCursorNotify(newCursor, true);
    }

    /**
     * Swap in a new Cursor, returning the old Cursor. The returned old Cursor
     * is <em>not</em> closed and <em>notifyDataSetChanged</em> can be called if necessary.
     *
     * @param newCursor The new cursor to be used.
     * @param notify    Notify parent of update.
     * @return Returns the previously set Cursor, or null if there was not one.
     * If the given new Cursor is the same instance is the previously set
     * Cursor, null is also returned.
     */
    public Cursor swapCursorNotify(Cursor newCursor, boolean notify) {
        // For the same instance nothing is re-registered or notified. Returning null keeps callers
        // from closing the cursor still in use.
        if (newCursor == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        // Unregister before replacing, so changes to the old cursor no longer refresh this
        // adapter.
        if (oldCursor != null && changeObserver != null) {
            oldCursor.unregisterDataSetObserver(changeObserver);
        }
        cursor = newCursor;
        if (cursor != null) {
            if (changeObserver != null) {
                cursor.registerDataSetObserver(changeObserver);
            }
            // A new cursor must have an "_id" column, otherwise this throws
            // IllegalArgumentException.
            rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
            dataValid = true;
            // notify the observers about the new cursor
            if (notify) {
                notifyDataSetChanged();
            }
        } else {
            rowIdColumn = -1;
            dataValid = false;
            // notify the observers about the lack of a data set
            if (notify) {
                notifyDataSetChanged();
            }
        }
        return oldCursor;
    }

    public Context getContext2() {
        return context;
    }
}
