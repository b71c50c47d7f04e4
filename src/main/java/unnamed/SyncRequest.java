package unnamed;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Body of a sync call: the local changes per table and the last sync time per account.
 */
public class SyncRequest extends GenericJson {

    @Key
    private String accountName;

    /** table name to base64 text of length-delimited SyncProtos */
    @Key
    private PropertyMap changes;

    /** account name to the server timestamp of its last sync */
    @Key
    private PropertyMap syncTimes;

    /**
     * Setters return this, so a request is built in one chain.
     */
    public SyncRequest setAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    public SyncRequest setChanges(PropertyMap changes) {
        this.changes = changes;
        return this;
    }

    public SyncRequest setSyncTimes(PropertyMap syncTimes) {
        this.syncTimes = syncTimes;
        return this;
    }
}
