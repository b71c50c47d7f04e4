/*
 * Stand-in for Google Analytics' settings (obfuscated in the app; in package unnamed with the decompiled
 * ActivityTracker): read once from the application's meta-data; "ga_debug" turns the debug mode on or off.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class Settings {
    private Boolean debugMode;
    private boolean initialized;

    Settings(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null && metaData.containsKey("ga_debug")) {
                debugMode = metaData.getBoolean("ga_debug");
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        initialized = true;
    }

    public void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("Analytics settings are not read yet");
        }
    }

    public boolean hasDebugMode() {
        return debugMode != null;
    }

    public boolean getDebugMode() {
        return Boolean.TRUE.equals(debugMode);
    }
}
