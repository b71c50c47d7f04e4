package com.brarano.finmonitor;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.brarano.finmonitor.activity.AddOperationActivity;
import com.brarano.finmonitor.appwidget.account.MultiAccountWidget;
import com.brarano.finmonitor.appwidget.action.ActionsWidget;
import com.brarano.finmonitor.core.scheduler.SchedulerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Arrays;
import java.util.List;

import unnamed.AccountColumns;
import unnamed.CategoryColumns;
import unnamed.CategoryGroupColumns;
import unnamed.CurrencyColumns;
import unnamed.EntityUtils;
import unnamed.PurposeContract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widgets: the add-operation buttons and the account balances; the notifications that open the app. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * BUTTONS and TYPES are parallel arrays: the button at index i must open the editor whose tab
     * strip shows TYPES[i].
     */
    private static final int[] BUTTONS = {R.id.btn_add_expense, R.id.btn_add_income, R.id.btn_add_transfer};
    private static final int[] TYPES = {R.string.expense_parameters, R.string.income_parameters, R.string.transfer_parameters};

    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /** Taps a view of a widget and returns the activity intent its PendingIntent starts. */
    private Intent tap(int widgetId, int viewId) {
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        // Idling the main looper runs what the click posted before the started activity is read;
        // if nothing started, null is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertEditorFor(int typeRes, Activity activity) {
        assertTrue(activity instanceof AddOperationActivity);
        // The second visible text of the tab strip is taken as the selected operation type.
        assertEquals(app.getString(typeRes), AppLauncher.visibleTexts(activity.findViewById(R.id.tabStrip)).get(1));
    }

    @Test
    public void actionsWidgetButtonsOpenTheEditorForEachType() {
        int widgetId = widgets.createWidget(ActionsWidget.class, R.layout.actions_widget);
        for (int i = 0; i < BUTTONS.length; i++) {
            assertEditorFor(TYPES[i], AppLauncher.follow(tap(widgetId, BUTTONS[i])));
        }
    }

    @Test
    public void notificationsKeepTheirOwnIntents() {
        // a scheduled-operation reminder and a completed purpose post their notifications
        new SchedulerService.SchedulerNotificationReceiver().onReceive(app,
                new Intent().putExtra("_id", 7L).putExtra("notifyType", 1));
        PurposeContract.PurposeHelper.showCompletedNotification(app, 8, "Car");

        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // Notification ids are the ids passed above (7 and 8), and each PendingIntent must keep
        // its own START_MENU_ITEM_ID so that one does not overwrite the other.
        assertEquals(R.string.operations, startedBy(notifications, 7).getIntExtra("START_MENU_ITEM_ID", 0));
        assertEquals(R.string.purposes, startedBy(notifications, 8).getIntExtra("START_MENU_ITEM_ID", 0));
    }

    private static Intent startedBy(NotificationManager notifications, int id) {
        Notification notification = shadowOf(notifications).getNotification(id);
        // The saved intent is the one the notification's PendingIntent was built with.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void multiAccountWidgetShowsBalancesAndFollowsSavedOperations() throws InterruptedException {
        ContentResolver resolver = app.getContentResolver();
        resolver.insert(CurrencyColumns.CONTENT_URI, ProviderTest.values("remoteId", "USD", "code", "USD",
                "name", "Dollar", "symbol", "$", "color", 1));
        resolver.insert(AccountColumns.CONTENT_URI, ProviderTest.values("remoteId", "cash", "name", "Cash",
                "balance", 100d, "currencyId", "USD", "color", 2));
        resolver.insert(CategoryGroupColumns.CONTENT_URI, ProviderTest.values("remoteId", "food", "name", "Food", "color", 3));
        resolver.insert(CategoryColumns.CONTENT_URI, ProviderTest.values("remoteId", "bread", "name", "Bread",
                "groupId", "food", "color", 4, "icon", 5));

        // the home screen holds the widget; the app refreshes it through its update service
        int widgetId = 1;
        widgets.bindAppWidgetId(widgetId, new ComponentName(app, MultiAccountWidget.class));
        runUpdateService(new Intent(app, MultiAccountWidget.UpdateWidgetService.class));
        awaitTexts(widgetId, app.getString(R.string.accounts), "Cash", EntityUtils.formatAmountWithUnit(100, "$"));

        // an expense of 30 is saved in the operation editor
        shadowOf(app).clearStartedServices();
        Activity editor = AppLauncher.follow(new Intent(app, AddOperationActivity.class).putExtra("TYPE_ARGS", 0));
        ((EditText) editor.findViewById(R.id.et_sum)).setText("30");
        editor.findViewById(R.id.btn_save).performClick();
        Intent update = null;
        // Polls up to 500 rounds of 10 ms, about 5 s, because the save may start the update later.
        // Each round drains every started service and keeps only an UpdateWidgetService.
        for (int i = 0; i < 500 && update == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (MultiAccountWidget.UpdateWidgetService.class.getName().equals(started.getComponent().getClassName())) {
                    update = started;
                }
            }
        }
        assertNotNull("no widget update after the save", update);
        runUpdateService(update);
        // The balance of 100 less the expense of 30 gives 70.
        awaitTexts(widgetId, app.getString(R.string.accounts), "Cash", EntityUtils.formatAmountWithUnit(70, "$"));
    }

    private static void runUpdateService(Intent intent) {
        // A started service is only recorded, not run, so it is built and its onStartCommand is
        // called directly with flags 0 and start id 1.
        Robolectric.buildService(MultiAccountWidget.UpdateWidgetService.class, intent).create().startCommand(0, 1);
    }

    /** Waits until the widget shows the texts (it is updated on a background thread). */
    private void awaitTexts(int widgetId, String... texts) throws InterruptedException {
        List<String> expected = Arrays.asList(texts);
        List<String> shown = null;
        // Compares the whole list, so extra or reordered texts also fail. The list stays null
        // until the widget has a view, and the wait ends after 500 rounds of 10 ms.
        for (int i = 0; i < 500 && !expected.equals(shown); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            View view = widgets.getViewFor(widgetId);
            shown = view == null ? null : AppLauncher.visibleTexts(view);
        }
        assertEquals(expected, shown);
    }
}
