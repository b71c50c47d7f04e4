package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarano.finmonitor.R;

/**
 * Row view of a data owner (the user, or an account that shares its data) in the item picker.
 */
public class OwnerPickerAdapter extends BaseContextView {

    public OwnerPickerAdapter(Context context) {
        super(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_choose_owner, parent, false);
        OwnerViewHolder holder = new OwnerViewHolder();
        holder.alias = (TextView) view.findViewById(R.id.tv_owner_alias);
        holder.account = (TextView) view.findViewById(R.id.tv_owner_account);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        OwnerViewHolder holder = (OwnerViewHolder) view.getTag();
        String remoteId = cursor.getString(cursor.getColumnIndex("remoteId"));
        String alias = cursor.getString(cursor.getColumnIndex("alias"));
        // With no alias, the owner's remoteId is shown instead.
        holder.alias.setText(TextUtils.isEmpty(alias) ? remoteId : alias);
        // The second line appears only for another account whose alias is set and differs from its
        // id. For example, alias "Home" with remoteId "acc-1" shows both lines.
        boolean showAccount = !"currentAccount".equals(remoteId) && !TextUtils.isEmpty(alias) && !alias.equals(remoteId);
        // The text is cleared as well, so a recycled row keeps no earlier id.
        holder.account.setText(showAccount ? remoteId : null);
        holder.account.setVisibility(showAccount ? View.VISIBLE : View.GONE);
    }

    static class OwnerViewHolder {
        TextView alias;
        TextView account;
    }
}
