package unnamed;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;
import java.util.Map;

/**
 * Answer of a sync call: the changes of the shared accounts and the server's copy of the user's own changes.
 */
public class SyncResponse extends GenericJson {

    /** owner account name to that owner's changes */
    @Key
    private Map<String, AccountMap> accountChanges;

    /** table name to base64 text of length-delimited SyncProtos of the user's own records */
    @Key
    private PropertyMap changes;

    /** the shared accounts whose data is kept */
    @Key
    private List<String> staleAccounts;

    @Key
    private String state;

    @Key
    private PropertyMap settings;

    /** server time of this sync, the anchor of the next one */
    @Key
    private Long timestamp;

    /** @return owner account name to {@link AccountMap}, or null */
    public PropertyMap getAccountChanges() {
        // Copied into a PropertyMap so callers read it like the other maps; null when the server
        // sent no account changes.
        PropertyMap result = null;
        if (accountChanges != null) {
            result = new PropertyMap();
            result.putAll(accountChanges);
        }
        return result;
    }

    public PropertyMap getChanges() {
        return changes;
    }

    public List<String> getStaleAccounts() {
        return staleAccounts;
    }

    public String getState() {
        return state;
    }

    public PropertyMap getSettings() {
        return settings;
    }

    /**
     * 0 when the server sent no timestamp, so a missing value never throws on unboxing.
     */
    public long getTimestamp() {
        return timestamp == null ? 0L : timestamp;
    }
}
