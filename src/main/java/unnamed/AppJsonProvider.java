package unnamed;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonGenerator;
import com.google.api.client.json.JsonParser;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * The app's JSON factory for the server clients: reads and writes JSON with Gson.
 */
public class AppJsonProvider extends JsonProvider {

    /**
     * A single Gson factory to which every parser and generator below is delegated.
     */
    private final JsonFactory gson = GsonFactory.getDefaultInstance();

    @Override
    public JsonParser createJsonParser(InputStream in) throws IOException {
        return gson.createJsonParser(in);
    }

    @Override
    public JsonParser createJsonParser(InputStream in, Charset charset) throws IOException {
        // The charset given here overrides the one the parser would otherwise assume.
        return gson.createJsonParser(in, charset);
    }

    @Override
    public JsonParser createJsonParser(String value) throws IOException {
        return gson.createJsonParser(value);
    }

    @Override
    public JsonParser createJsonParser(Reader reader) throws IOException {
        return gson.createJsonParser(reader);
    }

    @Override
    public JsonGenerator createJsonGenerator(OutputStream out, Charset enc) throws IOException {
        // Output is encoded in the given charset.
        return gson.createJsonGenerator(out, enc);
    }

    @Override
    public JsonGenerator createJsonGenerator(Writer writer) throws IOException {
        // A Writer already handles encoding, so no charset is needed.
        return gson.createJsonGenerator(writer);
    }
}
