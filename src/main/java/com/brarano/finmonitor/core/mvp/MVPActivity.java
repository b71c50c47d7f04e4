/*
 * Base activity that gets a delegate from its subclass in onCreate and forwards lifecycle
 * callbacks, saved state and activity results to the delegate's presenter. The presenter is
 * created before super.onCreate and the delegate initialised after it. Pause, stop and destroy
 * reach the presenter before the matching super call.
 */
package com.brarano.finmonitor.core.mvp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import unnamed.MvpDelegate;
import unnamed.MvpView;
import unnamed.Presenter;

public abstract class MVPActivity<V extends MvpView, P extends Presenter<V>>
        extends AppCompatActivity {

    private MvpDelegate<V, P> delegate;

    @Override
    protected void onCreate(Bundle state) {
        // createDelegate runs before super.onCreate, so a subclass must build its delegate without
        // relying on the superclass setup.
        this.delegate = createDelegate();
        this.delegate.getPresenter().create(state);
        super.onCreate(state);
        this.delegate.init(state);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.delegate.getPresenter().start();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.delegate.getPresenter().resume();
    }

    @Override
    public void onPause() {
        this.delegate.getPresenter().pause();
        super.onPause();
    }

    @Override
    public void onStop() {
        this.delegate.getPresenter().stop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        this.delegate.getPresenter().destroy();
        super.onDestroy();
        // Released only after the presenter's destroy and the superclass teardown have run.
        this.delegate.release();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        this.delegate.getPresenter().restoreState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.delegate.getPresenter().activityResult(requestCode, resultCode, data);
    }

    /**
     * Create the delegate for this activity.
     */
    protected abstract MvpDelegate<V, P> createDelegate();
}
