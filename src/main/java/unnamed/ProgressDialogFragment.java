/*
 * Shows and hides a progress dialog with a message, tracked in the fragment manager under one
 * shared tag.
 */
package unnamed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.R;

public class ProgressDialogFragment extends BaseDialogFragment {

    public static final String TAG = "vx";

    @SuppressWarnings("unused")
    public static void showLoading(FragmentManager fragmentManager) {
        // Looks up the loading text through the application instance, so no context is needed.
        show(FinmonitorApp.instance.getString(R.string.loading), fragmentManager);
    }

    public static void show(String message, FragmentManager fragmentManager) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("MESSAGE", message);
        fragment.setArguments(arguments);
        fragment.showAllowingStateLoss(fragmentManager, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No style or progress is set, so ProgressDialog shows its default indeterminate spinner.
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getArguments().getString("MESSAGE"));
        return dialog;
    }

    public static void dismissQuietly(FragmentManager manager) {
        // findFragmentByTag returns one fragment, so if several were shown under this tag, one
        // call removes only one.
        ProgressDialogFragment fragment = (ProgressDialogFragment) manager.findFragmentByTag(TAG);
        if (fragment != null) {
            // An exception from dismiss, such as one thrown once state is saved, is swallowed.
            try {
                fragment.dismiss();
            } catch (Exception ignored) {
            }
        }
    }
}
