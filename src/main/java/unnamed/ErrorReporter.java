package unnamed;

import android.util.Log;

/**
 * Reports unexpected errors; the app sends nothing outside, so they go to the log.
 */
public class ErrorReporter {

    private static final String TAG = "ErrorReporter";

    private ErrorReporter() {
    }

    public static void report(Throwable error) {
        // getMessage() may be null; String.valueOf logs it as "null". error itself must not be
        // null.
        Log.e(TAG, String.valueOf(error.getMessage()), error);
    }
}
