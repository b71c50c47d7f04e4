package unnamed;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * An in-memory store of request results by cache key, each kept with the time it was saved.
 */
public class DataService<T> {
    private final Map<String, T> values = new HashMap<>();
    private final Map<String, Long> savedAt = new HashMap<>();

    /**
     * Whether a result is stored under the key and is not older than maxAge (0: whatever its age).
     */
    public synchronized boolean contains(String key, long maxAge) {
        Long time = savedAt.get(key);
        // elapsedRealtime keeps counting through sleep. Saved at 10000 ms, asked at 12500 with
        // maxAge 3000: 2500 <= 3000, still fresh.
        return time != null && (maxAge == 0L || SystemClock.elapsedRealtime() - time <= maxAge);
    }

    public synchronized T get(String key) {
        return values.get(key);
    }

    public synchronized void put(String key, T value) {
        values.put(key, value);
        savedAt.put(key, SystemClock.elapsedRealtime());
    }

    public synchronized T remove(String key) {
        savedAt.remove(key);
        return values.remove(key);
    }
}
