package unnamed;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Answer of the server's data calls.
 */
public class DataList extends GenericJson {

    @Key
    private Boolean successful;

    /**
     * Null counts as false.
     */
    public boolean isSuccessful() {
        return Boolean.TRUE.equals(successful);
    }
}
