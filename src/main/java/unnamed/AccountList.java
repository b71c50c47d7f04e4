package unnamed;

import com.google.api.client.json.GenericJson;

/**
 * Answer of the server's account list call.
 */
public class AccountList extends GenericJson {
}
