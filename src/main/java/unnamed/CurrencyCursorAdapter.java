/*
 * Binds currency rows from a cursor into item_choose_currency views for a list adapter. newView
 * inflates a row once, caches its text views in a CurrencyItemHolder stored as the view tag, and
 * gives the symbol an accent tint. bindView reuses that holder for each row. It fills in the name,
 * code, symbol and owner label, then replaces the tint with the row's own colour.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarano.finmonitor.R;

public class CurrencyCursorAdapter extends BaseContextView {

    public CurrencyCursorAdapter(Context context) {
        super(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_choose_currency, parent, false);
        CurrencyItemHolder holder = new CurrencyItemHolder();
        holder.currencyNameView = (TextView) view.findViewById(R.id.currencyName);
        holder.currencyCodeView = (TextView) view.findViewById(R.id.currencyCode);
        holder.currencySymbolView = (TextView) view.findViewById(R.id.currencySymbol);
        holder.ownerView = (TextView) view.findViewById(R.id.tv_owner);
        // Theme accent is only a starting tint; bindView overwrites it with the row's colour
        // column.
        DimensionUtils.setBackgroundTint(holder.currencySymbolView,
                EntityUtils.resolveThemeColor(view.getContext(), R.attr.colorAccent));
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder comes from the tag set in newView, so no view lookups repeat during
        // recycling.
        CurrencyItemHolder holder = (CurrencyItemHolder) view.getTag();
        holder.currencyNameView.setText(cursor.getString(cursor.getColumnIndex("name")));
        holder.currencyCodeView.setText(cursor.getString(cursor.getColumnIndex("code")));
        holder.currencySymbolView.setText(cursor.getString(cursor.getColumnIndex("symbol")));
        DimensionUtils.bindAccountLabel(cursor, holder.ownerView, "owner", "alias", "ownerColor");
        DimensionUtils.setBackgroundTint(holder.currencySymbolView, cursor.getInt(cursor.getColumnIndex("color")));
    }

    /**
     * Caches the row's text views so bindView can reach them without a findViewById call per row.
     */
    public static class CurrencyItemHolder {
        TextView currencyNameView;
        TextView ownerView;
        TextView currencyCodeView;
        TextView currencySymbolView;
    }
}
