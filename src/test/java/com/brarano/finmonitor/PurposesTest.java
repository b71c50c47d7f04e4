package com.brarano.finmonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.brarano.finmonitor.core.ui.material.ProgressBar;

import java.util.Calendar;
import java.util.List;

import unnamed.AccountColumns;
import unnamed.CategoryColumns;
import unnamed.CategoryGroupColumns;
import unnamed.CurrencyColumns;
import unnamed.EntityUtils;
import unnamed.OperationContract;
import unnamed.PurposeContract;
import unnamed.PurposesFragment;
import unnamed.TaskColumns;

import static com.brarano.finmonitor.ProviderTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Savings goals and spending limits: the list with progress, the editor, and the operations they count. */
@RunWith(RobolectricTestRunner.class)
public class PurposesTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The "$" symbol is what list rows show after amounts, as in "-100 $". Two categories in
        // one group let tests tell counted expenses from ignored ones.
        resolver.insert(CurrencyColumns.CONTENT_URI, values("remoteId", "USD", "code", "USD", "name", "Dollar", "symbol", "$", "color", 1));
        resolver.insert(AccountColumns.CONTENT_URI, values("remoteId", "cash", "name", "Cash", "balance", 0d, "currencyId", "USD", "color", 2));
        resolver.insert(CategoryGroupColumns.CONTENT_URI, values("remoteId", "food", "name", "Food", "color", 3));
        resolver.insert(CategoryColumns.CONTENT_URI, values("remoteId", "bread", "name", "Bread", "groupId", "food", "color", 4, "icon", 5));
        resolver.insert(CategoryColumns.CONTENT_URI, values("remoteId", "cinema", "name", "Cinema", "groupId", "food", "color", 4, "icon", 5));
    }

    /** Lets the main looper and the request service's threads run for a while. */
    static void idle() throws InterruptedException {
        // Forty rounds of idling with a 10 ms sleep give roughly 400 ms, so results from
        // background threads that post back to the main looper are handled too. A single idle
        // would miss those still in flight.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static String date(int daysFromNow) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, daysFromNow);
        return EntityUtils.formatTimestamp(calendar.getTime());
    }

    /**
     * A confirmed expense from cash dated today, which falls inside the window of purposes made by
     * limit.
     */
    private void expense(String category, double sum) {
        resolver.insert(OperationContract.baseUri, values("type", 0, "date", date(0), "fromAccountId", "cash",
                "categoryId", category, "sum", sum, "curdirCount", 1d, "confirmed", true));
    }

    /**
     * A negative sum makes a spending limit. The window runs from yesterday to 30 days ahead, so
     * today's expenses count. With null categories, expenses in any category count. Otherwise pass
     * quoted remoteIds, such as "'bread'".
     */
    private Uri limit(String name, double sum, String categories) {
        return resolver.insert(PurposeContract.baseUri, values("name", name, "currencyId", "USD", "purposeSum", sum,
                "categories", categories, "startDate", date(-1), "finishDate", date(30), "period", 0, "notify", true, "color", 1));
    }

    private Activity openPurposes() throws InterruptedException {
        Activity activity = AppLauncher.openFromDrawer(R.string.purposes);
        idle();
        return activity;
    }

    private static List<String> texts(Activity activity) {
        return AppLauncher.visibleTexts(activity.getWindow().getDecorView());
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Returns null for a row not yet laid out, so call it only after idle.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Swipes a list row to the left, uncovering its action menu. */
    private static void swipe(View row) throws InterruptedException {
        // Down near the right edge at mid height, two moves and an up at x = 5, each 50 ms after
        // the one before.
        long time = SystemClock.uptimeMillis();
        float y = row.getHeight() / 2f;
        row.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, row.getWidth() - 5, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, row.getWidth() / 2f, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 5, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(time, time + 150, MotionEvent.ACTION_UP, 5, y, 0));
        idle();
    }

    /** Picks the entries with the given texts in the latest list dialog and, for a multi-choice one, presses "Choose". */
    private static void pick(String... entries) throws InterruptedException {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Every item whose texts contain an entry is clicked, so a text shared by several items
        // selects them all. The item view is built fresh from the adapter, not taken from the
        // screen.
        for (String entry : entries) {
            for (int i = 0; i < list.getCount(); i++) {
                View item = list.getAdapter().getView(i, null, list);
                if (AppLauncher.visibleTexts(item).contains(entry)) {
                    list.performItemClick(item, i, list.getItemIdAtPosition(i));
                }
            }
        }
        idle();
        // A single-choice list may already have closed on the click, so the positive button is
        // pressed only while the dialog is still up.
        if (dialog.isShowing() && dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        idle();
    }

    private Cursor purposes() {
        // Ordered by _id, that is, in insertion order.
        Cursor cursor = resolver.query(PurposeContract.baseUri, null, null, null, "purpose._id");
        assertNotNull(cursor);
        return cursor;
    }

    private String purposeValue(String name, String column) {
        try (Cursor cursor = resolver.query(PurposeContract.baseUri, null, "purpose.name=?", new String[]{name}, null)) {
            assertTrue(name, cursor.moveToFirst());
            return cursor.getString(cursor.getColumnIndexOrThrow(column));
        }
    }

    /** Taps a list row's content (the row frame holds the action menu under the content). */
    private static void tap(View row) throws InterruptedException {
        ((ViewGroup) row).getChildAt(1).performClick();
        idle();
    }

    private static void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static View filterField(Activity activity, int id) {
        return activity.findViewById(R.id.purpose_filter).findViewById(id);
    }

    private double clearSum(String name) {
        return Double.parseDouble(purposeValue(name, "clearSum"));
    }

    /**
     * A recurring task and a purpose tied to it through taskId, both named and identified by name
     * and starting tomorrow. finishCount -1 with finishType 0 is stored as given.
     */
    private void scheduled(String name) {
        resolver.insert(TaskColumns.contentUri, values("remoteId", name, "type", 1, "initDate", date(1), "periodType", 3,
                "periodValue", 1, "finishType", 0, "finishCount", -1, "finishDate", date(1), "notifyType", 0, "workId", name));
        resolver.insert(PurposeContract.baseUri, values("name", name, "currencyId", "USD", "purposeSum", 100d, "clearSum", 0d,
                "startDate", date(1), "finishDate", date(30), "period", 0, "notify", true, "color", 1, "taskId", name));
    }

    @Test
    public void listShowsEachPurposesProgress() throws Exception {
        expense("bread", 30);
        limit("Food", -100d, null);
        Activity activity = openPurposes();

        // -30 reached of -100 leaves -70. The bar shows 30 because 30 of 100 is spent.
        assertTrue(texts(activity).toString(), texts(activity).containsAll(List.of("Food", "-100 $", "-30 reached, -70 left")));
        ProgressBar progress = row(activity, 0).findViewById(R.id.pb_purpose_progress);
        assertEquals(30, progress.getProgress());
    }

    @Test
    public void addsASpendingLimitOverAPeriodAndCategories() throws Exception {
        expense("bread", 30);
        expense("cinema", 20);
        Activity activity = openPurposes();
        activity.findViewById(R.id.btn_floatingButton).performClick();
        idle();
        setText(activity, R.id.et_purpose_name, "Bread");
        setText(activity, R.id.et_purposes_value, "-100");
        filterField(activity, R.id.periods).performClick();
        idle();
        pick("This month");
        filterField(activity, R.id.categories).performClick();
        idle();
        pick("Bread");
        activity.findViewById(R.id.btn_save).performClick();
        idle();

        // "This month" is stored as period 3 and the chosen category as "'bread'". The cinema
        // expense of 20 is left out, so the sum is -30.
        assertEquals("3", purposeValue("Bread", "period"));
        assertEquals("'bread'", purposeValue("Bread", "categories"));
        assertEquals(-30, clearSum("Bread"), 1e-9);
        assertTrue(texts(activity).toString(), texts(activity).contains("-30 reached, -70 left"));
    }

    @Test
    public void addsARecurringGoalShownAmongTheScheduledOnes() throws Exception {
        Activity activity = openPurposes();
        activity.findViewById(R.id.btn_floatingButton).performClick();
        idle();
        setText(activity, R.id.et_purpose_name, "Savings");
        setText(activity, R.id.et_purposes_value, "500");
        ((CheckBox) activity.findViewById(R.id.cb_enable_scheduler)).setChecked(true);
        ((Spinner) activity.findViewById(R.id.sp_period_type)).setSelection(3);
        // Spinner position 3 is stored as periodType 3 on the task the editor creates.
        setText(activity, R.id.et_period, "1");
        activity.findViewById(R.id.et_start_date).performClick();
        idle();
        // A start date of tomorrow keeps the goal out of the default list; it shows only after
        // switching to the calendar menu item.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE));
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        activity.findViewById(R.id.btn_save).performClick();
        idle();

        String taskId = purposeValue("Savings", "taskId");
        try (Cursor task = resolver.query(TaskColumns.contentUri, null, "task.remoteId=?", new String[]{taskId}, null)) {
            assertTrue(task.moveToFirst());
            assertEquals(3, task.getInt(task.getColumnIndexOrThrow("periodType")));
        }
        assertFalse(texts(activity).contains("Savings"));
        shadowOf(activity).clickMenuItem(R.id.calendar_menu_item);
        idle();
        assertTrue(texts(activity).toString(), texts(activity).contains("Savings"));
    }

    @Test
    public void editsAPurpose() throws Exception {
        limit("Food", -100d, null);
        Activity activity = openPurposes();
        tap(row(activity, 0));
        assertEquals("-100", ((EditText) activity.findViewById(R.id.et_purposes_value)).getText().toString());
        setText(activity, R.id.et_purpose_name, "Groceries");
        setText(activity, R.id.et_purposes_value, "-200");
        activity.findViewById(R.id.btn_save).performClick();
        idle();

        // The existing row is updated: it is now found under the new name with the new sum.
        assertEquals(-200, Double.parseDouble(purposeValue("Groceries", "purposeSum")), 1e-9);
        assertTrue(texts(activity).toString(), texts(activity).containsAll(List.of("Groceries", "-200 $")));
    }

    @Test
    public void copiesAPurpose() throws Exception {
        limit("Food", -100d, "'bread'");
        Activity activity = openPurposes();
        swipe(row(activity, 0));
        row(activity, 0).findViewById(R.id.btn_copy).performClick();
        idle();
        assertEquals("Food", ((EditText) activity.findViewById(R.id.et_purpose_name)).getText().toString());
        setText(activity, R.id.et_purpose_name, "Food copy");
        activity.findViewById(R.id.btn_save).performClick();
        idle();

        // The copy is a new row that keeps the original's categories, and the original "Food"
        // stays unchanged.
        assertEquals("'bread'", purposeValue("Food copy", "categories"));
        assertEquals("Food", purposeValue("Food", "name"));
        assertTrue(texts(activity).toString(), texts(activity).containsAll(List.of("Food", "Food copy")));
    }

    @Test
    public void deletesAPurpose() throws Exception {
        limit("Food", -100d, null);
        Activity activity = openPurposes();
        swipe(row(activity, 0));
        row(activity, 0).findViewById(R.id.btn_delete).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();

        try (Cursor cursor = purposes()) {
            assertEquals(0, cursor.getCount());
        }
        assertFalse(texts(activity).contains("Food"));
    }

    @Test
    public void operationsEnteredAfterwardsMoveTheProgress() throws Exception {
        limit("Food", -100d, "'bread'");
        Activity activity = AppLauncher.openFromDrawer(R.string.operations);
        idle();
        activity.findViewById(R.id.fab_expenseActionButton).performClick();
        idle();
        setText(activity, R.id.et_sum, "30");
        activity.findViewById(R.id.btn_save).performClick();
        idle();
        // The expense entered through the editor moves clearSum to -30.
        assertEquals(-30, clearSum("Food"), 1e-9);

        tap(row(activity, 0));
        setText(activity, R.id.et_sum, "45");
        activity.findViewById(R.id.btn_save).performClick();
        idle();
        // Editing replaces the old amount instead of adding to it: -45, not -75.
        assertEquals(-45, clearSum("Food"), 1e-9);

        swipe(row(activity, 0));
        row(activity, 0).findViewById(R.id.btn_delete).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting the operation takes its amount back out, returning to 0.
        assertEquals(0, clearSum("Food"), 1e-9);
    }

    @Test
    public void reachingALimitPostsANotificationThatOpensPurposes() throws Exception {
        limit("Food", -100d, null);
        Activity activity = AppLauncher.openFromDrawer(R.string.operations);
        idle();
        activity.findViewById(R.id.fab_expenseActionButton).performClick();
        idle();
        setText(activity, R.id.et_sum, "100");
        activity.findViewById(R.id.btn_save).performClick();
        idle();

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        // An expense of 100 reaches the -100 limit, which posts exactly one notification naming
        // the purpose.
        assertEquals(1, notifications.size());
        assertTrue(shadowOf(notifications.get(0)).getContentText().toString().contains("Food"));
        // Following the notification's intent must open the purposes fragment in the main
        // container.
        Activity opened = AppLauncher.follow(shadowOf(notifications.get(0).contentIntent).getSavedIntent());
        idle();
        assertTrue(((FragmentActivity) opened).getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof PurposesFragment);
        assertTrue(texts(opened).toString(), texts(opened).contains("Food"));
    }

    @Test
    public void showOperationsListsWhatThePurposeCounts() throws Exception {
        expense("bread", 30);
        expense("cinema", 20);
        limit("Food", -100d, "'bread'");
        Activity activity = openPurposes();
        swipe(row(activity, 0));
        row(activity, 0).findViewById(R.id.btn_operations).performClick();
        idle();

        List<String> texts = texts(activity);
        // Only the bread expense is listed; the cinema 20 lies outside the purpose's categories.
        assertTrue(texts.toString(), texts.contains("30 $"));
        assertFalse(texts.toString(), texts.contains("20 $"));
    }

    @Test
    public void deletesAScheduledPurposeWithItsTask() throws Exception {
        scheduled("First");
        scheduled("Second");
        Activity activity = openPurposes();
        shadowOf(activity).clickMenuItem(R.id.calendar_menu_item);
        idle();
        // Rows follow insertion order, so row 1 is "Second". Deleting it must also delete its
        // task, leaving only "First".
        swipe(row(activity, 1));
        row(activity, 1).findViewById(R.id.btn_delete).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();

        try (Cursor cursor = resolver.query(TaskColumns.contentUri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getCount());
            assertEquals("First", cursor.getString(cursor.getColumnIndexOrThrow("remoteId")));
        }
        assertEquals("First", purposeValue("First", "taskId"));
        // The first two texts on screen are the remaining purpose's name and its "100 $" target.
        assertEquals(List.of("First", "100 $"), texts(activity).subList(0, 2));
        assertFalse(texts(activity).contains("Second"));
    }

    @Test
    public void savingRefusesAnEmptyNameOrSum() throws Exception {
        Activity activity = openPurposes();
        activity.findViewById(R.id.btn_floatingButton).performClick();
        idle();
        activity.findViewById(R.id.btn_save).performClick();
        idle();
        String error = activity.getString(R.string.empty_field_error);
        // With both fields empty, the error is shown on the name. The sum's error appears only
        // once the name is filled, and nothing is stored either time.
        assertEquals(error, String.valueOf(((EditText) activity.findViewById(R.id.et_purpose_name)).getError()));

        setText(activity, R.id.et_purpose_name, "Car");
        activity.findViewById(R.id.btn_save).performClick();
        idle();
        assertEquals(error, String.valueOf(((EditText) activity.findViewById(R.id.et_purposes_value)).getError()));
        try (Cursor cursor = purposes()) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void completionIsNotifiedWhenTheTargetIsCrossedAndOnlyIfAsked() {
        resolver.insert(PurposeContract.baseUri, values("name", "Car", "currencyId", "USD", "purposeSum", 100d,
                "startDate", date(-1), "finishDate", date(30), "period", 0, "notify", true, "color", 1));
        resolver.insert(PurposeContract.baseUri, values("name", "Quiet", "currencyId", "USD", "purposeSum", 100d,
                "startDate", date(-1), "finishDate", date(30), "period", 0, "notify", false, "color", 1));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // "true" is used here, where ProviderTest uses "1"; both values add to the sum.
        Uri addToClearSum = PurposeContract.baseUri.buildUpon().appendQueryParameter("addToClearSum", "true").build();
        ContentValues income = values("type", 1, "date", date(0), "sum", 60d, "curdirCount", 1d,
                "currencyId", "USD", "toAccountId", "cash", "groupId", "food", "categoryId", "bread");

        resolver.update(addToClearSum, income, null, null);
        // Car's target is 100. After the first 60 nothing is posted, and "Quiet" never notifies
        // because notify is false.
        assertEquals(0, shadowOf(manager).size());
        resolver.update(addToClearSum, income, null, null);
        // The second 60 takes Car from 60 to 120, crossing 100, which posts one completion notice.
        assertEquals(1, shadowOf(manager).size());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.purpose_completed_message, "Car"),
                shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText().toString());
        manager.cancelAll();
        resolver.update(addToClearSum, income, null, null);
        // The third 60 goes from 120 to 180, already past the target, so nothing new is posted.
        // clearSum ends at 3 × 60 = 180.
        assertEquals(0, shadowOf(manager).size());
        assertEquals(180, clearSum("Car"), 1e-9);
    }
}
