/*
 * Stand-in for google-http-client's Android utilities as obfuscated in the app (uz; in package unnamed with the
 * decompiled JsonCodec): b(level) checks that the platform is at least that API level.
 */
package unnamed;

import android.os.Build;

final class uz {

    private uz() {
    }

    static void b(int minimumSdkLevel) {
        if (Build.VERSION.SDK_INT < minimumSdkLevel) {
            throw new IllegalArgumentException("running on API level " + Build.VERSION.SDK_INT
                    + ", which is below the required " + minimumSdkLevel);
        }
    }
}
