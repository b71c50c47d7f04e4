package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.core.sms.NoParserException;
import com.brarano.finmonitor.core.sms.SmsParseException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Turns a bank SMS into operation values through the templates learnt for its sender (the smsParser table).
 */
public class SmsParser {

    private final String sender;
    private final String body;
    private final boolean useDefaults;
    private final boolean autoConfirm;
    private final int parserId;

    /**
     * @param useDefaults fall back to the default account and category when the SMS names none of them by its SMS id
     * @param autoConfirm mark the operation confirmed when its accounts and category were all recognised
     * @param parserId    _id of the one template to use, or 0 for every template learnt for the sender
     */
    public SmsParser(String sender, String body, boolean useDefaults, boolean autoConfirm, int parserId) {
        this.sender = sender;
        this.body = body;
        this.useDefaults = useDefaults;
        this.autoConfirm = autoConfirm;
        this.parserId = parserId;
    }

    // The operation values (plus currencyId and groupId for the purposes), from the first template that matches.
    public ContentValues parse() {
        final String selection;
        final String[] selectionArgs;
        // 0 takes every template learnt for the sender. Any other value picks that one template,
        // whatever its sender.
        if (parserId != 0) {
            selection = "smsParser._id=?";
            selectionArgs = new String[]{String.valueOf(parserId)};
        } else {
            selection = "smsParser.sender=?";
            selectionArgs = new String[]{sender};
        }
        Match match = match(selection, selectionArgs, body);
        if (match == null) {
            // None of the selected templates read a sum from this SMS.
            throw new NoParserException();
        }
        return buildOperation(match.type, match.original, match.fields, match.values);
    }

    /** A template that reads a sum in an SMS: its operation type, sample SMS and marked ranges, and the parts it reads. */
    static class Match {
        final int type;
        final String original;
        final HashMap<String, int[]> fields;
        final HashMap<String, String> values;

        Match(int type, String original, HashMap<String, int[]> fields, HashMap<String, String> values) {
            this.type = type;
            this.original = original;
            this.fields = fields;
            this.values = values;
        }
    }

