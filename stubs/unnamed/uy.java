/*
 * Stand-in for google-http-client's Android JSON parser as obfuscated in the app (uy; in package unnamed with the
 * decompiled JsonCodec): a parser over the platform's JsonReader.
 */
package unnamed;

import android.util.JsonReader;

final class uy extends bmi {
    private final bmf factory;
    private final JsonReader reader;

    uy(bmf factory, JsonReader reader) {
        this.factory = factory;
        this.reader = reader;
    }
}
