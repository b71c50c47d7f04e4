package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brarano.finmonitor.R;

/**
 * A {@link RecyclerView} helper class to install item click-listeners,
 * without modifying {@code onCreateViewHolder} in adapters.
 */
public class ItemClickSupport {

    /**
     * Interface definition for a callback to be invoked when an item in the RecyclerView has been clicked.
     */
    public interface OnItemClickListener {

        /**
         * Callback method to be invoked when an item in the RecyclerView has been clicked.
         *
         * @param parent   The RecyclerView where the click happened.
         * @param position The position of the view in the RecyclerView.
         * @param v        The view within the RecyclerView that was clicked.
         */
        void onItemClick(RecyclerView parent, int position, View v);
    }

    /**
     * Interface definition for a callback to be invoked when an item in the RecyclerView has been clicked and held.
     */
    public interface OnItemLongClickListener {

        /**
         * Callback method to be invoked when an item in the RecyclerView has been clicked and held.
         *
         * @param parent   The RecyclerView where the click happened
         * @param position The position of the view in the list
         * @param v        The view that was clicked and held within the RecyclerView
         * @return true if the callback consumed the long click, false otherwise
         */
        boolean onItemLongClick(RecyclerView parent, int position, View v);
    }

    /**
     * There is one instance per RecyclerView, stored as a view tag, so get() returns the same
     * object on later calls.
     */
    final RecyclerView recyclerView;
    OnItemClickListener clickListener;
    OnItemLongClickListener longClickListener;

    final View.OnClickListener internalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener is read at click time, so clearing it after attach turns clicks into
            // no-ops.
            if (clickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                // getAdapterPosition can be RecyclerView.NO_POSITION while the adapter is
                // mid-update. Listeners receive it unchanged.
                clickListener.onItemClick(recyclerView, holder.getAdapterPosition(), v);
            }
        }
    };

    final View.OnLongClickListener internalLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (longClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                return longClickListener.onItemLongClick(recyclerView, holder.getAdapterPosition(), v);
            }
            // With no listener set, the long click is not consumed and the view handles it as
            // usual.
            return false;
        }
    };

    private final RecyclerView.OnChildAttachStateChangeListener attachListener
            = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            // Views are wired only as they attach. Items already on screen when a listener is
            // first set get no view listener until they attach again.
            if (clickListener != null) {
                view.setOnClickListener(internalClickListener);
            }
            if (longClickListener != null) {
                view.setOnLongClickListener(internalLongClickListener);
            }
        }

        // Detached views keep their listeners, and they are rewired on the next attach anyway.
        @Override
        public void onChildViewDetachedFromWindow(View view) {

        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag makes every later get() return this instance instead of adding another attach
        // listener.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    /**
     * Returns support object for a RecyclerView, attaches one if no previous
     * call for the given RecyclerView was made.
     *
     * @param view RecyclerView to get support for
     * @return ItemClickSupport instance
     */
    public static ItemClickSupport get(RecyclerView view) {
        ItemClickSupport itemClickSupport = (ItemClickSupport) view.getTag(R.id.item_click_support);
        if (itemClickSupport == null) {
            itemClickSupport = new ItemClickSupport(view);
        }
        return itemClickSupport;
    }

    /**
     * Detaches the support object from a RecyclerView, if one was attached.
     *
     * @param view RecyclerView to remove support from
     * @return The detached ItemClickSupport or null if none have been attached using
     * {@link #get(RecyclerView)}.
     */
    public static ItemClickSupport uninstall(RecyclerView view) {
        // Only the attach listener and the tag are removed. Children already wired keep their view
        // click listeners.
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        if (support != null) {
            support.removeListeners(view);
        }
        return support;
    }

    /**
     * Register a callback to be invoked when an item in the RecyclerView has been clicked.
     *
     * @param listener The callback that will be invoked.
     * @return This ItemClickSupport object, to allow for chaining of calls to set methods.
     */
    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
        return this;
    }

    /**
     * Register a callback to be invoked when an item in the RecyclerView has been clicked and held
     *
     * @param listener The callback that will run
     * @return This ItemClickSupport object, to allow for chaining of calls to set methods.
     */
    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
        return this;
    }

    private void removeListeners(RecyclerView view) {
        view.removeOnChildAttachStateChangeListener(attachListener);
        view.setTag(R.id.item_click_support, null);
    }
}
