package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The charsets the app reads and writes text in.
 */
public final class CharsetConstants {
    /**
     * Taken from StandardCharsets, so there is no lookup by name that could fail.
     */
    public static final Charset UTF8 = StandardCharsets.UTF_8;

    /**
     * Holds constants only and is never instantiated.
     */
    private CharsetConstants() {
    }
}
