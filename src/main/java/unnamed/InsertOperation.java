/*
 * Adds an insert as the last step of a caller-supplied batch, applies the whole batch at once, and
 * returns the new row's id parsed from that step's result.
 */
package unnamed;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.brarano.finmonitor.FinmonitorApp;

import java.util.ArrayList;

public class InsertOperation extends InsertTask {

    protected final ArrayList<ContentProviderOperation> batchOperations;

    public InsertOperation(Uri insertUri, ContentValues values, Bundle extras, ArrayList<ContentProviderOperation> batchOperations) {
        super(insertUri, values, extras);
        this.batchOperations = batchOperations;
    }

    @Override
    public InsertResult insertRecord() throws OperationApplicationException, RemoteException {
        // The list size before the add is the index the insert will take, so it picks the insert's
        // result from the array; e.g. two queued operations put the insert at index 2. The
        // caller's list keeps the appended insert after this call.
        int insertIndex = batchOperations.size();

        batchOperations.add(ContentProviderOperation.newInsert(uri).withValues(values).build());
        ContentProviderResult result = FinmonitorApp.instance.getContentResolver().applyBatch("com.brarano.finmonitor.provider", batchOperations)[insertIndex];

        Uri newUri = result.uri;
        InsertResult insertResult = new InsertResult(uri, ContentUris.parseId(newUri), extras);

        // Only inserts whose URI starts with the operation base URI start a widget update.
        if (uri.toString().startsWith(OperationContract.baseUri.toString()))
            EntityUtils.startWidgetUpdateService();

        return insertResult;
    }
}
