/*
 * Renders account rows for a cursor-backed list. newView inflates the account-choice layout and
 * caches its child views in a holder stored as the view tag. bindView copies the current cursor
 * row into a reused ContentValues and hands it to bindValues. The static createView and bindValues
 * pair also works without a cursor, so a caller holding a ContentValues can build and fill a
 * single row. bindValues needs a view made by createView, because it reads the holder back from
 * the tag.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarano.finmonitor.R;

public class AccountChooserAdapter extends BaseContextView {

    public AccountChooserAdapter( Context context ) {
        super( context );
    }

    @Override
    public View newView( Context context, Cursor cursor, ViewGroup parent ) {
        return createView( context, parent, R.layout.item_choose_account );
    }

    /**
     * Reused for every bound row, so binding allocates nothing per row; bindView clears it first
     * so columns from the previous row never carry into the next.
     */
    private final ContentValues values   = new ContentValues();

    @Override
    public void bindView( View view, Context context, Cursor cursor ) {
        values.clear();
        DatabaseUtils.cursorRowToContentValues( cursor, values );
        bindValues( view, values );
    }

    static class AccountViewHolder {

        TextView  owner;
        ImageView icon;
        TextView  name;
        TextView  balance;
    }

    public static View createView( Context context, ViewGroup parent, int layout ) {
        View rootView = LayoutInflater.from( context ).inflate( layout, parent, false );
        AccountViewHolder holder = new AccountViewHolder();
        holder.icon = (ImageView) rootView.findViewById( R.id.iv_account_type );
        holder.name = (TextView) rootView.findViewById( R.id.tv_account_name );
        holder.balance = (TextView) rootView.findViewById( R.id.tv_account_balance );
        holder.owner = (TextView) rootView.findViewById( R.id.tv_owner );
        rootView.setTag( holder );
        return rootView;
    }

    public static void bindValues( View view, ContentValues cv ) {
        // The cast fails unless the view was built by createView, since only that method stores an
        // AccountViewHolder as the tag.
        AccountViewHolder holder = (AccountViewHolder) view.getTag();
        holder.name.setText( cv.getAsString( "name" ) );
        // Missing or null columns fall back to zero: balance 0, type 0 and tint color 0. For
        // example, a row with a null actualBalance shows 0 formatted with its symbol.
        Double actualBalance = cv.getAsDouble( "actualBalance" );
        holder.balance.setText( EntityUtils.formatAmountWithUnit(
                actualBalance != null ? actualBalance : 0, cv.getAsString( "symbol" ) ) );
        Integer type = cv.getAsInteger( "type" );
        holder.icon.setImageResource( AccountTypeIcons.getIcon( type != null ? type : 0, false ) );
        DimensionUtils.bindAccountLabelValues( cv, holder.owner, "owner", "accountAlias",
                "accountOwnerColor" );
        Integer color = cv.getAsInteger( "color" );
        DimensionUtils.setBackgroundTint( holder.icon, color != null ? color : 0 );
    }

    public static View createView( Context context, ViewGroup parent, ContentValues cv ) {
        View convertView = createView( context, parent, R.layout.item_choose_account );
        bindValues( convertView, cv );
        return convertView;
    }
}
