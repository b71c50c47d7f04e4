package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * Spinner adapter over category group rows: the group name, with its owner's alias for a shared group.
 */
public class AliasSpinnerAdapter extends SimpleCursorAdapter implements SimpleCursorAdapter.ViewBinder {

    /**
     * Only the "name" column is bound, and setViewValue adds the alias to it.
     */
    private static final int[] TO_IDS = {android.R.id.text1};
    private static final String[] FROM_COLUMNS = {"name"};

    public AliasSpinnerAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item, null, FROM_COLUMNS, TO_IDS, 0);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setViewBinder(this);
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        String name = cursor.getString(columnIndex);
        // The "alias" column may be missing from the query. Then only the owner can stand in, but
        // an "owner" column is always required.
        int aliasIndex = cursor.getColumnIndex("alias");
        String alias = aliasIndex == -1 ? null : cursor.getString(aliasIndex);
        // A row not owned by "currentAccount" with no alias shows its owner instead, as in "Food
        // (owner)". Own rows show the bare name.
        if (TextUtils.isEmpty(alias) && !"currentAccount".equals(cursor.getString(cursor.getColumnIndex("owner")))) {
            alias = cursor.getString(cursor.getColumnIndex("owner"));
        }
        ((TextView) view).setText(TextUtils.isEmpty(alias) ? name : String.format("%s (%s)", name, alias));
        // Returning true means the text was set here, so the default binding is skipped.
        return true;
    }
}
