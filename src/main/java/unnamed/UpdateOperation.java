/*
 * Puts an update at the front of a caller-supplied batch of content provider operations, applies
 * the whole batch in one call, and returns the number of rows the update changed.
 */
package unnamed;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import com.brarano.finmonitor.FinmonitorApp;

import java.util.ArrayList;

public class UpdateOperation extends ContentTask {

    protected final ArrayList<ContentProviderOperation> batchOperations;

    public UpdateOperation(Uri uri, ContentValues values, String selection, String[] selectionArgs,
                           ArrayList<ContentProviderOperation> batchOperations) {
        super(uri, values, selection, selectionArgs);
        this.batchOperations = batchOperations;
    }

    @Override
    public Integer updateRecord() throws OperationApplicationException, RemoteException {
        int insertIndex = batchOperations.size();

        // Inserting at index 0 puts the update ahead of every queued operation, so its result is
        // at index 0 of the returned array. The caller's list keeps the update after this call.
        batchOperations.add(0, ContentProviderOperation.newUpdate(uri).withValues(values).withSelection(selection, selectionArgs).build());
        ContentProviderResult result = FinmonitorApp.instance.getContentResolver().applyBatch("com.brarano.finmonitor.provider", batchOperations)[0];

        Integer id = result.count;

        String s = uri.toString();
        // Updates under the operation base URI or the account URI start the widget update service;
        // both checks are string prefixes, so item URIs also match.
        if (s.startsWith(OperationContract.baseUri.toString()) || s.startsWith(AccountColumns.CONTENT_URI.toString()))
            EntityUtils.startWidgetUpdateService();

        return id;
    }
}
