package unnamed;

import android.os.Bundle;

/**
 * Ties a screen to its Presenter: holds the Presenter, attaches the screen to it once its views exist and detaches
 * it when they go.
 */
public class MvpDelegate<V extends MvpView, P extends Presenter<V>> {
    private final V view;
    private final P presenter;

    public MvpDelegate(V view, P presenter) {
        this.view = view;
        this.presenter = presenter;
    }

    public P getPresenter() {
        return presenter;
    }

    /** Attaches the screen to the Presenter. */
    public void init(Bundle savedState) {
        // The first time, savedState may be null. Each init must be matched by a release before
        // the views go.
        presenter.attachView(view, savedState);
    }

    /** Detaches the screen from the Presenter. */
    public void release() {
        // The same view instance is passed, so the Presenter detaches the screen it attached.
        presenter.detachView(view);
    }
}
