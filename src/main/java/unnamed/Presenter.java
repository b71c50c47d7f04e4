package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.lang.ref.WeakReference;

/**
 * A Presenter is used to perform work and hold business logic in the form of an application.
 * This Presenter knows how to bind and unbind from a {@code View} and exposes lifecycle methods to
 * be implemented.
 *
 * @param <V> The type that indicates which type of view this Presenter will bind to.
 */
@SuppressWarnings("WeakerAccess")
public abstract class Presenter<V extends MvpView>
{
    /**
     * Held weakly, so getView can return null once the view has been collected.
     */
    private WeakReference<V> viewReference = null;
    private boolean viewAttached;

    private final FragmentActivity activity;

    public Presenter(FragmentActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Used to bind to a new view for this Presenter.
     *
     * @param view The view which this Presenter will now be bound to.
     * @throws NullPointerException if view is null
     */
    final void attachView(V view, Bundle savedState)
    {
        if (view == null) {
            throw new NullPointerException("new view must not be null");
        }
        if (viewReference != null) {
            detachView(viewReference.get());
        }
        // The reference is stored before onViewAttached runs, so getView already works inside that
        // callback.
        this.viewReference = new WeakReference<>(view);
        if (!viewAttached) {
            onViewAttached(view, savedState);
            viewAttached = true;
        }
    }

    /**
     * Forwards to onRestoreState. PresenterDialogFragment calls this from onSaveInstanceState with
     * the outgoing bundle.
     */
    public final void restoreState(Bundle savedState)
    {
        onRestoreState(savedState);
    }

    /**
     * Used to unbind from a view that is being dropped but intended to be replaced shortly.
     *
     * @throws NullPointerException if view is null
     */
    final void detachView(V view)
    {
        if (view == null) {
            throw new NullPointerException("dropped mViewReference must not be null");
        }
        // The argument is only null-checked, and the current view is dropped whatever view is
        // passed. Because the reference is cleared first, getView throws inside onViewDetached.
        viewAttached = false;
        viewReference = null;
        onViewDetached();
    }

    /**
     * Called from {@link #attachView(MvpView, Bundle)} when a view is attached while no view
     * was attached before.
     */
    @SuppressWarnings("EmptyMethod")
    protected void onViewAttached(V view, Bundle savedState)
    {

    }

    protected void onCreate(Bundle savedState)
    {

    }

    protected void onRestoreState(Bundle savedState)
    {

    }

    protected void onStart()
    {

    }

    protected void onResume()
    {

    }

    protected void onPause()
    {

    }

    protected void onStop()
    {

    }

    /**
     * Called from {@link #detachView(MvpView)} after the view reference has been cleared. This is a
     * good place to undo any aspects of a binding that were done when the view was attached
     * ({@link #onViewAttached(MvpView, Bundle)}).
     */
    @SuppressWarnings("EmptyMethod")
    protected void onViewDetached()
    {

    }

    protected void onDestroy()
    {

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    /**
     * These entry points are final, so subclasses hook in only through the on* methods.
     * activityResult is the one wrapper that can be overridden.
     */
    public final void create(Bundle savedState)
    {
        onCreate(savedState);
    }

    public final void start()
    {
        onStart();
    }

    public final void resume()
    {
        onResume();
    }

    public final void pause()
    {
        onPause();
    }

    public final void stop()
    {
        onStop();
    }

    public void activityResult(int requestCode, int resultCode, Intent data)
    {
        onActivityResult(requestCode, resultCode, data);
    }

    public final void destroy()
    {
        onDestroy();
    }

    public FragmentActivity getActivity()
    {
        return activity;
    }

    /**
     * Gets the current attached view. This should be done with care as a Presenter lifecycle
     * can be independent from the View lifecycle. It is required to perform a null check when
     * calling this method.
     *
     * @return The view for this presenter or null if the view has already been collected.
     * @throws NullPointerException if no view has been attached
     */
    protected final V getView()
    {
        if (viewReference == null) {
            throw new NullPointerException(
                    "getView called when mViewReference is null. "
                            + "Ensure takeView(View mViewReference) is called first.");
        }
        return viewReference.get();
    }
}
