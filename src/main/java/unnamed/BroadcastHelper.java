package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * Sends the app's broadcasts to its own receivers only.
 */
public class BroadcastHelper {
    private final Context context;

    private BroadcastHelper(Context context) {
        // The application context, so the helper holds no activity.
        this.context = context.getApplicationContext();
    }

    public static BroadcastHelper get(Context context) {
        return new BroadcastHelper(context);
    }

    public void send(Intent intent) {
        // Setting the package limits delivery to receivers inside this app.
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}
