/*
 * Builds a CSV export screen from a filter view, a report-type spinner and a separator spinner,
 * then runs the export as a background request. A tap on the export button goes through
 * ExternalStoragePermissionHelper, which calls exportToCsv once write access is granted.
 * exportToCsv shows a progress dialog and submits a ReportExport request, and the result comes
 * back to onRequestSuccess or onRequestFailure, which both close that dialog. The request manager
 * runs between onStart and onStop, and onStart re-attaches this fragment to a pending export under
 * the same key. Enter and exit animations are driven by the entering flag and onPreDraw.
 */
package unnamed;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.R;
import com.brarano.finmonitor.activity.MainActivity;
import com.brarano.finmonitor.core.network.ApiService;
import com.brarano.finmonitor.core.ui.FilterView;
import com.brarano.finmonitor.core.utils.EntityId;
import com.facebook.appevents.AppEventsLogger;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.io.File;
import java.util.ArrayList;

public class ExportToExcelFragment extends Fragment implements View.OnClickListener, ViewTreeObserver.OnPreDrawListener, AdapterView.OnItemSelectedListener, RequestListener2<File>, ItemPickerDialogFragment.Listener {
    /**
     * Receives the values picked in item picker dialogs and supplies the selection built into each
     * export request.
     */
    FilterView filterView;
    private static final String TAG = StringDecoder.decode("JhcdQREYOxohHgoLDQ==");
    /**
     * Set to true on each onCreateView and cleared when the fragment re-enters with
     * R.anim.empty_restart; only a false value makes onPreDraw play the fade-in.
     */
    private boolean entering;
    private Toolbar toolbar;
    private View exportButton;
    private Spinner reportTypeSpinner;
    private Spinner separatorSpinner;
    /**
     * Started in onStart and stopped in onStop, so export requests and their callbacks are tied to
     * the started lifetime of the fragment.
     */
    private final SpiceServiceBinder spiceManager = new SpiceServiceBinder(ApiService.class);
    private View rootView;
    private View typeContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fr_export_to_excel, container, false);
        entering = true;
        toolbar = rootView.findViewById(R.id.toolBar);
        toolbar.setTitle(R.string.export_to_excel);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        filterView = rootView.findViewById(R.id.filter_view);
        filterView.setFragment(this);
        // Hooks the next pre-draw of the filter view so the entry animation can set its starting
        // state before that frame is drawn.
        filterView.getViewTreeObserver().addOnPreDrawListener(this);
        exportButton = rootView.findViewById(R.id.fab_export);
        exportButton.setOnClickListener(this);
        reportTypeSpinner = rootView.findViewById(R.id.sp_report_type);
        reportTypeSpinner.setOnItemSelectedListener(this);
        separatorSpinner = rootView.findViewById(R.id.sp_separator);
        // For the Russian language the second separator is preselected; other languages keep the
        // spinner's default position.
        if (FinmonitorApp.instance.getLanguage().equals("ru")) {
            separatorSpinner.setSelection(1);
        }
        typeContainer = rootView.findViewById(R.id.type_container);
        EntityUtils.setDatePickerListener(getActivity().getFragmentManager(), filterView,
                "CHOOSE_FROM_DATE", "CHOOSE_TO_DATE");
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        EntityUtils.reportError(TAG);
    }

    @Override
    public void onStart() {
        super.onStart();
        spiceManager.start(getActivity());
        // Re-attaches to an export still pending under ReportExport.TAG, such as one started
        // before the fragment was stopped, so its result or failure still reaches this fragment.
        spiceManager.addListenerIfPending(File.class, ReportExport.TAG, this);
    }

    @Override
    public void onStop() {
        if (spiceManager.isStarted()) {
            spiceManager.stop();
        }
        super.onStop();
    }

    @Override
    public void onItemSelected(String tag, int viewId, EntityId itemId) {
        filterView.setSingleValue(viewId, itemId);
    }

    @Override
    public void onItemsSelected(String tag, int viewId, ArrayList<EntityId> items) {
        filterView.setMultiValue(viewId, items);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // When leaving towards R.anim.empty_for_list, the toolbar slides up by its own height
        // while the filter, the type container and the button fade out together; the animation
        // from super is still returned.
        if (!enter && nextAnim == R.anim.empty_for_list) {
            ObjectAnimator toolbar = ObjectAnimator.ofFloat(this.toolbar, View.TRANSLATION_Y,
                    -this.toolbar.getHeight());
            ObjectAnimator pager = ObjectAnimator.ofFloat(filterView, View.ALPHA, 1, 0);
            ObjectAnimator typeContainer = ObjectAnimator.ofFloat(this.typeContainer, View.ALPHA, 1, 0);
            ObjectAnimator addButton = ObjectAnimator.ofFloat(exportButton, View.ALPHA, 1, 0);
            AnimatorSet set = new AnimatorSet();
            set.playTogether(toolbar, pager, typeContainer, addButton);
            set.start();
        }
        // Re-entry with R.anim.empty_restart clears entering so the pending pre-draw plays the
        // fade-in.
        if (enter && nextAnim == R.anim.empty_restart) {
            entering = false;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public boolean onPreDraw() {
        // The listener removes itself at once, so the set-up below runs for one frame and not on
        // every redraw.
        filterView.getViewTreeObserver().removeOnPreDrawListener(this);
        if (!entering) {
            // Hides the content and moves the toolbar above the screen by its height plus the
            // status bar height before the frame is drawn, so nothing appears at its final place
            // before animating in.
            filterView.setAlpha(0);
            typeContainer.setAlpha(0);
            exportButton.setAlpha(0);
            toolbar.setTranslationY(-toolbar.getHeight() - DimensionUtils.getStatusBarHeight(getActivity()));
            ObjectAnimator pager = ObjectAnimator.ofFloat(filterView, View.ALPHA, 0, 1);
            ObjectAnimator typeContainer = ObjectAnimator.ofFloat(this.typeContainer, View.ALPHA, 0, 1);
            ObjectAnimator addButton = ObjectAnimator.ofFloat(exportButton, View.ALPHA, 0, 1);
            ObjectAnimator toolbar = ObjectAnimator.ofFloat(this.toolbar, View.TRANSLATION_Y,
                    -this.toolbar.getHeight() - DimensionUtils.getStatusBarHeight(getActivity()), 0);
            AnimatorSet set = new AnimatorSet();
            set.playTogether(pager, typeContainer, addButton, toolbar);
            // The four animations run together after a 350 ms delay, and the views stay hidden
            // until then.
            set.setStartDelay(350);
            set.start();
        }
        // Returning true lets the current frame draw.
        return true;
    }

    @Override
    public void onClick(View v) {
        ExternalStoragePermissionHelper.requestStoragePermission(this);
    }

    /**
     * Reached through ExternalStoragePermissionHelper once storage permission is held. The request
     * reads both spinner positions and the filter selection at call time. Its key is
     * ReportExport.TAG, the same key onStart uses to re-attach, so the listener can be restored
     * after a stop.
     */
    void exportToCsv() {
        AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
        logger.logEvent("exportToCsv");
        ProgressDialogFragment.show(getString(R.string.exporting), getFragmentManager());
        spiceManager.execute(new ReportExport(
                        reportTypeSpinner.getSelectedItemPosition(),
                        separatorSpinner.getSelectedItemPosition(),
                        filterView.getFilterValues().buildSelection()),
                ReportExport.TAG, -1L, this);
    }

    void showStorageDeniedMessage() {
        Snackbar.make(rootView, R.string.external_storage_denied, Snackbar.LENGTH_LONG).show();
    }

    void showPermissionRationale(final PermissionCallback callback) {
        EntityUtils.showPermissionDialog(getContext(), R.string.export_to_excel_permission_explain, callback);
    }

    void showPermissionNeverAskAgain() {
        EntityUtils.showSettingsDialog(getContext(), R.string.external_storage_denied_never_ask);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ExternalStoragePermissionHelper.handleStoragePermissionResult(this, requestCode, grantResults);
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Posted to the filter view's queue, so the mode change runs after this spinner callback
        // returns; the spinner position is used as the mode.
        filterView.post(new Runnable() {
            @Override
            public void run() {
                filterView.setExportToExcelMode(position);
            }
        });
    }

    @Override
    public void onRequestSuccess(File file) {
        // Both outcomes close the progress dialog opened by exportToCsv.
        ProgressDialogFragment.dismissQuietly(getFragmentManager());
        // Offers open and share actions for the written file and names the file in a snackbar.
        ExportActionDialog.showExportActions(file.getPath(), getFragmentManager());
        Snackbar.make(rootView, getString(R.string.report_saved, file.getName()), Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        ProgressDialogFragment.dismissQuietly(getFragmentManager());
        Snackbar.make(rootView, R.string.operation_error, Snackbar.LENGTH_LONG).show();
    }

    public void onRequestCancelled() {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Action list for a finished export; the file path is kept in the arguments, so a rebuilt
     * dialog still finds it.
     */
    public static class ExportActionDialog extends BaseDialogFragment {
        private static final String TAG = "xz$a";

        public static void showExportActions(String path, FragmentManager fm) {
            ExportActionDialog dialog = new ExportActionDialog();
            Bundle args = new Bundle();
            args.putString("FILE_PATH", path);
            dialog.setArguments(args);
            dialog.showAllowingStateLoss(fm, TAG);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.choose_actions);
            builder.setItems(R.array.report_actions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String path = getArguments().getString("FILE_PATH");
                    // With an empty or missing path nothing is launched, although the list still
                    // closes on the tap.
                    if (!TextUtils.isEmpty(path)) {
                        File file = new File(path);
                        switch (which) {
                            // Open: the file is exposed through a content URI with a read grant,
                            // and a toast is shown when no app can handle text/csv.
                            case 0:
                                Intent intent = new Intent();
                                intent.setAction(android.content.Intent.ACTION_VIEW);
                                intent.setDataAndType(EntityUtils.getFileUri(getContext(), file), "text/csv");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                if (EntityUtils.isIntentResolvable(getActivity(), intent)) {
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_LONG).show();
                                }
                                break;

                            // Share: the same URI goes into EXTRA_STREAM and the user picks the
                            // receiving app from a chooser.
                            case 1:
                                intent = new Intent();
                                intent.setAction(android.content.Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_STREAM, EntityUtils.getFileUri(getContext(), file));
                                intent.setType("text/csv");
                                startActivity(Intent.createChooser(intent, getResources().getText(R.string.send_to)));
                                break;
                        }
                    }
                }
            });
            return builder.create();
        }
    }
}
