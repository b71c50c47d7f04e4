/*
 * Turns cursor rows into message list items that show sender, parsed text and an icon tinted by
 * type. newView inflates a row and stores its views in a holder on the row's tag, and bindView
 * reuses that holder when filling in each row. The cursor must be a
 * SmsParserLoader.ParsedSmsCursor, since the message text comes from it rather than from a column.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.core.ui.tint.TintImageView;

public class SmsParserPickerAdapter extends BaseContextView {

    public SmsParserPickerAdapter(Context context) {
        super(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_sms_parser, parent, false);
        // Rows are made non-clickable here, so they do not take clicks that the list itself
        // handles.
        view.setClickable(false);
        final SmsParserViewHolder viewHolder = new SmsParserViewHolder();
        viewHolder.icon = (TintImageView) view.findViewById(R.id.iv_sms_icon);
        viewHolder.sender = (TextView) view.findViewById(R.id.sms_sender);
        viewHolder.message = (TextView) view.findViewById(R.id.sms_message);
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final SmsParserViewHolder viewHolder = (SmsParserViewHolder) view.getTag();
        viewHolder.sender.setText(cursor.getString(cursor.getColumnIndex("sender")));
        // This cast fails for any cursor that is not a ParsedSmsCursor; the text shown is the
        // cursor's parsed text, not a raw column.
        viewHolder.message.setText(((SmsParserLoader.ParsedSmsCursor) cursor).getParsedText());
        // The integer "type" column chooses the icon's tint through EntityUtils.getColorForIndex,
        // so rows of the same type share a colour.
        DimensionUtils.setBackgroundTint(viewHolder.icon, EntityUtils.getColorForIndex(cursor.getInt(cursor.getColumnIndex("type"))));
    }

    public static class SmsParserViewHolder {
        TintImageView icon;
        TextView sender;
        TextView message;
    }
}
