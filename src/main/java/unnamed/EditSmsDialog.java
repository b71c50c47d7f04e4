/*
 * Shows a one-field text editor whose title, view id, line count and length limit are chosen by
 * the fragment tag it is shown under. The initial value travels in the arguments and is placed in
 * the field after the view is attached. On Save, the trimmed text goes to the target fragment
 * together with the tag and the initial value, so the listener can tell which field was edited and
 * whether it changed.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.brarano.finmonitor.R;

public class EditSmsDialog extends BaseDialogFragment {

    public interface InputListener {
        void onValueEntered(String action, String text, String initialValue);
    }

    public static void show(Fragment fragment, String tag, String initValue) {
        EditSmsDialog dialog = new EditSmsDialog();
        Bundle args = new Bundle();
        args.putString("VALUE", initValue);
        dialog.setArguments(args);
        dialog.setTargetFragment(fragment, 0);
        dialog.show(fragment.getFragmentManager(), tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        FrameLayout frameLayout = new FrameLayout(getContext());
        // Sixteen dp of padding on every side, converted to pixels, keeps the field off the dialog
        // edges.
        int padding = DimensionUtils.dpToPx(16);
        frameLayout.setPadding(padding, padding, padding, padding);
        final EditText editText = new EditText(getContext());
        editText.requestFocus();
        // The value is appended in a posted runnable rather than set directly, so the cursor ends
        // up after the existing text.
        editText.post(new Runnable() {
            @Override
            public void run() {
                editText.append(getArguments().getString("VALUE"));
            }
        });
        frameLayout.addView(editText);
        // The keyboard is opened only on first creation, not after a restore, and 200 ms later;
        // the context check skips it if the fragment has detached by then.
        if (savedInstanceState == null) {
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getContext() != null) {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editText, 0);
                    }
                }
            }, 200);
        }
        // The two SMS id tags share one setup: single line, at most 50 characters. A tag matching
        // no case leaves a plain field with no title.
        switch (getTag()) {
            case "ACTION_ADD_SMS_ID":
            case "ACTION_EDIT_SMS_ID":
                builder.setTitle(R.string.key_in_sms);
                editText.setId(R.id.et_sms_id);
                editText.setMaxLines(1);
                editText.setSingleLine();
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
                break;
            case "ACTION_SENDER":
                builder.setTitle(R.string.sender_number);
                editText.setId(R.id.et_sender);
                editText.setMaxLines(1);
                editText.setSingleLine();
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
                break;
            case "ACTION_BODY":
                builder.setTitle(R.string.sms_body);
                editText.setId(R.id.et_original);
                editText.setMaxLines(8);
                editText.setMinLines(3);
                editText.setGravity(Gravity.TOP);
                // The message body field allows 3 to 8 visible lines, top-aligned, and up to 300
                // characters.
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});
                break;
        }
        builder.setView(frameLayout);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The trimmed text, for example "  900 " becoming "900", is sent with the tag and
                // the untouched initial value, and only to a target implementing InputListener.
                if (getTargetFragment() instanceof InputListener) {
                    ((InputListener) getTargetFragment()).onValueEntered(getTag(), editText.getText().toString().trim(), getArguments().getString("VALUE"));
                }
            }
        });
        // Cancel has no listener, so it just closes the dialog without a callback.
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }
}
