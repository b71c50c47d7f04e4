package unnamed;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class JsonCodec extends bmf {

    public JsonCodec() {
        uz.b(Build.VERSION_CODES.HONEYCOMB);
    }

    @Override
    public bmi a(InputStream in) {
        return createJsonReader(new InputStreamReader(in, bnc.a));
    }

    @Override
    public bmi a(InputStream in, Charset cs) {
        if (cs == null) {
            return a(in);
        }

        return createJsonReader(new InputStreamReader(in, cs));
    }


    @Override
    public bmi a(String value) {
        return createJsonReader(new StringReader(value));
    }

    public bmi createJsonReader(Reader reader) {
        return new uy(this, new JsonReader(reader));
    }

    @Override
    public bmg a(OutputStream out, Charset cs) {
        return createJsonWriter(new OutputStreamWriter(out, cs));
    }

    public bmg createJsonWriter(Writer writer) {
        return new ux(this, new JsonWriter(writer));
    }
}
