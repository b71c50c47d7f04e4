package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

/**
 * Loads a list (currencies, accounts, categories); in the quick setup it puts one placeholder row first, the place
 * of the step's header.
 */
public class CurrencyLoader extends CursorLoader {

    /**
     * _id of the placeholder row (not -1, which RecyclerView takes for "no id").
     */
    public static final long HEADER_ROW_ID = -2;

    private final boolean tutorial;

    public CurrencyLoader(Context context, Uri uri, String[] projection, String selection,
                          String[] selectionArgs, String sortOrder, boolean tutorial) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        this.tutorial = tutorial;
    }

    @Override
    public Cursor loadInBackground() {
        // Outside the quick setup, or when the query gives no cursor, the result is returned
        // untouched.
        Cursor data = super.loadInBackground();
        if (!tutorial || data == null) {
            return data;
        }
        String[] columns = data.getColumnNames();
        // The header has the same columns as the data so MergeCursor can stack them; every column
        // but _id is null.
        MatrixCursor header = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        // The projection must include _id, or getColumnIndex returns -1 here.
        row[data.getColumnIndex("_id")] = HEADER_ROW_ID;
        header.addRow(row);
        return new MergeCursor(new Cursor[]{header, data});
    }
}
