package unnamed;

import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import com.brarano.finmonitor.FinmonitorApp;

import org.json.JSONException;

/**
 * A background request that updates the rows of the app's content provider matched by a uri and a selection.
 */
public class ContentTask extends SimpleSpiceRequest<Integer> {
    protected final Uri uri;
    protected final ContentValues values;
    protected final String selection;
    protected final String[] selectionArgs;

    public ContentTask(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        super(Integer.class);
        this.uri = uri;
        this.values = values;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
    }

    @Override
    public Integer loadData() throws OperationApplicationException, RemoteException {
        // The return value is the count of updated rows.
        return update();
    }

    /**
     * Runs the update; returns the number of rows changed.
     */
    public Integer update() throws OperationApplicationException, RemoteException {
        try {
            return updateRecord();
        } catch (JSONException e) {
            throw new OperationApplicationException(e);
        }
    }

    public Integer updateRecord() throws OperationApplicationException, RemoteException, JSONException {
        // Null selection and args update every row the uri matches.
        return FinmonitorApp.instance.getContentResolver().update(uri, values, selection, selectionArgs);
    }
}
