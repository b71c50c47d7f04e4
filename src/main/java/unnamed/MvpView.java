package unnamed;

/**
 * A screen a Presenter drives: the activity or fragment implements its view interface, which extends this one.
 */
public interface MvpView {
}
