/*
 * Runs a single ContentResolver query with the stored URI, projection, selection, arguments and
 * sort order, and returns the cursor as the request's result.
 */
package unnamed;

import android.database.Cursor;
import android.net.Uri;

import com.brarano.finmonitor.FinmonitorApp;

public class QueryTask extends SimpleSpiceRequest<Cursor> {

	private final Uri uri;
	private final String[] projection;
	private final String selection;
	private final String[] selectionArgs;
	private final String sortOrder;

	public QueryTask(Uri uri, String[] projection, String selection, String[] selectionArgs,
					 String sortOrder) {

		super(Cursor.class);
		this.uri = uri;
		this.projection = projection;
		this.selection = selection;
		this.selectionArgs = selectionArgs;
		this.sortOrder = sortOrder;
	}

	@Override
	public Cursor loadData() {
		return query2();
	}

	/**
	 * The cursor is returned open; the receiver must close it and must handle a null from the
	 * resolver.
	 */
	public Cursor query2() {
		return FinmonitorApp.instance.getContentResolver().query(uri, projection,
				selection, selectionArgs, sortOrder);
	}
}
