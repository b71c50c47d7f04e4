package unnamed;

import android.util.Base64;

import com.google.api.client.json.GenericJson;

/**
 * A JSON object of named values exchanged with the server; byte arrays go as base64 text.
 */
public class PropertyMap extends GenericJson {

    public PropertyMap putValue(String name, Object value) {
        if (value instanceof byte[]) {
            // NO_WRAP keeps the base64 on one line, without the line breaks DEFAULT adds.
            value = Base64.encodeToString((byte[]) value, Base64.NO_WRAP);
        }
        return (PropertyMap) set(name, value);
    }
}
