package unnamed;

/**
 * Client of the server's rate API: currency rates and the data sync.
 */
public class RateApi extends ApiClient {

    RateApi(Builder builder) {
        super(builder);
    }

    /** codes: comma-separated currency codes or "all"; since: time of the last full update, or 0. */
    public Call<RateResponse> getRates(String codes, long since, String language) {
        // A GET carries no body, hence null; codes, since and language go as parameters.
        return new Call<>(this, "GET", "getRates", null, RateResponse.class)
                .set("codes", codes).set("since", since).set("language", language);
    }

    public Call<SyncResponse> fetch(SyncRequest request) {
        // The sync request is the POST body and the answer is read as a SyncResponse.
        return new Call<>(this, "POST", "fetch", request, SyncResponse.class);
    }

    public static class Builder extends ApiClient.Builder {

        public Builder(Transport transport, JsonProvider jsonProvider, RequestInitializer initializer) {
            // Calls of this client name their methods relative to the "rateApi/v1/" path given
            // here.
            super(transport, jsonProvider, "rateApi/v1/", initializer);
        }

        @Override
        public RateApi build() {
            return new RateApi(this);
        }
    }
}
