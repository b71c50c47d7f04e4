package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarano.finmonitor.R;

/**
 * Row view of a saved report in the item picker: the chart icon of its type, its name and its owner.
 */
public class ReportPickerAdapter extends BaseContextView {

    public ReportPickerAdapter(Context context) {
        super(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated against the parent for its layout params but not attached, since the list
        // attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_choose_report, parent, false);
        ReportViewHolder holder = new ReportViewHolder();
        holder.icon = (ImageView) view.findViewById(R.id.iv_report_icon);
        holder.name = (TextView) view.findViewById(R.id.tv_report_name);
        holder.owner = (TextView) view.findViewById(R.id.tv_owner);
        // The holder rides on the tag so that bindView, called for every recycled row, skips the
        // view lookups.
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ReportViewHolder holder = (ReportViewHolder) view.getTag();
        holder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        // Type 0 shows the linear chart and 1 the circle chart. Any other value falls back to the
        // monthly chart.
        holder.icon.setImageResource(type == 0 ? R.drawable.ic_icon_linear_chart_large
                : type == 1 ? R.drawable.ic_icon_circle_chart_large : R.drawable.ic_icon_monthly_chart_large);
        DimensionUtils.bindAccountLabel(cursor, holder.owner, "owner", "alias", "ownerColor");
    }

    static class ReportViewHolder {
        ImageView icon;
        TextView name;
        TextView owner;
    }
}
