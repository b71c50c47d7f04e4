package unnamed;

import com.google.api.client.json.GenericJson;

/**
 * The sharing settings the server sends with each sync answer.
 */
public class SyncSettings extends GenericJson {

    /**
     * Returns this object, cast from the GenericJson.set result, so calls can be chained.
     */
    public SyncSettings putValue(String name, Object value) {
        return (SyncSettings) set(name, value);
    }
}
