/*
 * Shows the cropped receipt in a zoomable PhotoView and lets the user toggle black-and-white mode,
 * rotate, return to cropping or accept. On start it runs a CropImageTask with the points from its
 * arguments and the saved color mode. The color and rotate buttons rerun a ReceiptImageRequest or
 * an ImageRotateTask. Every request shares ReceiptImageRequest.TAG and delivers its bitmap to
 * onRequestSuccess, and the object stored in the app under that tag is removed before each rerun,
 * as newInstance also does. Accepting returns RESULT_OK with a path from a ReceiptImageRequest for
 * the current mode in the RECEIPT_IMAGE_PATH extra.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.R;
import com.brarano.finmonitor.core.opencv.Point;
import com.github.chrisbanes.photoview.PhotoView;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.ArrayList;

public class ReceiptEditFragment extends ToolbarFragment implements View.OnClickListener, RequestListener2<Bitmap> {

    //progress
    private ContentLoadingProgressBar progressBar;
    //action bar
    private View cancelButton;
    private View nextButton;
    private View cropButton;
    private ImageButton colorButton;
    private View rotateButton;
    private View actionsContainer;
    private PhotoView photoView;
    /**
     * Current color mode. It is read from AppPreferences when the view is created and flipped and
     * written back by the color button. It picks the button icon and is passed to every request.
     */
    private boolean blackAndWhite;

    public static ReceiptEditFragment newInstance(ArrayList<Point> points) {
        FinmonitorApp.instance.removeStoredObject(ReceiptImageRequest.TAG);
        ReceiptEditFragment frag = new ReceiptEditFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("POINTS", points);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_receipt_edit, container, false);
        photoView = view.findViewById(R.id.pv_receipt);
        // Limits zoom to four times the fitted size.
        photoView.setMaximumScale(4f);
        progressBar = view.findViewById(R.id.progress_bar);
        cancelButton = view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
        nextButton = view.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);
        cropButton = view.findViewById(R.id.btn_crop);
        cropButton.setOnClickListener(this);
        colorButton = view.findViewById(R.id.btn_color);
        colorButton.setOnClickListener(this);
        rotateButton = view.findViewById(R.id.btn_rotate);
        rotateButton.setOnClickListener(this);
        actionsContainer = view.findViewById(R.id.actions_container);

        // Set here in onCreateView so that onStart, which runs later, has the mode ready for the
        // first crop request.
        blackAndWhite = AppPreferences.isReceiptColorModeEnabled();
        colorButton.setImageResource(blackAndWhite ? R.drawable.ic_action_bw : R.drawable.ic_action_color);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        cancelButton.setOnClickListener(null);
        nextButton.setOnClickListener(null);
        cropButton.setOnClickListener(null);
        colorButton.setOnClickListener(null);
        rotateButton.setOnClickListener(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    @Override
    public void onStart() {
        super.onStart();
        progressBar.setVisibility(View.VISIBLE);
        // Each start reruns the crop from the argument points with the current mode instead of
        // keeping the bitmap already shown; ALWAYS_EXPIRED keeps RoboSpice from serving a cached
        // result.
        ArrayList<Point> points = getArguments().getParcelableArrayList("POINTS");
        spiceManager.execute(new CropImageTask(points, blackAndWhite), ReceiptImageRequest.TAG, DurationInMillis.ALWAYS_EXPIRED, this);
    }

    @Override
    public void onRequestSuccess(Bitmap result) {
        progressBar.setVisibility(View.GONE);
        photoView.setImageBitmap(result);

        // Only fades the buttons in while they are still INVISIBLE, so repeated results after
        // color or rotate changes do not replay the animation.
        if (actionsContainer.getVisibility() == View.INVISIBLE) {
            actionsContainer.setVisibility(View.VISIBLE);
            actionsContainer.setAlpha(0);
            actionsContainer.animate().alpha(1);
        }
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        // A failure here only shows the Snackbar and keeps the screen open, so any bitmap already
        // shown stays in place.
        progressBar.setVisibility(View.GONE);
        Snackbar.make(photoView, R.string.operation_error, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //action bar
            case R.id.btn_cancel:
                getActivity().finish();
                break;
            case R.id.btn_next:
                Intent result = new Intent();
                // The path comes from a new ReceiptImageRequest built with the mode in effect when
                // Next is pressed; only the path is returned, not the bitmap.
                result.putExtra("RECEIPT_IMAGE_PATH", new ReceiptImageRequest(blackAndWhite).getPath());
                getActivity().setResult(Activity.RESULT_OK, result);
                getActivity().finish();
                break;
            case R.id.btn_crop:
                // Pops the transaction CropReceiptFragment put on the back stack, bringing the
                // crop screen back.
                getActivity().onBackPressed();
                break;
            case R.id.btn_color:
                // The mode is flipped, stored and shown on the icon before the request is built,
                // so the rerun uses the new value; the stored object is removed first.
                progressBar.setVisibility(View.VISIBLE);
                blackAndWhite = !blackAndWhite;
                AppPreferences.setReceiptColorModeEnabled(blackAndWhite);
                colorButton.setImageResource(blackAndWhite ? R.drawable.ic_action_bw : R.drawable.ic_action_color);
                FinmonitorApp.instance.removeStoredObject(ReceiptImageRequest.TAG);
                spiceManager.execute(new ReceiptImageRequest(blackAndWhite), ReceiptImageRequest.TAG, DurationInMillis.ALWAYS_EXPIRED, this);
                break;
            case R.id.btn_rotate:
                progressBar.setVisibility(View.VISIBLE);
                // The rotation keeps the current color mode, and its bitmap returns through
                // onRequestSuccess under the same tag as the other requests.
                FinmonitorApp.instance.removeStoredObject(ReceiptImageRequest.TAG);
                spiceManager.execute(new ImageRotateTask(blackAndWhite), ReceiptImageRequest.TAG, DurationInMillis.ALWAYS_EXPIRED, this);
                break;
        }
    }
}
