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
 * Row view of a category group in the item picker.
 */
public class GroupPickerAdapter extends BaseContextView {

    public GroupPickerAdapter(Context context) {
        super(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list adds the row itself. Passing the parent still
        // gives the row its layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.item_choose_group, parent, false);
        GroupViewHolder holder = new GroupViewHolder();
        holder.icon = (ImageView) view.findViewById(R.id.iv_group_icon);
        holder.name = (TextView) view.findViewById(R.id.tv_group_name);
        holder.owner = (TextView) view.findViewById(R.id.tv_owner);
        // The holder is kept in the tag, so bindView finds the views again on recycled rows
        // without searching.
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        GroupViewHolder holder = (GroupViewHolder) view.getTag();
        holder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
        // The group's "color" column is an int and is used directly as the icon's background tint.
        DimensionUtils.setBackgroundTint(holder.icon, cursor.getInt(cursor.getColumnIndex("color")));
        DimensionUtils.bindAccountLabel(cursor, holder.owner, "owner", "alias", "ownerColor");
    }

    static class GroupViewHolder {
        ImageView icon;
        TextView name;
        TextView owner;
    }
}
