/*
 * Adds an SMS id to a category's smsIds column, which holds a JSON array of strings. It can update
 * the category directly or queue the update in a batch. Both paths read the category's current
 * array, refuse an id that is already present, append the new id and write the whole array back as
 * text.
 */
package unnamed;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.brarano.finmonitor.FinmonitorApp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class AppendSmsIdUpdate extends ContentTask {

    private final String smsId;

    public AppendSmsIdUpdate(long categoryId, String smsId) {
        super(ContentUris.withAppendedId(CategoryColumns.CONTENT_URI, categoryId), new ContentValues(), null, null);
        this.smsId = smsId;
    }

    /**
     * Reads the smsIds text of the row at uri and parses it; a null or empty value, or a null
     * cursor, yields a new empty array. Throws IllegalArgumentException when the cursor has no row
     * or the id is already listed, e.g. existing ["a","b"] with smsId "b" throws.
     */
    private static JSONArray getExistingSmsIds(Uri uri, String smsId) throws JSONException {
        String smsIdsJson = null;
        Cursor cursor = FinmonitorApp.instance.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                smsIdsJson = cursor.getString(cursor.getColumnIndex("smsIds"));
            } else throw new IllegalArgumentException("Cannot find category!");
            cursor.close();
        }

        JSONArray smsIds = null;
        if (!TextUtils.isEmpty(smsIdsJson)) {
            smsIds = new JSONArray(smsIdsJson);
            for (int i = 0; i < smsIds.length(); i++) {
                if (smsId.equals(smsIds.getString(i)))
                    throw new IllegalArgumentException("SmsId already exist");
            }
        }
        if (smsIds == null) smsIds = new JSONArray();

        return smsIds;
    }

    /**
     * Expects values to carry the category id under _id and the id to append under smsIds. Only
     * queues an update, and skips it without a word on any exception, including a duplicate id or
     * a missing category.
     */
    static void appendSmsId(ContentValues values, ArrayList<ContentProviderOperation> batchOperations) {
        if (values != null && values.size() > 0) {
            try {
                Uri uri = ContentUris.withAppendedId(CategoryColumns.CONTENT_URI, values.getAsLong("_id"));
                String smsId = values.getAsString("smsIds");
                JSONArray smsIds = getExistingSmsIds(uri, smsId);

                smsIds.put(smsId);
                batchOperations.add(ContentProviderOperation.newUpdate(uri).withValue("smsIds", smsIds.toString()).build());
            } catch (Exception e) {
                //do nothing
            }
        }
    }

    @Override
    public Integer updateRecord() throws OperationApplicationException, RemoteException, JSONException {
        JSONArray smsIds = getExistingSmsIds(uri, smsId);

        smsIds.put(smsId);
        values.put("smsIds", smsIds.toString());

        return super.updateRecord();
    }
}
