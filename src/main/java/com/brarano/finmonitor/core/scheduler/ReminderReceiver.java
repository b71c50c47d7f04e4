/*
 * Handles the daily reminder broadcast. On KitKat and later it first asks DailyReminderHelper to
 * arm the next reminder. It then posts one auto-cancelling notification with the reminder text.
 * Tapping the notification opens StartActivity. Three action buttons each open
 * AddOperationActivity with a different TYPE_ARGS value (0 expense, 1 income, 2 transfer). Every
 * reminder reuses the same notification id, so a new one replaces the previous one instead of
 * stacking.
 */
package com.brarano.finmonitor.core.scheduler;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.activity.AddOperationActivity;
import com.brarano.finmonitor.activity.StartActivity;

import unnamed.EntityUtils;
import unnamed.DailyReminderHelper;

public class ReminderReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("ReminderReceiver", "Reminder received notification!");

		// On older versions DailyReminderHelper is not called here, so the next reminder must be
		// armed some other way.
		if (EntityUtils.isAtLeastKitKat()) {
			DailyReminderHelper.scheduleReminder(context);
		}

		Intent startIntent = new Intent(context, StartActivity.class);
		// FLAG_UPDATE_CURRENT refreshes any existing PendingIntent with this request code instead
		// of keeping its old intent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 1919, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Despite its name, this holds the reminder message. It is used as both the ticker and the
		// body text.
		String version = context.getString(R.string.reminder_message);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");

		builder.setSmallIcon(android.R.drawable.stat_notify_chat);
		builder.setAutoCancel(true);

		builder.setContentIntent(contentIntent);
		builder.setTicker(version);
		builder.setContentTitle(context.getString(R.string.app_name));
		builder.setContentText(version);
		builder.setDefaults(Notification.DEFAULT_ALL);

		// Each action uses its own request code (0, 1, 2). PendingIntents that differ only in
		// extras count as the same one, so a shared code would make every button carry the last
		// TYPE_ARGS.
		final Intent operationsIntent0 = new Intent(context, AddOperationActivity.class);
		operationsIntent0.putExtra("TYPE_ARGS", 0);
		final PendingIntent contentIntent0 = PendingIntent.getActivity(context, 0, operationsIntent0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.addAction(0, context.getString(R.string.expense), contentIntent0);

		final Intent operationsIntent1 = new Intent(context, AddOperationActivity.class);
		operationsIntent1.putExtra("TYPE_ARGS", 1);
		final PendingIntent contentIntent1 = PendingIntent.getActivity(context, 1, operationsIntent1,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.addAction(0, context.getString(R.string.income), contentIntent1);

		final Intent operationsIntent2 = new Intent(context, AddOperationActivity.class);
		operationsIntent2.putExtra("TYPE_ARGS", 2);
		final PendingIntent contentIntent2 = PendingIntent.getActivity(context, 2, operationsIntent2,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.addAction(0, context.getString(R.string.transfer), contentIntent2);

		Notification notification = builder.build();
		
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		
		// The fixed id means a newer reminder replaces an unread one rather than adding a second.
		notificationManager.notify(1919, notification);
	}

}
