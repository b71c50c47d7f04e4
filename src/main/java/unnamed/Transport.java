package unnamed;

import com.google.api.client.http.HttpTransport;

/**
 * The HTTP transport type the server clients are built with.
 */
public abstract class Transport extends HttpTransport {
}
