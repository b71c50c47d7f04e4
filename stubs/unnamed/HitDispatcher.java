/*
 * Stand-in for Google Analytics' hit dispatcher (obfuscated in the app; in package unnamed with the decompiled
 * ActivityTracker): hits go nowhere here, so it only keeps the log level and logs a flush.
 */
package unnamed;

import android.util.Log;

public final class HitDispatcher {
    private int logLevel = Log.WARN;

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public void flush() {
        if (logLevel <= Log.DEBUG) {
            Log.d("Analytics", "flush: no hits are sent");
        }
    }
}
