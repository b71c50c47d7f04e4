/*
 * Inserts one row of values through the app's ContentResolver and parses the new row id from the
 * returned URI. The id is returned with the request URI and extras. Inserts into the operations
 * URI also start the widget update service.
 */
package unnamed;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.brarano.finmonitor.FinmonitorApp;

public class InsertTask extends SimpleSpiceRequest<InsertResult> {
	protected final Uri uri;
	protected final ContentValues values;
	protected final Bundle extras;

	public InsertTask(Uri uri, ContentValues values, Bundle extras) {
		super(InsertResult.class);
		this.uri = uri;
		this.values = values;
		this.extras = extras;
	}

	@Override
	public InsertResult loadData() throws RemoteException, OperationApplicationException {
		return insertAndRefresh();
	}

	public InsertResult insertRecord() throws OperationApplicationException, RemoteException {

		final Uri result = FinmonitorApp.instance.getContentResolver().insert(uri, values);
		// parseId reads the trailing numeric segment of the URI the provider returns.
		final long id = ContentUris.parseId(result);

		// The result carries the request URI, not the URI of the inserted row.
		return new InsertResult(uri, id, extras);
	}

	public InsertResult insertAndRefresh() throws OperationApplicationException, RemoteException {
		final InsertResult result = insertRecord();

		// The widget refresh runs only for the operations base URI, and only after the insert has
		// returned.
		if (OperationContract.baseUri.equals(uri)) {
			EntityUtils.startWidgetUpdateService();
		}

		return result;
	}
}
