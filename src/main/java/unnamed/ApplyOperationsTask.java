/*
 * Applies a prepared list of content provider operations as one batch against the app's provider,
 * then starts the widget update service and returns the per-operation results. If applyBatch
 * throws, the widget update is not started.
 */
package unnamed;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.brarano.finmonitor.FinmonitorApp;

import java.util.ArrayList;

public class ApplyOperationsTask extends SimpleSpiceRequest<ContentProviderResult[]> {

    /**
     * Results come back in the same order as these operations, so callers find each step's outcome
     * by its position in this list.
     */
    private final ArrayList<ContentProviderOperation> operations;

    @Override
    public ContentProviderResult[] loadData() throws OperationApplicationException, RemoteException {
        return applyOperations();
    }

    public ApplyOperationsTask(ArrayList<ContentProviderOperation> operations) {
        super(ContentProviderResult[].class);
        this.operations = operations;
    }

    public ContentProviderResult[] applyOperations() throws OperationApplicationException, RemoteException {
        ContentProviderResult[] results = FinmonitorApp.instance.getContentResolver().applyBatch("com.brarano.finmonitor.provider", operations);
        EntityUtils.startWidgetUpdateService();
        return results;
    }
}
