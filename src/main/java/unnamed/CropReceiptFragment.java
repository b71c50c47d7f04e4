/*
 * Shows the receipt image with adjustable corner points: on start it runs a ContourFinder request
 * for the image path in the arguments, then puts the returned bitmap and points into the
 * CroppingView and reveals the action buttons. The ContourResult kept in the app's stored objects
 * under ContourFinder.TAG is updated in place with the user's points when state is saved or Next
 * is pressed. Next then hands the same points to a ReceiptEditFragment, which replaces this one on
 * the back stack. If the request fails, an error is shown and the activity closes two seconds
 * later.
 */
package unnamed;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.R;
import com.brarano.finmonitor.core.opencv.Point;
import com.brarano.finmonitor.core.ui.CroppingView;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.ArrayList;

public class CropReceiptFragment extends ToolbarFragment implements View.OnClickListener, RequestListener2<ContourFinder.ContourResult> {

    private CroppingView cropView;
    private ContentLoadingProgressBar progressBar;
    private View nextButton;
    private View cancelButton;
    private View actionsContainer;

    /**
     * Removes whatever is stored under ContourFinder.TAG before the fragment exists; the image
     * path travels in the arguments bundle, which Android keeps across fragment recreation.
     */
    public static CropReceiptFragment newInstance(String imagePath) {
        FinmonitorApp.instance.removeStoredObject(ContourFinder.TAG);
        CropReceiptFragment frag = new CropReceiptFragment();
        Bundle args = new Bundle();
        args.putString("RECEIPT_IMAGE_PATH", imagePath);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // cropView is still null if state is saved before onCreateView has run, so the points are
        // only copied when a view exists.
        if (cropView != null) {
            savePoints(cropView.getPoints());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_crop, container, false);
        cropView = view.findViewById(R.id.cropping_view);
        progressBar = view.findViewById(R.id.progress_bar);
        cancelButton = view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
        nextButton = view.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);
        actionsContainer = view.findViewById(R.id.actions_container);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    @Override
    public void onStart() {
        super.onStart();
        progressBar.setVisibility(View.VISIBLE);
        String imagePath = getArguments().getString("RECEIPT_IMAGE_PATH");
        // This runs on every start, so coming back to this fragment requests contours again;
        // ALWAYS_EXPIRED makes RoboSpice treat any cached result as stale, so the request is
        // executed.
        spiceManager.execute(new ContourFinder(imagePath), ContourFinder.TAG, DurationInMillis.ALWAYS_EXPIRED, this);
    }

    @Override
    public void onDestroyView() {
        cancelButton.setOnClickListener(null);
        nextButton.setOnClickListener(null);
        super.onDestroyView();
    }

    @Override
    public void onRequestSuccess(ContourFinder.ContourResult data) {
        progressBar.setVisibility(View.GONE);
        cropView.setImageWithPoints(data.bitmap, data.points, false);
        // The fade runs only while the container is INVISIBLE; once it is VISIBLE, later results
        // just replace the image and points.
        if (actionsContainer.getVisibility() == View.INVISIBLE) {
            actionsContainer.setVisibility(View.VISIBLE);
            actionsContainer.setAlpha(0);
            actionsContainer.animate().alpha(1);
        }
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        progressBar.setVisibility(View.GONE);
        Snackbar.make(cropView, R.string.operation_error, Snackbar.LENGTH_LONG).show();
        // Waits 2000 ms so the Snackbar is visible before the activity closes; the null check
        // covers the fragment being detached during that delay.
        cropView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        }, 2000);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //action bar
            case R.id.btn_cancel:
                getActivity().finish();
                break;
            case R.id.btn_next:
                // The points are written to the stored result and also passed in the next
                // fragment's arguments; the replace is added to the back stack, so Back returns to
                // this crop screen.
                ArrayList<Point> points = cropView.getPoints();
                savePoints(points);
                getFragmentManager().beginTransaction().addToBackStack(null).setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                        .replace(R.id.container, ReceiptEditFragment.newInstance(points)).commit();
                break;
        }
    }

    /**
     * Replaces the stored result's point list in place with clear then addAll; if nothing is
     * stored under the tag, the points are not kept anywhere.
     */
    private void savePoints(ArrayList<Point> points) {
        ContourFinder.ContourResult result = (ContourFinder.ContourResult) FinmonitorApp.instance.getStoredObject(ContourFinder.TAG);
        if (result != null) {
            result.points.clear();
            result.points.addAll(points);
        }
    }
}
