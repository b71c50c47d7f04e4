package com.brarano.finmonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.AccountColumns;
import unnamed.AppPreferences;
import unnamed.CurrencyColumns;
import unnamed.EntityUtils;
import unnamed.OperationContract;
import unnamed.RateColumns;
import unnamed.StickyHeaderAdapter;

import static com.brarano.finmonitor.ProviderTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The accounts, currencies and exchange-rates screens, the calculator and the first-run quick setup. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AccountsTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Each remoteId equals the code, so accounts refer to these currencies by currencyId "USD" or
     * "EUR".
     */
    private void insertCurrencies() {
        resolver.insert(CurrencyColumns.CONTENT_URI, values("remoteId", "USD", "code", "USD", "name", "Dollar",
                "symbol", "$", "color", 1));
        resolver.insert(CurrencyColumns.CONTENT_URI, values("remoteId", "EUR", "code", "EUR", "name", "Euro",
                "symbol", "€", "color", 1));
    }

    /**
     * By default the account is visible, counted in the total and not the default account. Pairs
     * in more override these through putAll, e.g. "includeInTotal", 0.
     */
    private Uri insertAccount(String name, String currency, double balance, Object... more) {
        ContentValues values = values("remoteId", name, "name", name, "balance", balance, "currencyId", currency,
                "color", 2, "includeInTotal", 1, "visible", 1, "useDefault", 0);
        values.putAll(values(more));
        return resolver.insert(AccountColumns.CONTENT_URI, values);
    }

    /**
     * Returns the first matching row, or null when none matches. The cursor is closed either way.
     */
    private ContentValues row(Uri uri, String selection, String... args) {
        try (Cursor cursor = resolver.query(uri, null, selection, args, null)) {
            if (!cursor.moveToFirst()) return null;
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            return values;
        }
    }

    private ContentValues account(String name) {
        return row(AccountColumns.CONTENT_URI, "account.name=?", name);
    }

    /** Lets the main looper and the background requests run until the condition holds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 500 rounds of 10 ms, about 5 s. The sleep lets work on the pool threads
        // progress, and one last idle delivers its results before the check.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> texts(Activity activity) {
        return AppLauncher.visibleTexts(activity.getWindow().getDecorView());
    }

    static View findText(View view, String text) {
        // Hidden views and everything under them are skipped, so only text a user could see is
        // matched.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the text: the first view holding it, or around it, that reacts to a click. */
    static void tap(View root, String text) {
        View view = findText(root, text);
        assertNotNull("no " + text + " on screen", view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** Picks an item of the menu on the screen's toolbar. */
    static void clickMenu(Activity activity, int itemId) {
        idle();
        // Uses the first shown Toolbar under the window.
        Toolbar toolbar = find(activity.getWindow().getDecorView(), Toolbar.class);
        assertNotNull(toolbar.getMenu().findItem(itemId));
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** The first shown view of the class under the root. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types an expression on the open calculator's keys and returns the calculator window. */
    static View typeOnCalculator(String... keys) {
        View calculator = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (String key : keys) {
            // The search stays inside the key grid; otherwise the display's "0" could be matched
            // instead of the 0 key.
            tap(calculator.findViewById(R.id.grdButtons), key);
        }
        return calculator;
    }

    /** Drags the list row holding the text to the left and taps the delete button it uncovers. */
    static void swipeAndDelete(View root, String text) {
        View view = findText(root, text);
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        long time = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // Starts 10 px from the right edge and moves left in 40 px steps down to x 0, which is a
        // swipe across the whole row.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, view.getWidth() - 10, y, 0));
        for (int x = view.getWidth() - 10; x > 0; x -= 40) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 0, y, 0));
        idle();
        View delete = view.findViewById(R.id.btn_delete);
        assertTrue(delete.isShown());
        delete.performClick();
        idle();
    }

    static List<String> headerTotals(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        @SuppressWarnings("unchecked")
        StickyHeaderAdapter<RecyclerView.ViewHolder> adapter = (StickyHeaderAdapter<RecyclerView.ViewHolder>) list.getAdapter();
        List<String> totals = new ArrayList<>();
        String last = null;
        // Adds one header per run of items with the same title. A header is built only when the
        // title differs from the previous item's, so items of one currency must be adjacent.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            String title = adapter.getHeaderTitle(i);
            if (!title.equals(last)) {
                RecyclerView.ViewHolder header = adapter.onCreateHeaderViewHolder(list, title);
                adapter.onBindHeaderViewHolder(header, i);
                totals.add(((TextView) header.itemView.findViewById(R.id.tw_total_value)).getText().toString());
                last = title;
            }
        }
        return totals;
    }

    @Test
    public void accountListGroupsByCurrencyWithTotalsAndShowsHiddenOnRequest() throws Exception {
        insertCurrencies();
        insertAccount("Cash", "USD", 10);
        insertAccount("Card", "USD", 32);
        insertAccount("Savings", "USD", 100, "includeInTotal", 0);
        insertAccount("Euros", "EUR", 5);
        insertAccount("Old", "USD", 7, "visible", 0);
        Activity activity = AppLauncher.openFromDrawer(R.string.accounts);
        idleUntil(() -> texts(activity).contains("Cash"));

        List<String> texts = texts(activity);
        // Amounts are shown as the number, a space and the symbol.
        assertTrue(texts.toString(), texts.containsAll(List.of("Euros", "5 €", "Card", "32 $", "Savings", "100 $")));
        assertFalse(texts.contains("Old"));
        // one header a currency, its total leaving out the accounts not included in the total
        assertEquals(List.of("5 €", "42 $"), headerTotals(activity));

        // The menu item toggles: the first tap shows hidden accounts and the second hides them
        // again.
        clickMenu(activity, R.id.show_hidden);
        idleUntil(() -> texts(activity).contains("Old"));
        clickMenu(activity, R.id.show_hidden);
        idleUntil(() -> !texts(activity).contains("Old"));
    }

    @Test
    public void addAccountWithTheCalculatorAndEveryField() throws Exception {
        insertCurrencies();
        // Cash starts as the default account so that the handover to the new one can be checked.
        insertAccount("Cash", "USD", 10, "useDefault", 1);
        Activity activity = AppLauncher.openFromDrawer(R.string.accounts);
        idleUntil(() -> texts(activity).contains("Cash"));

        activity.findViewById(R.id.btn_floatingButton).performClick();
        idleUntil(() -> texts(activity).contains(activity.getString(R.string.create_account)));
        ((EditText) activity.findViewById(R.id.et_name)).setText("Wallet");
        ((EditText) activity.findViewById(R.id.et_sms_id)).setText("*1234");
        activity.findViewById(R.id.et_initial_balance).performClick();
        idle();
        // Evaluated in the order typed: (12 + 30) × 2 = 84, not 12 + 30 × 2 = 72.
        View calculator = typeOnCalculator("1", "2", "+", "3", "0", "\u00D7", "2");
        calculator.findViewById(R.id.saveButton).performClick();
        idle();
        assertEquals("84", ((EditText) activity.findViewById(R.id.et_initial_balance)).getText().toString());

        Spinner currencies = activity.findViewById(R.id.sp_currency);
        // The spinner fills asynchronously, so the test waits for both currencies before
        // selecting.
        idleUntil(() -> currencies.getCount() == 2);
        for (int i = 0; i < currencies.getCount(); i++) {
            Cursor item = (Cursor) currencies.getItemAtPosition(i);
            // The selection is made by code, since the spinner's order is not fixed here.
            if ("USD".equals(item.getString(item.getColumnIndexOrThrow("code")))) currencies.setSelection(i);
        }
        ((Spinner) activity.findViewById(R.id.sp_type)).setSelection(4);
        ((CheckBox) activity.findViewById(R.id.cb_include_in_total)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.cb_use_as_default)).setChecked(true);
        activity.findViewById(R.id.tw_color).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_teal).performClick();
        idle();
        activity.findViewById(R.id.btn_save).performClick();
        idleUntil(() -> AppLauncher.listed(activity, "Wallet"));

        assertTrue(texts(activity).contains("84 $"));
        ContentValues wallet = account("Wallet");
        assertEquals("*1234", wallet.getAsString("smsId"));
        assertEquals(84, wallet.getAsDouble("balance"), 0);
        assertEquals("USD", wallet.getAsString("currencyId"));
        assertEquals(4, (int) wallet.getAsInteger("type"));
        assertEquals(0, (int) wallet.getAsInteger("includeInTotal"));
        assertEquals(1, (int) wallet.getAsInteger("visible"));
        assertEquals(ContextCompat.getColor(activity, R.color.teal), (int) wallet.getAsInteger("color"));
        // one default account: the old one gives way
        assertEquals(1, (int) wallet.getAsInteger("useDefault"));
        assertEquals(0, (int) account("Cash").getAsInteger("useDefault"));
    }

    @Test
    public void editAccountLoadsItAndSavesTheChanges() throws Exception {
        insertCurrencies();
        insertAccount("Cash", "USD", 10, "smsId", "*99");
        insertAccount("Card", "USD", 1);
        Activity activity = AppLauncher.openFromDrawer(R.string.accounts);
        idleUntil(() -> texts(activity).contains("Cash"));

        tap(activity.getWindow().getDecorView(), "Cash");
        EditText name = activity.findViewById(R.id.et_name);
        // Waits until the editor has loaded both the account and its currency.
        idleUntil(() -> name != null && "Cash".equals(name.getText().toString()) && texts(activity).contains("USD"));
        assertEquals("*99", ((EditText) activity.findViewById(R.id.et_sms_id)).getText().toString());
        assertEquals("10", ((EditText) activity.findViewById(R.id.et_initial_balance)).getText().toString());
        assertTrue(texts(activity).contains("USD"));

        name.setText("Purse");
        ((CheckBox) activity.findViewById(R.id.cb_visible)).setChecked(false);
        activity.findViewById(R.id.btn_save).performClick();
        idleUntil(() -> account("Purse") != null);
        assertEquals(0, (int) account("Purse").getAsInteger("visible"));
        // Renaming and hiding the account leave its balance unchanged.
        assertEquals(10, account("Purse").getAsDouble("balance"), 0);
        // back on the list, which leaves the now hidden account out
        idleUntil(() -> texts(activity).contains("Card") && !texts(activity).contains("Cash"));
        assertFalse(texts(activity).contains("Purse"));
    }

    @Test
    public void deleteAccountIsRefusedWhileOperationsUseIt() throws Exception {
        insertCurrencies();
        insertAccount("Cash", "USD", 10);
        insertAccount("Spare", "USD", 0);
        // This transfer from Cash to Cash is what makes deleting Cash fail.
        resolver.insert(OperationContract.baseUri, values("type", 2, "date", EntityUtils.formatTimestamp(new Date()),
                "fromAccountId", "Cash", "toAccountId", "Cash", "sum", 1d, "curdirCount", 1d, "confirmed", true));
        Activity activity = AppLauncher.openFromDrawer(R.string.accounts);
        idleUntil(() -> texts(activity).contains("Cash"));

        swipeAndDelete(activity.getWindow().getDecorView(), "Cash");
        // The refusal is shown as a dialog with constraint_error instead of the delete
        // confirmation.
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.constraint_error), shadowOf(refusal).getMessage().toString());
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(account("Cash"));

        // Spare is used by no operation, so it gets the normal confirmation.
        swipeAndDelete(activity.getWindow().getDecorView(), "Spare");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.delete_row_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> account("Spare") == null);
        idleUntil(() -> !texts(activity).contains("Spare"));
    }

    @Test
    public void currencyListAddsAndEditsACurrency() throws Exception {
        insertCurrencies();
        Activity activity = AppLauncher.openFromDrawer(R.string.currencies);
        idleUntil(() -> texts(activity).contains("Dollar"));
        assertTrue(texts(activity).containsAll(List.of("$", "Dollar", "USD", "€", "Euro", "EUR")));

        activity.findViewById(R.id.btn_floatingButton).performClick();
        idleUntil(() -> texts(activity).contains(activity.getString(R.string.create_currency)));
        ((EditText) activity.findViewById(R.id.et_name)).setText("Pound");
        ((EditText) activity.findViewById(R.id.et_code)).setText("GBP");
        ((EditText) activity.findViewById(R.id.et_symbol)).setText("£");
        activity.findViewById(R.id.tw_color).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_indigo).performClick();
        idle();
        activity.findViewById(R.id.btn_save).performClick();
        idleUntil(() -> AppLauncher.listed(activity, "Pound"));
        ContentValues pound = row(CurrencyColumns.CONTENT_URI, "currency.code=?", "GBP");
        assertEquals("Pound", pound.getAsString("name"));
        assertEquals("£", pound.getAsString("symbol"));
        assertEquals(ContextCompat.getColor(activity, R.color.indigo), (int) pound.getAsInteger("color"));

        tap(activity.getWindow().getDecorView(), "Dollar");
        EditText symbol = activity.findViewById(R.id.et_symbol);
        idleUntil(() -> symbol != null && "$".equals(symbol.getText().toString()));
        assertEquals("USD", ((EditText) activity.findViewById(R.id.et_code)).getText().toString());
        symbol.setText("US$");
        activity.findViewById(R.id.btn_save).performClick();
        idleUntil(() -> AppLauncher.listed(activity, "US$"));
        assertEquals("US$", row(CurrencyColumns.CONTENT_URI, "currency.code=?", "USD").getAsString("symbol"));
    }

    @Test
    public void exchangeRatesConvertSetTheBaseAndChooseTheShownRates() throws Exception {
        // All rates are relative to USD: 1 USD = 0.8 EUR = 0.5 GBP. Position -1 keeps GBP out of
        // the shown rates.
        resolver.insert(RateColumns.contentUri, values("remoteId", "USD", "name", "Dollar", "rate", 1d, "diff", 0d, "position", 0));
        resolver.insert(RateColumns.contentUri, values("remoteId", "EUR", "name", "Euro", "rate", 0.8, "diff", 0d, "position", 0));
        resolver.insert(RateColumns.contentUri, values("remoteId", "GBP", "name", "Pound", "rate", 0.5, "diff", 0d, "position", -1));
        AppPreferences.setBaseRateCode("USD");
        Activity activity = AppLauncher.openFromDrawer(R.string.currency_rate);
        idleUntil(() -> texts(activity).contains("EUR - Euro"));
        assertFalse(texts(activity).contains("GBP - Pound"));

        // the amount typed is converted from the base currency into each shown one
        ((EditText) activity.findViewById(R.id.inputCurrencyEdit)).setText("10");
        idle();
        // 10 USD × 0.8 = 8 EUR. EUR is listed before USD.
        assertEquals(List.of("EUR - Euro", "1 USD = 0.8 EUR", "8", "USD - Dollar", "1 USD = 1 USD", "10"),
                texts(activity).subList(0, 6));

        // a tapped rate becomes the base
        tap(activity.getWindow().getDecorView(), "EUR - Euro");
        // With EUR as the base: 10 EUR / 0.8 = 12.5 USD, and 1 EUR = 1 / 0.8 = 1.25 USD.
        idleUntil(() -> texts(activity).contains("12.5"));
        assertEquals("EUR", AppPreferences.getBaseRateCode());
        assertTrue(texts(activity).containsAll(List.of("1 EUR = 1 EUR", "1 EUR = 1.25 USD")));

        // choose the shown rates: the base stays, the others are picked
        clickMenu(activity, R.id.menu_choose);
        idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = find(picker.getWindow().getDecorView(), ListView.class);
        // The picker lists only the two rates that are not the base, USD and GBP.
        idleUntil(() -> list.getCount() == 2);
        for (int i = 0; i < list.getCount(); i++) {
            // Clicking an item toggles it: USD, which was shown, is dropped and GBP is added.
            list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        }
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> texts(activity).contains("GBP - Pound"));
        assertFalse(texts(activity).contains("USD - Dollar"));
        // 0.5 / 0.8 = 0.625 GBP per EUR.
        assertTrue(texts(activity).contains("1 EUR = 0.625 GBP"));
        assertEquals(-1, (int) row(RateColumns.contentUri, "remoteId='USD'").getAsInteger("position"));
    }

    @Test
    public void firstRunQuickSetupAddsCurrenciesThenPredefinedAccounts() throws Exception {
        Activity activity = AppLauncher.start();
        idleUntil(() -> texts(activity).contains(activity.getString(R.string.setup_currencies_title)));
        // Next stays disabled until at least one currency exists, and the header row does not
        // count.
        assertFalse(activity.findViewById(R.id.btn_next).isEnabled());

        ((CheckBox) activity.findViewById(R.id.cb_usd)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.cb_eur)).setChecked(true);
        // The inserts run on the pool, so the test waits until the € row is listed.
        idleUntil(() -> texts(activity).contains("€"));
        assertTrue(activity.findViewById(R.id.btn_next).isEnabled());
        ContentValues euro = row(CurrencyColumns.CONTENT_URI, "currency.code='EUR'");
        // The name comes from the string resource used by the setup header.
        assertEquals(activity.getString(R.string.currency_eur), euro.getAsString("name"));

        // the accounts go to the chosen currency whose code comes first (EUR, though USD was ticked first), as the step says
        activity.findViewById(R.id.btn_next).performClick();
        idleUntil(() -> texts(activity).contains(activity.getString(R.string.setup_accounts_title)));
        assertTrue(texts(activity).contains(activity.getString(R.string.setup_accounts_message)));
        ((CheckBox) activity.findViewById(R.id.cb_cash)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.cb_visa)).setChecked(true);
        idleUntil(() -> account(activity.getString(R.string.cash)) != null && account(activity.getString(R.string.visa)) != null);
        ContentValues cash = account(activity.getString(R.string.cash));
        assertEquals(euro.getAsString("remoteId"), cash.getAsString("currencyId"));
        assertEquals(4, (int) cash.getAsInteger("type"));
        ((CheckBox) activity.findViewById(R.id.cb_visa)).setChecked(false);
        // Unticking a predefined account deletes it.
        idleUntil(() -> account(activity.getString(R.string.visa)) == null);

        activity.findViewById(R.id.btn_next).performClick();
        idleUntil(() -> texts(activity).contains(activity.getString(R.string.setup_categories_message)));

        // back on the currencies, the one the cash account uses can't be dropped
        activity.onBackPressed();
        idle();
        activity.onBackPressed();
        idleUntil(() -> texts(activity).contains(activity.getString(R.string.setup_currencies_title)));
        CheckBox eur = activity.findViewById(R.id.cb_eur);
        eur.setChecked(false);
        // The toast comes from the failed delete path in the setup header.
        idleUntil(() -> activity.getString(R.string.constraint_error).equals(ShadowToast.getTextOfLatestToast()));
        // The box is ticked again without triggering a second delete.
        assertTrue(eur.isChecked());
        assertNotNull(row(CurrencyColumns.CONTENT_URI, "currency.code='EUR'"));
    }

    @Test
    public void calculatorAndAccountEditorRefuseWhatTheyCannotTake() throws Exception {
        insertCurrencies();
        Activity activity = AppLauncher.openFromDrawer(R.string.accounts);
        idle();
        activity.findViewById(R.id.btn_floatingButton).performClick();
        idleUntil(() -> texts(activity).contains(activity.getString(R.string.create_account)));
        EditText balance = activity.findViewById(R.id.et_initial_balance);

        // a division by zero is not made: the operation stays pending
        balance.performClick();
        idle();
        // Division by zero leaves the input at 0 and keeps "5÷" pending on the stack.
        View calculator = typeOnCalculator("5", "\u00F7", "0", "=");
        assertEquals("0", ((TextView) calculator.findViewById(R.id.txtInput)).getText().toString());
        assertEquals("5\u00F7", ((TextView) calculator.findViewById(R.id.txtStack)).getText().toString());

        // a result beyond the field's range is refused with a message, the calculator stays open
        typeOnCalculator("C", "9", "9", "9", "9", "9", "9", "9", "9", "9", "9", "9", "9", "\u00D7", "1", "0");
        calculator.findViewById(R.id.saveButton).performClick();
        idle();
        assertTrue(AppLauncher.visibleTexts(calculator).contains(
                activity.getString(R.string.max_value_error, String.valueOf(9.99999999999E11))));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The refused result never reaches the field.
        assertEquals("0", balance.getText().toString());
        ShadowDialog.getLatestDialog().cancel();
        idle();

        // an account needs a name
        activity.findViewById(R.id.btn_save).performClick();
        idle();
        assertEquals(activity.getString(R.string.empty_field_error),
                ((EditText) activity.findViewById(R.id.et_name)).getError().toString());
        try (Cursor cursor = resolver.query(AccountColumns.CONTENT_URI, null, null, null, null)) {
            // A failed save inserts no account.
            assertEquals(0, cursor.getCount());
        }
    }
}
