/*
 * Stand-in for Play services' AvailabilityException (its getters obfuscated as a()): which of the APIs a client
 * asked for could not be had, as a connection result for each API key.
 */
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

import java.util.Map;

import unnamed.ApiKey;
import unnamed.ConnectionlessClientEntry;

public class AvailabilityException extends Exception {
    private final Map<ApiKey<?>, ConnectionResult> results;

    public AvailabilityException(Map<ApiKey<?>, ConnectionResult> results) {
        super("Some of the APIs are not available: " + results);
        this.results = results;
    }

    /** The result for the client's API. */
    public ConnectionResult a(ConnectionlessClientEntry entry) {
        ConnectionResult result = results.get(entry.getApiKey());
        if (result == null) {
            throw new IllegalArgumentException("The given API was not part of the availability request.");
        }
        return result;
    }

    /** The results of all the APIs. */
    public Map<ApiKey<?>, ConnectionResult> a() {
        return results;
    }
}
