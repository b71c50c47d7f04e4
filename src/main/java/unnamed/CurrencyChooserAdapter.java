/*
 * Shows each currency row from a cursor as a flag image beside a label built from the row's
 * remoteId and name columns. newView inflates the row layout and caches its two child views in a
 * CurrencyHolder kept as the view's tag. bindView reads that tag back to fill the label, then
 * loads the iconUri image through Glide, showing a tinted default avatar until the image arrives.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.support.v4.content.ContextCompat;

import com.bumptech.glide.Glide;

import com.brarano.finmonitor.R;

/**
 * Cursor Adapter for rate view
 */
public class CurrencyChooserAdapter extends BaseContextView {

    /**
     * Tinted once in the constructor with the theme's icon color, so every bound row reuses the
     * same placeholder.
     */
    private final Drawable defaultIcon;

    public CurrencyChooserAdapter(Context context) {
        super(context);
        defaultIcon = DimensionUtils.tintDrawable(ContextCompat.getDrawable(context, R.drawable.bg_avatar), EntityUtils.resolveThemeColor(context, R.attr.colorIcon));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_choose_rate, parent, false);
        CurrencyHolder holder = new CurrencyHolder();
        holder.flagView = ((ImageView) view.findViewById(R.id.currencyFlag));
        holder.nameView = ((TextView) view.findViewById(R.id.currencyName));
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Rows must come from newView, whose tag holds the cached views; any other view would fail
        // this cast.
        CurrencyHolder holder = (CurrencyHolder) view.getTag();
        holder.nameView.setText(getViewContext().getString(R.string.dash, cursor.getString(cursor.getColumnIndex("remoteId")),
                cursor.getString(cursor.getColumnIndex("name"))));
        final String flagUri = cursor.getString(cursor.getColumnIndex("iconUri"));
        Glide.with(context).load(flagUri).placeholder(defaultIcon).into(holder.flagView);
    }

    /**
     * Holds the row's child views so bindView can skip a findViewById lookup on every bind.
     */
    public static class CurrencyHolder {
        ImageView flagView;
        TextView nameView;
    }
}
