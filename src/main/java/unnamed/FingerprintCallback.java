package unnamed;

/**
 * Receives the events of a fingerprint session (FingerprintManagerHelper.Session).
 */
public interface FingerprintCallback {
    /** The session ended: it no longer listens to the sensor. */
    void onFingerprintStopped();

    /** The session has checked the sensor; Session.isAvailable() tells the outcome. */
    void onFingerprintChecked();

    /** A finger of the owner was recognized; isFirstTime is true on the first recognition under this key name. */
    void onAuthenticated(boolean isFirstTime);

    /** The sensor cannot be used (errorCode: a FingerprintManager error, or -1). */
    void onRequestFailed(int errorCode, Exception e);
}
