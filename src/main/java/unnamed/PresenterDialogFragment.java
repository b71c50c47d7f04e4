package unnamed;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.lang.reflect.Field;

/**
 * Base dialog fragment that hosts a Presenter through a {@link PresenterDelegate} and forwards
 * its lifecycle events to that Presenter.
 *
 * @param <V> The view type, which should be an interface extending MvpView.
 * @param <P> The type of Presenter that this ui will host.
 */
public abstract class PresenterDialogFragment<V extends MvpView, P extends Presenter<V>> extends AppCompatDialogFragment
{
    private MvpDelegate<V, P> delegate;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The delegate is created, and the presenter's create runs, before super.onCreate.
        delegate = createDelegate();
        delegate.getPresenter().create(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The delegate is initialized only here, after the fragment's view and activity exist.
        delegate.init(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        delegate.getPresenter().start();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        delegate.getPresenter().resume();
    }

    @Override
    public void onPause()
    {
        // The presenter pauses and stops before the fragment does. It starts and resumes after the
        // fragment, so the two lifecycles nest.
        delegate.getPresenter().pause();
        super.onPause();
    }

    @Override
    public void onStop()
    {
        delegate.getPresenter().stop();
        super.onStop();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Only the delegate is released with the view; the presenter lives on until onDestroy.
        delegate.release();
    }

    @Override
    public void onDestroy()
    {
        delegate.getPresenter().destroy();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The presenter gets outState before super saves, so it writes into the same bundle.
        delegate.getPresenter().restoreState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        delegate.getPresenter().activityResult(requestCode, resultCode, data);
    }

    /**
     * Creates a delegate that will handle Presenter creation, attachment and retrieval.
     *
     * @return The delegate.
     */
    protected abstract MvpDelegate<V, P> createDelegate();

    /**
     * Returns the current Presenter attached to this ui.
     *
     * @return The Presenter instance that is currently being used by this ui.
     */
    protected P getPresenter()
    {
        return delegate.getPresenter();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
    {
        final Fragment parent = getParentFragment();
        if ((isVisible() && !enter) && (parent != null) && parent.isRemoving()) {
            // keep current fragment visible until parent fragment is removed to avoid flashing
            Animation animation = new AlphaAnimation(1.f, 1.f);
            // The hold lasts as long as the parent's exit animation, or 300 ms when that duration
            // cannot be read.
            animation.setDuration(getAnimationDuration(parent, 300));
            return animation;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    /**
     * Reads the support Fragment's private mAnimationInfo.mNextAnim by reflection and returns that
     * animation's duration. A missing or inaccessible field, a null mAnimationInfo, or a next-anim
     * of 0 (NotFoundException) all yield defValue.
     */
    private static long getAnimationDuration(Fragment fragment, long defValue)
    {
        try {
            Field nextAnimField = Fragment.class.getDeclaredField("mAnimationInfo");
            nextAnimField.setAccessible(true);
            Object animationInfo = nextAnimField.get(fragment);
            if (animationInfo != null) {
                Field nextAnimField2 = animationInfo.getClass().getDeclaredField("mNextAnim");
                nextAnimField2.setAccessible(true);
                int nextAnimResource = nextAnimField2.getInt(animationInfo);
                Animation nextAnim = AnimationUtils.loadAnimation(fragment.getActivity(), nextAnimResource);
                return nextAnim != null ? nextAnim.getDuration() : defValue;
            }
        } catch (NoSuchFieldException | IllegalAccessException | Resources.NotFoundException ignored) {
        }
        return defValue;
    }

    public void show(FragmentManager fm, String tag)
    {
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(this, tag);
        // commitAllowingStateLoss lets this run after onSaveInstanceState without throwing, but
        // the added dialog may not survive a state restore.
        ft.commitAllowingStateLoss();
    }
}
