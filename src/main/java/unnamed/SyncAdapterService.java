/*
 * Runs one throttled background sync for the signed-in user and reports progress or failure
 * through a single status notification. onPerformSync skips the run if the previous one finished
 * less than five seconds ago. It then takes the cached UserInfo, or fetches one through
 * bindSyncClient, and passes it to SyncEngine.performSync. After a successful pass it refreshes
 * widgets and content observers. Progress and error notifications share one id, so each replaces
 * the one shown before it.
 */
package unnamed;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.R;
import com.brarano.finmonitor.core.billing.BillingExeption;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.http.HttpResponseException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.json.JSONException;

public class SyncAdapterService extends AbstractThreadedSyncAdapter {

    private static final String TAG = "tj";

    /**
     * Shared by the progress and error notifications, so an error posted after the progress
     * notification replaces it rather than adding a second entry.
     */
    private static final int NOTIFICATION_ID = SyncAdapterService.class.getSimpleName().hashCode();

    private final FinmonitorApp app;
    private final NotificationManagerCompat notificationManager;

    public SyncAdapterService(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        // The context must be the FinmonitorApp application object; any other Context makes this
        // cast throw ClassCastException.
        app = (FinmonitorApp) context;
        notificationManager = NotificationManagerCompat.from(context);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getContext());
        long timeNow = System.currentTimeMillis();
        // Throttles bursts of sync requests. If lastLocalSync is 10000, a call at 14000 does
        // nothing and one at 15001 runs.
        if (timeNow > p.getLong("lastLocalSync", 0) + 5000) {
            if (app.isLoggedIn()) {
                try {
                    // The cached UserInfo is used when present; only a cache miss pays for binding
                    // the remote service.
                    UserInfo data = (UserInfo) FinmonitorApp.instance.getStoredObject(AccountSyncTask.TAG);
                    if (data == null) {
                        data = bindSyncClient();
                    }
                    // A null result, or an inactive or blocked user, ends the run silently with no
                    // notification.
                    if (data != null && !data.isInactive() && !data.isBlocked()) {
                        showSyncNotification();
                        SyncEngine.performSync(data, false, account.name);
                        EntityUtils.startWidgetUpdateService();
                        // Passing false as syncToNetwork tells observers about new data without
                        // asking the framework to schedule another sync.
                        app.getContentResolver().notifyChange(ShareTweakColumns.contentUri, null, false);
                        app.getContentResolver().notifyChange(AccountColumns.CONTENT_URI, null, false);
                        // Reached only on success; on failure the catch block overwrites the
                        // progress notification with an error one.
                        cancelNotification();
                    }
                } catch (Exception e) {
                    // Backend HTTP errors get their own message; all other failures share the
                    // generic sync error text.
                    if (e instanceof HttpResponseException) {
                        showErrorNotification(R.string.backend_error);
                    } else {
                        if (e instanceof OperationApplicationException) {
                            // Wraps the batch failure with the account name before reporting it,
                            // so the report identifies whose data failed to apply.
                            ErrorReporter.report(new IllegalStateException(FinmonitorApp.instance.getAccountName(), e));
                        }
                        showErrorNotification(R.string.sync_error_message);
                    }
                }
            }
            // Recorded after every attempt, including logged-out and failed runs, so those also
            // start the five-second window.
            p.edit().putLong("lastLocalSync", System.currentTimeMillis()).apply();
        }
    }

    public static NotificationCompat.Builder buildNotification(Context context, String message, int icon) {
        // Falls back to the "service" notification channel.
        return buildNotification(context, message, icon, "service");
    }

    public static NotificationCompat.Builder buildNotification(Context context, String message, int icon, String channel) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel);
        String title = context.getString(R.string.app_name);
        builder.setContentTitle(title);
        builder.setSmallIcon(icon);
        builder.setContentText(message);

        // BigTextStyle lets a long message expand instead of being cut to one line, and the app
        // name appears as the title in both views.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle(title);
        style.bigText(message);

        builder.setStyle(style);

        return builder;
    }

    private void showSyncNotification() {
        Context context = getContext();
        NotificationCompat.Builder builder = buildNotification(context, context.getString(R.string.sync_data_message), android.R.drawable.stat_notify_sync);
        // Indeterminate mode, so the max and progress values are ignored and an animated bar is
        // shown.
        builder.setProgress(100, 100, true);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private void showErrorNotification(int messageId) {
        Context context = getContext();
        NotificationCompat.Builder builder = buildNotification(context, context.getString(messageId), android.R.drawable.stat_notify_error);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private void cancelNotification() {
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Binds the external service only if the package manager resolves the action and package, then
     * waits for the connection and runs AccountSyncTask against it. Returns null when no service
     * resolves, when the wait is interrupted, or when billing fails.
     */
    private UserInfo bindSyncClient() throws OperationApplicationException, RemoteException, GoogleAuthException, IOException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
        Intent aidlIntent = new Intent(SmsConstants.serviceAction);
        aidlIntent.setPackage(SmsConstants.servicePackage);
        PackageManager pm = app.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentServices(aidlIntent, 0);
        if (list != null && !list.isEmpty()) {
            ServiceConnectionWaiter connection = new ServiceConnectionWaiter();
            app.bindService(aidlIntent, connection, Context.BIND_AUTO_CREATE);
            Object service = null;

            try {
                service = connection.awaitService();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (service != null) {
                try {
                    AccountSyncTask syncTask = new AccountSyncTask(service);
                    UserInfo data = (UserInfo) syncTask.execute();
                    return data;
                } catch (BillingExeption exeption) {
                    // turn off automatic sync for this account
                    Account account = new Account(FinmonitorApp.instance.getAccountName(), "com.google");
                    // Syncable 0 keeps the framework from scheduling this account for the provider
                    // at all.
                    ContentResolver.setIsSyncable(account, "com.brarano.finmonitor.provider", 0);
                    ContentResolver.setSyncAutomatically(account, "com.brarano.finmonitor.provider", false);
                    // removePeriodicSync matches on extras, so the empty Bundle removes only a
                    // periodic sync that was registered with empty extras.
                    ContentResolver.removePeriodicSync(account, "com.brarano.finmonitor.provider", new Bundle());
                } finally {
                    // Unbinds on success and on every exception, so the connection never outlives
                    // this call.
                    app.unbindService(connection);
                }
            }
        }
        return null;
    }
}
