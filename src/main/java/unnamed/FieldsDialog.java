/*
 * Shows a three-item multi-choice list seeded from a Fields parcel and, on Apply, passes the three
 * checked states to the target fragment through OnFieldsChosenListener. Toggles write into
 * checkedItems, the same array given to the builder, and the Apply handler reads from it.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.fragment.report.core.Fields;

public class FieldsDialog extends BaseDialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener {
    private static final String TAG = "xw";
    /**
     * Indexes 0, 1 and 2 hold showPrimary, showSecondary and showTotal in that order, which must
     * match the row order of R.array.fields.
     */
    private boolean[] checkedItems;

    public static void showFieldsDialog(Fragment targetFragment, Fields chartFields) {
        FieldsDialog dialog = new FieldsDialog();
        Bundle args = new Bundle();
        args.putParcelable("FIELDS_VALUES", chartFields);
        dialog.setArguments(args);
        dialog.setTargetFragment(targetFragment, 0);
        dialog.showAllowingStateLoss(targetFragment.getFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.fields);
        Fields fields = getArguments().getParcelable("FIELDS_VALUES");
        assert fields != null;
        // Rebuilt from the arguments each time the dialog is created, so the starting state always
        // comes from the Fields parcel.
        checkedItems = new boolean[]{fields.showPrimary, fields.showSecondary, fields.showTotal};
        builder.setMultiChoiceItems(R.array.fields, checkedItems, this);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.apply, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (getTargetFragment() instanceof OnFieldsChosenListener) {
            ((OnFieldsChosenListener) getTargetFragment()).onFieldsChosen(checkedItems[0],
                    checkedItems[1], checkedItems[2]);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        checkedItems[which] = isChecked;
    }

    public interface OnFieldsChosenListener {
        void onFieldsChosen(boolean showTotal, boolean showGrowth, boolean showTotalShare);
    }
}
