/*
 * Shows a single-choice list of dashboard report types, preselecting the index stored under the
 * "dashboardDimension" preference (0 when unset). Tapping an ordinary entry saves its index there
 * and closes the dialog. Entry 5 instead opens an item picker with this dialog as its target. When
 * the picker reports an item, onItemSelected stores 5 together with that item's id under
 * "savedReportId" and then closes.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.R;
import com.brarano.finmonitor.core.utils.EntityId;

import java.util.ArrayList;

public class DashboardDimensionDialog extends BaseDialogFragment implements ItemPickerDialogFragment.Listener
{
	public static final String TAG = "vp";

	public static void show(FragmentManager fragmentManager)
	{
		new DashboardDimensionDialog().show(fragmentManager, TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.choose_report_type);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		builder.setSingleChoiceItems(R.array.dashboard_dimensions, prefs.getInt("dashboardDimension", 0), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Choice 5 is not written here. It is stored only after the picker returns an
				// item, so backing out of the picker leaves the saved choice unchanged.
				if (which == 5)
				{
					ItemPickerDialogFragment.showSimple(DashboardDimensionDialog.this, 9, null, false);
				} else
				{
					prefs.edit().putInt("dashboardDimension", which).apply();
					dismiss();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		return builder.create();
	}

	@Override
	public void onItemSelected(String callbackTag, int pickerId, EntityId itemId)
	{
		// Both keys go in one edit, so the dimension and the report id are applied together.
		PreferenceManager.getDefaultSharedPreferences(FinmonitorApp.instance)
				.edit()
				.putInt("dashboardDimension", 5)
				.putString("savedReportId", itemId.value)
				.apply();
		dismiss();
	}

	/**
	 * Left empty, so multi-item results never change the preferences.
	 */
	@Override
	public void onItemsSelected(String callbackTag, int pickerId, ArrayList<EntityId> ids)
	{
	}
}
