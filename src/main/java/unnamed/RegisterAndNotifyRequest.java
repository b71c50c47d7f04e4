package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.R;
import com.brarano.finmonitor.core.fcm.FcmRegistrationService;

import java.io.IOException;

/**
 * Logs in and starts FCM registration on first login or when the device is not registered. It
 * shows an update notification when the server asks for one.
 */
public class RegisterAndNotifyRequest extends GoogleApiRequest<UserInfo, UserApi>
{
    private final String login;
    private final String password;

    public RegisterAndNotifyRequest(String login, String password)
    {
        super(UserInfo.class, UserApi.Builder.class);
        this.login = login;
        this.password = password;
    }

    @Override
    protected UserInfo execute(UserApi api) throws IOException
    {
        UserInfo result = api.login(login, password).
                setLanguage(FinmonitorApp.instance.getLanguage()).
                setVersion(String.valueOf(62)).execute();

        final Context context = FinmonitorApp.instance;
        if (result.isFirstLogin()) {
            DeviceSession.setRegistered(context, false);
            context.startService(new Intent(context, FcmRegistrationService.class));

            EntityUtils.reportSessionEvent(login);
        } else {
            // A returning user triggers registration and a sync only while this device is
            // unregistered.
            if (!DeviceSession.isRegistered(context)) {
                context.startService(new Intent(context, FcmRegistrationService.class));
                SyncEngine.requestSync();
            }
        }

        Integer updateFlag = result.getUpdateFlag();
        // updateFlag can be null, and the check avoids unboxing it; only the value 1 shows the
        // notice.
        if (updateFlag != null && updateFlag == 1)
            showUpdateNotification(context);

        return result;
    }

    private static void showUpdateNotification(Context context)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.example.app"));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");

        String tickerText = context.getString(R.string.app_name);
        String notificationText = context.getString(R.string.update_available);

        builder.setAutoCancel(true);
        builder.setContentTitle(tickerText);
        builder.setSmallIcon(android.R.drawable.stat_sys_warning);
        builder.setContentText(notificationText);
        // Defaults 0 means no default sound, vibration or lights.
        builder.setDefaults(0);
        builder.setContentIntent(pendingIntent);

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // With a fixed ID, a later update notice replaces the earlier one instead of stacking.
        manager.notify(4433, builder.build());
    }
}
