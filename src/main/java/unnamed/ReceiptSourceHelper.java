package unnamed;

import android.Manifest;

import java.lang.ref.WeakReference;

/**
 * Runs the operation editor's receipt actions (camera, stored receipts, gallery, preview) once the storage permission they need is granted.
 */
final class ReceiptSourceHelper {
    private static final String[] WRITE_STORAGE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] READ_STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Codes 11 to 14 form the one range onPermissionsResult accepts; a new action needs a code
     * inside it, and other requests of the fragment codes outside it.
     */
    private static final int REQUEST_CAPTURE = 11;
    private static final int REQUEST_BROWSE = 12;
    private static final int REQUEST_GALLERY = 13;
    private static final int REQUEST_PREVIEW = 14;

    private ReceiptSourceHelper() {
    }

    static void capture(OperationAddEditFragment fragment) {
        runWithPermissions(fragment, REQUEST_CAPTURE);
    }

    static void browseReceipts(OperationAddEditFragment fragment) {
        runWithPermissions(fragment, REQUEST_BROWSE);
    }

    static void pickFromGallery(OperationAddEditFragment fragment) {
        runWithPermissions(fragment, REQUEST_GALLERY);
    }

    static void preview(OperationAddEditFragment fragment) {
        runWithPermissions(fragment, REQUEST_PREVIEW);
    }

    static void onPermissionsResult(OperationAddEditFragment fragment, int requestCode, int[] grantResults) {
        // Results for codes outside the range belong to other requests and are left alone.
        if (requestCode < REQUEST_CAPTURE || requestCode > REQUEST_PREVIEW) {
            return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
            runAction(fragment, requestCode);
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(fragment, permissionsFor(requestCode))) {
            fragment.showStorageNeverAsk();
        } else {
            fragment.showStorageDenied();
        }
    }

    private static String[] permissionsFor(int requestCode) {
        // Capture asks for write access; browse, gallery and preview ask for read access.
        return requestCode == REQUEST_CAPTURE ? WRITE_STORAGE_PERMISSIONS : READ_STORAGE_PERMISSIONS;
    }

    private static void runWithPermissions(OperationAddEditFragment fragment, int requestCode) {
        String[] permissions = permissionsFor(requestCode);
        if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), permissions)) {
            runAction(fragment, requestCode);
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(fragment, permissions)) {
            fragment.showPermissionRationale(new RationaleCallback(fragment, requestCode));
        } else {
            // The answer comes back under requestCode for onPermissionsResult.
            fragment.requestPermissions(permissions, requestCode);
        }
    }

    private static void runAction(OperationAddEditFragment fragment, int requestCode) {
        // An unknown code does nothing.
        switch (requestCode) {
            case REQUEST_CAPTURE:
                fragment.launchCamera();
                break;
            case REQUEST_BROWSE:
                fragment.pickReceipt();
                break;
            case REQUEST_GALLERY:
                fragment.chooseFromGallery();
                break;
            case REQUEST_PREVIEW:
                fragment.openReceiptPreview();
                break;
        }
    }

    static final class RationaleCallback implements PermissionCallback {
        /**
         * Weak so an open rationale dialog does not keep a destroyed fragment; once it is gone
         * both answers do nothing.
         */
        private final WeakReference<OperationAddEditFragment> fragmentRef;
        private final int requestCode;

        private RationaleCallback(OperationAddEditFragment fragment, int requestCode) {
            fragmentRef = new WeakReference<>(fragment);
            this.requestCode = requestCode;
        }

        @Override
        public void onAllow() {
            final OperationAddEditFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.requestPermissions(permissionsFor(requestCode), requestCode);
            }
        }

        @Override
        public void onDeny() {
            final OperationAddEditFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showStorageDenied();
            }
        }
    }
}
