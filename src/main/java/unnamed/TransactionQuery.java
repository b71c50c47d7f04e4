package unnamed;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Body of the call that imports transactions from an uploaded file.
 */
public class TransactionQuery extends GenericJson {

    @Key
    private String filter;

    @Key
    private String timeZone;

    public TransactionQuery setFilter(String filter) {
        this.filter = filter;
        return this;
    }

    public TransactionQuery setTimeZone(String timeZone) {
        this.timeZone = timeZone;
        return this;
    }
}
