/*
 * Stand-in for the support library's internal MenuBuilder: a menu of items built in code
 * (backed by a platform menu) that reports the chosen item to its Callback.
 */
package android.support.v7.view.menu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

public class MenuBuilder {

    public interface Callback {
        boolean onMenuItemSelected(MenuBuilder menu, MenuItem item);

        void onMenuModeChange(MenuBuilder menu);
    }

    final Menu menu;
    private Callback callback;

    public MenuBuilder(Context context) {
        this.menu = new PopupMenu(context, new View(context)).getMenu();
    }

    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        return menu.add(groupId, itemId, order, title);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Passes a chosen item to the callback; the item is found in this menu by its id. */
    boolean dispatchMenuItemSelected(MenuItem item) {
        MenuItem own = menu.findItem(item.getItemId());
        return callback != null && callback.onMenuItemSelected(this, own != null ? own : item);
    }
}
