/*
 * Shows a single-choice list of dashboard periods, preselecting the index stored under the
 * "dashboardPeriod" preference (0 when unset). A tap saves the tapped position in the
 * dashboard_periods array and closes the dialog. Cancel closes without writing anything.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.brarano.finmonitor.R;

public class PeriodDialog extends BaseDialogFragment
{
	public static final String TAG = "vq";

	public static void show(FragmentManager fragmentManager)
	{
		new PeriodDialog().show(fragmentManager, TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.choose_period);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		builder.setSingleChoiceItems(R.array.dashboard_periods, prefs.getInt("dashboardPeriod", 0), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// apply() writes asynchronously, so the dialog closes without waiting for the disk
				// write.
				prefs.edit().putInt("dashboardPeriod", which).apply();
				dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		return builder.create();
	}
}
