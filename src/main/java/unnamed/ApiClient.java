package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.R;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;

/**
 * Base of the app's JSON-over-HTTP server clients; the server's root URL is the "apiRootUrl" setting.
 */
public abstract class ApiClient extends AbstractGoogleJsonClient {

    protected ApiClient(Builder builder) {
        super(builder);
    }

    /** The "apiRootUrl" preference, by default the "apiRootUrl" system property (set where the server is started beside the app), else the api_root_url string. */
    static String readRootUrl() {
        // Read each time a builder is created, so a changed setting reaches clients built later,
        // not existing ones.
        Context context = FinmonitorApp.instance;
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("apiRootUrl", System.getProperty("apiRootUrl", context.getString(R.string.api_root_url)));
    }

    public abstract static class Builder extends AbstractGoogleJsonClient.Builder {

        protected Builder(Transport transport, JsonProvider jsonProvider, String servicePath, RequestInitializer initializer) {
            // Passing false means answers are parsed as they come, without the legacy "data"
            // wrapper.
            super(transport, jsonProvider, readRootUrl(), servicePath, initializer, false);
        }
    }

    /** One call of the server: set() adds query parameters, the content goes as a JSON body, the answer is parsed. */
    public static class Call<T> extends AbstractGoogleJsonClientRequest<T> {

        Call(ApiClient client, String method, String path, Object content, Class<T> resultClass) {
            super(client, method, path, content, resultClass);
            // Request bodies are always sent uncompressed.
            setDisableGZipContent(true);
        }

        @Override
        @SuppressWarnings("unchecked")
        public Call<T> set(String name, Object value) {
            // Only narrows the return type so chained set() calls keep Call<T>. The cast holds
            // because the parent returns this same object.
            return (Call<T>) super.set(name, value);
        }
    }
}
