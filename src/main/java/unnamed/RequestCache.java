package unnamed;

import java.util.List;

/**
 * The requests in flight, by result type and cache key, with the listeners waiting for each.
 */
public interface RequestCache {
    /**
     * True from the first addListener for this type and key until remove is called for them.
     */
    boolean isPending(Class<?> resultType, String cacheKey);

    /**
     * Adds the listener (may be null) to the request pending under the key, marking one as pending if none is.
     */
    void addListener(Class<?> resultType, String cacheKey, RequestListener2<?> listener);

    /**
     * Ends the pending request and returns the listeners that were waiting for it.
     */
    List<RequestListener2<?>> remove(Class<?> resultType, String cacheKey);
}
