/*
 * Turns cursor rows with address, date and body columns into message list items. newView inflates
 * a row, stores its views in a holder on the tag and tints the icon, and bindView fills in the
 * text for each row through that holder. The date column is read as epoch milliseconds and
 * formatted with TemplateParser.dateFormat.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarano.finmonitor.R;

import java.util.Date;

public class SmsPickerAdapter extends BaseContextView {

    public SmsPickerAdapter(Context context) {
        super(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_sms, parent, false);
        view.setClickable(false);
        final SmsViewHolder viewHolder = new SmsViewHolder();
        viewHolder.icon = (ImageView) view.findViewById(R.id.iv_sms_icon);
        viewHolder.sender = (TextView) view.findViewById(R.id.sms_sender);
        viewHolder.date = (TextView) view.findViewById(R.id.sms_date);
        viewHolder.message = (TextView) view.findViewById(R.id.sms_message);
        // The tint is the same light gray for every row, so it is set once when the row is created
        // rather than on each bind.
        DimensionUtils.setBackgroundTint(viewHolder.icon, Color.LTGRAY);
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final SmsViewHolder viewHolder = (SmsViewHolder) view.getTag();
        viewHolder.sender.setText(cursor.getString(cursor.getColumnIndex("address")));
        // The epoch-millisecond value is wrapped in a Date so the shared formatter can render it.
        viewHolder.date.setText(TemplateParser.dateFormat.format(new Date(cursor.getLong(cursor.getColumnIndex("date")))));
        viewHolder.message.setText(cursor.getString(cursor.getColumnIndex("body")));
    }

    public static class SmsViewHolder {
        ImageView icon;
        TextView sender;
        TextView date;
        TextView message;
    }
}
