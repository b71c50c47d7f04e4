/*
 * Stand-in for Play services' ApiException: a call that failed with the Status.
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    protected final Status status;

    public ApiException(Status status) {
        // The message is toString() here; Play services uses "code: message".
        super(String.valueOf(status));
        this.status = status;
    }
}
