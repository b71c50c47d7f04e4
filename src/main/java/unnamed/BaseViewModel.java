/*
 * Abstract base with an empty constructor and an empty onCleared hook that subclasses may
 * override.
 */
package unnamed;

public abstract class BaseViewModel {

    public BaseViewModel(){

    }

    public void onCleared() {

    }
}
