/*
 * Handles the result of the secondary clients' availability check for a ConnectionlessClient and
 * turns it into a per-ApiKey map of ConnectionResult in the owner's partialResults. All of this
 * work runs under the owner's lock. When allResultsReady reports true, the partial map is merged
 * into results. If computeFailure then finds nothing, the owner is cleaned up and completed, and
 * waiters on its condition are woken. Each normal exit, including the one for an inactive owner,
 * ends by finishing the session.
 */
package unnamed;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.AvailabilityException;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * Callback that collects the results of the secondary clients and then finishes the session.
 */
final class ConnectionlessFinishCallback implements ResultCallback2<Map<ApiKey<?>, String>> {
    private final ConnectionlessClient owner;
    private ConnectionlessSession finisher;

    ConnectionlessFinishCallback(ConnectionlessClient owner, ConnectionlessSession finisher) {
        this.owner = owner;
        this.finisher = finisher;
    }

    /**
     * Ends the session directly, without taking the owner's lock or touching its state.
     */
    final void finish() {
        this.finisher.finish();
    }

    @Override
    public final void onResult(Result<Map<ApiKey<?>, String>> result) {
        this.owner.lock.lock();

        try {
            // An owner that is no longer active discards the result but still finishes the
            // session.
            if (!this.owner.active) {
                this.finisher.finish();
                return;
            }

            // On success, every secondary client is recorded as RESULT_SUCCESS in a map sized to
            // the secondary client count.
            if (result.isSuccessful()) {
                this.owner.partialResults = new GroupedMap(this.owner.secondaryClients.size());
                Iterator iterator = this.owner.secondaryClients.values().iterator();

                while (iterator.hasNext()) {
                    ConnectionlessClientEntry entry = (ConnectionlessClientEntry) iterator.next();
                    this.owner.partialResults.put(entry.getApiKey(), ConnectionResult.RESULT_SUCCESS);
                }
            } else if (result.getException() instanceof AvailabilityException) {
                AvailabilityException exception = (AvailabilityException) result.getException();
                // When partial results are allowed, each client's own ConnectionResult comes from
                // the exception. A result accepted by shouldIgnore is stored as a new
                // ConnectionResult with code 16 instead of the original.
                if (this.owner.partialResultsAllowed) {
                    this.owner.partialResults = new GroupedMap(this.owner.secondaryClients.size());
                    Iterator entries = this.owner.secondaryClients.values().iterator();

                    while (entries.hasNext()) {
                        ConnectionlessClientEntry entry = (ConnectionlessClientEntry) entries.next();
                        ApiKey apiKey = entry.getApiKey();
                        ConnectionResult connectionResult = exception.a(entry);
                        if (this.owner.shouldIgnore(entry, connectionResult)) {
                            this.owner.partialResults.put(apiKey, new ConnectionResult(16));
                        } else {
                            this.owner.partialResults.put(apiKey, connectionResult);
                        }
                    }
                } else {
                    // Otherwise the exception's own map is used unchanged.
                    this.owner.partialResults = exception.a();
                }
            } else {
                // Any other exception is logged and leaves an empty map, so no secondary client
                // gets an entry.
                Log.e("ConnectionlessGAC", "Unexpected availability exception", result.getException());
                this.owner.partialResults = Collections.emptyMap();
            }

            // Merges only once the owner reports that all results are ready. Because putAll is
            // used, secondary entries overwrite primary entries that have the same key.
            if (this.owner.allResultsReady()) {
                this.owner.results.putAll(this.owner.partialResults);
                // If computeFailure returns a non-null failure, the owner is not completed here
                // and no waiters are signalled.
                if (this.owner.computeFailure() == null) {
                    this.owner.cleanup();
                    this.owner.onCompleted();
                    this.owner.condition.signalAll();
                }
            }

            // The session is finished whether or not the owner completed.
            this.finisher.finish();
        } finally {
            this.owner.lock.unlock();
        }

    }
}
