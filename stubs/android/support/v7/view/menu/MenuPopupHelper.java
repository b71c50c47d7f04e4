/*
 * Stand-in for the support library's internal MenuPopupHelper: shows a MenuBuilder's items in a
 * popup anchored to a view (a platform PopupMenu) and passes the chosen item back to the
 * MenuBuilder's callback.
 */
package android.support.v7.view.menu;

import android.content.Context;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

public class MenuPopupHelper {
    private final Context context;
    private final MenuBuilder menu;
    private final View anchor;
    private final int popupStyleAttr;
    private int gravity = Gravity.START;

    /**
     * overflowOnly is ignored here; in the library it limits the popup to overflow items.
     */
    public MenuPopupHelper(Context context, MenuBuilder menu, View anchor, boolean overflowOnly, int popupStyleAttr) {
        this.context = context;
        this.menu = menu;
        this.anchor = anchor;
        this.popupStyleAttr = popupStyleAttr;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void show() {
        PopupMenu popup = new PopupMenu(context, anchor, gravity, popupStyleAttr, 0);
        Menu source = menu.menu;
        for (int i = 0; i < source.size(); i++) {
            MenuItem item = source.getItem(i);
            popup.getMenu().add(item.getGroupId(), item.getItemId(), item.getOrder(), item.getTitle());
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return menu.dispatchMenuItemSelected(item);
            }
        });
        popup.show();
    }
}
