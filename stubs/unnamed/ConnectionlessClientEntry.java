/*
 * Stand-in for one API of Play services' connectionless client (obfuscated in the app; in package unnamed with the
 * decompiled callbacks): its key, and whether the client may go on without it.
 */
package unnamed;

public final class ConnectionlessClientEntry {
    private final ApiKey<?> apiKey;
    final boolean optional;

    public ConnectionlessClientEntry(ApiKey<?> apiKey, boolean optional) {
        this.apiKey = apiKey;
        this.optional = optional;
    }

    public ApiKey<?> getApiKey() {
        return apiKey;
    }
}
