package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The result cache of the ApiService: one DataService per result type, made by the factories added to it.
 */
public class RequestManager {
    private final List<BaseServiceFactory> factories = new ArrayList<>();
    private final Map<Class<?>, DataService<?>> services = new HashMap<>();

    public synchronized void addFactory(BaseServiceFactory factory) {
        factories.add(factory);
    }

    /**
     * Synchronized so that two threads asking for the same type get one shared instance.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> DataService<T> getService(Class<T> resultType) {
        // Each result type gets one service, made once and then reused.
        DataService<T> service = (DataService<T>) services.get(resultType);
        if (service == null) {
            if (factories.isEmpty()) {
                throw new IllegalStateException("No service factory for " + resultType);
            }
            // Only the first factory added ever makes services.
            service = factories.get(0).createService(resultType);
            services.put(resultType, service);
        }
        return service;
    }
}
