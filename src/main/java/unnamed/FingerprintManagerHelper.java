package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.brarano.finmonitor.core.fingerprint.NullKeyException;

/**
 * Fingerprint unlock: sessions that check the sensor and listen for the owner's finger.
 */
public class FingerprintManagerHelper {

    public static Session newSession() {
        return new Session();
    }

    /**
     * One use of the fingerprint sensor, from start to stop.
     */
    public static class Session {
        private FingerprintManager manager;
        private CancellationSignal cancellation;
        private FingerprintCallback callback;
        private boolean available;

        /**
         * Checks the sensor and, when fingers are enrolled, listens for one until stopped.
         */
        @SuppressWarnings("deprecation")
        public void start(Activity activity, final String keyName, final FingerprintCallback callback) {
            // A running session is stopped first, and its old callback gets onFingerprintStopped.
            stop(this.callback);
            this.callback = callback;
            // A missing permission shows up as a SecurityException; the sensor then counts as
            // unavailable.
            manager = activity.getSystemService(FingerprintManager.class);
            try {
                available = manager != null && manager.isHardwareDetected();
            } catch (SecurityException e) {
                available = false;
            }
            // Sent before the key check, so the callback may see onFingerprintChecked and then
            // onRequestFailed(-1).
            callback.onFingerprintChecked();
            if (TextUtils.isEmpty(keyName)) {
                available = false;
                callback.onRequestFailed(-1, new NullKeyException());
                return;
            }
            // With no enrolled fingers nothing listens and no further callback comes.
            if (!hasEnrolledFingerprints()) {
                return;
            }
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // The "used" flag is kept per key name in the default preferences, so each key has its
            // own first time.
            final String usedKey = "fingerprint_used_" + keyName;
            // A new signal per start; the callbacks below compare it with the current one, so
            // events from a stopped or replaced session are dropped.
            final CancellationSignal signal = new CancellationSignal();
            cancellation = signal;
            // No crypto object, no flags, and a null handler, so results arrive on the main
            // thread. A finger that does not match only fails that attempt, and listening goes on.
            manager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    if (cancellation != signal) {
                        return;
                    }
                    // Cleared first, so only the first success or error of this signal is
                    // reported.
                    cancellation = null;
                    final boolean firstTime = !prefs.getBoolean(usedKey, false);
                    prefs.edit().putBoolean(usedKey, true).apply();
                    callback.onAuthenticated(firstTime);
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence message) {
                    if (cancellation != signal) {
                        return;
                    }
                    cancellation = null;
                    // Only hardware errors make the sensor unavailable; other errors such as
                    // lockout leave it available.
                    if (errorCode == FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE
                            || errorCode == FingerprintManager.FINGERPRINT_ERROR_HW_NOT_PRESENT) {
                        available = false;
                    }
                    callback.onRequestFailed(errorCode, new Exception(String.valueOf(message)));
                }
            }, null);
        }

        /**
         * Stops listening to the sensor for the callback that started the session.
         */
        public void stop(FingerprintCallback callback) {
            if (callback == null || callback != this.callback) {
                return;
            }
            this.callback = null;
            if (cancellation != null) {
                CancellationSignal signal = cancellation;
                // Cleared before cancel(), so the error that cancelling raises is dropped by the
                // check above.
                cancellation = null;
                signal.cancel();
            }
            callback.onFingerprintStopped();
        }

        @SuppressWarnings("deprecation")
        public boolean hasEnrolledFingerprints() {
            try {
                return available && manager.hasEnrolledFingerprints();
            } catch (SecurityException e) {
                return false;
            }
        }

        /** Whether the device has a usable fingerprint sensor. */
        public boolean isAvailable() {
            return available;
        }
    }
}
