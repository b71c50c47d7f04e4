/*
 * Stand-in for RoboSpice's NetworkStateChecker (in package unnamed with the decompiled AlwaysOnlinePolicy): whether
 * requests may go to the network, and the check of the permissions that needs.
 */
package unnamed;

import android.content.Context;

public interface NetworkChecker {
    boolean isNetworkAvailable(Context context);

    void checkPermissions(Context context);
}
