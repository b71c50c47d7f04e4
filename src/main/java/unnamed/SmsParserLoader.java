package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.support.v4.content.CursorLoader;
import android.text.Spanned;

/**
 * Loads the learnt SMS templates, each row able to show its sample SMS with the fields marked.
 */
public class SmsParserLoader extends CursorLoader {

    /**
     * The content URI is fixed; callers choose only the columns, filter and order.
     */
    public SmsParserLoader(Context context, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context, SmsParserColumns.contentUri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = super.loadInBackground();
        // A null cursor from the query is passed on as null rather than wrapped.
        return cursor != null ? new ParsedSmsCursor(cursor) : null;
    }

    public static class ParsedSmsCursor extends CursorWrapper {

        public ParsedSmsCursor(Cursor cursor) {
            super(cursor);
        }

        // The sample SMS of the current row, its fields shown as bold placeholders and other digits hidden.
        public Spanned getParsedText() {
            // Both columns must be in the projection; getColumnIndex answers -1 for a missing one.
            String original = getString(getColumnIndex("original"));
            String pattern = getString(getColumnIndex("pattern"));
            return TemplateParser.toHighlightedHtml(original, TemplateParser.fromJson(pattern));
        }
    }
}
