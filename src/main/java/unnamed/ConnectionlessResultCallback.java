/*
 * Turns the primary clients' availability result into the owner's per-ApiKey results map and then
 * decides the outcome. Under the owner's lock, it builds results from either a success or an
 * AvailabilityException. It merges any secondary partialResults already recorded and recomputes
 * failureResult. The owner is then either cleaned up and completed, or passed false through
 * updateState with the failure reported to its callback. Waiters on the owner's condition are
 * signalled in both cases. An inactive owner returns at once.
 */
package unnamed;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.AvailabilityException;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * Callback used to receive results for the connectionless API client.
 */
final class ConnectionlessResultCallback implements ResultCallback2<Map<ApiKey<?>, String>> {
    private final ConnectionlessClient owner;

    ConnectionlessResultCallback(ConnectionlessClient owner) {
        this.owner = owner;
    }

    @Override
    public final void onResult(Result<Map<ApiKey<?>, String>> result) {
        this.owner.lock.lock();

        try {
            if (!this.owner.active) {
                return;
            }

            // On success, every client in clients is recorded as RESULT_SUCCESS.
            if (result.isSuccessful()) {
                this.owner.results = new GroupedMap(this.owner.clients.size());
                Iterator iterator = this.owner.clients.values().iterator();

                while (iterator.hasNext()) {
                    ConnectionlessClientEntry entry = (ConnectionlessClientEntry) iterator.next();
                    this.owner.results.put(entry.getApiKey(), ConnectionResult.RESULT_SUCCESS);
                }
            } else {
                if (result.getException() instanceof AvailabilityException) {
                    AvailabilityException exception = (AvailabilityException) result.getException();
                    // This is the same per-client handling as in the finish callback: results that
                    // shouldIgnore accepts are stored as code 16.
                    if (owner.partialResultsAllowed) {
                        this.owner.results = new GroupedMap(this.owner.clients.size());
                        Iterator entries = this.owner.clients.values().iterator();

                        while (entries.hasNext()) {
                            ConnectionlessClientEntry entry = (ConnectionlessClientEntry) entries.next();
                            ApiKey apiKey = entry.getApiKey();
                            ConnectionResult connectionResult = exception.a(entry);
                            if (this.owner.shouldIgnore(entry, connectionResult)) {
                                this.owner.results.put(apiKey, new ConnectionResult(16));
                            } else {
                                this.owner.results.put(apiKey, connectionResult);
                            }
                        }
                    } else {
                        this.owner.results = exception.a();
                    }

                    // failureResult is assigned only on the exception paths; the success path
                    // keeps whatever value the field already held.
                    this.owner.failureResult = this.owner.computeFailure();
                } else {
                    // An unexpected exception yields an empty map and a failure with code 8,
                    // although merging partial results below recomputes that failure.
                    Log.e("ConnectionlessGAC", "Unexpected availability exception", result.getException());
                    this.owner.results = Collections.emptyMap();
                    this.owner.failureResult = new ConnectionResult(8);
                }
            }

            // Secondary results that arrived first are merged over the primary ones, and the
            // failure is recomputed across both. If they have not arrived yet, the finish callback
            // merges them later, once the owner reports all results ready.
            if (this.owner.partialResults != null) {
                this.owner.results.putAll(this.owner.partialResults);
                this.owner.failureResult = this.owner.computeFailure();
            }

            if (this.owner.failureResult == null) {
                this.owner.cleanup();
                this.owner.onCompleted();
            } else {
                ConnectionlessClient.updateState(this.owner, false);
                this.owner.callback.onConnectionFailed(this.owner.failureResult);
            }

            // The condition is signalled on both outcomes, so any waiting thread wakes and
            // re-checks the owner's state.
            this.owner.condition.signalAll();
        } finally {
            this.owner.lock.unlock();
        }

    }
}
