/*
 * Extends the parent update so that, before it runs, the extra values and the shared batch
 * operation list go through AppendSmsIdUpdate.appendSmsId.
 */
package unnamed;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;

public class UpdateTask extends UpdateOperation {
	/**
	 * Despite its name, this field holds the constructor's extraValues, not the values passed to
	 * the parent.
	 */
	private final ContentValues values;

	public UpdateTask(Uri uri, ContentValues values, String selection, String[] selectionArgs,
					  ArrayList<ContentProviderOperation> batchOperations, ContentValues extraValues) {
		super(uri, values, selection, selectionArgs, batchOperations);
		this.values = extraValues;
	}

	@Override
	public Integer update() throws OperationApplicationException, RemoteException {
		// Runs before super.update so the parent sees the batch list after appendSmsId has changed
		// it.
		AppendSmsIdUpdate.appendSmsId(values, batchOperations);
		return super.update();
	}
}
