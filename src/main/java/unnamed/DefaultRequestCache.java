package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The RequestCache kept in a map.
 */
public class DefaultRequestCache implements RequestCache {
    private final Map<List<Object>, List<RequestListener2<?>>> pending = new HashMap<>();

    @Override
    public synchronized boolean isPending(Class<?> resultType, String cacheKey) {
        // Arrays.asList compares by elements, so a new list finds an existing entry.
        return pending.containsKey(Arrays.<Object>asList(resultType, cacheKey));
    }

    @Override
    public synchronized void addListener(Class<?> resultType, String cacheKey, RequestListener2<?> listener) {
        List<Object> key = Arrays.<Object>asList(resultType, cacheKey);
        List<RequestListener2<?>> listeners = pending.get(key);
        if (listeners == null) {
            listeners = new ArrayList<>();
            pending.put(key, listeners);
        }
        // A null listener still marks the request as pending.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public synchronized List<RequestListener2<?>> remove(Class<?> resultType, String cacheKey) {
        List<RequestListener2<?>> listeners = pending.remove(Arrays.<Object>asList(resultType, cacheKey));
        // Never null: the caller always gets a list to iterate.
        return listeners != null ? listeners : Collections.<RequestListener2<?>>emptyList();
    }
}
