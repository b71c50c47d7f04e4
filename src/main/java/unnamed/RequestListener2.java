package unnamed;

import com.octo.android.robospice.persistence.exception.SpiceException;

/**
 * Receives, on the main thread, the result of a background request or the exception it failed with.
 */
public interface RequestListener2<RESULT> {
    void onRequestSuccess(RESULT result);

    /**
     * Gets the cause of the failed request in place of a result.
     */
    void onRequestFailure(SpiceException spiceException);
}
