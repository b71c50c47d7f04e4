package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checks for the permission helpers.
 */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    /**
     * True when every permission is granted to the app.
     */
    public static boolean hasSelfPermissions(Context context, String... permissions) {
        // An empty list counts as granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the system asks to explain any of the permissions before requesting it again.
     */
    public static boolean shouldShowRequestPermissionRationale(Fragment fragment, String... permissions) {
        for (String permission : permissions) {
            // One permission that needs an explanation is enough.
            if (fragment.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a permission request's results are all grants.
     */
    public static boolean verifyPermissions(int... grantResults) {
        // Empty results come from a request that was interrupted. They count as not granted.
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
