/*
 * Decides how an export proceeds with respect to external storage write access. It exports at once
 * when access is granted, shows a rationale first when the platform asks for one, and otherwise
 * requests the permission with code 4. The permission result is then routed to the matching
 * fragment action.
 */
package unnamed;

import android.Manifest;

import java.lang.ref.WeakReference;

final class ExternalStoragePermissionHelper {
    private static final String[] storagePermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    static void requestStoragePermission(ExportToExcelFragment fragment) {
        if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), storagePermissions)) {
            // Permission has already been granted
            fragment.exportToCsv();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(fragment, storagePermissions)) {
                // Provide an additional rationale to the user.
                PermissionCallback callback = new PermissionRetryCallback(fragment);
                fragment.showPermissionRationale(callback);
            } else {
                // Permission has not been granted yet. Request it.
                fragment.requestPermissions(storagePermissions, 4);
            }
        }
    }

    static void handleStoragePermissionResult(ExportToExcelFragment fragment, int requestCode, int[] grantResults) {
        // Results for other request codes are ignored; 4 matches both places that call
        // requestPermissions.
        if (requestCode == 4) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                fragment.exportToCsv();
            } else {
                // A denial with no rationale to show counts as a permanent refusal, so the
                // settings dialog is offered instead of the snackbar.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(fragment, storagePermissions)) {
                    fragment.showPermissionNeverAskAgain();
                } else {
                    fragment.showStorageDeniedMessage();
                }
            }
        }
    }

    /**
     * Holds the fragment weakly so a pending rationale dialog does not keep it alive, and both
     * answers do nothing once it is gone. Allow asks again with code 4, and Deny shows the
     * snackbar.
     */
    static final class PermissionRetryCallback implements PermissionCallback {
        private final WeakReference<ExportToExcelFragment> fragmentRef;

        private PermissionRetryCallback(ExportToExcelFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onAllow() {
            ExportToExcelFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.requestPermissions(storagePermissions, 4);
        }

        @Override
        public void onDeny() {
            ExportToExcelFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.showStorageDeniedMessage();
        }
    }
}
