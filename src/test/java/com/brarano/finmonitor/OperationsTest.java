package com.brarano.finmonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brarano.finmonitor.activity.AddOperationActivity;
import com.brarano.finmonitor.core.ui.FilterView;
import com.brarano.finmonitor.core.utils.EntityId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.AccountColumns;
import unnamed.BaseViewHolder;
import unnamed.CategoryColumns;
import unnamed.CategoryGroupColumns;
import unnamed.CurrencyColumns;
import unnamed.OperationContract;
import unnamed.StickyHeaderAdapter;
import unnamed.TaskColumns;

import static com.brarano.finmonitor.ProviderTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The operations screens: the list by month, the scheduled and filtered lists, the editor and its rules. */
@RunWith(RobolectricTestRunner.class)
public class OperationsTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The symbols "$" and "E" are what amounts show, as in "5 $" and "5 E".
        resolver.insert(CurrencyColumns.CONTENT_URI, values("remoteId", "USD", "code", "USD", "name", "Dollar", "symbol", "$", "color", 1));
        resolver.insert(CurrencyColumns.CONTENT_URI, values("remoteId", "EUR", "code", "EUR", "name", "Euro", "symbol", "E", "color", 1));
        // The starting balances of 100, 50 and 10 are the base of every balance check below.
        resolver.insert(AccountColumns.CONTENT_URI, values("remoteId", "cash", "name", "Cash", "balance", 100d, "currencyId", "USD", "color", 2));
        resolver.insert(AccountColumns.CONTENT_URI, values("remoteId", "card", "name", "Card", "balance", 50d, "currencyId", "USD", "color", 2));
        resolver.insert(AccountColumns.CONTENT_URI, values("remoteId", "wallet", "name", "Wallet", "balance", 10d, "currencyId", "EUR", "color", 2));
        resolver.insert(CategoryGroupColumns.CONTENT_URI, values("remoteId", "food", "name", "Food", "color", 3));
        resolver.insert(CategoryColumns.CONTENT_URI, values("remoteId", "bread", "name", "Bread", "groupId", "food", "type", 0, "color", 4, "icon", 5));
        resolver.insert(CategoryColumns.CONTENT_URI, values("remoteId", "salary", "name", "Salary", "groupId", "food", "type", 1, "color", 4, "icon", 5));
    }

    private void insertOperation(int type, String date, String from, String to, String category, double sum, String comment) {
        // A currencyRate of -1 is what the editor stores for a transfer within one currency. A
        // curdirCount of 1 is the direct direction; the reverse direction is stored as -1, as the
        // transfer-rate test shows.
        resolver.insert(OperationContract.baseUri, values("type", type, "date", date, "fromAccountId", from,
                "toAccountId", to, "categoryId", category, "sum", sum, "curdirCount", 1d, "currencyRate", -1d,
                "confirmed", 1, "comment", comment));
    }

    private void insertScheduled(String taskId, String comment) {
        // The operation below points at this task through taskId, which equals the task's
        // remoteId. The main list leaves such rows out and the scheduled list shows them, as the
        // first test checks.
        resolver.insert(TaskColumns.contentUri, values("remoteId", taskId, "type", 0, "initDate", "2030-01-01 10:00:00",
                "periodType", 3, "periodValue", 1, "finishType", 0, "finishCount", -1, "finishDate", "2030-01-01 10:00:00",
                "notifyType", 0, "workId", taskId));
        resolver.insert(OperationContract.baseUri, values("type", 0, "date", "2030-01-01 10:00:00", "fromAccountId", "cash",
                "categoryId", "bread", "sum", 1d, "curdirCount", 1d, "confirmed", 1, "comment", comment, "taskId", taskId));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the request threads run until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Each pass moves the main looper 10 ms on its clock and also sleeps 10 ms of real time,
        // so both looper-posted work and work on other threads get to run. The 500 passes bound
        // the wait to about 5 s of each before the check fails with "timed out".
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static List<String> texts(Activity activity) {
        return AppLauncher.visibleTexts(activity.getWindow().getDecorView());
    }

    /** The month titles the list's sticky headers show, top to bottom. */
    static List<String> sectionTitles(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        StickyHeaderAdapter adapter = (StickyHeaderAdapter) list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A title is added only when it differs from the previous row's. Rows of one month
            // must therefore be adjacent to be counted once.
            if (i == 0 || !adapter.getHeaderTitle(i).equals(adapter.getHeaderTitle(i - 1))) {
                // The header holder is created and bound for this row so the title is read as the
                // header view shows it, not as the raw header key.
                RecyclerView.ViewHolder holder = adapter.onCreateHeaderViewHolder(list, adapter.getHeaderTitle(i));
                adapter.onBindHeaderViewHolder(holder, i);
                titles.add(((TextView) holder.itemView.findViewById(R.id.tv_section_name)).getText().toString());
            }
        }
        return titles;
    }

    private int count(Uri uri, String selection) {
        try (Cursor cursor = resolver.query(uri, null, selection, null, null)) {
            // A null selection counts all rows.
            return cursor.getCount();
        }
    }

    /** The list a picker dialog shows. */
    static ListView listIn(Dialog dialog) {
        return find(dialog.getWindow().getDecorView(), ListView.class);
    }

    /**
     * The search is depth-first and checks the view itself before its children. It returns the
     * first match in that order, or null when nothing matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks the row of a dialog's list that shows the given text. */
    static void pickInList(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view, so rows are matched
            // whether or not they are laid out.
            View row = list.getAdapter().getView(i, null, list);
            if (AppLauncher.visibleTexts(row).contains(text)) {
                // The row's item id is passed so handlers that read the id see the same value a
                // real tap gives.
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        throw new AssertionError(text + " not in the list");
    }

    /** Taps an amount field and types the amount on the calculator's keypad, then its save button. */
    static void enterAmount(Activity activity, int fieldId, String amount) {
        activity.findViewById(fieldId).performClick();
        idle();
        AlertDialog calculator = latestDialog();
        GridView keys = calculator.findViewById(R.id.grdButtons);
        for (char c : amount.toCharArray()) {
            boolean pressed = false;
            // The first key whose text equals the character is pressed. Every character must have
            // a key, so "12.5" presses 1, 2, . and 5.
            for (int i = 0; i < keys.getAdapter().getCount() && !pressed; i++) {
                View key = keys.getAdapter().getView(i, null, keys);
                if (((TextView) key).getText().toString().equals(String.valueOf(c))) {
                    key.performClick();
                    pressed = true;
                }
            }
            assertTrue("no key " + c, pressed);
        }
        calculator.findViewById(R.id.saveButton).performClick();
        idle();
    }

    /** Opens the editor of a new operation from the list's "+" menu. */
    static void openNew(Activity activity, int buttonId) throws InterruptedException {
        activity.findViewById(R.id.fab_expand_menu_button).performClick();
        idle();
        activity.findViewById(buttonId).performClick();
        // The Save label appearing is taken as the sign that the editor is open.
        await(() -> texts(activity).contains(activity.getString(R.string.save)));
    }

    /** Taps the account or category shown in a container of the editor and picks another from the picker. */
    static void pick(Activity activity, int containerId, String name) throws InterruptedException {
        ((ViewGroup) activity.findViewById(containerId)).getChildAt(0).performClick();
        idle();
        ListView list = listIn(latestDialog());
        // The picker fills its list off the main thread. Picking before any row arrives would fail
        // with "not in the list".
        await(() -> list.getCount() > 0);
        pickInList(list, name);
    }

    /**
     * Months count from zero, as in the platform date picker. Passing (2024, 1, 29, 7, 45) is
     * stored as "2024-02-29 07:45", as the expense test checks.
     */
    static void setDateAndTime(Activity activity, int year, int month, int day, int hour, int minute) {
        activity.findViewById(R.id.et_operation_date).performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) latestDialog();
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        activity.findViewById(R.id.et_operation_time).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) latestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Saves the editor and waits until the list shows the row with the given text. */
    static void saveAndAwait(Activity activity, String shownText) throws InterruptedException {
        activity.findViewById(R.id.btn_save).performClick();
        await(() -> AppLauncher.listed(activity, shownText));
    }

    private double balance(String accountId) {
        try (Cursor cursor = resolver.query(AccountColumns.CONTENT_URI, null, "account.remoteId=?",
                new String[]{accountId}, null)) {
            assertTrue(cursor.moveToFirst());
            // The operations move actualBalance, not the balance column inserted in setUp. For
            // example, cash starts at 100 and reads 87.5 after a 12.5 expense.
            return cursor.getDouble(cursor.getColumnIndexOrThrow("actualBalance"));
        }
    }

    private ContentValues operation(String comment) {
        try (Cursor cursor = resolver.query(OperationContract.baseUri, null, "operation.comment=?",
                new String[]{comment}, null)) {
            // Only the first row with this comment is read; the comment is also the failure
            // message.
            assertTrue(comment, cursor.moveToFirst());
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            return values;
        }
    }

    /** Taps a list row (its content, which lies over the row's action menu). */
    static void tapRow(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        ((ViewGroup) list.findViewHolderForAdapterPosition(position).itemView).getChildAt(1).performClick();
        idle();
    }

    /** Opens the action menu of a list row (as a swipe does) and taps one of its buttons. */
    static void rowAction(Activity activity, int position, int actionId) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        BaseViewHolder holder = (BaseViewHolder) list.findViewHolderForAdapterPosition(position);
        holder.setSelected(true);
        idle();
        View button = holder.itemView.findViewById(actionId);
        // The button must be visible, so a click on a hidden action cannot pass unnoticed.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        idle();
    }

    /** Turns on "Repeat" in the editor, sets its start date and "every N months, N times". */
    static void repeat(Activity activity, int year, int month, int day, String months, String times) {
        ((CheckBox) activity.findViewById(R.id.cb_enable_scheduler)).setChecked(true);
        // Months count from zero here too: (2031, 0, 15) starts the task on 2031-01-15.
        activity.findViewById(R.id.et_start_date).performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) latestDialog();
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((Spinner) activity.findViewById(R.id.sp_period_type)).setSelection(3);
        // Spinner positions 3 and 1 are stored as the task's periodType 3 and finishType 1. Idling
        // after each selection lets it take effect before the field it governs is filled.
        idle();
        ((TextView) activity.findViewById(R.id.et_period)).setText(months);
        ((Spinner) activity.findViewById(R.id.sp_finish_type)).setSelection(1);
        idle();
        ((TextView) activity.findViewById(R.id.et_count_before_finish)).setText(times);
    }

    private List<String> commentsMatching(FilterView.FilterValues filter) {
        List<String> comments = new ArrayList<>();
        // A null selection matches every row. Sorting by comment makes the expected lists
        // alphabetical.
        try (Cursor cursor = resolver.query(OperationContract.baseUri, null, filter.buildSelection(), null, "comment")) {
            while (cursor.moveToNext()) {
                comments.add(cursor.getString(cursor.getColumnIndexOrThrow("comment")));
            }
        }
        return comments;
    }

    @Test
    public void listShowsOperationsByMonthAndTheScheduledList() throws Exception {
        insertOperation(0, "2024-03-05 10:00:00", "cash", null, "bread", 5, "rolls");
        insertOperation(1, "2024-04-07 10:00:00", null, "card", "salary", 20, null);
        insertScheduled("t1", "rent");
        Activity activity = AppLauncher.openFromDrawer(R.string.operations);
        await(() -> texts(activity).contains("rolls"));

        List<String> texts = texts(activity);
        assertTrue(texts.toString(), texts.containsAll(List.of("Salary", "Card", "20 $", "Bread", "Cash", "5 $")));
        // The newer operation (April) is listed above the older one (March).
        assertTrue(texts.indexOf("Salary") < texts.indexOf("Bread"));
        assertFalse(texts.contains("rent"));
        assertEquals(List.of("April 2024", "March 2024"), sectionTitles(activity));

        shadowOf(activity).clickMenuItem(R.id.calendar_menu_item);
        await(() -> texts(activity).contains("rent"));
        // The scheduled list shows only operations tied to a task.
        assertFalse(texts(activity).contains("rolls"));
        assertTrue(texts(activity).contains(activity.getString(R.string.scheduled_operations)));
    }

    @Test
    public void filterNarrowsTheListAndClearingItShowsAll() throws Exception {
        insertOperation(0, "2024-03-05 10:00:00", "cash", null, "bread", 5, "rolls");
        insertOperation(1, "2024-04-07 10:00:00", null, "card", "salary", 20, "pay");
        Activity activity = AppLauncher.openFromDrawer(R.string.operations);
        await(() -> texts(activity).contains("rolls"));

        // The clear-filter item stays hidden until a filter is applied.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.clear_filter_menu_item).isVisible());
        shadowOf(activity).clickMenuItem(R.id.filter_menu_item);
        idle();
        AlertDialog filterDialog = latestDialog();
        filterDialog.findViewById(R.id.accounts).performClick();
        idle();
        AlertDialog picker = latestDialog();
        // The picker lists the three accounts from setUp and loads them off the main thread.
        await(() -> picker.getListView().getCount() == 3);
        pickInList(picker.getListView(), "Card");
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(((TextView) filterDialog.findViewById(R.id.accounts)).getText().toString().contains("Card"));
        filterDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !texts(activity).contains("rolls") && texts(activity).contains("pay"));

        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.clear_filter_menu_item).isVisible());
        shadowOf(activity).clickMenuItem(R.id.clear_filter_menu_item);
        await(() -> texts(activity).contains("rolls"));
        assertTrue(texts(activity).contains("pay"));
    }

    @Test
    public void addExpenseIncomeAndTransferChangeTheBalances() throws Exception {
        Activity activity = AppLauncher.openFromDrawer(R.string.operations);
        idle();

        openNew(activity, R.id.fab_expenseActionButton);
        pick(activity, R.id.source_container, "Cash");
        pick(activity, R.id.destination_container, "Bread");
        setDateAndTime(activity, 2024, 1, 29, 7, 45);
        enterAmount(activity, R.id.et_sum, "12.5");
        ((TextView) activity.findViewById(R.id.et_comment)).setText("milk");
        saveAndAwait(activity, "milk");
        ContentValues expense = operation("milk");
        assertEquals("bread", expense.getAsString("categoryId"));
        assertTrue(expense.getAsString("date"), expense.getAsString("date").startsWith("2024-02-29 07:45"));
        // Cash starts at 100 in setUp, so the 12.5 expense leaves 87.5.
        assertEquals(87.5, balance("cash"), 0.001);

        openNew(activity, R.id.fab_incomeActionButton);
        pick(activity, R.id.destination_container, "Card");
        enterAmount(activity, R.id.et_sum, "20");
        ((TextView) activity.findViewById(R.id.et_comment)).setText("pay");
        saveAndAwait(activity, "pay");
        assertEquals("salary", operation("pay").getAsString("categoryId"));
        // Card starts at 50, so the 20 of income gives 70.
        assertEquals(70, balance("card"), 0.001);

        openNew(activity, R.id.fab_transferActionButton);
        pick(activity, R.id.source_container, "Cash");
        pick(activity, R.id.destination_container, "Wallet");
        assertTrue(texts(activity).contains(activity.getString(R.string.currency_rate)));
        enterAmount(activity, R.id.et_sum, "10");
        // With the rate 0.5, the 10 $ sent arrive as 10 × 0.5 = 5 E.
        enterAmount(activity, R.id.et_rate_value, "0.5");
        assertTrue(texts(activity).toString(), texts(activity).contains(activity.getString(R.string.total_value, "5 E")));
        ((TextView) activity.findViewById(R.id.et_comment)).setText("swap");
        saveAndAwait(activity, "swap");
        // Cash goes from 87.5 to 87.5 - 10 = 77.5, and the EUR wallet from 10 to 10 + 5 = 15.
        assertEquals(0.5, operation("swap").getAsDouble("currencyRate"), 0.0001);
        assertEquals(77.5, balance("cash"), 0.001);
        assertEquals(15, balance("wallet"), 0.001);
    }

    @Test
    public void editCopyAndDeleteAnOperation() throws Exception {
        insertOperation(0, "2024-03-05 10:00:00", "cash", null, "bread", 5, "rolls");
        Activity activity = AppLauncher.openFromDrawer(R.string.operations);
        await(() -> texts(activity).contains("rolls"));

        tapRow(activity, 0);
        await(() -> texts(activity).contains(activity.getString(R.string.edit_operation))
                && texts(activity).containsAll(List.of("5", "Cash", "Bread", "rolls")));
        enterAmount(activity, R.id.et_sum, "8");
        // The edited sum shows as "8 $", and cash becomes 100 - 8 = 92.
        saveAndAwait(activity, "8 $");
        assertEquals(8, operation("rolls").getAsDouble("sum"), 0.001);
        assertEquals(92, balance("cash"), 0.001);

        rowAction(activity, 0, R.id.btn_copy);
        await(() -> texts(activity).contains(activity.getString(R.string.copy_opeation))
                && texts(activity).containsAll(List.of("8", "Bread")));
        ((TextView) activity.findViewById(R.id.et_comment)).setText("more rolls");
        saveAndAwait(activity, "more rolls");
        assertEquals(8, operation("more rolls").getAsDouble("sum"), 0.001);
        // The copy keeps the sum of 8, so cash drops again to 92 - 8 = 84.
        assertEquals(84, balance("cash"), 0.001);

        rowAction(activity, 0, R.id.btn_delete);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !texts(activity).contains("more rolls"));
        assertTrue(texts(activity).contains("rolls"));
        assertEquals(1, count(OperationContract.baseUri, null));
        // Deleting the copy gives its 8 back, so cash returns to 92.
        assertEquals(92, balance("cash"), 0.001);
    }

    @Test
    public void recurringOperationShowsInTheScheduledListAndItsDeleteRemovesItsOwnTask() throws Exception {
        insertScheduled("t1", "rent");
        Activity activity = AppLauncher.openFromDrawer(R.string.operations);
        idle();
        openNew(activity, R.id.fab_expenseActionButton);
        pick(activity, R.id.source_container, "Cash");
        enterAmount(activity, R.id.et_sum, "3");
        ((TextView) activity.findViewById(R.id.et_comment)).setText("gym");
        repeat(activity, 2031, 0, 15, "1", "12");
        // With repeat on, the single date field is hidden and the start date takes its place.
        assertEquals(View.GONE, activity.findViewById(R.id.operation_date_container).getVisibility());
        activity.findViewById(R.id.btn_save).performClick();
        // Wait both for the editor to close and for the row to be written.
        await(() -> !texts(activity).contains(activity.getString(R.string.save))
                && count(OperationContract.baseUri, "operation.comment='gym'") == 1);

        ContentValues gym = operation("gym");
        try (Cursor task = resolver.query(TaskColumns.contentUri, null, "task.remoteId=?",
                new String[]{gym.getAsString("taskId")}, null)) {
            assertTrue(task.moveToFirst());
            assertEquals(3, task.getInt(task.getColumnIndexOrThrow("periodType")));
            assertEquals(1, task.getInt(task.getColumnIndexOrThrow("finishType")));
            assertEquals(12, task.getInt(task.getColumnIndexOrThrow("finishCount")));
            assertTrue(task.getString(task.getColumnIndexOrThrow("initDate")).startsWith("2031-01-15"));
        }
        assertFalse(texts(activity).contains("gym"));
        // A scheduled operation leaves the balance alone, so cash stays at 100.
        assertEquals(100, balance("cash"), 0.001);

        shadowOf(activity).clickMenuItem(R.id.calendar_menu_item);
        await(() -> texts(activity).containsAll(List.of("gym", "rent")));
        // The task starting in 2030 comes before the one starting in 2031.
        assertTrue(texts(activity).indexOf("rent") < texts(activity).indexOf("gym"));

        // Deleting the second row (the soonest comes first) removes its own operation and task, not the first row's.
        rowAction(activity, 1, R.id.btn_delete);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !texts(activity).contains("gym"));
        assertTrue(texts(activity).contains("rent"));
        assertEquals(0, count(TaskColumns.contentUri, "task.remoteId='" + gym.getAsString("taskId") + "'"));
        assertEquals(1, count(TaskColumns.contentUri, "task.remoteId='t1'"));
    }

    @Test
    public void accountAndCategoryCreatedFromTheEditorAreChosenForTheOperation() throws Exception {
        Activity activity = AppLauncher.openFromDrawer(R.string.operations);
        idle();
        openNew(activity, R.id.fab_expenseActionButton);

        activity.findViewById(R.id.btn_add_source).performClick();
        // The currency spinner appearing shows that the account editor has opened.
        await(() -> activity.findViewById(R.id.sp_currency) != null);
        ((TextView) activity.findViewById(R.id.et_name)).setText("Piggy");
        activity.findViewById(R.id.btn_save).performClick();
        // After saving, the operation editor returns with the new account already chosen.
        await(() -> texts(activity).contains("Piggy") && texts(activity).contains(activity.getString(R.string.create_opeation)));

        activity.findViewById(R.id.btn_add_destination).performClick();
        await(() -> activity.findViewById(R.id.sp_group) != null
                && ((Spinner) activity.findViewById(R.id.sp_group)).getCount() > 0);
        ((TextView) activity.findViewById(R.id.et_name)).setText("Cake");
        activity.findViewById(R.id.btn_save).performClick();
        await(() -> texts(activity).contains("Cake") && texts(activity).contains(activity.getString(R.string.create_opeation)));
        assertTrue(texts(activity).contains("Piggy"));

        enterAmount(activity, R.id.et_sum, "4");
        ((TextView) activity.findViewById(R.id.et_comment)).setText("treat");
        saveAndAwait(activity, "treat");
        assertTrue(texts(activity).containsAll(List.of("Cake", "Piggy")));
        ContentValues treat = operation("treat");
        // The operation query also returns the names of its account and category, which shows the
        // new ones were linked.
        assertEquals("Piggy", treat.getAsString("fa_name"));
        assertEquals("Cake", treat.getAsString("category_name"));
    }

    @Test
    public void addOperationIntentOpensTheEditorFilledWithItsPresets() throws Exception {
        // TYPE_ARGS 2 opens a transfer editor, which the transfer_parameters title confirms.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddOperationActivity.class)
                .putExtra("TYPE_ARGS", 2)
                .putExtra("SELECTED_ACCOUNT", new EntityId("remoteId", "card"))
                .putExtra("SELECTED_DEST_ACCOUNT", new EntityId("remoteId", "wallet"))
                .putExtra("SELECTED_SUM", 7d)
                .putExtra("SELECTED_RATE", 0.9d)
                .putExtra("SELECTED_COMMENT", "from widget")
                .putExtra("SELECTED_CONFIRM", false);
        Activity activity = AppLauncher.follow(intent);
        await(() -> texts(activity).contains("Wallet"));

        assertTrue(texts(activity).toString(), texts(activity).containsAll(List.of(
                activity.getString(R.string.transfer_parameters), "Card", "Wallet", "7", "0.9", "from widget")));
        assertFalse(((CheckBox) activity.findViewById(R.id.cb_confirmed)).isChecked());

        activity.findViewById(R.id.btn_save).performClick();
        // Opened alone, the editor finishes once saved. The row is then awaited on its own,
        // because it may be written later.
        await(activity::isFinishing);
        await(() -> count(OperationContract.baseUri, "operation.comment='from widget'") == 1);
        ContentValues saved = operation("from widget");
        assertEquals("card", saved.getAsString("fromAccountId"));
        assertEquals("wallet", saved.getAsString("toAccountId"));
        assertEquals(7, saved.getAsDouble("sum"), 0.001);
        assertEquals(0.9, saved.getAsDouble("currencyRate"), 0.0001);
        assertEquals(0, (int) saved.getAsInteger("confirmed"));
    }

    @Test
    public void transferRateIsAppliedDirectOrReverseAndOnlyBetweenCurrencies() throws Exception {
        Activity activity = AppLauncher.openFromDrawer(R.string.operations);
        idle();
        openNew(activity, R.id.fab_transferActionButton);
        pick(activity, R.id.source_container, "Cash");
        pick(activity, R.id.destination_container, "Card");
        assertFalse(texts(activity).contains(activity.getString(R.string.currency_rate)));
        enterAmount(activity, R.id.et_sum, "10");
        ((TextView) activity.findViewById(R.id.et_comment)).setText("same");
        saveAndAwait(activity, "same");
        // Between two accounts of one currency no rate is asked for and -1 is stored. Card goes
        // from 50 to 50 + 10 = 60.
        assertEquals(-1, operation("same").getAsDouble("currencyRate"), 0);
        assertEquals(60, balance("card"), 0.001);

        openNew(activity, R.id.fab_transferActionButton);
        pick(activity, R.id.source_container, "Cash");
        pick(activity, R.id.destination_container, "Wallet");
        enterAmount(activity, R.id.et_sum, "10");
        enterAmount(activity, R.id.et_rate_value, "2");
        assertTrue(texts(activity).contains(activity.getString(R.string.total_value, "20 E")));
        activity.findViewById(R.id.rb_currency_from_reverse).performClick();
        idle();
        // The reverse direction divides instead of multiplying: 10 / 2 = 5 E rather than 10 × 2 =
        // 20 E.
        assertTrue(texts(activity).contains(activity.getString(R.string.total_value, "5 E")));
        ((TextView) activity.findViewById(R.id.et_comment)).setText("reverse");
        saveAndAwait(activity, "reverse");
        assertTrue(texts(activity).contains("5 E"));
        ContentValues reverse = operation("reverse");
        // The reverse choice is stored as a curdirCount of -1, while currencyRate keeps the typed
        // 2. After both transfers cash holds 100 - 10 - 10 = 80, and wallet holds 10 + 5 = 15.
        assertEquals(-1, reverse.getAsDouble("curdirCount"), 0);
        assertEquals(2, reverse.getAsDouble("currencyRate"), 0);
        assertEquals(80, balance("cash"), 0.001);
        assertEquals(15, balance("wallet"), 0.001);
    }

    @Test
    public void filterBuildsTheSelectionOfEachField() {
        insertOperation(0, "2024-03-05 10:00:00", "cash", null, "bread", 5, "rolls");
        insertOperation(1, "2024-04-07 10:00:00", null, "card", "salary", 20, "pay");
        insertOperation(2, "2024-04-09 10:00:00", "card", "wallet", null, 8, "swap");

        FilterView.FilterValues filter = new FilterView.FilterValues();
        // With no field set there is no selection at all.
        assertNull(filter.buildSelection());
        filter.types.add(new EntityId("", "1"));
        assertEquals(List.of("pay"), commentsMatching(filter));

        filter = new FilterView.FilterValues();
        filter.accounts.add(new EntityId("remoteId", "card"));
        // An account filter matches either side of an operation: pay is paid into card and swap is
        // sent from it.
        assertEquals(List.of("pay", "swap"), commentsMatching(filter));

        filter = new FilterView.FilterValues();
        filter.currencies.add(new EntityId("remoteId", "EUR"));
        // The currency filter is matched through the accounts, and only swap touches wallet, the
        // EUR account.
        assertEquals(List.of("swap"), commentsMatching(filter));

        filter = new FilterView.FilterValues();
        filter.categories.add(new EntityId("remoteId", "bread"));
        assertEquals(List.of("rolls"), commentsMatching(filter));

        filter = new FilterView.FilterValues();
        filter.periodId.value = "7";
        // Months count from zero, so this is April 1 to April 8. That keeps pay (April 7) and
        // leaves out swap (April 9) and rolls (March 5).
        filter.fromDate.set(2024, 3, 1, 0, 0, 0);
        filter.toDate.set(2024, 3, 8, 0, 0, 0);
        assertEquals(List.of("pay"), commentsMatching(filter));
    }

    @Test
    public void wrongRecurrenceIsRefused() throws Exception {
        Activity activity = AppLauncher.openFromDrawer(R.string.operations);
        idle();
        openNew(activity, R.id.fab_expenseActionButton);
        enterAmount(activity, R.id.et_sum, "3");
        ((CheckBox) activity.findViewById(R.id.cb_enable_scheduler)).setChecked(true);
        TextView start = activity.findViewById(R.id.et_start_date);
        activity.findViewById(R.id.btn_save).performClick();
        idle();
        // Saving with repeat on but no start date chosen is refused, with the must_more_today
        // error on the start field.
        assertEquals(activity.getString(R.string.must_more_today), String.valueOf(start.getError()));

        // Each row holds the months, the times, the field expected to show the error, and the
        // error text. A fractional count such as "1.5" gets the same error as an empty one.
        String[][] wrong = {
                {"", "2", R.id.et_period + "", activity.getString(R.string.empty_field_error)},
                {"0", "2", R.id.et_period + "", activity.getString(R.string.must_more_1)},
                {"1", "", R.id.et_count_before_finish + "", activity.getString(R.string.empty_field_error)},
                {"1", "0", R.id.et_count_before_finish + "", activity.getString(R.string.must_more_1)},
                {"1", "1.5", R.id.et_count_before_finish + "", activity.getString(R.string.empty_field_error)}};
        for (String[] entry : wrong) {
            repeat(activity, 2031, 0, 15, entry[0], entry[1]);
            activity.findViewById(R.id.btn_save).performClick();
            idle();
            TextView field = activity.findViewById(Integer.parseInt(entry[2]));
            assertEquals(entry[0] + "/" + entry[1], entry[3], String.valueOf(field.getError()));
            // Clearing the error keeps a stale one from satisfying the next row's check.
            field.setError(null);
        }
        assertTrue(texts(activity).contains(activity.getString(R.string.save)));
        // Nothing refused is written, neither an operation nor a task.
        assertEquals(0, count(OperationContract.baseUri, null));
        assertEquals(0, count(TaskColumns.contentUri, null));
    }
}
