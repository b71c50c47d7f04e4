/*
 * An immutable icon entry ordered by its order field alone; id and iconRes play no part, so two
 * icons with equal order compare as 0.
 */
package unnamed;

public class SortableIcon implements Comparable {
    public final int order;
    public final int id;
    public final int iconRes;

    @Override
    public int compareTo(Object o) {
        // The raw Comparable casts its argument, so comparing with anything but a SortableIcon
        // throws ClassCastException.
        return compareOrder(((SortableIcon)o));
    }

    public SortableIcon(int order, int id, int res) {
        this.order = order;
        this.id = id;
        this.iconRes = res;
    }

    public int compareOrder(SortableIcon another) {
        return order < another.order ? -1 : (order == another.order ? 0 : 1);
    }
}
