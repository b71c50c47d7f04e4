/*
 * Extends the parent insert so that, before it runs, extraValues and the shared batch operation
 * list go through AppendSmsIdUpdate.appendSmsId.
 */
package unnamed;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;

public class InsertWithValues extends InsertOperation {

	private final ContentValues extraValues;

	public InsertWithValues(Uri uri, ContentValues values, Bundle extras,
							ArrayList<ContentProviderOperation> batchOperations, ContentValues extraValues) {
		super(uri, values, extras, batchOperations);
		this.extraValues = extraValues;
	}

	@Override
	public InsertResult insertAndRefresh() throws OperationApplicationException, RemoteException {
		// This must come before super.insertAndRefresh so the parent sees the batch list after
		// appendSmsId has changed it.
		AppendSmsIdUpdate.appendSmsId(extraValues, batchOperations);
		return super.insertAndRefresh();
	}
}
