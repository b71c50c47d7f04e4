/*
 * Spinner adapter that shows each currency's code, followed by its alias in parentheses when one
 * exists. It starts without a cursor, maps only the code column to text1, and acts as its own
 * ViewBinder. For example, code USD with alias Home shows "USD (Home)", while an empty alias shows
 * just "USD".
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.brarano.finmonitor.R;

public class CurrencySpinnerAdapter extends SimpleCursorAdapter implements SimpleCursorAdapter.ViewBinder {

    private static final int[] TO_IDS = {android.R.id.text1};
    private static final String[] FROM_COLUMNS = {"code"};

    public CurrencySpinnerAdapter(Context context) {
        // Starts with a null cursor, so rows appear only once a cursor is supplied later; flags 0
        // enables no automatic requery.
        super(context, R.layout.simple_spinner_item, null, FROM_COLUMNS, TO_IDS, 0);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setViewBinder(this);
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        String code = cursor.getString(columnIndex);
        String alias = cursor.getString(cursor.getColumnIndex("alias"));
        ((TextView) view).setText(TextUtils.isEmpty(alias) ? code : String.format("%s (%s)", code, alias));
        // Returning true tells SimpleCursorAdapter the text is already set, so its default binding
        // is skipped.
        return true;
    }
}
