package com.brarano.finmonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toolbar;

import com.brarano.finmonitor.activity.MainActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.AccountColumns;
import unnamed.CategoryColumns;
import unnamed.CategoryGroupColumns;
import unnamed.CurrencyColumns;
import unnamed.OperationContract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The categories and groups screens, opened from the drawer, and the quick-setup categories step. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void setUp() {
        // commit returns after the write, so the values are in place before the first activity
        // starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("animation", false).putBoolean("newOpTutorial", true).commit();
    }

    @Test
    public void groupListShowsCategoriesInGroupSections() throws Exception {
        insertGroup("food", "Food");
        insertGroup("home", "Home");
        // groupId holds the group's remoteId, not its row id.
        resolver.insert(CategoryColumns.CONTENT_URI, ProviderTest.values("remoteId", "tea", "name", "Tea",
                "groupId", "food", "color", 1, "icon", 1005));
        resolver.insert(CategoryColumns.CONTENT_URI, ProviderTest.values("remoteId", "rent", "name", "Rent",
                "groupId", "home", "color", 2, "icon", 1004));

        // rows in the order of their groups, under a section header per group
        Activity activity = AppLauncher.openFromDrawer(R.string.categories);
        await("categories listed", () -> texts(activity).containsAll(Arrays.asList("Tea", "Rent")));
        List<String> rows = texts(activity);
        // Tea comes first because its group, Food, comes first; await above guarantees both
        // indexes exist.
        assertTrue(rows.toString(), rows.indexOf("Tea") < rows.indexOf("Rent"));
        // Group names are not views in the list, so they are read from what the list draws.
        assertTrue(drawnTexts(activity.findViewById(R.id.recycler_view)).containsAll(Arrays.asList("Food", "Home")));

        clickMenu(activity, R.id.groups_menu_item);
        await("groups listed", () -> texts(activity).containsAll(Arrays.asList("Food", "Home")));
        assertFalse(texts(activity).contains("Tea"));
    }

    @Test
    public void groupIsAddedEditedAndDeleted() throws Exception {
        Activity activity = AppLauncher.openFromDrawer(R.string.categories);
        clickMenu(activity, R.id.groups_menu_item);

        click(activity.findViewById(R.id.btn_floatingButton));
        ((EditText) activity.findViewById(R.id.et_name)).setText("Travel");
        click(activity.findViewById(R.id.btn_save));
        // The database is checked first, then the screen, since listed() also needs the editor
        // closed.
        await("group saved", () -> column(CategoryGroupColumns.CONTENT_URI, "name", null).contains("Travel"));
        await("group listed", () -> AppLauncher.listed(activity, "Travel"));

        tap(activity, "Travel");
        EditText name = activity.findViewById(R.id.et_name);
        // The editor fills its fields asynchronously; writing before then could be overwritten.
        await("group loaded", () -> "Travel".equals(name.getText().toString()));
        name.setText("Trips");
        click(activity.findViewById(R.id.btn_save));
        // Exactly one name means the row was renamed, not added.
        await("group renamed", () -> column(CategoryGroupColumns.CONTENT_URI, "name", null).equals(Arrays.asList("Trips")));
        await("rename listed", () -> AppLauncher.listed(activity, "Trips"));

        // The row is looked up again after the swipe rather than kept.
        swipe(row(activity, "Trips"));
        click(row(activity, "Trips").findViewById(R.id.btn_delete));
        // A warning title means the delete is allowed; an error title means it is refused, as
        // below.
        confirm(R.string.warning);
        await("group deleted", () -> column(CategoryGroupColumns.CONTENT_URI, "name", null).isEmpty());
        await("delete listed", () -> !texts(activity).contains("Trips"));
    }

    @Test
    public void categoryIsAddedEditedArchivedAndDeleted() throws Exception {
        insertGroup("food", "Food");
        Activity activity = AppLauncher.openFromDrawer(R.string.categories);

        click(activity.findViewById(R.id.btn_floatingButton));
        ((EditText) activity.findViewById(R.id.et_name)).setText("Bonus");
        // a new group, added from the category's screen, is the one chosen
        click(activity.findViewById(R.id.btn_add_group));
        ((EditText) activity.findViewById(R.id.et_name)).setText("Home");
        // Here et_name is the new group's field; the next awaits check that the category kept
        // "Bonus".
        click(activity.findViewById(R.id.btn_save));
        // Two groups: Food plus the new Home.
        await("group added", () -> ((Spinner) activity.findViewById(R.id.sp_group)).getCount() == 2);
        await("name kept", () -> texts(activity).containsAll(Arrays.asList("Bonus", "Home")));
        // The second entry of category_types is saved as type 1.
        select(activity.findViewById(R.id.sp_type), activity.getResources().getStringArray(R.array.category_types)[1]);
        click(activity.findViewById(R.id.cb_use_as_default));
        click(activity.findViewById(R.id.tw_color));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.iv_teal));
        addSmsId(activity, "BONUS PAY");
        click(activity.findViewById(R.id.btn_save));
        await("category saved", () -> column(CategoryColumns.CONTENT_URI, "name", null).contains("Bonus"));
        ContentValues saved = category("Bonus");
        assertEquals(column(CategoryGroupColumns.CONTENT_URI, "remoteId", "name='Home'"),
                Arrays.asList(saved.getAsString("groupId")));
        assertEquals(1, (int) saved.getAsInteger("type"));
        assertEquals(1, (int) saved.getAsInteger("useDefault"));
        assertEquals(0, (int) saved.getAsInteger("archive"));
        // The colour is stored as the resolved colour int, not the resource id.
        assertEquals(ContextCompat.getColor(activity, R.color.teal), (int) saved.getAsInteger("color"));
        // SMS ids are stored as a JSON array string.
        assertEquals("[\"BONUS PAY\"]", saved.getAsString("smsIds"));
        await("category listed", () -> AppLauncher.listed(activity, "Bonus"));

        tap(activity, "Bonus");
        EditText name = activity.findViewById(R.id.et_name);
        await("category loaded", () -> "Bonus".equals(name.getText().toString()));
        assertTrue(texts(activity).contains("BONUS PAY"));
        assertTrue(((CheckBox) activity.findViewById(R.id.cb_use_as_default)).isChecked());
        click(activity.findViewById(R.id.iv_headline_logo));
        GridView icons = findGrid(ShadowDialog.getLatestDialog());
        // The fourth icon; its adapter item id is what gets saved as "icon".
        long iconId = icons.getAdapter().getItemId(3);
        icons.performItemClick(icons.getAdapter().getView(3, null, icons), 3, iconId);
        shadowOf(Looper.getMainLooper()).idle();
        name.setText("Bonuses");
        click(activity.findViewById(R.id.cb_archive));
        click(activity.findViewById(R.id.btn_save));
        await("category edited", () -> column(CategoryColumns.CONTENT_URI, "name", null).contains("Bonuses"));
        ContentValues edited = category("Bonuses");
        assertEquals(iconId, (long) edited.getAsLong("icon"));
        assertEquals(1, (int) edited.getAsInteger("archive"));
        // Although the box was ticked when loaded, an archived category is saved with useDefault
        // 0.
        assertEquals(0, (int) edited.getAsInteger("useDefault"));
        await("archive shown", () -> texts(activity).containsAll(Arrays.asList("Bonuses", activity.getString(R.string.archived))));

        swipe(row(activity, "Bonuses"));
        click(row(activity, "Bonuses").findViewById(R.id.btn_delete));
        confirm(R.string.warning);
        await("category deleted", () -> column(CategoryColumns.CONTENT_URI, "name", null).isEmpty());
        await("delete listed", () -> !texts(activity).contains("Bonuses"));
    }

    @Test
    public void quickSetupCreatesTheTickedCategoriesAndGroups() throws Exception {
        // Without the opened flag, a fresh start lands in quick setup.
        Activity activity = AppLauncher.start();
        await("currencies step", () -> activity.findViewById(R.id.cb_usd) != null);
        click(activity.findViewById(R.id.cb_usd));
        await("currency step done", () -> activity.findViewById(R.id.btn_next).isEnabled());
        click(activity.findViewById(R.id.btn_next));
        await("accounts step", () -> activity.findViewById(R.id.cb_cash) != null);
        click(activity.findViewById(R.id.cb_cash));
        await("account step done", () -> activity.findViewById(R.id.btn_next).isEnabled());
        click(activity.findViewById(R.id.btn_next));
        await("categories step", () -> activity.findViewById(R.id.cb_grocery) != null);
        // Next stays disabled until a category is ticked.
        assertFalse(activity.findViewById(R.id.btn_next).isEnabled());

        click(activity.findViewById(R.id.cb_grocery));
        click(activity.findViewById(R.id.cb_dinner));
        click(activity.findViewById(R.id.cb_salary));
        String grocery = activity.getString(R.string.grocery), dinner = activity.getString(R.string.dinner);
        String salary = activity.getString(R.string.salary);
        // Ticking creates the rows at once, before Next is pressed.
        await("categories created", () -> column(CategoryColumns.CONTENT_URI, "name", null).size() == 3);
        // Three categories give two groups, each created once.
        assertEquals(new HashSet<>(Arrays.asList(activity.getString(R.string.food), activity.getString(R.string.job))),
                new HashSet<>(column(CategoryGroupColumns.CONTENT_URI, "name", null)));
        assertEquals(Arrays.asList(salary), column(CategoryColumns.INCOME_URI, "name", null));
        assertEquals(column(CategoryGroupColumns.CONTENT_URI, "remoteId", "name='" + activity.getString(R.string.food) + "'"),
                column(CategoryColumns.CONTENT_URI, "groupId", "category.name='" + grocery + "'"));
        await("categories listed", () -> texts(activity).containsAll(Arrays.asList(grocery, dinner, salary)));

        click(activity.findViewById(R.id.cb_dinner));
        // Unticking removes the row at once, and Next stays enabled with two left.
        await("unticked removed", () -> !column(CategoryColumns.CONTENT_URI, "name", null).contains(dinner)
                && activity.findViewById(R.id.btn_next).isEnabled());
        click(activity.findViewById(R.id.btn_next));
        // Finishing the setup closes this activity and starts the main screen.
        assertTrue(activity.isFinishing());
        Activity main = AppLauncher.follow(shadowOf(activity).getNextStartedActivity());
        assertTrue(main instanceof MainActivity);
        assertEquals(main.getString(R.string.dashboard),
                ((Toolbar) main.findViewById(R.id.toolBar)).getTitle().toString());
    }

    @Test
    public void deleteIsRefusedWhileGroupOrCategoryIsUsed() throws Exception {
        insertGroup("food", "Food");
        resolver.insert(CategoryColumns.CONTENT_URI, ProviderTest.values("remoteId", "bread", "name", "Bread",
                "groupId", "food", "color", 1, "icon", 1005));
        resolver.insert(CurrencyColumns.CONTENT_URI, ProviderTest.values("remoteId", "USD", "code", "USD",
                "name", "Dollar", "symbol", "$", "color", 1));
        resolver.insert(AccountColumns.CONTENT_URI, ProviderTest.values("remoteId", "cash", "name", "Cash",
                "balance", 10d, "currencyId", "USD", "color", 2));
        // The operation uses both the account and the category; its Uri is kept so it can be
        // deleted later.
        Uri operation = resolver.insert(OperationContract.baseUri, ProviderTest.values("type", 0,
                "date", "2024-01-01 10:00:00", "fromAccountId", "cash", "categoryId", "bread", "sum", 5d,
                "curdirCount", 1d, "confirmed", true));

        Activity activity = AppLauncher.openFromDrawer(R.string.categories);
        await("category listed", () -> texts(activity).contains("Bread"));
        tap(activity, "Bread");
        await("category loaded", () -> "Bread".equals(((EditText) activity.findViewById(R.id.et_name)).getText().toString()));
        clickMenu(activity, R.id.menu_delete);
        // An error title means the delete was refused, and the row stays.
        confirm(R.string.error);
        assertEquals(Arrays.asList("Bread"), column(CategoryColumns.CONTENT_URI, "name", null));

        // Goes back from the editor to the categories list.
        activity.onBackPressed();
        clickMenu(activity, R.id.groups_menu_item);
        await("group listed", () -> texts(activity).contains("Food"));
        swipe(row(activity, "Food"));
        click(row(activity, "Food").findViewById(R.id.btn_delete));
        confirm(R.string.error);
        assertEquals(Arrays.asList("Food"), column(CategoryGroupColumns.CONTENT_URI, "name", null));

        // once no operation uses the category, it can go, and then its group
        resolver.delete(operation, null, null);
        // Goes back from the groups list to the categories list.
        activity.onBackPressed();
        await("category listed", () -> texts(activity).contains("Bread"));
        swipe(row(activity, "Bread"));
        click(row(activity, "Bread").findViewById(R.id.btn_delete));
        confirm(R.string.warning);
        await("category deleted", () -> column(CategoryColumns.CONTENT_URI, "name", null).isEmpty());
        clickMenu(activity, R.id.groups_menu_item);
        await("group listed", () -> texts(activity).contains("Food"));
        swipe(row(activity, "Food"));
        click(row(activity, "Food").findViewById(R.id.btn_delete));
        confirm(R.string.warning);
        await("group deleted", () -> column(CategoryGroupColumns.CONTENT_URI, "name", null).isEmpty());
    }

    @Test
    public void smsIdChipsAreSavedWithoutRepeatsAndOneDefaultPerType() throws Exception {
        insertGroup("car", "Car");
        resolver.insert(CategoryColumns.CONTENT_URI, ProviderTest.values("remoteId", "other", "name", "Other",
                "groupId", "car", "color", 1, "icon", 1005, "useDefault", 1, "type", 0));

        Activity activity = AppLauncher.openFromDrawer(R.string.categories);
        await("category listed", () -> texts(activity).contains("Other"));
        click(activity.findViewById(R.id.btn_floatingButton));
        ((EditText) activity.findViewById(R.id.et_name)).setText("Fuel");
        await("groups offered", () -> ((Spinner) activity.findViewById(R.id.sp_group)).getCount() == 1);
        // Ticking default on Fuel, also type 0, must clear Other's flag (checked below).
        click(activity.findViewById(R.id.cb_use_as_default));
        addSmsId(activity, "SHELL");
        addSmsId(activity, "BP");
        // The repeated SHELL must not add a second chip; two ids are saved.
        addSmsId(activity, "SHELL");
        // Tapping a chip opens its edit dialog prefilled with the id.
        tap(activity, "BP");
        EditText edit = ShadowDialog.getLatestDialog().findViewById(R.id.et_sms_id);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("BP", edit.getText().toString());
        edit.setText("Esso Station");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(activity).containsAll(Arrays.asList("SHELL", "Esso Station")));
        assertFalse(texts(activity).contains("BP"));
        click(activity.findViewById(R.id.btn_save));

        await("category saved", () -> column(CategoryColumns.CONTENT_URI, "name", null).contains("Fuel"));
        JSONArray ids = new JSONArray(category("Fuel").getAsString("smsIds"));
        assertEquals(2, ids.length());
        assertEquals(new HashSet<>(Arrays.asList("SHELL", "Esso Station")),
                new HashSet<>(Arrays.asList(ids.getString(0), ids.getString(1))));
        assertEquals(0, (int) category("Other").getAsInteger("useDefault"));

        // an empty name is refused
        click(activity.findViewById(R.id.btn_floatingButton));
        click(activity.findViewById(R.id.btn_save));
        assertNotNull(((EditText) activity.findViewById(R.id.et_name)).getError());
        // The count is still 2 (Other and Fuel), so nothing was saved.
        assertEquals(2, column(CategoryColumns.CONTENT_URI, "name", null).size());
    }

    // --- helpers

    private void insertGroup(String remoteId, String name) {
        resolver.insert(CategoryGroupColumns.CONTENT_URI, ProviderTest.values("remoteId", remoteId, "name", name,
                "color", 3));
    }

    private ContentValues category(String name) {
        try (Cursor cursor = resolver.query(CategoryColumns.CONTENT_URI, null, "category.name=?",
                new String[]{name}, null)) {
            // Fails with the name when no such category exists.
            assertTrue(name, cursor.moveToFirst());
            ContentValues values = new ContentValues();
            android.database.DatabaseUtils.cursorRowToContentValues(cursor, values);
            return values;
        }
    }

    private List<String> column(Uri uri, String column, String selection) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = resolver.query(uri, null, selection, null, null)) {
            while (cursor.moveToNext()) {
                // The column must be in the result, or getColumnIndex gives -1 and getString
                // fails.
                values.add(cursor.getString(cursor.getColumnIndex(column)));
            }
        }
        return values;
    }

    /** Lets the main looper and the request threads run until the condition holds. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // 1500 rounds of 10 ms looper time plus a 10 ms sleep: about 15 s or more before failing.
        // Unlike AppLauncher.idle, the condition is checked after each round.
        for (int i = 0; i < 1500; i++) {
            // idleFor advances the clock, so posts delayed up to 10 ms also run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static List<String> texts(Activity activity) {
        return AppLauncher.visibleTexts(activity.getWindow().getDecorView());
    }

    static void click(View view) {
        // A hidden or disabled view fails here, since performClick on it would do nothing
        // silently.
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds an SMS id through the "add SMS id" dialog. */
    static void addSmsId(Activity activity, String id) {
        click(activity.findViewById(R.id.tv_sms_id_create));
        // The latest dialog is the one just opened by the click.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_sms_id)).setText(id);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks the title of the dialog on top and presses its positive button. */
    static void confirm(int titleRes) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(titleRes),
                shadowOf(dialog).getTitle().toString());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void select(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Each item is rendered to read its text, then selected by index.
            View item = spinner.getAdapter().getView(i, null, spinner);
            if (AppLauncher.visibleTexts(item).contains(text)) {
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    static GridView findGrid(Dialog dialog) {
        View content = dialog.getWindow().getDecorView();
        // Takes the first GridView in depth-first order; null if there is none.
        return (GridView) findInstance(content, GridView.class);
    }

    static View findInstance(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findInstance(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the text: the click goes to the nearest view around it that takes clicks. */
    static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        // Climbs to the nearest view with a click listener; the text view itself is used if it has
        // one.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        click(view);
    }

    static View find(View view, String text) {
        // Only shown views match, and the first in depth-first order wins.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list row showing the text. */
    static View row(Activity activity, String text) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Only attached children, the laid-out rows, are searched; rows scrolled off are not
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppLauncher.visibleTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Drags the row to the left, uncovering its action menu. */
    static void swipe(View row) {
        long t = SystemClock.uptimeMillis();
        // Starts 10 px inside the right edge, at mid height.
        float y = row.getHeight() / 2f, x = row.getWidth() - 10;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 60 px over 100 ms; the last is 600 px left of the start.
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 60, y, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x - 600, y, 0));
        // 300 ms lets the row settle with its menu uncovered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Picks an item of the toolbar of the open screen. */
    static void clickMenu(Activity activity, int id) {
        // Lets a screen just opened finish its pending work before the menu is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Searched inside the container, so the open screen's toolbar is used.
        Toolbar toolbar = activity.findViewById(R.id.container).findViewById(R.id.toolBar);
        // performIdentifierAction is false when no item handled the id.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts drawn when the view is drawn, in drawing order (section headers included). */
    static List<String> drawnTexts(View view) {
        List<String> texts = new ArrayList<>();
        // createBitmap rejects zero sizes, which an unlaid view has.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888)) {
            // None of the overrides call super: each variant records its text and draws nothing.
            @Override
            public void drawText(String text, int start, int end, float x, float y, Paint paint) {
                texts.add(text.substring(start, end));
            }

            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                texts.add(text.subSequence(start, end).toString());
            }

            @Override
            public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
                texts.add(new String(text, index, count));
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }

            @Override
            public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x,
                                    float y, boolean isRtl, Paint paint) {
                texts.add(new String(text, index, count));
            }

            @Override
            public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x,
                                    float y, boolean isRtl, Paint paint) {
                texts.add(text.subSequence(start, end).toString());
            }
        };
        // Drawing the whole view also runs what the list draws over its rows, such as section
        // headers.
        view.draw(canvas);
        return texts;
    }
}
