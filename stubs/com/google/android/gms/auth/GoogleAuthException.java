// Stand-in for com.google.android.gms.auth.GoogleAuthException (play-services-auth): an account or token that cannot be used.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
