/*
 * Builds a yes/no confirmation, or an error notice when EntityUtils.canDelete rejects the item,
 * and on Yes passes the whole argument bundle to whichever of parent fragment or activity
 * implements ConfirmListener.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.brarano.finmonitor.R;

public class ConfirmDialog extends BaseDialogFragment {

    public static final String TAG = "vt";

    /**
     * Only the message is set here; callers that need the database check skipped or an item URI
     * checked add SKIP_CHECK_DATABASE or ITEM_URI to the arguments themselves.
     */
    public static ConfirmDialog newInstance(String message) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString("MESSAGE_ARG", message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A missing SKIP_CHECK_DATABASE reads as false, so canDelete then decides which branch is
        // shown.
        if (getArguments().getBoolean("SKIP_CHECK_DATABASE") || EntityUtils.canDelete((Uri) getArguments().getParcelable("ITEM_URI"))) {
            builder.setTitle(R.string.warning);
            builder.setMessage(getArguments().getString("MESSAGE_ARG"));
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The parent fragment wins over the activity; if neither implements
                    // ConfirmListener, Yes just closes the dialog.
                    if (ConfirmListener.class.isInstance(getParentFragment())) {
                        ((ConfirmListener) getParentFragment()).onConfirmed(getArguments());
                    } else if (ConfirmListener.class.isInstance(getActivity())) {
                        ((ConfirmListener) getActivity()).onConfirmed(getArguments());
                    }
                }
            });
            builder.setNegativeButton(android.R.string.no, null);
        } else {
            builder.setTitle(R.string.error);
            builder.setMessage(R.string.constraint_error);
            builder.setPositiveButton(android.R.string.ok, null);
        }

        return builder.create();
    }

    public interface ConfirmListener {
        void onConfirmed(Bundle args);
    }
}
