package unnamed;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.Toast;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.R;
import com.brarano.finmonitor.appwidget.account.MultiAccountWidget;
import com.brarano.finmonitor.core.data.FinmonitorProvider;
import com.brarano.finmonitor.core.utils.EntityId;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.AccountPicker;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class EntityUtils {
    private static final String TAG = "uu";
    private static final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
    private static final DecimalFormat plainFormat = (DecimalFormat) DecimalFormat.getNumberInstance();
    private static final DecimalFormat twoDecimalFormat = new DecimalFormat("#,##0.##");
    private static final DecimalFormat sixDecimalFormat = new DecimalFormat("#,##0.######");
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
    private static final SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance(DateFormat.LONG);
    // name of the field read by reflection in readPrivateField
    private static final String reflectedFieldName = StringDecoder.decode("DjwIXBUFDBA=");

    static {
        symbols.setDecimalSeparator('.');
        plainFormat.setDecimalFormatSymbols(symbols);
        plainFormat.setMaximumFractionDigits(10);
        plainFormat.setGroupingUsed(false);

        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private EntityUtils() {
    }

    public static int resolveThemeColor(Context context, int resolveId) {
        TypedValue out = new TypedValue();
        if (context.getTheme().resolveAttribute(resolveId, out, true)) {
            if (out.type >= TypedValue.TYPE_FIRST_INT && out.type <= TypedValue.TYPE_INT_COLOR_RGB4) {
                return out.data;
            } else if (out.type == TypedValue.TYPE_STRING) {
                return ContextCompat.getColor(context, out.resourceId);
            }
        }
        return 0;
    }

    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAtLeastNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isAtLeastLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isAtLeastOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isAtLeastKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static int findPosition(Cursor cursor, EntityId currentId) {
        if (currentId == null) return -1;
        if (cursor == null) return -1;
        if (cursor.moveToFirst()) {
            do {
                if (TextUtils.equals(
                        cursor.getString(cursor.getColumnIndex(currentId.type)),
                        currentId.value)) {
                    return cursor.getPosition();
                }
            } while (cursor.moveToNext());
        }
        return -1;
    }

    public static String formatPlain(double amount) {
        return plainFormat.format(amount);
    }

    public static String formatAmountWithUnit(double amount, String unit) {
        return String.format("%s %s", twoDecimalFormat.format(amount), unit);
    }

    public static String formatAmount(double amount) {
        return twoDecimalFormat.format(amount);
    }

    public static String formatAmountPrecise(double amount) {
        return sixDecimalFormat.format(amount);
    }

    public static boolean canDelete(Uri contractUri) {
        Bundle uriBundle = new Bundle();
        uriBundle.putParcelable("contractUri", contractUri);
        Bundle resultBundle = FinmonitorApp.instance.getContentResolver().call(contractUri, "canDelete", null, uriBundle);
        assert (resultBundle != null);
        return resultBundle.getBoolean("canDelete", false);
    }

    public static String formatCalendarTimestamp(Calendar c) {
        return formatTimestamp(c.getTime());
    }

    public static String formatTimestamp(Date d) {
        return dateTimeFormat.format(d);
    }

    public static Date parseTimestamp(String timestamp) {
        try {
            return dateTimeFormat.parse(timestamp);
        } catch (ParseException pe) {
            return new Date();
        }
    }

    public static String formatTime(Calendar c) {
        return timeFormat.format(c.getTime());
    }

    public static Date parseTime(String time) {
        try {
            return timeFormat.parse(time);
        } catch (ParseException pe) {
            return new Date();
        }
    }

    public static String formatDate(Calendar c) {
        return dateFormat.format(c.getTime());
    }

    public static String joinIdsEscaped(ArrayList<EntityId> accountIds) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (EntityId id : accountIds) {
            if (first) {
                first = false;
            } else {
                sb.append(", ");
            }
            sb.append(DatabaseUtils.sqlEscapeString(id.value));
        }
        return sb.toString();
    }

    public static String joinIdNames(ArrayList<EntityId> accountIds, String defaultValue) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (EntityId id : accountIds) {
            if (TextUtils.isEmpty(id.extra)) continue;
            if (first) {
                first = false;
            } else {
                sb.append(", ");
            }
            sb.append(id.extra);
        }
        return sb.length() > 0 ? sb.toString() : defaultValue;
    }

    public static String joinEscapedValues(Iterable values) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object o : values) {
            if (first) {
                first = false;
            } else {
                sb.append(", ");
            }
            sb.append(DatabaseUtils.sqlEscapeString(o.toString()));
        }
        return sb.toString();
    }

    public static Object readPrivateField(SpiceServiceBinder2 target) {
        try {
            Field f = target.getClass().getDeclaredField(reflectedFieldName);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception ignore) {
            return null;
        }
    }

    public static void reportError(String tag) {
        FinmonitorApp.reportError(tag);
    }

    public static void startWidgetUpdateService() {
        ContextCompat.startForegroundService(FinmonitorApp.instance, new Intent(FinmonitorApp.instance, MultiAccountWidget.UpdateWidgetService.class));
    }

    public static void setDatePickerListener(FragmentManager fm, DatePickerDialog.OnDateSetListener listener, String... tags) {
        for (String tag : tags) {
            DatePickerDialog dpd = (DatePickerDialog) fm.findFragmentByTag(tag);
            if (dpd != null) {
                dpd.setOnDateSetListener(listener);
                break;
            }
        }
    }

    public static void setTimePickerListener(FragmentManager fm, TimePickerDialog.OnTimeSetListener listener, String... tags) {
        for (String tag : tags) {
            TimePickerDialog dpd = (TimePickerDialog) fm.findFragmentByTag(tag);
            if (dpd != null) {
                dpd.setOnTimeSetListener(listener);
                break;
            }
        }
    }

    public static String getHourPattern() {
        return Build.VERSION.SDK_INT >= 18 ? "HH" : "kk";
    }

    public static ArrayList<EntityId> parseEntityIds(String type, String values) {
        ArrayList<EntityId> ids = new ArrayList<>();

        if (!TextUtils.isEmpty(values)) {
            String[] accountNames = values.split(",");
            if (accountNames.length > 0) {
                for (String accountName : accountNames) {
                    // account name may have "'" character
                    // check if it starts or ends with these characters.
                    String nameTrimmed = accountName.trim();
                    if (nameTrimmed.startsWith("'")) nameTrimmed = nameTrimmed.substring(1);
                    if (nameTrimmed.endsWith("'")) nameTrimmed = nameTrimmed.substring(0, nameTrimmed.length() - 1);
                    ids.add(new EntityId(type, nameTrimmed));
                }
            }
        }
        return ids;

    }

    private static void copyDate(Calendar src, Calendar dst) {
        dst.set(Calendar.YEAR, src.get(Calendar.YEAR));
        dst.set(Calendar.MONTH, src.get(Calendar.MONTH));
        dst.set(Calendar.DATE, src.get(Calendar.DATE));
        dst.getTime(); // force recalculate
    }

    public static Calendar[] getPeriodRange(Calendar startCal, String period) {
        Calendar begin = AppContext.getTodayStart();
        Calendar end = AppContext.getTodayEnd();

        copyDate(startCal, begin);
        copyDate(startCal, end);

        switch (period) {
            case "1":
                // weekly
                begin.setFirstDayOfWeek(AppSettings.getFirstDayOfWeek2());
                begin.set(Calendar.DAY_OF_WEEK, begin.getFirstDayOfWeek());
                if (AppContext.isBefore(AppContext.getTodayStart(), begin)) {
                    // start date in future, go to previous week
                    begin.set(Calendar.WEEK_OF_YEAR, begin.get(Calendar.WEEK_OF_YEAR) - 1);
                    begin.getTime(); // force recalculate time range
                }
                copyDate(begin, end);
                end.add(Calendar.DAY_OF_MONTH, 6);
                break;
            case "2":
                // previous week
                begin.set(Calendar.WEEK_OF_YEAR, begin.get(Calendar.WEEK_OF_YEAR) - 1);
                begin.getTime(); // force recalculate time range
                begin.setFirstDayOfWeek(AppSettings.getFirstDayOfWeek2());
                begin.set(Calendar.DAY_OF_WEEK, begin.getFirstDayOfWeek());
                if (AppContext.isBefore(AppContext.getTodayStart(), begin)) {
                    // start date in future, go to previous week
                    begin.set(Calendar.WEEK_OF_YEAR, begin.get(Calendar.WEEK_OF_YEAR) - 1);
                    begin.getTime(); // force recalculate time range
                }
                copyDate(begin, end);
                end.add(Calendar.DAY_OF_MONTH, 6);
                break;
            case "3":
                // monthly
                begin.set(Calendar.DAY_OF_MONTH, AppSettings.getFirstDayOfMonth());
                if (AppContext.isBefore(AppContext.getTodayStart(), begin)) {
                    // start date in future, go to previous month
                    begin.add(Calendar.MONTH, -1);
                    begin.getTime(); // force recalculate
                }
                copyDate(begin, end);
                if (AppSettings.getFirstDayOfMonth() > 1) {
                    end.add(Calendar.MONTH, 1);
                    end.set(Calendar.DAY_OF_MONTH, AppSettings.getFirstDayOfMonth() - 1);
                } else {
                    end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
                }
                break;
            case "4":
                // previous month
                begin.set(Calendar.DAY_OF_MONTH, AppSettings.getFirstDayOfMonth());
                begin.set(Calendar.MONTH, begin.get(Calendar.MONTH) - (AppContext.isBefore(AppContext.getTodayStart(), begin) ? 2 : 1));
                begin.getTime(); // force recalculate

                begin.set(Calendar.DAY_OF_MONTH, AppSettings.getFirstDayOfMonth());
                if (AppContext.isBefore(AppContext.getTodayStart(), begin)) {
                    begin.add(Calendar.MONTH, -1);
                    begin.getTime(); // force recalculate
                }

                copyDate(begin, end);
                if (AppSettings.getFirstDayOfMonth() > 1) {
                    end.add(Calendar.MONTH, 1);
                    end.set(Calendar.DAY_OF_MONTH, AppSettings.getFirstDayOfMonth() - 1);
                } else {
                    end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
                }

                break;
            case "5":
                // yearly
                // starting with Jan
                begin.set(Calendar.DAY_OF_MONTH, 1);
                begin.set(Calendar.MONTH, Calendar.JANUARY);

                copyDate(begin, end);
                end.set(Calendar.DAY_OF_MONTH, 31);
                end.set(Calendar.MONTH, Calendar.DECEMBER);
                break;
            case "6":
                // previous year
                begin.set(Calendar.DAY_OF_MONTH, 1);
                begin.set(Calendar.YEAR, begin.get(Calendar.YEAR) - 1);
                begin.getTime(); // force recalculate

                begin.set(Calendar.DAY_OF_MONTH, 1);
                begin.set(Calendar.MONTH, Calendar.JANUARY);

                copyDate(begin, end);
                end.set(Calendar.DAY_OF_MONTH, 31);
                end.set(Calendar.MONTH, Calendar.DECEMBER);
                break;
        }
        return new Calendar[]{begin, end};
    }

    public static boolean isIntentResolvable(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }

    public static void resetContentProvider() {
        ContentProviderClient client = FinmonitorApp.instance.getContentResolver()
                .acquireContentProviderClient("com.brarano.finmonitor.provider");
        assert (client != null);
        FinmonitorProvider provider = (FinmonitorProvider) client.getLocalContentProvider();
        assert (provider != null);
        provider.resetDatabase();
        client.release();
    }

    public static ArrayList<EntityId> loadEntityIds(Cursor c, String columnName, String namesColumnName) {
        ArrayList<EntityId> entityIds = parseEntityIds("remoteId",
                c.getString(c.getColumnIndex(columnName)));
        if (!TextUtils.isEmpty(namesColumnName)) {
            String accountNamesString = c.getString(c.getColumnIndex(namesColumnName));
            if (!entityIds.isEmpty() && !TextUtils.isEmpty(accountNamesString)) {
                String[] accountName = accountNamesString.split(",");
                for (int i = 0; i < entityIds.size(); i++) {
                    // ids without a matching name get "?"
                    entityIds.get(i).setExtra(i < accountName.length ? accountName[i] : "?");
                }
            }
        }
        return entityIds;
    }

    public static void copyCursorToValues(Cursor cursor, ContentValues values) {
        if (cursor != null) {
            String[] columnNames = cursor.getColumnNames();
            int length = columnNames.length;
            int type = 0;
            for (int column = 0; column < length; column++) {
                type = cursor.getType(column);
                switch (type) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        values.put(columnNames[column], cursor.getInt(column));
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        values.put(columnNames[column], cursor.getBlob(column));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        values.put(columnNames[column], cursor.getDouble(column));
                        break;
                    default:
                        values.put(columnNames[column], cursor.getString(column));
                        break;
                }
            }
        }
    }

    public static void showPermissionDialog(Context context, int message, final PermissionCallback callback) {
        new AlertDialog.Builder(context).setPositiveButton(
                R.string.allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onAllow();
                    }
                }
        ).setNegativeButton(
                R.string.deny,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onDeny();
                    }
                }
        ).setCancelable(false).setTitle(R.string.warning).setMessage(message).show();
    }

    public static boolean isNumericLiteral(String literal) {
        if (TextUtils.isEmpty(literal)) {
            return false;
        }
        char[] data = literal.toCharArray();
        final int length = data.length;
        int i = 0;
        if (data[0] == '-') {
            i++;
        }

        if (length > i + 1 && data[i] == '0' && data[i + 1] == 'x') {
            i += 2;
            if (i == length) {
                return false; // Hex number must have at least one digit.
            }
            // This is a hex number.
            for (; i < data.length; i++) {
                if ((data[i] < '0' || data[i] > '9')
                        && (data[i] < 'a' || data[i] > 'f')
                        && (data[i] < 'A' || data[i] > 'F')) {
                    return false;
                }
            }
            return true;
        }
        int lastchar = length - 1;
        boolean dot = false;
        boolean exp = false;
        boolean onetime = false;
        boolean expnz = false;
        for (; i < lastchar || i < lastchar + 1 && onetime && !expnz; i++) {
            if (data[i] >= '0' && data[i] <= '9') {
                onetime = false;
                expnz = true;
            } else if (data[i] == '.') {
                if (dot || exp) {
                    return false;
                }
                dot = true;
            } else if (data[i] == 'e' || data[i] == 'E') {
                if (exp) {
                    return false;
                }
                if (!expnz) {
                    return false;
                }
                exp = true;
                onetime = true;
            } else if (data[i] == '+' || data[i] == '-') {
                if (!onetime) {
                    return false;
                }
                onetime = false;
                expnz = false;
            } else {
                return false;
            }
        }
        if (i < data.length) {
            if (data[i] >= '0' && data[i] <= '9') {
                return true;
            }
            if (data[i] == 'e' || data[i] == 'E') {
                return false;
            }
            if (data[i] == '.') {
                return !dot && !exp && expnz;
            }
            if (!onetime && (data[i] == 'd' || data[i] == 'D'
                    || data[i] == 'f' || data[i] == 'F')) {
                return expnz;
            }
            return (data[i] == 'l' || data[i] == 'L')
                    && expnz && !dot && !exp;
        }
        return !onetime && expnz;
    }

    public static boolean isDigitsOnly(String str) {
        if (TextUtils.isEmpty(str)) return false;

        final int len = str.length();
        for (int i = 0; i < len; i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static int getColorForIndex(int index) {
        return ContextCompat.getColor(
                FinmonitorApp.instance,
                index == 0
                        ? R.color.red
                        : index == 1 ? R.color.green : R.color.blue
        );
    }

    public static void openUrl(Activity context, String url) {

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder()
                .a(ContextCompat.getColor(context, R.color.primary))
                .a(context, R.anim.slide_in_from_right, R.anim.slide_out_to_left)
                .b(context, android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        CustomTabsIntent customTabsIntent = builder.build();
        Uri webPage = Uri.parse(url);

        try {
            customTabsIntent.launchUrl(context, webPage);
        } catch (Exception ex) {
            try {
                // open using external browser
                context.startActivity(new Intent(Intent.ACTION_VIEW, webPage));
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(context, "No application can handle this request."
                        + " Please install a webbrowser", Toast.LENGTH_LONG).show();
            }
        }

    }

    public static String getFileName(String filePath, boolean includeExtension) {
        if (!TextUtils.isEmpty(filePath)) {
            String name = filePath.substring(filePath.lastIndexOf("/") + 1);
            if (!includeExtension && name.contains(".")) {
                name = name.substring(0, name.lastIndexOf("."));
            }
            return name;
        } else {
            return null;
        }
    }

    public static double absValue(double value) {
        value = value == 0.0 ? 0.0 : value > 0.0 ? value : -1.0 * value;
        return value;
    }

    public static void reportSessionEvent(String payload) {
        try {
            JSONObject purchaseJSONObject = new JSONObject(payload);
            String fieldValue = purchaseJSONObject.getString(StringDecoder.decode("DB0JSxElCw=="));
            FinmonitorApp.tracker.a(new ahc.e().a(fieldValue).b(SmsConstants.PURCHASE_SOURCE).a(2.8).a());
            FinmonitorApp.tracker.a(new ahc.c().a(fieldValue)
                    .b(StringDecoder.decode("CgEMXhM="))
                    .c(StringDecoder.decode("BRoBQhUJHQYNCQc="))
                    .a(2.8)
                    .a(1L).a());
            AppEventsLogger logger = AppEventsLogger.newLogger(FinmonitorApp.instance);
            logger.logPurchase(BigDecimal.valueOf(2.8), Currency.getInstance("USD"));
        } catch (Exception ex) {
        }
    }

    public static void showSettingsDialog(Context context, int messageId) {
        new AlertDialog.Builder(context).setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.fromParts("package", "com.brarano.finmonitor", null));
                context.startActivity(i);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setTitle(R.string.warning).setMessage(messageId).show();
    }

    public static void pickGoogleAccount(Activity context, int requestCode) {
        Intent i = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
        context.startActivityForResult(i, requestCode);
    }

    public static Uri getFileUri(Context context, File file) {
        Uri result;
        if (isAtLeastNougat()) {
            result = FileProvider.getUriForFile(context, "com.brarano.finmonitor.fileprovider", file);
        } else {
            result = Uri.fromFile(file);
        }
        return result;
    }
}
