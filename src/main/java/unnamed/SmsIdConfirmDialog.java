/*
 * Asks a yes/no question about a message id and a category, built from the arguments into the
 * message text. Whichever button is pressed, it echoes the stored id, category id and name back to
 * the target fragment, flagged yes or no. The dialog is full width at the bottom of the screen and
 * uses its own window animation.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.WindowManager;

import com.brarano.finmonitor.R;

public class SmsIdConfirmDialog extends BaseDialogFragment {

    public interface ConfirmListener {
        void onConfirmResult(boolean isYes, String smsId, long categoryId, String categoryName);
    }

    public static void showSmsIdConfirm(Fragment targetFragment, String smsId, long categoryId, String categoryName) {
        SmsIdConfirmDialog dialog = new SmsIdConfirmDialog();
        Bundle args = new Bundle();
        args.putString("SMS_ID", smsId);
        args.putLong("CATEGORY_ID", categoryId);
        args.putString("CATEGORY_NAME", categoryName);
        dialog.setArguments(args);
        dialog.setTargetFragment(targetFragment, 0);
        // showAllowingStateLoss lets the dialog be shown even after the host's state has been
        // saved; in that case the show may not survive a recreation.
        dialog.showAllowingStateLoss(targetFragment.getFragmentManager(), "SmsIdConfirm");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.BottomDialog_NoTitle);
        builder.setTitle(R.string.key_in_sms);
        builder.setMessage(getString(R.string.sms_id_to_category, getArguments().getString("SMS_ID"), getArguments().getString("CATEGORY_NAME")));
        // Both buttons report the same three arguments and differ only in the isYes flag, so the
        // listener needs no state of its own; dismissing with back or an outside touch calls
        // neither.
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getTargetFragment() instanceof ConfirmListener) {
                    ((ConfirmListener) getTargetFragment()).onConfirmResult(true,
                            getArguments().getString("SMS_ID"), getArguments().getLong("CATEGORY_ID"), getArguments().getString("CATEGORY_NAME"));
                }
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getTargetFragment() instanceof ConfirmListener) {
                    ((ConfirmListener) getTargetFragment()).onConfirmResult(false,
                            getArguments().getString("SMS_ID"), getArguments().getLong("CATEGORY_ID"), getArguments().getString("CATEGORY_NAME"));
                }
            }
        });
        AlertDialog dialog = builder.create();
        // Layout and gravity are set on the created dialog's window, so it fills the width and
        // sits at the bottom.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        return dialog;
    }

    @Override
    protected void applyWindowAnimation() {
        getDialog().getWindow().setWindowAnimations(R.style.BottomDialogAnimation);
    }
}
