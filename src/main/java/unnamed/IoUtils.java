package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Stream helpers: read a whole stream as text, close without caring about failures.
 */
public final class IoUtils {

    private IoUtils() {
    }

    /** Reads the stream to its end and decodes it with the charset; the stream is left open. */
    public static String readToString(InputStream in, Charset charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream is copied in 8 KB chunks.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        // The text is decoded once at the end, so a multi-byte character split across chunks still
        // decodes correctly.
        return new String(out.toByteArray(), charset);
    }

    /**
     * Null is allowed. An IOException from close is swallowed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
