/*
 * Offers two actions for report settings held in a ContentValues: save them over the existing
 * report row, or open them in a new ReportFragment. Saving runs a ContentTask under the key
 * UPDATE_REPORT_KEY and closes the dialog in onRequestSuccess or onRequestFailure. onStart
 * re-attaches to a pending update with that key. Opening replaces the main container with the new
 * fragment, passes on the target fragment and closes the dialog at once.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.core.network.ApiService;
import com.brarano.finmonitor.core.utils.EntityId;
import com.octo.android.robospice.persistence.exception.SpiceException;

public class ReportSaveDialog extends BaseDialogFragment implements RequestListener2<Integer> {
    private static final String TAG = "xx";
    final SpiceServiceBinder spiceManager = new SpiceServiceBinder(ApiService.class);

    public static void showReportSaveDialog(Fragment targetFragment, EntityId id,
                                            ContentValues values) {
        ReportSaveDialog dialog = new ReportSaveDialog();
        Bundle args = new Bundle();
        args.putParcelable("EXTRA_KEY", id);
        args.putParcelable("REPORT_PREFS", values);
        dialog.setArguments(args);
        dialog.setTargetFragment(targetFragment, 0);
        dialog.showAllowingStateLoss(targetFragment.getFragmentManager(), TAG);
    }

    @Override
    public void onStart() {
        super.onStart();
        spiceManager.start(getActivity());
        spiceManager.addListenerIfPending(Integer.class, "UPDATE_REPORT_KEY", this);
    }

    @Override
    public void onStop() {
        if (spiceManager.isStarted()) {
            spiceManager.stop();
        }
        super.onStop();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.choose_actions);
        // With -1 no row starts selected, so every tap is a new choice.
        builder.setSingleChoiceItems(R.array.report_save_actions, -1, new DialogInterface.OnClickListener() {
            @Override
            @SuppressLint("PrivateResource")
            public void onClick(DialogInterface dialog, int which) {
                ((AlertDialog) getDialog()).getListView().setEnabled(false);
                ContentValues values = getArguments().getParcelable("REPORT_PREFS");
                if (values != null) {
                    switch (which) {
                        case 0:
                            EntityId id = getArguments().getParcelable("EXTRA_KEY");
                            if (id != null) {
                                // The row URI is the report content URI with the id value appended
                                // as its last path segment; the dialog stays open until the update
                                // answers.
                                Uri uri = Uri.withAppendedPath(ReportColumns.contentUri, id.value);
                                spiceManager.execute(new ContentTask(uri, values, null, null),
                                        "UPDATE_REPORT_KEY", -1L, ReportSaveDialog.this);
                            }
                            break;

                        case 1:
                            int type = values.getAsInteger("type");
                            // Picks the large chart icon from the stored type: 0 gives the linear
                            // chart, 1 the circle chart and any other value the monthly chart.
                            int icon = (type == 0)
                                    ? R.drawable.ic_icon_linear_chart_large
                                    : (type == 1)
                                    ? R.drawable.ic_icon_circle_chart_large
                                    : R.drawable.ic_icon_monthly_chart_large;
                            ReportFragment fragment =
                                    ReportFragment.newInstance(-1L, values, null, icon, false);
                            fragment.setTargetFragment(getTargetFragment(), 0);
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            // Custom enter, exit and pop animations are set only when animations
                            // are enabled in the settings.
                            if (AppSettings.isAnimationEnabled()) {
                                transaction.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.abc_fade_out, R.anim.delayed_fade_in, R.anim.empty_for_headline);
                            }
                            transaction.replace(R.id.container, fragment);
                            // Adding the transaction to the back stack lets Back return to the
                            // previous screen.
                            transaction.addToBackStack(fragment.getClass().getSimpleName());
                            transaction.commit();

                            dismiss();
                            break;
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onRequestSuccess(Integer integer) {
        Toast.makeText(getActivity(), R.string.report_updated, Toast.LENGTH_SHORT).show();
        dismiss();
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        // A failed update closes the dialog without any message.
        dismiss();
    }

    public void onRequestCancelled() {
    }
}
