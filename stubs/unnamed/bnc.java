/*
 * Stand-in for google-http-client's Charsets as obfuscated in the app (bnc; in package unnamed with the decompiled
 * JsonCodec): a is UTF-8.
 */
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

final class bnc {
    static final Charset a = StandardCharsets.UTF_8;

    private bnc() {
    }
}
