/*
 * Stand-in for Google Analytics' Tracker (its send method is obfuscated as a() in the app):
 * analytics is not had here, so a hit is only written to the device log.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    public void a(Map<String, String> hit) {
        // Only logs the hit; nothing is sent.
        Log.d("Analytics", String.valueOf(hit));
    }
}
