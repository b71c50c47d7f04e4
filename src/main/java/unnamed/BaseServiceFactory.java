package unnamed;

import android.app.Application;

/**
 * Gives the RequestManager the DataService that keeps the results of one result type.
 */
public abstract class BaseServiceFactory {
    private final Application application;

    public BaseServiceFactory(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }

    /**
     * Returns the service that keeps results of the given type; each subclass decides how it is
     * built.
     */
    public abstract <DATA> DataService<DATA> createService(Class<DATA> clazz);
}
