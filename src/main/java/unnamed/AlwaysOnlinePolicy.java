package unnamed;

import android.content.Context;

/**
 * Network checker that always reports a connection and never requests any permission.
 */
public class AlwaysOnlinePolicy implements NetworkChecker
{
    @Override
    public boolean isNetworkAvailable(Context context)
    {
        return true;
    }

    @Override
    public void checkPermissions(Context context)
    {
    }
}
