package unnamed;

/**
 * A background request: its work method runs on a thread of the ApiService and its result goes to a RequestListener2.
 */
public abstract class ProgressTask<RESULT> {
    private final Class<RESULT> resultType;
    /**
     * Each task starts with its own CacheMode(3, 2500L) until setCacheMode replaces it.
     */
    private CacheMode cacheMode = new CacheMode(3, 2500L);

    public ProgressTask(Class<RESULT> resultType) {
        this.resultType = resultType;
    }

    public Class<RESULT> getResultType() {
        return resultType;
    }

    public CacheMode getCacheMode() {
        return cacheMode;
    }

    /**
     * Sets how a failed run is tried again; null runs the request once.
     */
    public void setCacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
    }

    /**
     * Runs on an ApiService thread; whatever it throws ends that run.
     */
    public abstract RESULT loadData() throws Exception;
}
