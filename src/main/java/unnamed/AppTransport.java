package unnamed;

import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.util.StreamingContent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's HTTP transport for the server clients, over java.net.HttpURLConnection.
 */
public class AppTransport extends Transport {

    @Override
    protected LowLevelHttpRequest buildRequest(String method, String url) throws IOException {
        // Opening does not connect yet. Method, headers and timeouts must be set before the body
        // is written or the answer read.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // Redirects are not followed, so a 3xx answer reaches the caller as it is.
        connection.setInstanceFollowRedirects(false);
        return new ConnectionRequest(connection);
    }

    private static class ConnectionRequest extends LowLevelHttpRequest {

        private final HttpURLConnection connection;

        ConnectionRequest(HttpURLConnection connection) {
            this.connection = connection;
        }

        @Override
        public void addHeader(String name, String value) {
            // addRequestProperty keeps earlier values of the same header instead of replacing
            // them.
            connection.addRequestProperty(name, value);
        }

        @Override
        public void setTimeout(int connectTimeout, int readTimeout) {
            // Both are in milliseconds, and 0 means wait without limit.
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
        }

        @Override
        public LowLevelHttpResponse execute() throws IOException {
            StreamingContent content = getStreamingContent();
            // Only requests with content get Content-Type, Content-Encoding and a body, so a GET
            // sends none.
            if (content != null) {
                if (getContentType() != null) {
                    // Headers must be added before getOutputStream. After it the connection is
                    // open and new request properties are refused.
                    addHeader("Content-Type", getContentType());
                }
                if (getContentEncoding() != null) {
                    addHeader("Content-Encoding", getContentEncoding());
                }
                long length = getContentLength();
                connection.setDoOutput(true);
                // A known length is streamed with Content-Length. An unknown (negative) one goes
                // chunked with the default chunk size (0), so the body is never held whole in
                // memory.
                if (length >= 0) {
                    connection.setFixedLengthStreamingMode(length);
                } else {
                    connection.setChunkedStreamingMode(0);
                }
                OutputStream out = connection.getOutputStream();
                try {
                    content.writeTo(out);
                } finally {
                    // Closing the stream ends the body, and the answer is read only after that.
                    out.close();
                }
            }
            try {
                // Reading the answer sends the request if it was not sent yet. On failure the
                // connection is closed before the error goes up.
                return new ConnectionResponse(connection);
            } catch (IOException e) {
                connection.disconnect();
                throw e;
            }
        }
    }

    private static class ConnectionResponse extends LowLevelHttpResponse {

        private final HttpURLConnection connection;
        private final int statusCode;
        private final List<String> headerNames = new ArrayList<>();
        private final List<String> headerValues = new ArrayList<>();

        ConnectionResponse(HttpURLConnection connection) throws IOException {
            this.connection = connection;
            // Read once here. This can throw IOException, which execute() handles by
            // disconnecting.
            statusCode = connection.getResponseCode();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // The status line comes under a null key and is left out. A header with several
                // values gives one pair per value, at the same position in both lists.
                if (header.getKey() != null) {
                    for (String value : header.getValue()) {
                        headerNames.add(header.getKey());
                        headerValues.add(value);
                    }
                }
            }
        }

        @Override
        public InputStream getContent() throws IOException {
            // error answers carry their body in the error stream
            return statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
        }

        @Override
        public String getContentEncoding() {
            return connection.getContentEncoding();
        }

        @Override
        public long getContentLength() {
            // Gives -1 when the answer has no Content-Length.
            return connection.getContentLengthLong();
        }

        @Override
        public String getContentType() {
            return connection.getContentType();
        }

        @Override
        public String getStatusLine() {
            // Header field 0 is the status line, such as "HTTP/1.1 200 OK".
            return connection.getHeaderField(0);
        }

        @Override
        public int getStatusCode() {
            return statusCode;
        }

        @Override
        public String getReasonPhrase() throws IOException {
            return connection.getResponseMessage();
        }

        @Override
        public int getHeaderCount() {
            return headerNames.size();
        }

        @Override
        public String getHeaderName(int index) {
            return headerNames.get(index);
        }

        @Override
        public String getHeaderValue(int index) {
            return headerValues.get(index);
        }

        @Override
        public void disconnect() {
            connection.disconnect();
        }
    }
}
