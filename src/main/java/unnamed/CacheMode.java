package unnamed;

/**
 * How a request that failed is run again: how many more times and after what pause.
 */
public class CacheMode {
    /**
     * The number of further runs, each after delayMillis.
     */
    public final int retryCount;
    public final long delayMillis;

    public CacheMode(int retryCount, long delayMillis) {
        this.retryCount = retryCount;
        this.delayMillis = delayMillis;
    }
}
