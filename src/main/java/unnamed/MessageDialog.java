/*
 * Shows a message under a fixed error title with a single close button; the text travels in the
 * arguments and is parsed as HTML.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.text.Html;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.R;

public class MessageDialog extends BaseDialogFragment {

    public static final String TAG = "vu";

    public static MessageDialog newInstanceWithResource(@StringRes int messageRes) {
        // Resolves the string through the application instance, so this works before the dialog
        // has a context.
        return MessageDialog.newInstance(FinmonitorApp.instance.getString(messageRes));
    }

    public static MessageDialog newInstance(String message) {
        MessageDialog dialog = new MessageDialog();
        Bundle args = new Bundle();
        args.putString("MESSAGE", message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.error);
        // Html.fromHtml renders tags and entities, so plain text containing < or & has to be
        // escaped by the caller.
        builder.setMessage(Html.fromHtml(getArguments().getString("MESSAGE")));
        builder.setPositiveButton(R.string.close, null);

        return builder.create();
    }
}
