/*
 * Stand-in for google-http-client's Android JSON generator as obfuscated in the app (ux; in package unnamed with
 * the decompiled JsonCodec): a generator over the platform's JsonWriter.
 */
package unnamed;

import android.util.JsonWriter;

final class ux extends bmg {
    private final bmf factory;
    private final JsonWriter writer;

    ux(bmf factory, JsonWriter writer) {
        this.factory = factory;
        this.writer = writer;
    }
}
