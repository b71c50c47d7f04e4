/*
 * Stand-in for Play services' Status: the outcome of a Play services call (a status code, a message and, when the
 * user can fix it, the PendingIntent that does).
 */
package com.google.android.gms.common.api;

import android.app.PendingIntent;

/**
 * Not Parcelable here, unlike Play services' Status.
 */
public final class Status {
    private final int versionCode;
    private final int statusCode;
    private final String statusMessage;
    private final PendingIntent pendingIntent;

    public Status(int versionCode, int statusCode, String statusMessage, PendingIntent pendingIntent) {
        this.versionCode = versionCode;
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.pendingIntent = pendingIntent;
    }

    public boolean hasResolution() {
        return pendingIntent != null;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + ", message=" + statusMessage + ", version=" + versionCode + "}";
    }
}
