/*
 * Shows a single-choice list of report dimensions with the row for the field name in the arguments
 * preselected. A tap hands the matching field name to the target fragment through
 * OnDimensionSelectedListener and closes the dialog. The two lookup tables convert between list
 * positions and field names in both directions, so they must stay in step with each other and with
 * the order of R.array.single_dimentions.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;

import com.brarano.finmonitor.R;

public class DimensionDialog extends BaseDialogFragment {
    public static final String TAG = "xy";
    /**
     * Maps a list position to a field name when a row is tapped; a position with no entry makes
     * SparseArray.get return null, which is passed on as is.
     */
    static final SparseArray<String> indexToField = new SparseArray<String>() {{
        put(0, "operationType");
        put(1, "categoryId");
        put(2, "groupId");
        put(3, "accountId");
    }};
    /**
     * Maps a field name to the row to preselect, e.g. "groupId" gives 2, so the third row starts
     * checked.
     */
    private static final GroupedMap<String, Integer> fieldIndexes = new GroupedMap<String, Integer>() {{
        put("operationType", 0);
        put("categoryId", 1);
        put("groupId", 2);
        put("accountId", 3);
    }};

    public static void showDimensionDialog(Fragment targetFragment, String selectedFieldId) {
        DimensionDialog dialog = new DimensionDialog();
        Bundle args = new Bundle();
        args.putString("SELECTED_FIELD_ID", selectedFieldId);
        dialog.setArguments(args);
        dialog.setTargetFragment(targetFragment, 0);
        dialog.showAllowingStateLoss(targetFragment.getFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.dimensions);
        final String selectedField = getArguments().getString("SELECTED_FIELD_ID");
        // A null or unknown field name falls back to position 0, the first row.
        int selected = (fieldIndexes.containsKey(selectedField))
                ? fieldIndexes.get(selectedField)
                : 0;
        builder.setSingleChoiceItems(R.array.single_dimentions, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getTargetFragment() instanceof OnDimensionSelectedListener) {
                    ((OnDimensionSelectedListener) getTargetFragment()).onDimensionSelected(indexToField.get(which));
                }
                // Any row tap closes the dialog, so the choice takes effect at once; the Cancel
                // button closes it without calling the listener.
                dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    public interface OnDimensionSelectedListener {
        void onDimensionSelected(String fieldId);
    }
}
