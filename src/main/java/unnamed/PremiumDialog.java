/*
 * Shows the premium features and price fetched from the network, with a button that starts the
 * purchase in MainActivity. The binder is started in onStart and stopped in onStop; once its
 * service connects, a PremiumRequest runs, and its result or any failure updates the two text
 * views set up in onCreateDialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.activity.MainActivity;
import com.brarano.finmonitor.core.network.ApiService;
import com.octo.android.robospice.persistence.exception.SpiceException;

public class PremiumDialog extends BaseDialogFragment implements RequestListener2<String[]>, SpiceServiceBinder2.Callback {

    private TextView infoView;
    private TextView priceView;

    private SpiceServiceBinder2 requests = new SpiceServiceBinder2(ApiService.class);

    @Override
    public void onStart() {
        super.onStart();
        // The listener is set before start so the connection callback has somewhere to go.
        requests.setListener(this);
        requests.start(getActivity());
    }

    @Override
    public void onStop() {
        if (requests.isStarted()) {
            requests.stop();
        }

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait only: full width and a fixed 370 dp height, set here because the dialog
            // window exists by resume.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(370));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        View view = LayoutInflater.from(getContext()).inflate(R.layout.fr_prem_features, null, false);
        infoView = ((TextView) view.findViewById(R.id.premium_info));
        priceView = ((TextView) view.findViewById(R.id.premium_price));
        builder.setView(view);

        // The host activity must be MainActivity, or the cast in this click handler throws.
        builder.setPositiveButton(R.string.buy_full_version, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((MainActivity) getActivity()).purchaseFullVersion();
            }
        });

        return builder.create();
    }

    @Override
    public void onServiceConnected(Object service) {
        requests.execute(new PremiumRequest(service), PremiumRequest.CACHE_KEY, -1L, this);
    }

    @Override
    public void onServiceError(int errorResourceId) {
        // Service and request failures both fall back to showing the app name in the info view.
        infoView.setText(R.string.app_name);
    }

    @Override
    public void onRequestSuccess(String[] info) {
        // Index 0 holds the price and index 1 the info text; if either is null, both views keep
        // what they showed.
        if (info[0] != null && info[1] != null) {
            infoView.setText(info[1]);
            priceView.setText(info[0]);
        }
    }

    @Override
    public void onRequestFailure(SpiceException e) {
        infoView.setText(R.string.app_name);
    }
}
