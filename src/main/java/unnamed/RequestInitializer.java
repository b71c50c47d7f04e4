package unnamed;

import com.google.api.client.http.HttpRequestInitializer;

/**
 * Prepares each HTTP request of the server clients (e.g. adds the credentials).
 */
public interface RequestInitializer extends HttpRequestInitializer {
}
