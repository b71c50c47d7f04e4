package unnamed;

/**
 * Client of the server's data API: the user's server-side data and file imports.
 */
public class DataApi extends ApiClient {

    DataApi(Builder builder) {
        super(builder);
    }

    public Call<DataList> fetchList() {
        return new Call<>(this, "GET", "fetchList", null, DataList.class);
    }

    public Call<DataList> fetchTransactions(String deviceId, TransactionQuery query) {
        // The query travels as the POST body and deviceId as a separate parameter.
        return new Call<>(this, "POST", "fetchTransactions", query, DataList.class).set("deviceId", deviceId);
    }

    /** Where to upload a backup file for import: a one-time URL. */
    public Call<HttpRequestData> getUploadUrl(String deviceId) {
        // The URL is for this device only, so the id must be the one DeviceSession gives.
        return new Call<>(this, "GET", "getUploadUrl", null, HttpRequestData.class).set("deviceId", deviceId);
    }

    public Call<AccountList> fetchAccounts() {
        return new Call<>(this, "GET", "fetchAccounts", null, AccountList.class);
    }

    public static class Builder extends ApiClient.Builder {

        public Builder(Transport transport, JsonProvider jsonProvider, RequestInitializer initializer) {
            super(transport, jsonProvider, "dataApi/v1/", initializer);
        }

        @Override
        public DataApi build() {
            return new DataApi(this);
        }
    }
}
