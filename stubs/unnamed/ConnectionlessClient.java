/*
 * Stand-in for Play services' connectionless API client (obfuscated in the app; in package unnamed with the
 * decompiled callbacks ConnectionlessResultCallback and ConnectionlessFinishCallback, which fill in its fields):
 * the availability result of each API it was asked for, under its lock, and the first failure of a required one.
 */
package unnamed;

import com.google.android.gms.common.ConnectionResult;

import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ConnectionlessClient {

    /** Told when every required API is available, or of the first one that is not. */
    public interface ConnectionCallback {
        void onConnected();

        void onConnectionFailed(ConnectionResult result);
    }

    final Lock lock = new ReentrantLock();
    final Condition condition = lock.newCondition();
    final Map<ApiKey<?>, ConnectionlessClientEntry> clients;
    final Map<ApiKey<?>, ConnectionlessClientEntry> secondaryClients;
    final boolean partialResultsAllowed;
    final ConnectionCallback callback;
    boolean active;
    Map<ApiKey<?>, ConnectionResult> results;
    Map<ApiKey<?>, ConnectionResult> partialResults;
    ConnectionResult failureResult;

    public ConnectionlessClient(Map<ApiKey<?>, ConnectionlessClientEntry> clients,
                                Map<ApiKey<?>, ConnectionlessClientEntry> secondaryClients,
                                boolean partialResultsAllowed, ConnectionCallback callback) {
        this.clients = clients;
        this.secondaryClients = secondaryClients;
        this.partialResultsAllowed = partialResultsAllowed;
        this.callback = callback;
        this.active = true;
    }

    static void updateState(ConnectionlessClient client, boolean active) {
        client.active = active;
    }

    /** Whether a failed optional API may be passed over. */
    boolean shouldIgnore(ConnectionlessClientEntry entry, ConnectionResult result) {
        return !result.isSuccess() && entry.optional;
    }

    /** The first failure among the required APIs' results, or null. */
    ConnectionResult computeFailure() {
        for (ConnectionlessClientEntry entry : clients.values()) {
            ConnectionResult result = results != null ? results.get(entry.getApiKey()) : null;
            if (result != null && !result.isSuccess() && !shouldIgnore(entry, result)) {
                return result;
            }
        }
        return null;
    }

    /** Whether the results of the primary APIs are in, so the secondary ones can be added to them. */
    boolean allResultsReady() {
        return results != null;
    }

    void cleanup() {
        partialResults = null;
        failureResult = null;
    }

    void onCompleted() {
        callback.onConnected();
    }
}
