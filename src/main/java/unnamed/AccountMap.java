package unnamed;

import com.google.api.client.json.GenericJson;

/**
 * One owner's changes in a sync answer: table name to base64 text of length-delimited SyncProtos.
 */
public class AccountMap extends GenericJson {
}
