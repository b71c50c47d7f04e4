/*
 * Base fragment whose layout must contain a Toolbar with id toolBar, which onViewCreated installs
 * as the activity's support action bar. Without that toolbar it throws IllegalStateException. It
 * starts the API service binder in onStart and stops it in onStop if it is running.
 * getAppCompatActivity casts the host activity, so the host must be an AppCompatActivity.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.core.network.ApiService;

/**
 * Base fragment with toolbar support
 */

public abstract class ToolbarFragment extends Fragment {
    protected Toolbar toolbar;
    protected SpiceServiceBinder2 spiceManager = new SpiceServiceBinder2(ApiService.class);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        toolbar = (Toolbar) view.findViewById(R.id.toolBar);
        if (toolbar == null) {
            throw new IllegalStateException("Toolbar not found!");
        }

        getAppCompatActivity().setSupportActionBar(toolbar);
    }

    @Override
    public void onStart() {
        super.onStart();
        spiceManager.start(getActivity());
    }

    @Override
    public void onStop() {
        if (spiceManager.isStarted()) {
            spiceManager.stop();
        }

        // Any exception from the parent cast or the clear is caught and printed, so onStop always
        // reaches super.onStop.
        try {
            View view = getView();
            if (view != null) {
                ((ViewGroup) view.getParent()).clearDisappearingChildren();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onStop();
    }

    public AppCompatActivity getAppCompatActivity() {
        return (AppCompatActivity) getActivity();
    }

    protected ActionBar getActionBar() {
        return getAppCompatActivity().getSupportActionBar();
    }

    protected void hideKeyboard() {
        // Does nothing when the fragment is detached or no view has focus; HIDE_NOT_ALWAYS keeps a
        // keyboard the user opened explicitly.
        if (isAdded() && getActivity() != null) {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
    }
}
