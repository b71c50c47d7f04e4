package unnamed;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.activity.AddOperationActivity;
import com.brarano.finmonitor.activity.MainActivity;
import com.brarano.finmonitor.core.network.ApiService;
import com.brarano.finmonitor.core.utils.EntityId;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Settings screen for reading bank SMS: turns the reading of incoming messages on, asking for the SMS permissions,
 * and teaches templates: an SMS picked from the inbox, its sum, card and category parts marked. A template already
 * learnt for the SMS's sender reads it, makes an operation of it, or links its card / category key to an account / category.
 */
public class SmsReadingFragment extends AnimatedToolbarFragment implements ItemPickerDialogFragment.Listener,
        ActionChooserDialog.ActionListener, EditSmsDialog.InputListener, ParserSelectorDialog.SelectionListener,
        SmsIdConfirmDialog.ConfirmListener {
    /**
     * Reading is on only while both permissions are held; onCreate unchecks the box when either is
     * gone.
     */
    private static final String[] smsPermissions = {Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS};
    private static final int SMS_PERMISSION_REQUEST = 7;
    private CheckBoxPreference smsReadingPref;
    private final SpiceServiceBinder spiceManager = new SpiceServiceBinder(ApiService.class);
    private PreferenceCategory parserCategory;
    // the template being taught: its _id (0 for a new one), sender, operation type, sample SMS and marked ranges
    private long parserId;
    private String sender;
    private int type;
    private String original;
    private HashMap<String, int[]> fields = new HashMap<>();
    // the card or category key read from the SMS being linked to an account or category
    private String smsKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromXml(R.xml.settings_sms);
        smsReadingPref = (CheckBoxPreference) findPreferenceByKey("sms_reading");
        smsReadingPref.setOnPreferenceChangeListener(this);
        if (smsReadingPref.isChecked() && !PermissionUtils.hasSelfPermissions(getActivity(), smsPermissions)) {
            // the permission was taken back in the system settings
            smsReadingPref.setChecked(false);
        }
        findPreferenceByKey("sms_template").setOnPreferenceClickListener(this);
        parserCategory = (PreferenceCategory) findPreferenceByKey("sms_parser");
        // Every field preference of the template section, the placeholders included, is handled in
        // onPreferenceClick.
        for (int i = 0; i < parserCategory.getPreferenceCount(); i++) {
            parserCategory.getPreference(i).setOnPreferenceClickListener(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        spiceManager.start(getActivity());
    }

    @Override
    public void onStop() {
        if (spiceManager.isStarted()) {
            spiceManager.stop();
        }
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getSupportActionBar().setTitle(R.string.sms_reading_title);
        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Turning reading on without the permissions is refused (false keeps the box unchecked);
        // onRequestPermissionsResult checks it once they are granted.
        if ("sms_reading".equals(preference.getKey()) && (boolean) newValue
                && !PermissionUtils.hasSelfPermissions(getActivity(), smsPermissions)) {
            requestPermissions(smsPermissions, SMS_PERMISSION_REQUEST);
            return false;
        }
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if ("sms_template".equals(key)) {
            // Picker kinds as handled in onItemSelected: 13 answers an SMS (sender as value, text
            // as extra), 14 a template _id, 15 a type index, 0 an account, 3 a category.
            ItemPickerDialogFragment.showSimple(this, 13, null, false);
        } else if ("parser_sender".equals(key)) {
            EditSmsDialog.show(this, "ACTION_SENDER", sender);
        } else if ("parser_original".equals(key)) {
            EditSmsDialog.show(this, "ACTION_BODY", original);
        } else if ("parser_type".equals(key)) {
            // The current type is preselected; its value is the index into R.array.parser_types.
            ItemPickerDialogFragment.showSimple(this, 15, new EntityId("", String.valueOf(type)), false);
        } else if ("parser_save".equals(key)) {
            saveParser();
        } else if (TemplateParser.keywordByPlaceholder.containsKey(key)) {
            // The other fields' ranges go to the selector as taken; this field's own range, or
            // 0..0 when unmarked, is the starting selection.
            HashMap<String, int[]> takenRanges = new HashMap<>(fields);
            int[] range = takenRanges.remove(key);
            ParserSelectorDialog.showParserSelector(this, key, original, range != null ? range[0] : 0, range != null ? range[1] : 0, takenRanges);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onItemSelected(String tag, int itemType, EntityId selectedItem) {
        if (itemType == 13) {
            // Only whether the sender has any template is needed, for the chooser.
            Cursor cursor = getActivity().getContentResolver().query(SmsParserColumns.contentUri, new String[]{"_id"},
                    "smsParser.sender=?", new String[]{selectedItem.value}, null);
            boolean hasParser = cursor != null && cursor.getCount() > 0;
            if (cursor != null) {
                cursor.close();
            }
            ActionChooserDialog.showActions(this, selectedItem.value, selectedItem.extra, hasParser);
        } else if (itemType == 14) {
            // The value is the template's _id; columns are read by position, in this projection's
            // order.
            Cursor cursor = getActivity().getContentResolver().query(ContentUris.withAppendedId(SmsParserColumns.contentUri,
                    Long.parseLong(selectedItem.value)), new String[]{"sender", "type", "original", "pattern"}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    openParser(Long.parseLong(selectedItem.value), cursor.getString(0), cursor.getInt(1), cursor.getString(2),
                            TemplateParser.fromJson(cursor.getString(3)));
                }
                cursor.close();
            }
        } else if (itemType == 15) {
            type = Integer.parseInt(selectedItem.value);
            showParser();
        } else if (itemType == 0) {
            // The card key read from the SMS is stored as the picked account's smsId. No listener
            // is given, so nothing here hears whether the write succeeded.
            ContentValues values = new ContentValues();
            values.put("smsId", smsKey);
            spiceManager.execute(new ContentTask(ContentUris.withAppendedId(AccountColumns.CONTENT_URI,
                    Long.parseLong(selectedItem.value)), values, null, null), null);
        } else if (itemType == 3) {
            // A category link is confirmed first; onConfirmResult does the write.
            SmsIdConfirmDialog.showSmsIdConfirm(this, smsKey, Long.parseLong(selectedItem.value), selectedItem.extra);
        }
    }

    @Override
    public void onItemsSelected(String tag, int itemType, ArrayList<EntityId> selectedItems) {
    }

    @Override
    public void onActionChosen(int action, String sender, String message) {
        if (action == R.string.create_parser) {
            // A new template has _id 0, which makes saveParser insert it, type 0 and no marked
            // fields.
            openParser(0, sender, 0, message, new HashMap<String, int[]>());
        } else if (action == R.string.edit_parser) {
            // The picker gets the sender and answers with kind 14 and the chosen template's _id.
            ItemPickerDialogFragment.showDialog(this, 14, 0, ItemPickerDialogFragment.TAG, null, new EntityId("sender", sender), false);
        } else if (action == R.string.create_opeation) {
            // the editor, preset with what the sender's template reads: the sum, and the category key as the
            // comment and as the key to link to the category the operation is saved in
            HashMap<String, String> values = readSms(sender, message);
            Intent intent = new Intent(getActivity(), AddOperationActivity.class)
                    .putExtra("SELECTED_COMMENT", values.get("{category}")).putExtra("SELECTED_SMS_ID", values.get("{category}"));
            // When no template matches, the map is empty: both extras above are null and no sum is
            // put.
            if (values.containsKey("{sum}")) {
                intent.putExtra("SELECTED_SUM", SmsParser.parseSum(values.get("{sum}")));
            }
            startActivity(intent);
        } else if (action == R.string.read_sms || action == R.string.bind_account || action == R.string.bind_category) {
            HashMap<String, String> values = readSms(sender, message);
            // An account is linked by the card key, a category by the category key.
            smsKey = values.get(action == R.string.bind_account ? "{card}" : "{category}");
            // Without a key to link, the read parts are shown instead, titled by their field
            // preferences in section order, or the raw message when nothing was read.
            if (action == R.string.read_sms || smsKey == null) {
                StringBuilder read = new StringBuilder();
                for (int i = 0; i < parserCategory.getPreferenceCount(); i++) {
                    Preference field = parserCategory.getPreference(i);
                    if (values.containsKey(field.getKey())) {
                        read.append(field.getTitle()).append(": ").append(values.get(field.getKey())).append('\n');
                    }
                }
                new AlertDialog.Builder(getActivity()).setTitle(R.string.read_sms)
                        .setMessage(read.length() > 0 ? read.toString().trim() : message).setPositiveButton(android.R.string.ok, null).show();
            } else {
                // The picked item returns through onItemSelected; the key waits in smsKey until
                // then.
                ItemPickerDialogFragment.showSimple(this, action == R.string.bind_account ? 0 : 3, null, false);
            }
        }
    }

    @Override
    public void onConfirmResult(boolean isYes, String smsId, long categoryId, String categoryName) {
        if (isYes) {
            spiceManager.execute(new AppendSmsIdUpdate(categoryId, smsId), null);
        }
    }

    // The parts of the SMS read by the first template of its sender that finds a sum in it (as SmsParser reads it).
    private HashMap<String, String> readSms(String sender, String message) {
        SmsParser.Match match = SmsParser.match("smsParser.sender=?", new String[]{sender}, message);
        // Never null: an empty map when no template matches.
        return match != null ? match.values : new HashMap<String, String>();
    }

    @Override
    public void onValueEntered(String action, String text, String initialValue) {
        if ("ACTION_SENDER".equals(action)) {
            // A new sender keeps the marked ranges, as they index only the text.
            sender = text;
        } else if ("ACTION_BODY".equals(action) && !text.equals(initialValue)) {
            // the marked ranges belonged to the old text
            original = text;
            fields.clear();
        }
        showParser();
    }

    @Override
    public void onRangeSaved(String message, String tag, int start, int end) {
        // Ranges are start/end offsets into original, end exclusive, as showParser's substring
        // reads them.
        fields.put(tag, new int[]{start, end});
        showParser();
    }

    @Override
    public void onRangeDeleted(String tag) {
        fields.remove(tag);
        showParser();
    }

    private void openParser(long parserId, String sender, int type, String original, HashMap<String, int[]> fields) {
        this.parserId = parserId;
        this.sender = sender;
        this.type = type;
        this.original = original;
        // The map is kept as given, not copied; onRangeSaved and onRangeDeleted change it in
        // place.
        this.fields = fields;
        // The section stays enabled until saveParser disables it.
        parserCategory.setEnabled(true);
        showParser();
    }

    private void showParser() {
        findPreferenceByKey("parser_sender").setSummary(sender);
        findPreferenceByKey("parser_original").setSummary(TemplateParser.toHighlightedHtml(original, fields));
        // type must be an index of R.array.parser_types, or this throws.
        findPreferenceByKey("parser_type").setSummary(getResources().getStringArray(R.array.parser_types)[type]);
        for (String placeholder : TemplateParser.keywordByPlaceholder.keySet()) {
            int[] range = fields.get(placeholder);
            // Every range must lie within original; onValueEntered clears them all when the text
            // changes.
            findPreferenceByKey(placeholder).setSummary(range != null ? original.substring(range[0], range[1]) : null);
        }
    }

    private void saveParser() {
        ContentValues values = new ContentValues();
        values.put("sender", sender);
        values.put("type", type);
        values.put("original", original);
        values.put("pattern", TemplateParser.toJson(fields));
        // _id 0 inserts a new row, any other updates that row. Both writes run in the request
        // service with no listener, so the toast below does not wait for them.
        if (parserId == 0) {
            spiceManager.execute(new InsertTask(SmsParserColumns.contentUri, values, null), null);
        } else {
            spiceManager.execute(new ContentTask(ContentUris.withAppendedId(SmsParserColumns.contentUri, parserId), values, null, null), null);
        }
        parserCategory.setEnabled(false);
        Toast.makeText(getActivity(), R.string.template_saved, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == SMS_PERMISSION_REQUEST) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                // setChecked stores the value without going through onPreferenceChange again.
                smsReadingPref.setChecked(true);
            } else {
                Toast.makeText(getActivity(), R.string.sms_permission_denied, Toast.LENGTH_LONG).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
