package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.ScrollView;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.core.ui.FilterView;
import com.brarano.finmonitor.core.utils.EntityId;

import java.util.ArrayList;

/**
 * Dialog holding the filter form (FilterView) of a list; Apply hands the filter to the target's FilterListener.
 */
public class FilterDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener,
        ItemPickerDialogFragment.Listener {

    public static final String TAG = "FilterDialog";
    private static final String FILTER_VALUES = "FILTER_VALUES";
    private static final String REPORT_MODE = "REPORT_MODE";

    /**
     * Null until onCreateDialog has run.
     */
    private FilterView filterView;

    public interface FilterListener {
        void applyFilter(FilterView.FilterValues filterValues);
    }

    /**
     * The result goes back to targetFragment, which must implement FilterListener. Showing allows
     * state loss, so it may be called after the host has saved its state.
     */
    public static void show(Fragment targetFragment, FilterView.FilterValues filterValues, boolean reportMode) {
        FilterDialogFragment dialog = new FilterDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(FILTER_VALUES, filterValues);
        args.putBoolean(REPORT_MODE, reportMode);
        dialog.setArguments(args);
        dialog.setTargetFragment(targetFragment, 0);
        dialog.showAllowingStateLoss(targetFragment.getFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Values saved on recreation win over the arguments, so edits made in the form survive a
        // rotation.
        FilterView.FilterValues values = savedInstanceState != null
                ? savedInstanceState.<FilterView.FilterValues>getParcelable(FILTER_VALUES)
                : getArguments().<FilterView.FilterValues>getParcelable(FILTER_VALUES);
        filterView = new FilterView(getActivity());
        filterView.setFragment(this);
        // Report mode always comes from the arguments; it is not saved with the values.
        filterView.setFilterValues(values, getArguments().getBoolean(REPORT_MODE));

        ScrollView scrollView = new ScrollView(getActivity());
        int padding = getResources().getDimensionPixelSize(R.dimen.main_padding);
        scrollView.setPadding(padding, padding, padding, 0);
        scrollView.addView(filterView);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.filter);
        builder.setView(scrollView);
        builder.setPositiveButton(R.string.apply, this);
        // Cancel has no listener; the dialog just closes.
        builder.setNegativeButton(R.string.cancel, null);
        builder.setNeutralButton(R.string.op_clear_filter, this);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved when the dialog was never created.
        if (filterView != null) {
            outState.putParcelable(FILTER_VALUES, copyValues());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * A new FilterValues filled by copyFrom, not the form's own instance, is handed out.
     */
    private FilterView.FilterValues copyValues() {
        FilterView.FilterValues values = new FilterView.FilterValues();
        values.copyFrom(filterView.getFilterValues());
        return values;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Without a FilterListener target nothing is applied; the button still closes the dialog.
        if (!(getTargetFragment() instanceof FilterListener)) {
            return;
        }
        FilterListener listener = (FilterListener) getTargetFragment();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            listener.applyFilter(copyValues());
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            filterView.clearFilters();
            // Null tells the listener there is no filter at all.
            listener.applyFilter(null);
        }
    }

    @Override
    public void onItemSelected(String tag, int itemType, EntityId selectedItem) {
        filterView.setSingleValue(itemType, selectedItem);
    }

    @Override
    public void onItemsSelected(String tag, int itemType, ArrayList<EntityId> selectedItems) {
        filterView.setMultiValue(itemType, selectedItems);
    }
}
