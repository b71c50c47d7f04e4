/*
 * Declares a static lock object and a static HashSet of Uris, plus an empty UriObserver interface.
 */
package unnamed;

import android.net.Uri;

import java.util.HashSet;

public final class UriWatchers {
    private static final Object lock = new Object();
    private static HashSet<Uri> uris = new HashSet();

    public UriWatchers() {
    }

    public interface UriObserver {
    }
}
