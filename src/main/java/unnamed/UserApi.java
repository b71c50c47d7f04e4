package unnamed;

import com.google.api.client.json.GenericJson;

/**
 * Client of the server's user API: login, the user's profile, passcode and shared accounts.
 */
public class UserApi extends ApiClient {

    UserApi(Builder builder) {
        super(builder);
    }

    /**
     * Returns the Login call itself, so language and version can still be added to its body before
     * it runs.
     */
    public Login login(String login, String password) {
        return new Login(this, new GenericJson().set("login", login).set("password", password));
    }

    public Call<UserInfo> getUser(String deviceId) {
        // A GET carries no body, so deviceId is set on the call instead.
        return new Call<>(this, "GET", "getUser", null, UserInfo.class).set("deviceId", deviceId);
    }

    public Call<UserInfo> updateAccount(String accountId, String accountName, String deviceId) {
        GenericJson body = new GenericJson().set("accountId", accountId).set("accountName", accountName)
                .set("deviceId", deviceId);
        return new Call<>(this, "POST", "updateAccount", body, UserInfo.class);
    }

    public Call<UserInfo> modifyAccount(String accountNumber, boolean enabled, String deviceId) {
        GenericJson body = new GenericJson().set("accountNumber", accountNumber).set("enabled", enabled)
                .set("deviceId", deviceId);
        return new Call<>(this, "POST", "modifyAccount", body, UserInfo.class);
    }

    public Call<UserInfo> getProfile(String accountId, String deviceId) {
        return new Call<>(this, "GET", "getProfile", null, UserInfo.class)
                .set("accountId", accountId).set("deviceId", deviceId);
    }

    public Call<UserInfo> getAccountInfo(String accountId, String deviceId) {
        return new Call<>(this, "GET", "getAccountInfo", null, UserInfo.class)
                .set("accountId", accountId).set("deviceId", deviceId);
    }

    /**
     * Keeps the same body object it gave to the superclass, so setLanguage and setVersion add
     * fields to what the call sends.
     */
    public static class Login extends Call<UserInfo> {

        private final GenericJson body;

        Login(UserApi api, GenericJson body) {
            super(api, "POST", "login", body, UserInfo.class);
            this.body = body;
        }

        public Login setLanguage(String language) {
            body.set("language", language);
            return this;
        }

        public Login setVersion(String version) {
            body.set("version", version);
            return this;
        }
    }

    public static class Builder extends ApiClient.Builder {

        public Builder(Transport transport, JsonProvider jsonProvider, RequestInitializer initializer) {
            // Fixes the userApi/v1/ path for every call made by this client.
            super(transport, jsonProvider, "userApi/v1/", initializer);
        }

        @Override
        public UserApi build() {
            return new UserApi(this);
        }
    }
}
