package unnamed;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Answer of a currency rate call.
 */
public class RateResponse extends GenericJson {

    /** base64 text of length-delimited SyncProtos with the rate extension */
    @Key
    private String items;

    @Key
    private Long updateTime;

    public String getItems() {
        return items;
    }

    public long getUpdateTime() {
        // An absent updateTime reads as 0, the same value getRates takes for since without a full
        // update.
        return updateTime == null ? 0L : updateTime;
    }
}
