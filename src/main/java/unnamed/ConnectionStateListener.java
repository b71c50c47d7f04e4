/*
 * An abstract receiver of integer connection states; subclasses implement onChanged.
 */
package unnamed;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class ConnectionStateListener {
    /**
     * WeakHashMap holds its keys weakly, so an entry can disappear once its key is no longer
     * referenced elsewhere.
     */
    private static final Map<Object, ConnectionStateListener> instances = new WeakHashMap();
    private static final Object lock = new Object();

    public ConnectionStateListener() {
    }

    public abstract void onChanged(int state);
}
