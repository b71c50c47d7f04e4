package unnamed;

import com.google.api.client.json.JsonFactory;

/**
 * The JSON factory type the server clients are built with.
 */
public abstract class JsonProvider extends JsonFactory {
}
