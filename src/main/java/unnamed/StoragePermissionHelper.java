package unnamed;

import android.Manifest;

import java.lang.ref.WeakReference;

final class StoragePermissionHelper {
    private static final String[] READ_STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE};

    static void requestStoragePermission(GeneralPreferencesFragment fragment) {
        if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), READ_STORAGE_PERMISSIONS)) {
            fragment.restoreBackup();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(fragment, READ_STORAGE_PERMISSIONS)) {
            fragment.showPermissionRationale(new RationaleCallback(fragment));
        } else {
            fragment.requestPermissions(READ_STORAGE_PERMISSIONS, 5);
        }
    }

    static void onStoragePermissionResult(GeneralPreferencesFragment fragment,
                                                  int requestCode, int[] grantResults) {
        if (requestCode == 5) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                fragment.restoreBackup();
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(fragment, READ_STORAGE_PERMISSIONS)) {
                fragment.showStoragePermissionNeverAsk();
            } else {
                fragment.showStoragePermissionDenied();
            }
        }
    }

    static final class RationaleCallback implements PermissionCallback {
        private final WeakReference<GeneralPreferencesFragment> activityRef;

        private RationaleCallback(GeneralPreferencesFragment activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onAllow() {
            final GeneralPreferencesFragment activity = activityRef.get();
            if (activity != null) {
                activity.requestPermissions(READ_STORAGE_PERMISSIONS, 5);
            }
        }

        @Override
        public void onDeny() {
            final GeneralPreferencesFragment activity = activityRef.get();
            if (activity != null) {
                activity.showStoragePermissionDenied();
            }
        }
    }
}
