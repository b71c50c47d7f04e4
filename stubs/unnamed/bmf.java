/*
 * Stand-in for google-http-client's JsonFactory as obfuscated in the app (bmf; in package unnamed with the
 * decompiled JsonCodec, the Android JSON factory that extends it): makes the parser of a JSON input (a) and the
 * generator of a JSON output.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public abstract class bmf {

    public abstract bmi a(InputStream in);

    public abstract bmi a(InputStream in, Charset charset);

    public abstract bmi a(String value);

    public abstract bmg a(OutputStream out, Charset charset);
}
