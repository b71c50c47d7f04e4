/*
 * Shows a list of follow-up actions for one received message and reports the tapped choice to the
 * fragment that opened it. showActions packs sender, message and a parser flag into the arguments
 * and shows the dialog under a fixed tag; onCreateDialog then builds a list whose length depends
 * on that flag. The chosen entry is sent back as a string resource id, not a list position.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.brarano.finmonitor.R;

public class ActionChooserDialog extends BaseDialogFragment {

    /**
     * Fragment-manager tag used by showActions when adding the dialog.
     */
    private static final String TAG = "yv";

    public interface ActionListener {
        void onActionChosen(int action, String sender, String message);
    }

    public static void showActions(Fragment fragment, String sender, String message, boolean isParserExist) {
        ActionChooserDialog dialog = new ActionChooserDialog();
        Bundle args = new Bundle();
        args.putString("SENDER", sender);
        args.putString("MESSAGE", message);
        args.putBoolean("HAS_PARSER", isParserExist);
        dialog.setArguments(args);
        dialog.setTargetFragment(fragment, 0);
        dialog.show(fragment.getFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.choose_actions);
        // Each entry doubles as its label and its action code, so listeners compare against these
        // R.string ids; with HAS_PARSER false only the last two actions are offered.
        final int[] actions;
        if (getArguments().getBoolean("HAS_PARSER")) {
            actions = new int[]{
                    R.string.read_sms,
                    R.string.bind_account,
                    R.string.bind_category,
                    R.string.create_opeation,
                    R.string.edit_parser,
                    R.string.create_parser,
                    R.string.ask_for_help
            };
        } else {
            actions = new int[]{
                    R.string.create_parser,
                    R.string.ask_for_help
            };
        }
        CharSequence[] charSequences = new CharSequence[actions.length];
        for (int i = 0; i < actions.length; i++) {
            charSequences[i] = getString(actions[i]);
        }
        // "which" indexes the same array the labels came from: with a parser, position 0 yields
        // read_sms; without one, position 0 yields create_parser.
        builder.setItems(charSequences, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The result goes only to a target fragment implementing ActionListener; any other
                // target gets nothing, and sender and message are read back from the arguments.
                if (getTargetFragment() instanceof ActionListener) {
                    ((ActionListener) getTargetFragment()).onActionChosen(actions[which],
                            getArguments().getString("SENDER"), getArguments().getString("MESSAGE"));
                }
            }
        });
        return builder.create();
    }
}
