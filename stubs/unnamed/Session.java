/*
 * Stand-in for Google Analytics' tracking session (obfuscated in the app; in package unnamed with the decompiled
 * ActivityTracker): a session of the tracker under an id; starting it is only logged, as nothing is sent.
 */
package unnamed;

import android.util.Log;

public final class Session extends CoreComponent {
    private final String uid;
    private final String clientId;

    public Session(CoreContext core, String uid, String clientId) {
        super(core);
        this.uid = uid;
        this.clientId = clientId;
    }

    public void initialize() {
        Log.d("Analytics", "session " + uid + (clientId != null ? " of " + clientId : "") + " started");
    }
}
