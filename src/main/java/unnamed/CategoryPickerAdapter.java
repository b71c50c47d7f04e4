package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarano.finmonitor.R;

/**
 * Row view of a category: in the item picker, in the operation editor's category slot and in the calculator.
 */
public class CategoryPickerAdapter extends BaseContextView {

    /**
     * One set of values is reused for every row. It is cleared first so no column from the
     * previous row remains.
     */
    private final ContentValues values = new ContentValues();

    public CategoryPickerAdapter(Context context) {
        super(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return createView(context, parent, R.layout.item_choose_category);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        values.clear();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        bindValues(view, values);
    }

    static class CategoryViewHolder {
        ImageView icon;
        TextView name;
        TextView group;
        TextView owner;
    }

    /**
     * The holder is kept as the tag, so bindValues works only on views made here.
     */
    public static View createView(Context context, ViewGroup parent, int layout) {
        View rootView = LayoutInflater.from(context).inflate(layout, parent, false);
        CategoryViewHolder holder = new CategoryViewHolder();
        holder.icon = (ImageView) rootView.findViewById(R.id.iv_category_icon);
        holder.name = (TextView) rootView.findViewById(R.id.tv_category_name);
        holder.group = (TextView) rootView.findViewById(R.id.tv_category_group);
        holder.owner = (TextView) rootView.findViewById(R.id.tv_owner);
        rootView.setTag(holder);
        return rootView;
    }

    public static void bindValues(View view, ContentValues cv) {
        CategoryViewHolder holder = (CategoryViewHolder) view.getTag();
        holder.name.setText(cv.getAsString("name"));
        // Layouts may lack the group, icon or owner view; each is bound only if present.
        if (holder.group != null) {
            String groupName = cv.getAsString("categoryGroup_name");
            holder.group.setText(groupName);
            // A null or empty group name hides the line.
            holder.group.setVisibility(TextUtils.isEmpty(groupName) ? View.GONE : View.VISIBLE);
        }
        if (holder.icon != null) {
            Integer icon = cv.getAsInteger("icon");
            // A missing icon gives 0 and so the default icon; a missing colour tints with 0.
            holder.icon.setImageResource(CategoryIcons.getIconRes(icon != null ? icon : 0));
            Integer color = cv.getAsInteger("color");
            DimensionUtils.setBackgroundTint(holder.icon, color != null ? color : 0);
        }
        if (holder.owner != null) {
            DimensionUtils.bindAccountLabelValues(cv, holder.owner, "owner", "categoryAlias",
                    "categoryOwnerColor");
        }
    }

    /**
     * Builds and fills a row straight from values, with no cursor.
     */
    public static View createViewFromValues(Context context, ViewGroup parent, ContentValues cv) {
        View convertView = createView(context, parent, R.layout.item_choose_category);
        bindValues(convertView, cv);
        return convertView;
    }
}
