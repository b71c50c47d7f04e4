package unnamed;

import com.google.api.client.json.GenericJson;

/**
 * Client of the server's device API: registers this device's push token and removes the device.
 */
public class DeviceApi extends ApiClient {

    DeviceApi(Builder builder) {
        super(builder);
    }

    public Register register(String token) {
        // The body always carries this installation's device id alongside the token.
        return new Register(this, new GenericJson().set("token", token).set("deviceId", DeviceSession.getId()));
    }

    public Call<Void> unregister(String deviceId) {
        return new Call<>(this, "POST", "unregister", new GenericJson().set("deviceId", deviceId), Void.class);
    }

    /**
     * setModel and setOsVersion write into the same GenericJson given to the call's constructor.
     */
    public static class Register extends Call<Void> {

        private final GenericJson body;

        Register(DeviceApi api, GenericJson body) {
            super(api, "POST", "register", body, Void.class);
            this.body = body;
        }

        public Register setModel(String model) {
            body.set("model", model);
            return this;
        }

        public Register setOsVersion(String osVersion) {
            body.set("osVersion", osVersion);
            return this;
        }
    }

    public static class Builder extends ApiClient.Builder {

        public Builder(Transport transport, JsonProvider jsonProvider, RequestInitializer initializer) {
            super(transport, jsonProvider, "deviceApi/v1/", initializer);
        }

        @Override
        public DeviceApi build() {
            return new DeviceApi(this);
        }
    }
}
