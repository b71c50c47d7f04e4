/*
 * Deletes the rows that match a selection at a content URI and returns how many were removed.
 */
package unnamed;

import android.net.Uri;

import com.brarano.finmonitor.FinmonitorApp;

public class DeleteRowsTask extends SimpleSpiceRequest<Integer> {

    private final Uri uri;
    private final String selection;
    private final String[] selectionArgs;

    @Override
    public Integer loadData() {
        return deleteRows();
    }

    public DeleteRowsTask(Uri uri, String selection, String[] selectionArgs) {
        super(Integer.class);
        this.uri = uri;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
    }

    public Integer deleteRows() {
        int result = FinmonitorApp.instance.getContentResolver().delete(uri, selection, selectionArgs);

        String s = uri.toString();
        // Only deletions under the account URI start a widget update. The check is a string
        // prefix, so item URIs with an appended id also match.
        if (s.startsWith(AccountColumns.CONTENT_URI.toString()))
            EntityUtils.startWidgetUpdateService();

        return result;
    }
}
