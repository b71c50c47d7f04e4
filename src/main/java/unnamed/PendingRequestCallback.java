package unnamed;

/**
 * A RequestListener2 attached to a request that may still be running; told when no such request is pending.
 */
public interface PendingRequestCallback<RESULT> extends RequestListener2<RESULT> {
    /**
     * Called instead of the result callbacks when no matching request is running.
     */
    void onNotFound();
}
