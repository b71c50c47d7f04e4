/*
 * Immutable holder for an insert's target URI, the parsed row id and the caller's extras.
 */
package unnamed;

import android.net.Uri;
import android.os.Bundle;

public class InsertResult {
	public final Uri uri;
	public final long id;
	public final Bundle extras;

	public InsertResult(Uri uri, long id, Bundle extras) {
		this.uri = uri;
		this.id = id;
		this.extras = extras;
	}
}
