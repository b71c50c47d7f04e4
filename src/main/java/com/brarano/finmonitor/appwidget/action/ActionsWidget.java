/*
 * Builds the home-screen widget's three buttons, each opening the add-operation screen with type
 * 0, 1 or 2. onUpdate and updateAll both pass every widget id to updateWidget, which asks
 * createAddOperationIntent for each button's target. When widget protection is on and the passcode
 * is locked, the tap goes through StartActivity instead, carrying the target class name so it can
 * continue there afterwards.
 */
package com.brarano.finmonitor.appwidget.action;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.activity.AddOperationActivity;
import com.brarano.finmonitor.activity.StartActivity;

import unnamed.PasscodePrefs;

public class ActionsWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId:appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Re-renders every placed instance of this widget. The lock check runs only while the
     * PendingIntents are built, so existing buttons pick up a changed protection or lock state
     * only after a call like this.
     */
    public static void updateAll(Context context) {
        ComponentName widgetComponent = new ComponentName(context, ActionsWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        for (int appWidgetId : appWidgetManager.getAppWidgetIds(widgetComponent)) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    private static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.actions_widget);

        // Distinct request codes 0, 1 and 2 keep the three PendingIntents apart, since their
        // intents differ only in extras. FLAG_UPDATE_CURRENT replaces the stored extras on each
        // rebuild.
        views.setOnClickPendingIntent(R.id.btn_add_expense, PendingIntent.getActivity(context, 0, createAddOperationIntent(context, 0), PendingIntent.FLAG_UPDATE_CURRENT));
        views.setOnClickPendingIntent(R.id.btn_add_income, PendingIntent.getActivity(context, 1, createAddOperationIntent(context, 1), PendingIntent.FLAG_UPDATE_CURRENT));
        views.setOnClickPendingIntent(R.id.btn_add_transfer, PendingIntent.getActivity(context, 2, createAddOperationIntent(context, 2), PendingIntent.FLAG_UPDATE_CURRENT));

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private static Intent createAddOperationIntent(Context context, int type) {
        Intent addOperationIntent;
        if (PasscodePrefs.isProtectWidget() && PasscodePrefs.isPasscodeLocked()) {
            addOperationIntent = new Intent(context, StartActivity.class);
            addOperationIntent.putExtra("TYPE_ARGS", type);
            addOperationIntent.putExtra("NEXT_ACTIVITY_CLASS", AddOperationActivity.class.getName());

        } else {
            addOperationIntent = new Intent(context, AddOperationActivity.class);
            addOperationIntent.putExtra("TYPE_ARGS", type);
        }
        return addOperationIntent;
    }
}
