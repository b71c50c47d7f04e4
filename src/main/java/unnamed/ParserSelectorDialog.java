/*
 * Lets the user mark the part of a message that fills one template placeholder, named by the
 * dialog's tag. It checks the marked range against the placeholder's pattern and against ranges
 * already taken by other placeholders. The current START/END selection lives in the arguments
 * bundle and is rewritten on every cursor move. That keeps it across recreation and lets a failed
 * save reopen the dialog with the same state. Save reports the validated range to the target's
 * SelectionListener, and Delete reports only the tag; both go through the same arguments-held
 * state.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.R;
import com.brarano.finmonitor.core.ui.selectable.SelectableTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class ParserSelectorDialog extends BaseDialogFragment implements SelectableTextView.OnCursorStateChangedListener {

    public interface SelectionListener {
        void onRangeSaved(String message, String tag, int start, int end);
        void onRangeDeleted(String tag);
    }

    /**
     * Status line that validateSelection writes to; it is null until onCreateDialog has inflated
     * the layout.
     */
    private TextView resultView;

    /**
     * Each taken range is stored in the arguments under its own placeholder key as a two-element
     * {start, end} array.
     */
    public static void showParserSelector(Fragment fragment, String tag, String message, int start, int end, HashMap<String, int[]> takenRanges) {
        Bundle args = new Bundle();
        args.putString("VALUE", message);
        args.putInt("START", start);
        args.putInt("END", end);
        for (String key : takenRanges.keySet()) {
            args.putIntArray(key, takenRanges.get(key));
        }
        showParserSelectorWithArgs(fragment, tag, args);
    }

    /**
     * Package-visible so a failed Save can reopen the dialog with the very same, possibly updated,
     * arguments bundle.
     */
    static void showParserSelectorWithArgs(Fragment fragment, String tag, Bundle args) {
        ParserSelectorDialog dialog = new ParserSelectorDialog();
        dialog.setArguments(args);
        dialog.setTargetFragment(fragment, 0);
        dialog.show(fragment.getFragmentManager(), tag);
    }

    /**
     * Ranges claimed by other placeholders, rebuilt from the arguments in onCreateDialog and read
     * by validateSelection.
     */
    private final ArrayList<int[]> takenRanges = new ArrayList<>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cleared first so that a second onCreateDialog on this instance does not add the same
        // ranges twice; only keys known to TemplateParser.keywordByPlaceholder are read back.
        takenRanges.clear();
        for (String key : TemplateParser.keywordByPlaceholder.keySet()) {
            int[] ints = getArguments().getIntArray(key);
            if (ints != null) {
                takenRanges.add(ints);
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.BottomDialog_NoTitle);
        View selectorView = LayoutInflater.from(getContext()).inflate(R.layout.view_parser_selector, null, false);
        resultView = (TextView) selectorView.findViewById(R.id.et_result);
        final SelectableTextView selectable = (SelectableTextView) selectorView.findViewById(R.id.selectable);
        selectable.setDefaultSelectionColor(EntityUtils.resolveThemeColor(getContext(), R.attr.colorIcon));
        selectable.setOnCursorStateChangedListener(this);
        final String string = getArguments().getString("VALUE", "");
        selectable.setText(string);
        // The stored selection is applied 100 ms after creation instead of at once, and it is read
        // from the arguments at that time.
        selectable.postDelayed(new Runnable() {
            @Override
            public void run() {
                selectable.selectRange(getArguments().getInt("START"), getArguments().getInt("END"));
            }
        }, 100);
        // The tag is the placeholder itself, such as "{sum}"; an unknown tag leaves the dialog
        // without a title.
        switch (getTag()) {
            case "{sum}":
                builder.setTitle(R.string.select_sum);
                break;
            case "{category}":
                builder.setTitle(R.string.select_category);
                break;
            case "{type}":
                builder.setTitle(R.string.select_operation_type);
                break;
            case "{currency}":
                builder.setTitle(R.string.select_currency);
                break;
            case "{success}":
                builder.setTitle(R.string.select_success_key);
                break;
            case "{fail}":
                builder.setTitle(R.string.select_fail_key);
                break;
            case "{card}":
                builder.setTitle(R.string.select_card_number);
                break;
        }
        builder.setView(selectorView);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Because validateSelection can shorten END by one, START and END are read only
                // after it has run, so the listener gets the trimmed range.
                if (validateSelection()) {
                    if (getTargetFragment() instanceof SelectionListener) {
                        int start = getArguments().getInt("START");
                        int end = getArguments().getInt("END");
                        ((SelectionListener) getTargetFragment()).onRangeSaved(string, getTag(), start, end);
                    }
                } else {
                    // On a failed check a new instance is shown with the same tag and arguments,
                    // so the user keeps the current selection and can correct it.
                    showParserSelectorWithArgs(getTargetFragment(), getTag(), getArguments());
                }
            }
        });
        // Delete tells the target to drop this placeholder's range without checking the current
        // selection.
        builder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getTargetFragment() instanceof SelectionListener) {
                    ((SelectionListener) getTargetFragment()).onRangeDeleted(getTag());
                }
            }
        });
        AlertDialog dialog = builder.create();
        // The window is sized after create() to full width and content height, and anchored to the
        // bottom edge.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        return dialog;
    }

    @Override
    public void onCursorPressed(View view) {

    }

    @Override
    public void onCursorTap(View view) {
        validateSelection();
    }

    @Override
    public void onCursorReleased(View view) {

    }

    /**
     * Both ends are normalised so START <= END even when the user drags one cursor past the other:
     * cursors at 12 and 5 are stored as START 5, END 12.
     */
    @Override
    public void onCursorStateChanged(View view, int x1, int y1, int x2, int y2) {
        SelectableTextView selectableTextView = (SelectableTextView) view;
        int start = selectableTextView.getCursorSelection().getStart();
        int end = selectableTextView.getCursorSelection().getEnd();
        getArguments().putInt("START", Math.min(start, end));
        getArguments().putInt("END", Math.max(start, end));
        validateSelection();
    }

    /**
     * Returns true only if the range touches no taken range and its text fully matches the tag's
     * regex. Each outcome is also written to the status line.
     */
    boolean validateSelection() {
        int start = getArguments().getInt("START");
        int end = getArguments().getInt("END");
        // Any overlap fails, but touching does not: with a taken range {5,10}, selection 8..12
        // fails on the start test and 2..12 on the enclosing test, while 3..5 and 10..14 pass.
        for (int[] takenRange : takenRanges) {
            if (start >= takenRange[0] && start < takenRange[1]
                    || end > takenRange[0] && end <= takenRange[1]
                    || start <= takenRange[0] && end >= takenRange[1]) {
                showStatus(FinmonitorApp.instance.getString(R.string.intersection_error), true);
                return false;
            }
        }
        // The lookup gives the regular expression for this tag; a tag that is not in the map is
        // reported as a wrong value.
        String placeholder = TemplateParser.keywordByPlaceholder.get(getTag());
        if (placeholder == null) {
            showStatus(FinmonitorApp.instance.getString(R.string.wrong_value), true);
            return false;
        } else {
            String text = getArguments().getString("VALUE", "").substring(start, end);
            // One trailing space is removed from both the text and the stored END: "120 " over
            // 4..8 becomes "120" with END 7. A lone " " stays, because the length must exceed one.
            if (text.endsWith(" ") && text.length() > 1) {
                text = text.substring(0, text.length() - 1);
                getArguments().putInt("END", end - 1);
            }
            if (!Pattern.compile(placeholder).matcher(text).matches()) {
                showStatus(FinmonitorApp.instance.getString(R.string.wrong_value), true);
                return false;
            } else {
                showStatus(FinmonitorApp.instance.getString(R.string.correct_selection), false);
                return true;
            }
        }
    }

    /**
     * Does nothing before the view exists or after the fragment has detached; errors show in red
     * and success in dark green.
     */
    private void showStatus(String s, boolean isError) {
        if (resultView != null && getContext() != null) {
            resultView.setTextColor(ContextCompat.getColor(getContext(), isError ? R.color.red : R.color.green_dark));
            resultView.setText(s);
        }
    }

    @Override
    protected void applyWindowAnimation() {
        getDialog().getWindow().setWindowAnimations(R.style.BottomDialogAnimation);
    }
}
