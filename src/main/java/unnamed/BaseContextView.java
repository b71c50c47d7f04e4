/*
 * CursorAdapter that starts with no cursor and flags 0 and exposes its context.
 */
package unnamed;

import android.content.Context;

public abstract class BaseContextView extends android.widget.CursorAdapter {

    public BaseContextView(Context context) {
        super(context, null, 0);
    }

    public Context getViewContext() {
        return mContext;
    }
}
