/*
 * Converts report settings to and from the JSON strings stored with a saved report: group
 * visibility and order, filter values and the chart drill-down stack. Group order is stored only
 * as array position, and applyGroupsJson turns that position back into sortOrder before sorting.
 * Filter id lists are written only when non-empty and are read back as remoteId entities, so an
 * empty list round-trips as an absent key.
 */
package unnamed;

import android.text.TextUtils;

import com.brarano.finmonitor.core.ui.FilterView;
import com.brarano.finmonitor.core.utils.EntityId;
import com.brarano.finmonitor.fragment.report.core.ReportGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportJson {
    public static String serializeGroups(ArrayList<ReportGroup> groups) {
        JSONArray array = new JSONArray();
        // Each group becomes a one-key object in list order, so a visible accountId followed by a
        // hidden yearMonth gives [{"accountId":1},{"yearMonth":0}].
        for (ReportGroup group : groups) {
            JSONObject obj = new JSONObject();
            try {
                obj.put(group.key, group.visible ? 1 : 0);
                array.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array.toString();
    }

    public static void applyGroupsJson(ArrayList<ReportGroup> groups, String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray array = new JSONArray(json);

                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    // Only the first key of each object is read, matching the one-key objects
                    // written by serializeGroups.
                    String key = object.keys().next();
                    boolean visible = object.getInt(key) == 1;

                    // Groups missing from the JSON keep their current visibility and sortOrder;
                    // keys with no matching group are ignored.
                    for (ReportGroup group : groups) {
                        if (group.key.equals(key)) {
                            group.visible = visible;
                            group.sortOrder = i;
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs even after a parse error, so groups updated before the failure are still
            // reordered by ReportGroup's natural ordering.
            Collections.sort(groups);
        }
    }

    public static FilterView.FilterValues parseFilters(String json) {
        if (!TextUtils.isEmpty(json)) {
            FilterView.FilterValues values = new FilterView.FilterValues();
            // Any non-empty string yields enabled values with accountOnly set, even if parsing
            // fails partway; an empty or null string yields null.
            values.enabled = true;
            values.accountOnly = true;

            try {
                JSONObject object = new JSONObject(json);

                // dates
                if (object.has("periodId")) {
                    values.periodId.value = object.getString("periodId");
                    // For period id "7" the stored from and to timestamps are used as saved; any
                    // other period is recomputed from the current calendar, so its range follows
                    // the present time rather than the time it was saved.
                    if ("7".equals(values.periodId.value)) {
                        values.fromDate.setTimeInMillis(object.getLong("from"));
                        values.toDate.setTimeInMillis(object.getLong("to"));
                    } else {
                        Calendar[] range = EntityUtils.getPeriodRange(AppContext.newCalendar(), values.periodId.value);
                        values.fromDate.setTimeInMillis(range[0].getTimeInMillis());
                        values.toDate.setTimeInMillis(range[1].getTimeInMillis());
                    }
                }

                // owners
                readIds(object, "ownerIds", values.owners);

                // currencies
                readIds(object, "currencyIds", values.currencies);

                // accounts
                readIds(object, "accountsIds", values.accounts);

                // types
                readIds(object, "typesIds", values.types);

                // groups
                readIds(object, "groupsIds", values.groups);

                // categories
                readIds(object, "categoriesIds", values.categories);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return values;
        }
        return null;
    }

    public static String serializeFilters(FilterView.FilterValues values) {
        if (values != null) {
            JSONObject obj = new JSONObject();
            try {
                // dates
                if (!"0".equals(values.periodId.value)) {
                    obj.put("periodId", values.periodId.value);
                    obj.put("from", values.fromDate.getTimeInMillis());
                    obj.put("to", values.toDate.getTimeInMillis());
                }

                // owners
                putIds(obj, "ownerIds", values.owners);

                // currencies
                putIds(obj, "currencyIds", values.currencies);

                // accounts
                putIds(obj, "accountsIds", values.accounts);

                // types
                putIds(obj, "typesIds", values.types);

                // groups
                putIds(obj, "groupsIds", values.groups);

                // categories
                putIds(obj, "categoriesIds", values.categories);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj.toString();
        }
        return null;
    }

    private static void putIds(JSONObject obj, String key, ArrayList<EntityId> entities) throws JSONException {
        // An empty list adds no key, which readIds treats as nothing to add.
        if (!entities.isEmpty()) {
            JSONArray arr = new JSONArray();
            for (EntityId entityId : entities) {
                arr.put(entityId.value);
            }
            obj.put(key, arr);
        }
    }

    private static void readIds(JSONObject object, String key, ArrayList<EntityId> entities) throws JSONException {
        if (object.has(key)) {
            JSONArray arr = object.getJSONArray(key);
            for (int i = 0; i < arr.length(); i++) {
                // Ids are appended to the existing list rather than replacing it.
                entities.add(new EntityId("remoteId", arr.getString(i)));
            }
        }
    }

    public static String joinChartStack(ArrayList<String> stack) {
        if (stack != null) {
            // Levels are joined with "/", so ["A", "A#B"] becomes "A/A#B"; within a level, ids are
            // separated by "#", which ReportLoader splits on.
            return TextUtils.join("/", stack);
        }
        return null;
    }

    public static List<String> splitChartStack(String stack) {
        if (!TextUtils.isEmpty(stack)) {
            // Returns a fixed-size list backed by the split array, or null when the string is
            // empty or null.
            return Arrays.asList(stack.split("/"));
        }
        return null;
    }

    public static boolean isStackable(int type) {
        return type == 0 || type == 2;
    }
}
