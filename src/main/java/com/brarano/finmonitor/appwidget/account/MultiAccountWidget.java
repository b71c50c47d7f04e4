package com.brarano.finmonitor.appwidget.account;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.activity.StartActivity;

import unnamed.AccountColumns;
import unnamed.EntityUtils;

/**
 * Home-screen widget listing the visible accounts with their balances.
 */
public class MultiAccountWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager,
                         final int[] appWidgetIds) {
        // goAsync keeps the broadcast alive while the thread queries the provider off the main
        // thread. The receiver's time limit still applies, and finish must always be called, hence
        // finally.
        final PendingResult result = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the ids the system passed are updated here. updateAll covers every
                    // placed instance.
                    appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context));
                } finally {
                    result.finish();
                }
            }
        }).start();
    }

    /**
     * Refreshes every instance of the widget with the accounts read from the provider.
     */
    public static void updateAll(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                new ComponentName(context, MultiAccountWidget.class));
        // With no widget placed, nothing is queried.
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context));
        }
    }

    private static RemoteViews buildViews(Context context) {
        String packageName = context.getPackageName();
        RemoteViews views = new RemoteViews(packageName, R.layout.widget_multi_account);
        // The container starts empty, so only the rows added below appear.
        views.removeAllViews(R.id.accounts);
        int count = 0;
        // A null cursor leaves count at 0, so the empty message shows.
        Cursor cursor = context.getContentResolver().query(AccountColumns.VISIBLE_URI, null, null,
                null, null);
        if (cursor != null) {
            try {
                // A missing column throws here. finally still closes the cursor.
                int nameIndex = cursor.getColumnIndexOrThrow("name");
                int balanceIndex = cursor.getColumnIndexOrThrow("actualBalance");
                int symbolIndex = cursor.getColumnIndexOrThrow("symbol");
                while (cursor.moveToNext()) {
                    RemoteViews row = new RemoteViews(packageName, R.layout.widget_multi_account_row);
                    row.setTextViewText(R.id.name, cursor.getString(nameIndex));
                    row.setTextViewText(R.id.balance, EntityUtils.formatAmountWithUnit(
                            cursor.getDouble(balanceIndex), cursor.getString(symbolIndex)));
                    views.addView(R.id.accounts, row);
                    count++;
                }
            } finally {
                cursor.close();
            }
        }
        // The empty message shows only when no account row was added.
        views.setViewVisibility(R.id.empty, count == 0 ? View.VISIBLE : View.GONE);

        Intent intent = new Intent(context, StartActivity.class);
        // StartActivity forwards this extra to MainActivity, which opens the accounts page after
        // any passcode check.
        intent.putExtra("START_MENU_ITEM_ID", R.string.accounts);
        // Request code 0 with FLAG_UPDATE_CURRENT: all instances share one PendingIntent. The
        // mutability flag must be given explicitly on newer Android versions.
        views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return views;
    }

    /**
     * Foreground service that refreshes all the widgets off the main thread, then stops.
     */
    public static class UpdateWidgetService extends Service {
        /**
         * String.hashCode is fixed by the Java spec, so the id is the same in every run.
         */
        private static final int NOTIFICATION_ID = UpdateWidgetService.class.getSimpleName().hashCode();

        @Override
        public int onStartCommand(Intent intent, int flags, final int startId) {
            // Posted on the low-importance "service" channel created in FinmonitorApp.onCreate,
            // before the work starts.
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "service")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.updating_widgets))
                    .build());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateAll(UpdateWidgetService.this);
                    } finally {
                        stopForeground(STOP_FOREGROUND_REMOVE);
                        // stopSelf(startId) stops the service only if no newer start came in. A
                        // newer start keeps it alive for its own refresh.
                        stopSelf(startId);
                    }
                }
            }).start();
            // If killed mid-update, the service is not restarted; the next refresh request redoes
            // the work.
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            // Started only, never bound.
            return null;
        }
    }
}