    // The first template of the selection that finds a sum in the SMS, or null when none does.
    static Match match(String selection, String[] selectionArgs, String body) {
        // Templates are tried in the provider's default order, and the first one that reads a sum
        // wins.
        Cursor cursor = FinmonitorApp.instance.getContentResolver().query(SmsParserColumns.contentUri,
                new String[]{"original", "pattern", "type"}, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String original = cursor.getString(cursor.getColumnIndex("original"));
                    HashMap<String, int[]> fields = TemplateParser.fromJson(cursor.getString(cursor.getColumnIndex("pattern")));
                    HashMap<String, String> values = TemplateParser.extractFields(original, fields, body);
                    // A template counts as matching only when it reads {sum}. Other fields alone
                    // are not enough.
                    if (values.containsKey("{sum}")) {
                        return new Match(cursor.getInt(cursor.getColumnIndex("type")), original, fields, values);
                    }
                }
            } finally {
                // Closed in finally, so it is also closed on the early return from inside the
                // loop.
                cursor.close();
            }
        }
        return null;
    }

    private ContentValues buildOperation(int type, String original, HashMap<String, int[]> fields, HashMap<String, String> values) {
        // A {fail} field read from the SMS makes it a parse failure, and no operation is built.
        if (values.containsKey("{fail}")) {
            throw failure(values);
        }
        String sampleSuccess = sampleValue(original, fields, "{success}");
        // {success} must read the same word as the sample, ignoring case. Otherwise the SMS is
        // treated as a failure.
        if (values.containsKey("{success}") && sampleSuccess != null && !sampleSuccess.equalsIgnoreCase(values.get("{success}"))) {
            throw failure(values);
        }
        String sampleType = sampleValue(original, fields, "{type}");
        // Only types 0 and 1 are flipped. Type 2 moves money between accounts and keeps its type.
        if (type < 2 && values.containsKey("{type}") && sampleType != null && !sampleType.equalsIgnoreCase(values.get("{type}"))) {
            // another word where the sample names its operation type: the opposite direction
            type = 1 - type;
        }
        double sum;
        try {
            // The sign is dropped, so the direction comes from the type and not from a minus in
            // the SMS.
            sum = Math.abs(parseSum(values.get("{sum}")));
        } catch (NumberFormatException e) {
            throw failure(values);
        }
        String card = values.get("{card}");
        String currency = values.get("{currency}");
        String keyword = values.get("{category}");

        List<ContentValues> accounts = loadAccounts();
        HashMap<String, String[]> currencies = loadCurrencies();
        // Without a {card} field, the whole body is searched for an account's SMS id.
        ContentValues account = findAccount(accounts, currencies, card != null ? card : body, currency, null);
        // Stays true only while everything is found by SMS id. Any default used below leaves it
        // false.
        boolean recognised = account != null;
        if (account == null && useDefaults) {
            account = defaultAccount(accounts, currencies, currency, null);
        }
        if (account == null) {
            throw failure(values);
        }

        ContentValues operation = new ContentValues();
        operation.put("type", type);
        // Stamped with the time of parsing, not a time written in the SMS.
        operation.put("date", EntityUtils.formatTimestamp(new Date()));
        operation.put("sum", sum);
        operation.put("comment", keyword != null ? keyword : "");
        operation.put("fromSms", 1);
        operation.put("currencyId", account.getAsString("currencyId"));
        if (type == 2) {
            // For type 2 the {category} text names the destination account. The source account is
            // excluded, so the money never goes back into it.
            ContentValues destination = keyword != null ? findAccount(accounts, currencies, keyword, null, account) : null;
            recognised &= destination != null;
            // A default destination is never the source account either.
            if (destination == null && useDefaults) {
                destination = defaultAccount(accounts, currencies, null, account);
            }
            if (destination == null) {
                throw failure(values);
            }
            operation.put("fromAccountId", account.getAsString("remoteId"));
            operation.put("toAccountId", destination.getAsString("remoteId"));
            operation.put("curdirCount", 1d);
            operation.put("currencyRate", -1d);
        } else {
            List<ContentValues> categories = loadCategories(type);
            ContentValues category = findCategory(categories, keyword != null ? keyword : body);
            recognised &= category != null;
            if (category == null && useDefaults) {
                category = defaultRow(categories);
            }
            if (category == null) {
                throw failure(values);
            }
            // Type 0 takes the money from the account, and type 1 puts it in.
            operation.put(type == 0 ? "fromAccountId" : "toAccountId", account.getAsString("remoteId"));
            operation.put("categoryId", category.getAsString("remoteId"));
            operation.put("groupId", category.getAsString("groupId"));
            operation.put("curdirCount", 1d);
        }
        // Confirmed only when autoConfirm is on and no default had to be used.
        operation.put("confirmed", autoConfirm && recognised ? 1 : 0);
        return operation;
    }

    // The text the sample SMS holds at a placeholder's range, or null when the template has no such field.
    private static String sampleValue(String original, HashMap<String, int[]> fields, String placeholder) {
        int[] range = fields.get(placeholder);
        // A stored range that is out of bounds or reversed gives null here instead of throwing
        // from substring.
        if (range == null || range[0] < 0 || range[1] > original.length() || range[0] > range[1]) {
            return null;
        }
        return original.substring(range[0], range[1]).trim();
    }

    private SmsParseException failure(HashMap<String, String> values) {
        HashMap<String, Integer> positions = new HashMap<>();
        for (Map.Entry<String, String> value : values.entrySet()) {
            // -1 for a value not in the body. indexOf finds the first occurrence, so a repeated
            // value points to its first place.
            positions.put(value.getKey(), body.indexOf(value.getValue()));
        }
        return new SmsParseException(sender, body, positions);
    }

    // Reads an amount written with ',' or '.' as the decimal mark and spaces, ',' or '.' between thousands.
    static double parseSum(String literal) {
        if (literal == null) {
            throw new NumberFormatException();
        }
        // All whitespace goes first, so "1 234,50" becomes "1234,50".
        String s = literal.replaceAll("\\s", "");
        int comma = s.lastIndexOf(',');
        int dot = s.lastIndexOf('.');
        if (comma >= 0 && dot >= 0) {
            // With both marks present, the later one is the decimal mark: "1.234,50" and
            // "1,234.50" both give 1234.5.
            s = comma > dot ? s.replace(".", "").replace(',', '.') : s.replace(",", "");
        } else if (comma >= 0) {
            // A lone comma counts as a thousands mark only in groups of exactly three. So "1,234"
            // gives 1234, "12,5" gives 12.5 and "1,2345" gives 1.2345.
            s = s.matches("\\d{1,3}(,\\d{3})+") ? s.replace(",", "") : s.replace(',', '.');
        } else if (dot >= 0 && s.indexOf('.') != dot) {
            s = s.replace(".", "");
        }
        // Leftover letters, a currency sign or an empty string throw NumberFormatException, which
        // buildOperation turns into a parse failure.
        return Double.parseDouble(s);
    }

    /**
     * Every column is read as a string, so the flags below are compared with "1".
     */
    private static List<ContentValues> query(Uri uri, String[] projection) {
        List<ContentValues> rows = new ArrayList<>();
        ContentResolver resolver = FinmonitorApp.instance.getContentResolver();
        Cursor cursor = resolver.query(uri, projection, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                for (String column : projection) {
                    row.put(column, cursor.getString(cursor.getColumnIndex(column)));
                }
                rows.add(row);
            }
            cursor.close();
        }
        return rows;
    }

    private static List<ContentValues> loadAccounts() {
        return query(AccountColumns.CONTENT_URI, new String[]{"remoteId", "currencyId", "useDefault", "visible", "smsId"});
    }

    private static List<ContentValues> loadCategories(int type) {
        return query(type == 0 ? CategoryColumns.EXPENSE_URI : CategoryColumns.INCOME_URI,
                new String[]{"remoteId", "groupId", "useDefault", "smsIds"});
    }

    // currency remoteId -> {code, symbol}
    private static HashMap<String, String[]> loadCurrencies() {
        HashMap<String, String[]> currencies = new HashMap<>();
        for (ContentValues row : query(CurrencyColumns.CONTENT_URI, new String[]{"remoteId", "code", "symbol"})) {
            currencies.put(row.getAsString("remoteId"), new String[]{row.getAsString("code"), row.getAsString("symbol")});
        }
        return currencies;
    }

    /**
     * Keeps only letters and digits, lower-cased, so "*1234" in an SMS matches an SMS id of
     * "1234". Null becomes empty.
     */
    private static String normalize(String s) {
        return s == null ? "" : s.replaceAll("[^\\p{L}\\p{N}]", "").toLowerCase(Locale.ROOT);
    }

    private static boolean isCurrency(HashMap<String, String[]> currencies, ContentValues account, String currency) {
        String[] codes = currencies.get(account.getAsString("currencyId"));
        // Compares with the account's currency code or symbol, ignoring case. It is false when
        // either the SMS currency or the account's currency is unknown.
        return currency != null && codes != null
                && (currency.trim().equalsIgnoreCase(codes[0]) || currency.trim().equalsIgnoreCase(codes[1]));
    }

    // The account whose SMS id appears in the text, preferring one kept in the SMS's currency.
    private static ContentValues findAccount(List<ContentValues> accounts, HashMap<String, String[]> currencies,
                                             String text, String currency, ContentValues exclude) {
        String normalized = normalize(text);
        ContentValues found = null;
        for (ContentValues account : accounts) {
            String smsId = normalize(account.getAsString("smsId"));
            // An account whose SMS id is empty is skipped, since an empty id is contained in any
            // text.
            if (account == exclude || smsId.isEmpty() || !normalized.contains(smsId)) {
                continue;
            }
            // An id match in the SMS's currency wins at once. Otherwise the first id match is
            // kept.
            if (isCurrency(currencies, account, currency)) {
                return account;
            }
            if (found == null) {
                found = account;
            }
        }
        return found;
    }

    // A visible account to fall back on, preferring the SMS's currency, then the default one.
    private static ContentValues defaultAccount(List<ContentValues> accounts, HashMap<String, String[]> currencies,
                                                String currency, ContentValues exclude) {
        // Only visible accounts count, and the excluded one (a transfer's source) is skipped.
        List<ContentValues> visible = new ArrayList<>();
        for (ContentValues account : accounts) {
            if (account != exclude && "1".equals(account.getAsString("visible"))) {
                visible.add(account);
            }
        }
        ContentValues sameCurrency = null;
        for (ContentValues account : visible) {
            if (isCurrency(currencies, account, currency)) {
                if ("1".equals(account.getAsString("useDefault"))) {
                    return account;
                }
                if (sameCurrency == null) {
                    sameCurrency = account;
                }
            }
        }
        // With no currency match, falls back to the default account, then the first visible one,
        // then null when none is visible.
        return sameCurrency != null ? sameCurrency : defaultRow(visible);
    }

    private static ContentValues defaultRow(List<ContentValues> rows) {
        for (ContentValues row : rows) {
            if ("1".equals(row.getAsString("useDefault"))) {
                return row;
            }
        }
        // When no row is marked default, returns the first row, or null for an empty list.
        return rows.isEmpty() ? null : rows.get(0);
    }

    // The category with the longest of its SMS ids found in the text.
    private static ContentValues findCategory(List<ContentValues> categories, String text) {
        // A plain case-insensitive substring search, unlike findAccount, which also strips
        // punctuation.
        String lowerText = text.toLowerCase(Locale.ROOT);
        ContentValues found = null;
        int foundLength = 0;
        for (ContentValues category : categories) {
            String smsIds = category.getAsString("smsIds");
            if (TextUtils.isEmpty(smsIds)) {
                continue;
            }
            try {
                JSONArray ids = new JSONArray(smsIds);
                for (int i = 0; i < ids.length(); i++) {
                    String id = ids.getString(i).trim().toLowerCase(Locale.ROOT);
                    // The longest id wins, so "card fee" beats "fee". On equal length, the first
                    // category found stays.
                    if (!id.isEmpty() && id.length() > foundLength && lowerText.contains(id)) {
                        found = category;
                        foundLength = id.length();
                    }
                }
            } catch (JSONException ignored) {
            }
        }
        return found;
    }
}
