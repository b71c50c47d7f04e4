package unnamed;

import java.util.HashMap;

/**
 * A hash map keyed by group (table, owner, field...).
 */
public class GroupedMap<K, V> extends HashMap<K, V> {

    public GroupedMap() {
        super();
    }

    /**
     * The capacity is only the initial table size handed to HashMap. It does not limit the number
     * of entries.
     */
    public GroupedMap(int capacity) {
        super(capacity);
    }
}
