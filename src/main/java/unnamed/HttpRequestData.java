package unnamed;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * The server's answer naming a URL to send an HTTP request to (the backup upload).
 */
public class HttpRequestData extends GenericJson {

    @Key
    private String url;

    public String getUrl() {
        return url;
    }
}
