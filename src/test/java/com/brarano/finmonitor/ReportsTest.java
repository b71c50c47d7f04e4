package com.brarano.finmonitor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.getkeepsafe.taptargetview.TapTargetView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;

import unnamed.AccountColumns;
import unnamed.AppPreferences;
import unnamed.CategoryColumns;
import unnamed.CategoryGroupColumns;
import unnamed.CurrencyColumns;
import unnamed.EntityUtils;
import unnamed.OperationContract;
import unnamed.ReportAdapter;
import unnamed.ReportColumns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The Dashboard, the reports (list, circle, monthly; saved and picked again) and the CSV export, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // a tall screen lays out every row of these short lists at once
public class ReportsTest {
    private ContentResolver resolver;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // No animations, and the first-run tutorial counts as seen, so no overlay covers the
        // screens; the tutorial test clears it.
        prefs.edit().putBoolean("animation", false).putBoolean("newOpTutorial", true).commit();
        AppPreferences.setMainActivityOpened(true);
        // Balances 100 $ and 10 E; after spendToday the accounts are 100 - 5 - 7 - 3 - 50 = 35 $
        // and 10 - 2 = 8 E.
        insert(CurrencyColumns.CONTENT_URI, "remoteId", "USD", "code", "USD", "name", "Dollar", "symbol", "$", "color", 0xff2196f3);
        insert(CurrencyColumns.CONTENT_URI, "remoteId", "EUR", "code", "EUR", "name", "Euro", "symbol", "E", "color", 0xff9c27b0);
        insert(AccountColumns.CONTENT_URI, "remoteId", "cash", "name", "Cash", "balance", 100d, "currencyId", "USD", "color", 0xff4caf50);
        insert(AccountColumns.CONTENT_URI, "remoteId", "euro", "name", "Euros", "balance", 10d, "currencyId", "EUR", "color", 0xff009688);
        insert(CategoryGroupColumns.CONTENT_URI, "remoteId", "food", "name", "Food", "color", 0xffff9800);
        insert(CategoryColumns.CONTENT_URI, "remoteId", "bread", "name", "Bread", "groupId", "food", "type", 0, "color", 0xffe91e63, "icon", 5);
        insert(CategoryColumns.CONTENT_URI, "remoteId", "milk", "name", "Milk", "groupId", "food", "type", 0, "color", 0xff3f51b5, "icon", 5);
        // Salary is the one type-1 category, used for incomes.
        insert(CategoryColumns.CONTENT_URI, "remoteId", "salary", "name", "Salary", "groupId", "food", "type", 1, "color", 0xff8bc34a, "icon", 5);
    }

    private Uri insert(Uri uri, Object... pairs) {
        return resolver.insert(uri, ProviderTest.values(pairs));
    }

    private static Calendar daysFromNow(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, days);
        return calendar;
    }

    private void operation(int type, String from, String to, String category, double sum, Calendar date, Object... more) {
        // Every operation defaults to count 1 and confirmed. The extra pairs go after these
        // defaults; the sums test repeats confirmed here and expects the later value to count.
        List<Object> pairs = new ArrayList<>(Arrays.asList("type", type, "date", EntityUtils.formatTimestamp(date.getTime()),
                "fromAccountId", from, "toAccountId", to, "categoryId", category, "sum", sum, "curdirCount", 1d, "confirmed", true));
        pairs.addAll(Arrays.asList(more));
        insert(OperationContract.baseUri, pairs.toArray());
    }

    /** Today: bread for 5 and 7 and milk for 3 dollars, milk for 2 euros; 40 days ago milk for 50 dollars. */
    private void spendToday() {
        operation(0, "cash", null, "bread", 5, daysFromNow(0));
        operation(0, "cash", null, "bread", 7, daysFromNow(0));
        operation(0, "cash", null, "milk", 3, daysFromNow(0));
        operation(0, "euro", null, "milk", 2, daysFromNow(0));
        operation(0, "cash", null, "milk", 50, daysFromNow(-40));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> screen(Activity activity) {
        return AppLauncher.visibleTexts(activity.getWindow().getDecorView());
    }

    /** Lets the main looper and the loaders' threads run until the screen shows all the texts. */
    private static List<String> awaitTexts(Activity activity, String... texts) throws InterruptedException {
        // Up to 500 rounds of idle and a 10 ms sleep, so loaders on other threads can deliver.
        for (int i = 0; i < 500; i++) {
            idle();
            if (screen(activity).containsAll(Arrays.asList(texts))) {
                return screen(activity);
            }
            Thread.sleep(10);
        }
        fail("expected " + Arrays.toString(texts) + " on " + screen(activity));
        // Not reached: fail throws.
        return null;
    }

    /** Waits for a new dialog that shows the text. */
    private static AlertDialog awaitDialog(Dialog previous, String text) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The previous dialog may still be showing, so a match must be a different dialog.
            if (dialog != previous && dialog != null && dialog.isShowing()
                    && AppLauncher.visibleTexts(dialog.getWindow().getDecorView()).contains(text)) {
                return (AlertDialog) dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog with " + text);
    }

    private static void clickMenu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(ListView list, int position) {
        // getChildAt counts from the first visible row; the tall screen keeps every row laid out.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        idle();
    }

    /** Taps a list of a picker once its loader has filled it. */
    private static void pickWhenLoaded(Dialog dialog, int position) throws InterruptedException {
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        // Waits until the loader has delivered at least position + 1 rows.
        for (int i = 0; i < 500 && list.getCount() <= position; i++) {
            idle();
            Thread.sleep(10);
        }
        pick(list, position);
    }

    /**
     * Depth first; returns the first match, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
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

    /** The child of a list that shows the text. */
    private static View rowWith(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppLauncher.visibleTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + AppLauncher.visibleTexts(list));
    }

    private static void tap(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up 50 ms after down: a tap, not a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Taps an overlay at the centre of the view it points to. */
    private static void tapOver(View overlay, View target) {
        int[] targetAt = new int[2];
        int[] overlayAt = new int[2];
        target.getLocationOnScreen(targetAt);
        overlay.getLocationOnScreen(overlayAt);
        // The tap is given in the overlay's own coordinates, at the target's centre.
        tap(overlay, targetAt[0] - overlayAt[0] + target.getWidth() / 2f, targetAt[1] - overlayAt[1] + target.getHeight() / 2f);
    }

    private static TapTargetView tutorial(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The tutorial, when shown, is the last child added to the decor view.
        View last = decor.getChildAt(decor.getChildCount() - 1);
        return last instanceof TapTargetView ? (TapTargetView) last : null;
    }

    private static String operationType(Activity activity) {
        List<String> texts = screen(activity);
        // The operation type label is the text right after "Receipt" in the editor's layout order.
        return texts.get(texts.indexOf("Receipt") + 1);
    }

    private int count(Uri uri, String selection) {
        try (Cursor cursor = resolver.query(uri, null, selection, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void dashboardShowsSpendingOfThisMonthPerCurrencyByEachDimension() throws Exception {
        spendToday();
        Activity activity = AppLauncher.start();
        // This month only: 5 + 7 + 3 = 15 $ (the 50 $ of 40 days ago falls outside), and bread's
        // 12 of 15 is 80%.
        awaitTexts(activity, "This month · Categories", "Dollar", "Euro", "Total\n-15", "Bread", "-12 $", "80%", "Total\n-2", "Milk", "-2 E");

        // Balances count every operation, older ones too: 35 $ and 8 E.
        String[][] dimensions = {
                {"This month · Category groups", "Food", "-15 $", "Food", "-2 E"},
                {"This month · Accounts", "Cash", "-15 $", "Euros", "-2 E"},
                {"This month · Operation types", "Expense", "-15 $", "-2 E"},
                {"Balances of accounts", "Total\n35", "Cash", "35 $", "Total\n8", "Euros", "8 E"}};
        for (int i = 0; i < dimensions.length; i++) {
            clickMenu(activity, R.id.dimension_menu_item);
            // Position 0 is the categories already shown, so the i-th entry here is at i + 1.
            pick(latestDialog().getListView(), i + 1);
            awaitTexts(activity, dimensions[i]);
        }
    }

    @Test
    public void fabAddsAnExpenseAnIncomeOrATransfer() throws Exception {
        spendToday();
        Activity activity = AppLauncher.start();
        awaitTexts(activity, "Total\n-2");
        int[] buttons = {R.id.fab_incomeActionButton, R.id.fab_transferActionButton, R.id.fab_expenseActionButton};
        String[] types = {"Income", "Transfer", "Expense"};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(R.id.fab_expand_menu_button).performClick();
            activity.findViewById(buttons[i]).performClick();
            awaitTexts(activity, "Create an operation");
            assertEquals(types[i], operationType(activity));
            // Income and transfer are closed; the expense editor stays open to be saved.
            if (i < 2) {
                activity.findViewById(R.id.btn_close).performClick();
                awaitTexts(activity, "Total\n-2");
            }
        }
        // the new expense takes the account and category offered first (Euros, Bread)
        ((EditText) activity.findViewById(R.id.et_sum)).setText("42");
        activity.findViewById(R.id.btn_save).performClick();
        // Euros total -2 - 42 = -44.
        awaitTexts(activity, "Dashboard", "Total\n-44", "-42 E");
        assertEquals(1, count(OperationContract.baseUri, "operation.type=0 AND operation.sum=42 AND operation.fromAccountId='euro'"));
    }

    @Test
    public void firstRunTutorialLeadsToANewExpenseAndShowsOnlyOnce() throws Exception {
        // Without the flag the tutorial shows; its first tap sets the flag.
        prefs.edit().remove("newOpTutorial").commit();
        Activity activity = AppLauncher.start();
        tapOver(tutorial(activity), activity.findViewById(R.id.fab_expand_menu_button));
        assertTrue(prefs.getBoolean("newOpTutorial", false));
        tapOver(tutorial(activity), activity.findViewById(R.id.fab_expenseActionButton));
        // Lets the delayed steps after the tutorial's tap run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        awaitTexts(activity, "Create an operation");
        assertEquals("Expense", operationType(activity));

        activity = AppLauncher.start();
        awaitTexts(activity, "No operations in this period");
        assertNull(tutorial(activity));
    }

    @Test
    public void tappingADashboardRowOpensItsOperations() throws Exception {
        spendToday();
        Activity activity = AppLauncher.start();
        awaitTexts(activity, "Bread");
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Each dashboard page carries its currency code as tag.
        rowWith(pager.findViewWithTag("USD"), "Bread").performClick();
        List<String> texts = awaitTexts(activity, "Operations", "7 $", "5 $");
        // Only bread in dollars this month: milk, euros and the old 50 $ stay out.
        assertFalse(texts.toString(), texts.contains("3 $") || texts.contains("2 E") || texts.contains("50 $"));
    }

    @Test
    public void reportGroupsByTheChosenDimensionsInTheirOrderAndShowsTheChosenFields() throws Exception {
        spendToday();
        Activity activity = AppLauncher.openFromDrawer(R.string.linear);
        // Dollars 15: bread 12 is 80%, milk 3 is 20%.
        awaitTexts(activity, "Currency / Category", "Dollar", "-15 $", "Bread", "-12 $", "80%", "Milk", "-3 $", "20%", "Euro", "-2 E");

        // dimensions: add the account and drag it above the category
        clickMenu(activity, R.id.dimensions_menu_item);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView levels = dialog.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Category", "Operation type", "Month", "Category group", "Account"),
                AppLauncher.visibleTexts(levels));
        // Position 4 is Account; tapping it turns it on.
        pick(levels, 4);
        View account = levels.getChildAt(4);
        View category = levels.getChildAt(0);
        View handle = account.findViewById(R.id.dragicon);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        long time = SystemClock.uptimeMillis();
        // The drag starts on the account row's handle and ends 2 px below the category row's top,
        // so it lands above the category.
        levels.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, account.getTop() + account.getHeight() / 2f, 0));
        levels.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x, category.getTop() + 2, 0));
        levels.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, category.getTop() + 2, 0));
        idle();
        dialog.findViewById(R.id.btn_apply).performClick();
        awaitTexts(activity, "Currency / Account / Category", "Dollar", "Euro");
        rowWith(activity.findViewById(R.id.recyclerView), "Dollar").performClick();
        awaitTexts(activity, "Cash", "-15 $");
        rowWith(activity.findViewById(R.id.recyclerView), "Cash").performClick();
        awaitTexts(activity, "Bread", "-12 $", "80%");

        // fields: add the average, drop the share
        clickMenu(activity, R.id.fields_menu_item);
        AlertDialog fields = latestDialog();
        // Position 1 turns the average on and position 2 turns the share off.
        pick(fields.getListView(), 1);
        pick(fields.getListView(), 2);
        fields.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<String> texts = awaitTexts(activity, "-5");
        assertFalse(texts.toString(), texts.contains("80%"));
    }

    @Test
    public void circleChartDrillsIntoASectorAndMonthlyBarsSplitByTheChosenLevel() throws Exception {
        spendToday();
        Activity activity = AppLauncher.openFromDrawer(R.string.circle);
        awaitTexts(activity, "Currency / Category", "Dollar", "-15 $");
        View chart = activity.findViewById(R.id.chartView);
        // the top of the ring is the first sector: the dollars
        tap(chart, chart.getWidth() / 2f + 3, chart.getWidth() * 0.22f);
        awaitTexts(activity, "/ Dollar ", "Total\n-15", "Bread", "-12 $", "80%");
        activity.onBackPressed();
        awaitTexts(activity, "Dollar", "-15 $");
        assertFalse(screen(activity).contains("/ Dollar "));

        activity = AppLauncher.openFromDrawer(R.string.monthly);
        Calendar now = Calendar.getInstance();
        String month = activity.getString(R.string.month_year,
                activity.getResources().getStringArray(R.array.monthnames)[now.get(Calendar.MONTH)],
                String.valueOf(now.get(Calendar.YEAR))).replace(" ", "\n");
        awaitTexts(activity, "Currency / Month / Category", "Dollar", month);
        ReportAdapter adapter = (ReportAdapter) ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter();
        // The title can change before the rows do, so wait until the adapter holds new data.
        int shown = adapter.getDataHash();
        clickMenu(activity, R.id.dimensions_menu_item);
        pick(latestDialog().getListView(), 3);
        for (int i = 0; i < 500 && adapter.getDataHash() == shown; i++) {
            idle();
            Thread.sleep(10);
        }
        awaitTexts(activity, "Currency / Month / Account");

        // a bar's segment opens the operations of its month and account
        View bars = rowWith(activity.findViewById(R.id.recyclerView), "Dollar");
        View bar = rowWith(bars.findViewById(R.id.monthlyRecyclerView), month).findViewById(R.id.barChart);
        // 2 px above the bottom is inside the bar's lowest segment.
        tap(bar, bar.getWidth() / 2f, bar.getHeight() - 2);
        List<String> texts = awaitTexts(activity, "Operations", "7 $", "5 $", "3 $");
        // Cash in dollars this month: all three of today's dollar operations, nothing in euros and
        // nothing older.
        assertFalse(texts.toString(), texts.contains("2 E") || texts.contains("50 $"));
    }

    @Test
    public void circleReportIsSavedAndPickedAsTheDashboardReport() throws Exception {
        spendToday();
        Activity activity = AppLauncher.openFromDrawer(R.string.circle);
        awaitTexts(activity, "Dollar");
        clickMenu(activity, R.id.save_menu_item);
        // An empty name is refused with a toast and nothing is stored.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.report_name_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(ReportColumns.contentUri, null));
        clickMenu(activity, R.id.save_menu_item);
        AlertDialog nameDialog = latestDialog();
        find(nameDialog.getWindow().getDecorView(), EditText.class).setText("Food share");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitTexts(activity, "Food share");
        // Type 1 is how the circle report is saved.
        assertEquals(1, count(ReportColumns.contentUri, "report.name='Food share' AND report.type=1"));

        ListView drawer = activity.findViewById(R.id.drawer);
        // Drawer item 0 opens the Dashboard.
        drawer.performItemClick(null, 0, 0);
        awaitTexts(activity, "This month · Categories");
        clickMenu(activity, R.id.dimension_menu_item);
        // Entry 5 opens the saved reports, then the first of them is taken; the choice is kept as
        // dashboardDimension 5.
        pick(latestDialog().getListView(), 5);
        pickWhenLoaded(ShadowDialog.getLatestDialog(), 0);
        awaitTexts(activity, "Dashboard", "Food share", "Dollar", "-15 $");
        assertEquals(5, prefs.getInt("dashboardDimension", 0));
    }

    @Test
    public void exportWritesTheOperationsToACsvFileThenOpensOrSharesIt() throws Exception {
        spendToday();
        Activity activity = AppLauncher.openFromDrawer(R.string.export_to_excel);
        awaitTexts(activity, "Export to Excel", "Period: All time");
        activity.findViewById(R.id.fab_export).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only write access to external storage is asked for.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        AlertDialog actions = awaitDialog(null, "Share");
        assertTrue(screen(activity).toString(), screen(activity).stream().anyMatch(t -> t.startsWith("Report saved to Report-")));

        // a viewer of CSV files is installed
        ComponentName viewer = new ComponentName("com.example.sheets", "com.example.sheets.View");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/csv");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        // Drop the intents started so far, so the next one is the viewer's.
        shadowOf(activity).clearNextStartedActivities();
        pick(actions.getListView(), 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/csv", open.getType());
        String csv;
        try (InputStream in = resolver.openInputStream(open.getData())) {
            // "\\A" as delimiter reads the whole stream as one token.
            csv = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        String[] lines = csv.split("\n");
        assertEquals("Date,Type,Account,Category group,Category,Currency,Sum,Count,Total,Comment,", lines[0]);
        // The header and all 5 operations, since the period is all time.
        assertEquals(6, lines.length);
        // Every field is followed by the separator, the last one too; text fields are quoted.
        assertTrue(lines[1], lines[1].endsWith(",\"Expense\",\"Euros\",\"Food\",\"Milk\",\"E\",-2,1,-2,\"\","));

        activity.findViewById(R.id.fab_export).performClick();
        // A second export shows a new actions dialog, so the earlier one must not match.
        pick(awaitDialog(actions, "Share").getListView(), 1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/csv", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through the app's FileProvider, with the same content as the viewed
        // one.
        assertEquals("com.brarano.finmonitor.fileprovider", stream.getAuthority());
        try (InputStream in = resolver.openInputStream(stream)) {
            assertEquals(csv, new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    @Test
    public void reportSumsEachCurrencyApartFromConfirmedIncomesAndExpensesOnly() throws Exception {
        operation(0, "cash", null, "bread", 5, daysFromNow(0));
        operation(0, "cash", null, "bread", 7, daysFromNow(0));
        operation(1, null, "cash", "salary", 20, daysFromNow(0));
        operation(0, "cash", null, "milk", 100, daysFromNow(0), "confirmed", false);
        operation(2, "cash", "euro", null, 10, daysFromNow(0), "currencyRate", 0.9);
        operation(0, "euro", null, "milk", 2, daysFromNow(0));
        Activity activity = AppLauncher.openFromDrawer(R.string.linear);
        List<String> texts = awaitTexts(activity, "Dollar", "8 $", "Salary", "20 $", "62.5%", "Bread", "-12 $", "37.5%",
                "Euro", "-2 E", "Milk");
        assertEquals(texts.toString(), 1, texts.stream().filter("Milk"::equals).count());
        assertFalse(texts.toString(), texts.contains("-100 $") || texts.contains("-10 $") || texts.contains("9 E"));
    }

    @Test
    public void dashboardPeriodsTakeTheOperationsWithinTheirBoundsOnly() throws Exception {
        Calendar monthStart = daysFromNow(0);
        monthStart.set(Calendar.DAY_OF_MONTH, 1);
        Calendar weekStart = daysFromNow(0);
        // Back to the first day of the week as the locale counts it.
        while (weekStart.get(Calendar.DAY_OF_WEEK) != weekStart.getFirstDayOfWeek()) {
            weekStart.add(Calendar.DATE, -1);
        }
        Calendar[] starts = {monthStart, weekStart, daysFromNow(0)};
        int[] lengthFields = {Calendar.MONTH, Calendar.WEEK_OF_YEAR, Calendar.DATE};
        List<Calendar> times = new ArrayList<>();
        for (int p = 0; p < 3; p++) {
            Calendar start = starts[p];
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            Calendar next = (Calendar) start.clone();
            next.add(lengthFields[p], 1);
            for (Calendar time : new Calendar[]{(Calendar) start.clone(), (Calendar) start.clone(), (Calendar) next.clone(), next}) {
                times.add(time);
            }
            // The second and third times become start - 1s and end - 1s. Each period thus has two
            // times inside (start, end - 1s) and two outside (start - 1s, end).
            times.get(times.size() - 3).add(Calendar.SECOND, -1);
            times.get(times.size() - 2).add(Calendar.SECOND, -1);
        }
        // each boundary (start - 1s, start, end, end + 1s of each period) has its own power of two
        for (int i = 0; i < times.size(); i++) {
            // Distinct powers of two (at most 2^11 for 12 times), so the total shows exactly which
            // times were counted.
            operation(0, "cash", null, "bread", 1 << i, times.get(i));
        }

        Activity activity = AppLauncher.start();
        for (int p = 0; p < 3; p++) {
            if (p > 0) {
                clickMenu(activity, R.id.period_menu_item);
                // Positions 0, 1 and 2: month, week, day.
                pick(latestDialog().getListView(), p);
            }
            Calendar next = (Calendar) starts[p].clone();
            next.add(lengthFields[p], 1);
            int expected = 0;
            for (int i = 0; i < times.size(); i++) {
                // The start counts, the end does not.
                if (!times.get(i).before(starts[p]) && times.get(i).before(next)) {
                    expected += 1 << i;
                }
            }
            String period = activity.getResources().getStringArray(R.array.dashboard_periods)[p];
            awaitTexts(activity, period + " · Categories", "Total\n" + EntityUtils.formatAmount(-expected));
        }
    }

    @Test
    public void csvRowsOfExpensesAndIncomesOrOfTransfersWithTheChosenSeparator() throws Exception {
        Calendar date = Calendar.getInstance();
        // A fixed date, so the date field of the export is known.
        date.set(2024, Calendar.MARCH, 5, 14, 30, 0);
        operation(0, "cash", null, "bread", 2.5, date, "curdirCount", 2d, "comment", "lunch");
        operation(1, null, "cash", "salary", 1000.5, date);
        operation(2, "cash", "euro", null, 10, date, "currencyRate", 0.9);
        // An operation with a taskId must not appear in the export.
        operation(0, "cash", null, "bread", 99, date, "taskId", "planned");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = AppLauncher.openFromDrawer(R.string.export_to_excel);
        Spinner type = activity.findViewById(R.id.sp_report_type);
        Spinner separator = activity.findViewById(R.id.sp_separator);

        // Separator 1 uses ';' with decimal commas and writes windows-1251. The expense total is
        // -2.5 × 2 = -5.
        separator.setSelection(1);
        assertEquals(Arrays.asList(
                "Date;Type;Account;Category group;Category;Currency;Sum;Count;Total;Comment;",
                "05.03.24 14:30;\"Income\";\"Cash\";\"Food\";\"Salary\";\"$\";1000,5;1;1000,5;\"\";",
                "05.03.24 14:30;\"Expense\";\"Cash\";\"Food\";\"Bread\";\"$\";-2,5;2;-5;\"lunch\";"),
                export(activity, "windows-1251"));

        // Report type 1 exports transfers; Sum 2 = 10 × 0.9 = 9.
        type.setSelection(1);
        separator.setSelection(0);
        idle();
        assertEquals(Arrays.asList(
                "Date,Type,From account,To account,Currency 1,Currency 2,Sum 1,Sum 2,Rate,Comment,",
                "05.03.24 14:30,\"Transfer\",\"Cash\",\"Euros\",\"$\",\"E\",10,9,0.9,\"\","),
                export(activity, "UTF-8"));
    }

    /** Taps Export and reads the lines of the file the app names. */
    private static List<String> export(Activity activity, String charset) throws Exception {
        idle();
        Dialog previous = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.fab_export).performClick();
        // Dismissed, so the next export's dialog can be told apart.
        awaitDialog(previous, "Share").dismiss();
        // The newest "saved" message names the file just written.
        String saved = screen(activity).stream().filter(t -> t.startsWith("Report saved to ")).reduce((a, b) -> b).get();
        java.io.File file = new java.io.File(android.os.Environment.getExternalStorageDirectory(),
                "Finmonitor/reports/" + saved.substring("Report saved to ".length()));
        return java.nio.file.Files.readAllLines(file.toPath(), java.nio.charset.Charset.forName(charset));
    }
}
