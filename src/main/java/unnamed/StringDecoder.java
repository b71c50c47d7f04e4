package unnamed;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Decodes the app's encoded literals: base64, then XOR with a repeating key.
 */
public class StringDecoder {
    private static final byte[] KEY = "com.cloudfinapps.finmonitor".getBytes(StandardCharsets.UTF_8);

    public static String decode(String encoded) {
        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= KEY[i % KEY.length];
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
