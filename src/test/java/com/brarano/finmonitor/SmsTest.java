package com.brarano.finmonitor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.brarano.finmonitor.core.sms.NoParserException;
import com.brarano.finmonitor.core.sms.SmsParseException;
import com.brarano.finmonitor.core.sms.SmsParserService;
import com.brarano.finmonitor.core.ui.selectable.SelectableTextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.function.BooleanSupplier;
import java.util.HashSet;

import unnamed.AccountColumns;
import unnamed.CategoryColumns;
import unnamed.CategoryGroupColumns;
import unnamed.CurrencyColumns;
import unnamed.EntityUtils;
import unnamed.OperationContract;
import unnamed.ParserSelectorDialog;
import unnamed.SmsConstants;
import unnamed.SmsParser;
import unnamed.SmsParserColumns;

import static com.brarano.finmonitor.ProviderTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Bank SMS: an SMS_RECEIVED broadcast becomes an operation through the learnt templates; templates are taught from inbox SMS; SMS keys are linked to categories; SMS reading is turned on and off. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    private static final String BANK = "+15550001";
    private static final String SAMPLE = "Purchase 25.00 USD at SHOP with card *1234. Balance 100.00 USD";
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
    }

    @Test
    public void bankSmsBecomesAnOperation() throws Exception {
        allowSmsReading();
        insertAccountsAndCategories();
        insertTemplate(BANK, 0, "Card *1234: purchase 25.00 USD at SHOP. Balance 100.00 USD",
                "{card}", "1234", "{sum}", "25.00", "{currency}", "USD", "{category}", "SHOP");

        // the system starts the parsing service for each SMS; it handles them one after another
        ServiceController<SmsParserService> service = Robolectric.buildService(SmsParserService.class).create();
        String[] messages = {"Your code is 55555, do not tell anyone",
                "Card *9999: purchase 3.00 USD at KIOSK. Balance 97.00 USD",
                "Card *5678: purchase 1 250,50 USD at GROCERY MARKET. Balance 10 000.00 USD"};
        for (int i = 0; i < messages.length; i++) {
            deliverSms(BANK, messages[i]);
            service.withIntent(startedParser()).startCommand(0, i + 1);
        }
        await(() -> count(OperationContract.baseUri) >= 2);
        try (Cursor cursor = resolver.query(OperationContract.baseUri, null, null, null, "operation.sum")) {
            assertEquals(2, cursor.getCount());
            // a card linked to no account: the default account and category, left unconfirmed
            assertTrue(cursor.moveToFirst());
            assertEquals(3, cursor.getDouble(cursor.getColumnIndexOrThrow("sum")), 1e-9);
            assertEquals("cash", cursor.getString(cursor.getColumnIndexOrThrow("fromAccountId")));
            assertEquals("other", cursor.getString(cursor.getColumnIndexOrThrow("categoryId")));
            assertEquals(0, cursor.getInt(cursor.getColumnIndexOrThrow("confirmed")));

            assertTrue(cursor.moveToNext());
            assertEquals(1250.50, cursor.getDouble(cursor.getColumnIndexOrThrow("sum")), 1e-9);
            assertEquals(0, cursor.getInt(cursor.getColumnIndexOrThrow("type")));
            assertEquals("cardUsd", cursor.getString(cursor.getColumnIndexOrThrow("fromAccountId")));
            assertEquals("groceries", cursor.getString(cursor.getColumnIndexOrThrow("categoryId")));
            assertEquals("GROCERY MARKET", cursor.getString(cursor.getColumnIndexOrThrow("comment")));
            assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow("fromSms")));
            assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow("confirmed")));
        }
        try (Cursor cursor = resolver.query(AccountColumns.CONTENT_URI, null, "account.remoteId=?", new String[]{"cardUsd"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(5000 - 1250.50, cursor.getDouble(cursor.getColumnIndexOrThrow("actualBalance")), 1e-9);
        }
    }

    @Test
    public void aTemplateTaughtFromAnInboxSmsReadsTheNextSmsOfThatShape() throws Exception {
        FragmentActivity activity = chooseInboxSms(R.string.create_parser);
        mark(activity, "{sum}", "25.00");
        mark(activity, "{currency}", "USD");
        mark(activity, "{card}", "1234");
        mark(activity, "{category}", "SHOP");
        assertEquals("1234", findPreference(activity, "{card}").getSummary());
        saveTemplate(activity, "{card}");
        assertSmsReadAs("cardUsd");
    }

    @Test
    public void aTemplateIsEditedFromAnSmsOfItsSender() throws Exception {
        insertTemplate(BANK, 0, SAMPLE, "{sum}", "25.00", "{category}", "SHOP");
        FragmentActivity activity = chooseInboxSms(R.string.edit_parser);
        pickItem(ShadowDialog.getLatestDialog(), BANK);
        assertEquals("25.00", findPreference(activity, "{sum}").getSummary());
        mark(activity, "{currency}", "USD");
        saveTemplate(activity, "{currency}");
        // the same template, changed: the currency it now reads picks the dollar card of the two with that id
        assertEquals(1, count(SmsParserColumns.contentUri));
        assertSmsReadAs("cardUsd");
    }

    @Test
    public void anInboxSmsIsReadLinkedAndMadeAnOperationByItsSendersTemplate() throws Exception {
        insertTemplate(BANK, 0, "Purchase 9.99 USD at CAFE with card *4321. Balance 1.00 USD",
                "{sum}", "9.99", "{card}", "4321", "{category}", "CAFE");
        FragmentActivity activity = chooseInboxSms(R.string.bind_account);
        pickItem(ShadowDialog.getLatestDialog(), "Card EUR");
        chooseAction(activity, R.string.bind_category);
        pickItem(ShadowDialog.getLatestDialog(), "Groceries");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.yes));
        // what the template reads, in the order of the template's fields
        chooseAction(activity, R.string.read_sms);
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.select_sum)
                + ": 25.0\n" + activity.getString(R.string.select_card_number) + ": 1234\n" + activity.getString(R.string.select_category) + ": SHOP"));
        await(() -> smsIds("groceries").contains("SHOP") && "1234".equals(accountSmsId("cardEur")));
        assertEquals("[\"GROCERY\",\"SHOP\"]", smsIds("groceries"));
        assertEquals("1234", accountSmsId("cardEur"));
        // the editor opens with the sum and key read; saved in the default category, it links the key to that category
        chooseAction(activity, R.string.create_opeation);
        Activity editor = AppLauncher.follow(shadowOf(activity).getNextStartedActivity());
        assertEquals("25", ((TextView) editor.findViewById(R.id.et_sum)).getText().toString());
        assertEquals("SHOP", ((TextView) editor.findViewById(R.id.et_comment)).getText().toString());
        tap(editor.getWindow().getDecorView(), editor.getString(R.string.save));
        await(() -> smsIds("other") != null);
        try (Cursor cursor = operations()) {
            assertTrue(cursor.moveToFirst());
            assertEquals(25, cursor.getDouble(cursor.getColumnIndexOrThrow("sum")), 1e-9);
            assertEquals("SHOP", cursor.getString(cursor.getColumnIndexOrThrow("comment")));
            assertEquals("other", cursor.getString(cursor.getColumnIndexOrThrow("categoryId")));
        }
        assertEquals("[\"SHOP\"]", smsIds("other"));
    }

    @Test
    public void smsKeyIsLinkedToTheCategoryChosenForAnSmsOperation() throws Exception {
        insertAccountsAndCategories();
        resolver.insert(OperationContract.baseUri, values("type", 0, "date", EntityUtils.formatTimestamp(new Date()),
                "fromAccountId", "cardUsd", "categoryId", "other", "sum", 12.5, "curdirCount", 1d, "confirmed", 1,
                "comment", "CAFE ROMA", "fromSms", 1));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("newOpTutorial", true).putBoolean("animation", false).commit();
        Activity activity = AppLauncher.openFromDrawer(R.string.operations);
        View screen = activity.getWindow().getDecorView();
        tap(screen, "CAFE ROMA");
        tap(screen, "Other");
        pickItem(ShadowDialog.getLatestDialog(), "Groceries");
        tap(screen, activity.getString(R.string.save));
        View confirm = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(findText(confirm, activity.getString(R.string.sms_id_to_category, "CAFE ROMA", "Groceries")));
        tap(confirm, activity.getString(R.string.yes));

        await(() -> "groceries".equals(operationCategory()));
        assertEquals("groceries", operationCategory());
        assertEquals("[\"GROCERY\",\"CAFE ROMA\"]", smsIds("groceries"));
    }

    @Test
    public void smsKeyIsAddedToACategoryInItsEditor() throws Exception {
        insertAccountsAndCategories();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("animation", false).commit();
        Activity activity = AppLauncher.openFromDrawer(R.string.categories);
        View screen = activity.getWindow().getDecorView();
        tap(screen, "Groceries");
        tap(screen, activity.getString(R.string.add_sms_id));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText key = dialog.findViewById(R.id.et_sms_id);
        key.setText(" CAFE ");
        tap(dialog.getWindow().getDecorView(), activity.getString(R.string.save));
        assertNotNull(findText(screen, "CAFE"));
        tap(screen, activity.getString(R.string.save));

        await(() -> smsIds("groceries").contains("CAFE"));
        JSONArray keys = new JSONArray(smsIds("groceries"));
        assertEquals(new HashSet<>(Arrays.asList("GROCERY", "CAFE")), new HashSet<>(Arrays.asList(keys.getString(0), keys.getString(1))));
    }

    @Test
    public void smsReadingIsTurnedOnAndOffInItsSettings() throws Exception {
        openStore("fullversion");
        Activity activity = AppLauncher.openFromDrawer(R.string.settings);
        clickPreference(activity, "sms_settings");
        CheckBoxPreference reading = (CheckBoxPreference) clickPreference(activity, "sms_reading");
        // the system asks for the SMS permissions and the user allows them
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS),
                Arrays.asList(request.requestedPermissions));
        assertFalse(reading.isChecked());
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(reading.isChecked());
        deliverSms(BANK, "Card *5678: purchase 5.00 USD at SHOP");
        assertNotNull(startedParser());

        clickPreference(activity, "sms_reading");
        assertFalse(reading.isChecked());
        deliverSms(BANK, "Card *5678: purchase 5.00 USD at SHOP");
        assertNull(startedParser());
    }

    @Test
    public void smsSettingsStayClosedWithoutTheFullVersion() throws Exception {
        openStore(null);
        Activity activity = AppLauncher.openFromDrawer(R.string.settings);
        ListView list = activity.findViewById(android.R.id.list);
        await(() -> !findPreference(activity, "sms_settings").isEnabled());
        assertFalse(findPreference(activity, "sms_settings").isEnabled());
        clickPreference(activity, "sms_settings");
        assertSame(list, activity.findViewById(android.R.id.list));
        assertNull(findPreference(activity, "sms_reading"));
    }

    @Test
    public void templatesReadTheSumCardAndShopOfSeveralBankFormats() {
        insertAccountsAndCategories();
        insertTemplate("BANK1", 0, "Card *1234: purchase 25.00 USD at SHOP. Balance 100.00 USD",
                "{card}", "1234", "{sum}", "25.00", "{currency}", "USD", "{category}", "SHOP");
        insertTemplate("BANK2", 0, "VISA4321 10.02.18 14:05 pokupka 350r MAGNIT Balans: 12000r",
                "{card}", "4321", "{sum}", "350", "{category}", "MAGNIT");
        insertTemplate("BANK3", 0, "Debit 12,345.67 EUR card 9999 merchant AMAZON",
                "{sum}", "12,345.67", "{currency}", "EUR", "{card}", "9999", "{category}", "AMAZON");
        insertTemplate("BANK4", 1, "Credit 500.00 to acc 1111", "{sum}", "500.00", "{card}", "1111");
        resolver.insert(CategoryColumns.CONTENT_URI, values("remoteId", "salary", "name", "Salary", "groupId", "food",
                "color", 4, "icon", 5, "type", 1));

        ContentValues op = parse("BANK1", "Card *5678: purchase 1 250,50 USD at GROCERY MARKET. Balance 10 000.00 USD");
        assertEquals(1250.50, op.getAsDouble("sum"), 1e-9);
        assertEquals("cardUsd", op.getAsString("fromAccountId"));
        assertEquals("groceries", op.getAsString("categoryId"));
        assertEquals("GROCERY MARKET", op.getAsString("comment"));

        op = parse("BANK2", "VISA5678 11.02.18 09:15 pokupka 1 200.50r PYATEROCHKA Balans: 10799.50r");
        assertEquals(1200.50, op.getAsDouble("sum"), 1e-9);
        assertEquals("PYATEROCHKA", op.getAsString("comment"));

        // the same card id on a euro account: the SMS's currency picks it
        op = parse("BANK3", "Debit 2,000.00 EUR card 5678 merchant GROCERY ONLINE");
        assertEquals(2000, op.getAsDouble("sum"), 1e-9);
        assertEquals("cardEur", op.getAsString("fromAccountId"));
        assertEquals("EUR", op.getAsString("currencyId"));
        assertEquals("groceries", op.getAsString("categoryId"));

        op = parse("BANK4", "Credit 75,30 to acc 1111");
        assertEquals(1, (int) op.getAsInteger("type"));
        assertEquals(75.30, op.getAsDouble("sum"), 1e-9);
        assertEquals("cash", op.getAsString("toAccountId"));
        assertEquals("salary", op.getAsString("categoryId"));
    }

    @Test
    public void unknownCardsFallBackUnconfirmedAndFailedPaymentsAreRefused() {
        insertAccountsAndCategories();
        insertTemplate(BANK, 0, "Card *1234: purchase 25.00 USD at SHOP. Status: OK",
                "{card}", "1234", "{sum}", "25.00", "{category}", "SHOP", "{success}", "OK");

        // no account has the card's id nor a category the shop's: the defaults, left for the user to confirm
        ContentValues op = parse(BANK, "Card *9999: purchase 3.00 USD at KIOSK. Status: OK");
        assertEquals("cash", op.getAsString("fromAccountId"));
        assertEquals("other", op.getAsString("categoryId"));
        assertEquals(0, (int) op.getAsInteger("confirmed"));

        try {
            parse(BANK, "Card *5678: purchase 3.00 USD at KIOSK. Status: DECLINED");
            fail("a declined payment makes no operation");
        } catch (SmsParseException e) {
            assertEquals(BANK, e.getSender());
        }
        try {
            parse("+15559999", "Card *5678: purchase 3.00 USD at KIOSK. Status: OK");
            fail("no template for the sender");
        } catch (NoParserException expected) {
        }
    }

    /** An SMS-DELIVER PDU (3GPP) from a numeric sender, its text in UCS-2, as the radio hands it to Android. */
    static byte[] pdu(String sender, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00); // no SMSC address
        out.write(0x04); // SMS-DELIVER, no more messages
        String digits = sender.replace("+", "");
        out.write(digits.length());
        out.write(0x91); // international number
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            out.write(high << 4 | low);
        }
        out.write(0x00); // protocol id
        out.write(0x08); // UCS-2
        byte[] timestamp = {0x42, 0x20, 0x01, 0x21, 0x00, 0x00, 0x00};
        out.write(timestamp, 0, timestamp.length);
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    /** Sends SMS_RECEIVED as the telephony service does: the message split into PDUs of at most 60 characters. */
    private void deliverSms(String sender, String body) {
        int parts = (body.length() + 59) / 60;
        Object[] pdus = new Object[parts];
        for (int i = 0; i < parts; i++) {
            pdus[i] = pdu(sender, body.substring(i * 60, Math.min(body.length(), (i + 1) * 60)));
        }
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", pdus);
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void allowSmsReading() {
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sms_reading", true).commit();
    }

    private void insertAccountsAndCategories() {
        resolver.insert(CurrencyColumns.CONTENT_URI, values("remoteId", "USD", "code", "USD", "name", "Dollar", "symbol", "$", "color", 1));
        resolver.insert(CurrencyColumns.CONTENT_URI, values("remoteId", "EUR", "code", "EUR", "name", "Euro", "symbol", "€", "color", 1));
        resolver.insert(AccountColumns.CONTENT_URI, values("remoteId", "cash", "name", "Cash", "balance", 100d, "currencyId", "USD", "color", 2, "useDefault", 1));
        resolver.insert(AccountColumns.CONTENT_URI, values("remoteId", "cardEur", "name", "Card EUR", "balance", 0d, "currencyId", "EUR", "color", 2, "smsId", "*5678"));
        resolver.insert(AccountColumns.CONTENT_URI, values("remoteId", "cardUsd", "name", "Card USD", "balance", 5000d, "currencyId", "USD", "color", 2, "smsId", "5678"));
        resolver.insert(CategoryGroupColumns.CONTENT_URI, values("remoteId", "food", "name", "Food", "color", 3));
        resolver.insert(CategoryColumns.CONTENT_URI, values("remoteId", "other", "name", "Other", "groupId", "food", "color", 4, "icon", 5, "useDefault", 1));
        resolver.insert(CategoryColumns.CONTENT_URI, values("remoteId", "groceries", "name", "Groceries", "groupId", "food", "color", 4, "icon", 5, "smsIds", "[\"GROCERY\"]"));
    }

    /** Learns a template: the sample SMS and the ranges of its marked parts, as the parser table keeps them. */
    private void insertTemplate(String sender, int type, String original, String... marks) {
        StringBuilder pattern = new StringBuilder("{");
        for (int i = 0; i < marks.length; i += 2) {
            int start = original.indexOf(marks[i + 1]);
            pattern.append(i > 0 ? "," : "").append('"').append(marks[i]).append("\":[").append(start).append(',').append(start + marks[i + 1].length()).append(']');
        }
        resolver.insert(SmsParserColumns.contentUri, values("sender", sender, "type", type, "original", original, "pattern", pattern.append('}').toString()));
    }

    private Cursor operations() {
        return resolver.query(OperationContract.baseUri, null, null, null, null);
    }

    /** Idles the main looper, where background saves and loads end, until the condition holds (5 s at most). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Taps the clickable view that shows the text, as a finger on it does. */
    private static void tap(View screen, String text) throws InterruptedException {
        await(() -> findText(screen, text) != null); // the screen may still be loading its rows
        View view = findText(screen, text);
        assertNotNull("nothing shows " + text, view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the row that shows the text in a dialog's list. */
    private static void pickItem(Dialog dialog, String text) throws InterruptedException {
        await(() -> findText(dialog.getWindow().getDecorView(), text) != null); // the list may still be loading its rows
        View row = findText(dialog.getWindow().getDecorView(), text);
        assertNotNull("the list shows no " + text, row);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the SMS settings from the app's start, picks the sample SMS from the inbox and chooses the action. */
    private FragmentActivity chooseInboxSms(int action) throws Exception {
        openStore("fullversion");
        allowSmsReading();
        insertAccountsAndCategories();
        Robolectric.buildContentProvider(SmsInbox.class).create("sms");
        resolver.insert(SmsConstants.smsInboxUri, values("address", BANK, "date", 1518000000000L, "body", SAMPLE));
        FragmentActivity activity = (FragmentActivity) AppLauncher.openFromDrawer(R.string.settings);
        clickPreference(activity, "sms_settings");
        chooseAction(activity, action);
        return activity;
    }

    private static void chooseAction(Activity activity, int action) throws InterruptedException {
        clickPreference(activity, "sms_template");
        pickItem(ShadowDialog.getLatestDialog(), SAMPLE);
        pickItem(ShadowDialog.getLatestDialog(), activity.getString(action));
    }

    /** Marks a part of the sample SMS for a template field in the field's selector, then saves it. */
    private static void mark(FragmentActivity activity, String field, String part) throws InterruptedException {
        clickPreference(activity, field);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Dialog dialog = ShadowDialog.getLatestDialog();
        SelectableTextView text = dialog.findViewById(R.id.selectable);
        // a finger drawn over the part; Robolectric lays text out without glyph positions, so the view's drag is
        // replayed as it reports it: the range selected, then its cursor-state callback
        text.selectRange(SAMPLE.indexOf(part), SAMPLE.indexOf(part) + part.length());
        ((ParserSelectorDialog) activity.getSupportFragmentManager().findFragmentByTag(field)).onCursorStateChanged(text, 0, 0, 0, 0);
        tap(dialog.getWindow().getDecorView(), activity.getString(R.string.save));
    }

    private void saveTemplate(Activity activity, String field) throws InterruptedException {
        clickPreference(activity, "parser_save");
        await(() -> patterns().contains(field));
    }

    private String patterns() {
        StringBuilder patterns = new StringBuilder();
        try (Cursor cursor = resolver.query(SmsParserColumns.contentUri, new String[]{"pattern"}, null, null, null)) {
            while (cursor.moveToNext()) {
                patterns.append(cursor.getString(0));
            }
        }
        return patterns.toString();
    }

    /** Delivers an SMS of the sample's shape and checks the operation the template made of it. */
    private void assertSmsReadAs(String account) throws Exception {
        ServiceController<SmsParserService> service = Robolectric.buildService(SmsParserService.class).create();
        deliverSms(BANK, "Purchase 1 250,50 USD at GROCERY MARKET with card *5678. Balance 3 749.50 USD");
        service.withIntent(startedParser()).startCommand(0, 1);
        await(() -> count(OperationContract.baseUri) > 0);
        try (Cursor cursor = operations()) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1250.50, cursor.getDouble(cursor.getColumnIndexOrThrow("sum")), 1e-9);
            assertEquals(account, cursor.getString(cursor.getColumnIndexOrThrow("fromAccountId")));
            assertEquals("groceries", cursor.getString(cursor.getColumnIndexOrThrow("categoryId")));
        }
    }

    /** The phone's SMS store as the telephony provider serves its inbox: the rows put in it. */
    public static class SmsInbox extends ContentProvider {
        private final MatrixCursor rows = new MatrixCursor(new String[]{"_id", "address", "date", "body"});

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(rows.getColumnNames());
            for (rows.moveToPosition(-1); rows.moveToNext(); ) {
                cursor.addRow(new Object[]{rows.getLong(0), rows.getString(1), rows.getLong(2), rows.getString(3)});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.addRow(new Object[]{rows.getCount() + 1, values.get("address"), values.get("date"), values.get("body")});
            return ContentUris.withAppendedId(uri, rows.getCount());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String smsIds(String category) {
        try (Cursor cursor = resolver.query(CategoryColumns.CONTENT_URI, new String[]{"smsIds"}, "category.remoteId=?",
                new String[]{category}, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    private String accountSmsId(String account) {
        try (Cursor cursor = resolver.query(AccountColumns.CONTENT_URI, new String[]{"smsId"}, "account.remoteId=?",
                new String[]{account}, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    private ContentValues parse(String sender, String body) {
        return new SmsParser(sender, body, true, true, 0).parse();
    }

    /** The parsing service that the last SMS started, or null. */
    private Intent startedParser() {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent() != null && SmsParserService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Installs the app store's billing service, answering that the user owns the given product (null: nothing). */
    private void openStore(String purchased) throws Exception {
        InAppBillingService.setPurchased(purchased);
        ServiceInfo service = new ServiceInfo();
        service.packageName = SmsConstants.servicePackage;
        service.name = InAppBillingService.class.getName();
        PackageInfo store = new PackageInfo();
        store.packageName = SmsConstants.servicePackage;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = SmsConstants.servicePackage;
        service.applicationInfo = store.applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(store);
        shadowOf(app.getPackageManager()).addOrUpdateService(service);
        ComponentName component = new ComponentName(SmsConstants.servicePackage, service.name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(SmsConstants.serviceAction));
        Intent bind = new Intent(SmsConstants.serviceAction).setPackage(SmsConstants.servicePackage);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component,
                Robolectric.buildService(InAppBillingService.class, bind).create().get().onBind(bind));
    }

    @After
    public void closeStore() {
        InAppBillingService.setPurchased(null);
    }

    /** The preference of the settings list on the screen, or null. */
    private static Preference findPreference(Activity activity, String key) {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                return (Preference) item;
            }
        }
        return null;
    }

    /** Clicks the row of a preference in the settings list on the screen. */
    private static Preference clickPreference(Activity activity, String key) {
        ListView list = activity.findViewById(android.R.id.list);
        Preference preference = findPreference(activity, key);
        assertNotNull("no preference " + key, preference);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return preference;
    }

    private String operationCategory() {
        try (Cursor cursor = operations()) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(cursor.getColumnIndexOrThrow("categoryId"));
        }
    }

    private int count(Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
