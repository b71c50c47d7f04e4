package unnamed;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.HttpTransport;

/**
 * The signed-in account's token for the server clients: sent as "Authorization: Bearer &lt;token&gt;" with each call.
 */
public class AuthCredential extends Credential implements RequestInitializer {

    AuthCredential(Builder builder) {
        super(builder);
    }

    public static class Builder extends Credential.Builder {

        public Builder() {
            // The token goes in the Authorization header, never in the URL or the body.
            super(BearerToken.authorizationHeaderAccessMethod());
        }

        @Override
        public Builder setTransport(HttpTransport transport) {
            // Overridden only so chained calls keep this Builder type.
            return (Builder) super.setTransport(transport);
        }

        public Builder setJsonProvider(JsonProvider jsonProvider) {
            // Takes the app's JsonProvider where the library expects a JsonFactory, and returns
            // this Builder for chaining.
            return (Builder) super.setJsonFactory(jsonProvider);
        }

        @Override
        public AuthCredential build() {
            return new AuthCredential(this);
        }
    }
}
