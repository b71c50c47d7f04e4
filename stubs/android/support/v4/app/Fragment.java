/*
 * Stand-in for the support library's Fragment (the support library is not served as a plain jar).
 * A fragment of this stand-in's own FragmentManager, driven by FragmentActivity's lifecycle:
 * attach, create, view, start, resume and back down again, with arguments, target, options menu
 * and activity results.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int VIEW_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    int state = INITIALIZING;
    FragmentActivity activity;
    FragmentManager fragmentManager;
    FragmentManager childFragmentManager;
    Fragment parentFragment;
    Bundle arguments;
    Bundle savedState;
    SparseArray<Parcelable> savedViewState;
    String tag;
    int containerId;
    View view;
    boolean hidden;
    boolean removing;
    boolean hasOptionsMenu;
    Fragment target;
    int targetRequestCode;
    LoaderManager loaderManager;

    public void setArguments(Bundle args) {
        arguments = args;
    }

    public final Bundle getArguments() {
        return arguments;
    }

    public final FragmentActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public final Resources getResources() {
        // Before attach this throws NullPointerException; the library throws
        // IllegalStateException.
        return activity.getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return getResources().getString(resId, formatArgs);
    }

    public final CharSequence getText(int resId) {
        return getResources().getText(resId);
    }

    public final FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    public final FragmentManager getChildFragmentManager() {
        if (childFragmentManager == null) {
            childFragmentManager = new FragmentManager(activity, this);
            childFragmentManager.moveAllTo(state);
        }
        return childFragmentManager;
    }

    public final Fragment getParentFragment() {
        return parentFragment;
    }

    public LoaderManager getLoaderManager() {
        if (loaderManager == null) {
            loaderManager = new LoaderManager(activity);
            if (state >= STARTED) {
                loaderManager.doStart();
            }
        }
        return loaderManager;
    }

    public final String getTag() {
        return tag;
    }

    public final int getId() {
        return containerId;
    }

    public View getView() {
        return view;
    }

    public final boolean isAdded() {
        return activity != null && !removing;
    }

    public final boolean isRemoving() {
        return removing;
    }

    public final boolean isHidden() {
        return hidden;
    }

    public final boolean isResumed() {
        return state >= RESUMED;
    }

    public final boolean isVisible() {
        return isAdded() && !hidden && view != null && view.getWindowToken() != null
                && view.getVisibility() == View.VISIBLE;
    }

    public void setTargetFragment(Fragment fragment, int requestCode) {
        target = fragment;
        targetRequestCode = requestCode;
    }

    public final Fragment getTargetFragment() {
        return target;
    }

    public final int getTargetRequestCode() {
        return targetRequestCode;
    }

    public void setHasOptionsMenu(boolean hasMenu) {
        if (hasOptionsMenu != hasMenu) {
            hasOptionsMenu = hasMenu;
            if (isAdded() && !hidden) {
                activity.invalidateOptionsMenu();
            }
        }
    }

    /**
     * Ignored here; the library keeps a retained fragment instance across a configuration change
     * of its activity.
     */
    public void setRetainInstance(boolean retain) {
    }

    public LayoutInflater getLayoutInflater() {
        return onGetLayoutInflater(savedState);
    }

    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        return activity.getLayoutInflater();
    }

    public void startActivity(Intent intent) {
        // Before attach this throws NullPointerException; the library throws
        // IllegalStateException.
        activity.startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        activity.startActivityFromFragment(this, intent, requestCode);
    }

    public final void requestPermissions(String[] permissions, int requestCode) {
        activity.requestPermissionsFromFragment(this, permissions, requestCode);
    }

    public boolean shouldShowRequestPermissionRationale(String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onAttach(Context context) {
        onAttach((Activity) context);
    }

    @Deprecated
    public void onAttach(Activity activity) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onViewStateRestored(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onHiddenChanged(boolean hidden) {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    /** Hook for a transaction's custom animation; this stand-in plays no fragment animations. */
    public android.view.animation.Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return null;
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    public void onPrepareOptionsMenu(Menu menu) {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /** Moves this fragment up or down to the given state, calling the lifecycle methods on the way. */
    void moveTo(int newState, ViewGroup container) {
        while (state < newState) {
            switch (state) {
                case INITIALIZING:
                    onAttach((Context) activity);
                    onCreate(savedState);
                    break;
                case CREATED:
                    view = onCreateView(onGetLayoutInflater(savedState), container, savedState);
                    if (view != null) {
                        if (container != null) {
                            container.addView(view);
                        }
                        if (hidden) {
                            view.setVisibility(View.GONE);
                        }
                        onViewCreated(view, savedState);
                    }
                    onActivityCreated(savedState);
                    if (view != null && savedViewState != null) {
                        // back from the back stack: the views show again what they showed
                        view.restoreHierarchyState(savedViewState);
                        savedViewState = null;
                    }
                    onViewStateRestored(savedState);
                    break;
                case VIEW_CREATED:
                    onStart();
                    if (loaderManager != null) {
                        loaderManager.doStart();
                    }
                    break;
                case STARTED:
                    onResume();
                    break;
            }
            state++;
            if (childFragmentManager != null) {
                childFragmentManager.moveAllTo(state);
            }
        }
        while (state > newState) {
            if (childFragmentManager != null) {
                childFragmentManager.moveAllTo(state - 1);
            }
            switch (state) {
                case RESUMED:
                    onPause();
                    break;
                case STARTED:
                    onStop();
                    if (loaderManager != null) {
                        loaderManager.doStop();
                    }
                    break;
                case VIEW_CREATED:
                    if (view != null) {
                        savedViewState = new SparseArray<>();
                        view.saveHierarchyState(savedViewState);
                    }
                    onDestroyView();
                    if (view != null && view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    view = null;
                    break;
                case CREATED:
                    onDestroy();
                    if (loaderManager != null) {
                        loaderManager.doDestroy();
                        loaderManager = null;
                    }
                    onDetach();
                    break;
            }
            state--;
        }
    }
}
