/*
 * Looks for a backup file when the dialog starts and, if one is found, lets the user start the
 * restore service. onCreateView wires the buttons; onStart starts the binder and runs a
 * BackupFileLoader whose result colours and fills the message, and onStop stops the binder.
 */
package unnamed;

import android.app.Dialog;
import android.support.v4.content.ContextCompat;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.core.data.RestoreService;
import com.brarano.finmonitor.core.network.ApiService;
import com.octo.android.robospice.persistence.exception.SpiceException;

public class RestoreDialog extends BaseDialogFragment implements View.OnClickListener, RequestListener2<String> {

    public static final String TAG = "vy";
    /**
     * Created with the fragment and reused across start and stop cycles.
     */
    private final SpiceServiceBinder requests = new SpiceServiceBinder(ApiService.class);

    private TextView resultView, warningView;
    private Button restoreButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_restore_data, container, false);
        resultView = ((TextView) view.findViewById(R.id.tv_result_message));
        warningView = ((TextView) view.findViewById(R.id.tv_restore_warning));

        restoreButton = ((Button) view.findViewById(R.id.btn_restore));
        restoreButton.setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        requests.start(getActivity());
        // Runs on every start, so the backup search repeats each time the dialog returns to the
        // foreground.
        requests.execute(new BackupFileLoader(), this);
    }

    @Override
    public void onStop() {
        if (requests.isStarted()) {
            requests.stop();
        }
        super.onStop();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.restore_data);
        return dialog;
    }

    @Override
    public void onRequestSuccess(String fileName) {
        resultView.setTextColor(ContextCompat.getColor(getContext(), R.color.green));
        resultView.setText(getString(R.string.backup_founded, fileName));
        // Restore is enabled only after a backup is found; a failure leaves the button as the
        // layout set it.
        restoreButton.setEnabled(true);
        warningView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestFailure(SpiceException exception) {
        resultView.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
        resultView.setText(R.string.backup_not_founded);
    }

    @Override
    public void onClick(View v) {
        // Cancel and restore both fall out of the switch to dismiss; any other id returns and
        // keeps the dialog open.
        switch (v.getId()) {
            case R.id.btn_cancel:
                break;
            case R.id.btn_restore:
                Intent intent = new Intent(getActivity(), RestoreService.class);
                // On API 26 and up this starts a foreground service, which must then call
                // startForeground within a short time; below that it is a plain startService.
                ContextCompat.startForegroundService(getContext(), intent);
                break;
            default:
                return;
        }

        dismiss();
    }
}
