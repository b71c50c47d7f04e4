/*
 * Loads a report in the background: it can first read a saved report row for its name, group
 * settings, filters and chart stack, then queries aggregated operation rows and folds them into a
 * tree of ReportRow objects, one level per visible group. loadReport does the work, and
 * collectReferences builds a lookup of names and colors keyed by remote id. buildRows and
 * groupRows recurse through the visible groups to sum amounts and compute fractions. The last
 * result is cached, redelivered on start, and reloaded when a content observer on the operations
 * URI reports changes.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.ContextCompat;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.R;
import com.brarano.finmonitor.core.ui.FilterView;
import com.brarano.finmonitor.core.utils.EntityId;
import com.brarano.finmonitor.fragment.report.core.ReportGroup;
import com.brarano.finmonitor.fragment.report.core.ReportRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ReportLoader extends AsyncLoader<ReportResult> {
    private final String reportId;
    /**
     * Last published result, redelivered by onStartLoading and dropped in onReset.
     */
    private ReportResult result;
    private ForceLoadContentObserver observer;
    /**
     * Shared with the caller and changed in place when a saved report's dimensions are applied.
     */
    private final ArrayList<ReportGroup> groups;
    /**
     * Replaced with a fresh copy of the saved filters when a saved report loads, so the data query
     * uses those instead of the constructor's value.
     */
    private FilterView.FilterValues filters;
    private final int defaultColor;
    private final String[] monthNames;

    public ReportLoader(Context context, FilterView.FilterValues filters, ArrayList<ReportGroup> groups) {
        this(context, filters, groups, null);
    }

    public ReportLoader(Context context, FilterView.FilterValues filters, ArrayList<ReportGroup> groups, String reportId) {
        super(context);
        monthNames = context.getResources().getStringArray(R.array.monthnames);
        defaultColor = ContextCompat.getColor(getContext(), R.color.blue_gray);
        this.filters = filters;
        this.groups = groups;
        this.reportId = reportId;
    }

    @Override
    public ReportResult loadInBackground() {
        return loadReport();
    }

    @Override
    public void deliverResult(ReportResult result) {
        // Routed through publishResult so results that arrive after reset are discarded and the
        // result is cached even when the loader is not started.
        publishResult(result);
    }

    public ReportResult loadReport() {

        ReportResult result = new ReportResult();

        if (reportId != null) {
            // Looks up the saved report by id under the "report.type=1" selection; with no
            // matching row the result is marked notFound and the data query is skipped.
            Cursor cursor = getContext().getContentResolver().query(Uri.withAppendedPath(ReportColumns.contentUri, reportId), null, "report.type=1", null, null);
            if (cursor != null) {
                boolean found = cursor.moveToFirst();
                if (found) {
                    result.name = cursor.getString(cursor.getColumnIndex("name"));
                    result.type = cursor.getInt(cursor.getColumnIndex("type"));
                    // Applies visibility and order to the caller's group list in place, then
                    // snapshots that list into the result.
                    ReportJson.applyGroupsJson(groups, cursor.getString(cursor.getColumnIndex("dimensions")));
                    result.groups = new ArrayList<>(groups);
                    result.chartStack = ReportJson.splitChartStack(cursor.getString(cursor.getColumnIndex("chartStack")));
                    result.sumVisible = cursor.getInt(cursor.getColumnIndex("sumVisible")) == 1;
                    result.countVisible = cursor.getInt(cursor.getColumnIndex("countVisible")) == 1;
                    result.percentVisible = cursor.getInt(cursor.getColumnIndex("percentVisible")) == 1;
                    result.filters = ReportJson.parseFilters(cursor.getString(cursor.getColumnIndex("filters")));
                    filters = new FilterView.FilterValues();
                    filters.accountOnly = true;
                    filters.copyFrom(result.filters);

                    // The last stack entry holds "#"-separated ids, one per visible group in
                    // order. Example: stack ["A", "A#B"] gives ids [A, B]; the first visible group
                    // is filtered to A and the second to B, and after the third visible group i
                    // reaches 3, which equals stack size plus one, so the loop stops.
                    if (result.chartStack != null && result.chartStack.size() > 0) {
                        String[] ids = result.chartStack.get(result.chartStack.size() - 1).split("#");
                        int i = 0;
                        for (int j = 0; j < groups.size(); ++j) {
                            ReportGroup group = groups.get(j);
                            if (group.visible) {
                                // Hidden groups consume no id; visible groups beyond the end of
                                // ids only advance the counter.
                                if (i < ids.length) {
                                    ReportLoader.applyGroupFilter(new EntityId("remoteId", ids[i]), filters, group);
                                }
                                ++i;
                            }
                            if (i == result.chartStack.size() + 1)
                                break;
                        }
                    }
                }
                cursor.close();
                if (!found) {
                    result.notFound = true;
                    return result;
                }
            }
        }

        // The group column list goes in the sort-order argument, so the provider receives the
        // visible non-currency keys there; null filters mean no selection.
        Cursor cursor = getContext().getContentResolver()
                .query(OperationContract.reportUri, null, filters != null ? filters.buildSelection() : null, null, groupColumns());

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String expense = getContext().getString(R.string.expense);
                String income = getContext().getString(R.string.income);

                Integer expenseColor = ContextCompat.getColor(getContext(), R.color.red);
                Integer incomeColor = ContextCompat.getColor(getContext(), R.color.green);

                // Lookup from an id to display values: keys "0" and "1" hold the operation type
                // names and colors, and each reference table adds its rows under their remoteId.
                HashMap<String, ContentValues> names = new HashMap<>();

                ContentValues expenseCv = new ContentValues();
                expenseCv.put("typeName", expense);
                expenseCv.put("typeColor", expenseColor);
                names.put(String.valueOf(0), expenseCv);

                ContentValues incomeCv = new ContentValues();
                incomeCv.put("typeName", income);
                incomeCv.put("typeColor", incomeColor);
                names.put(String.valueOf(1), incomeCv);

                // Each call copies the listed source columns under the target keys; groupRows
                // later reads names and colors by the group's summary and detail keys, and for
                // top-level rows reads "symbol", which only the currency lookup supplies.
                collectReferences(getContext(), names, CurrencyColumns.CONTENT_URI.buildUpon().appendQueryParameter("sync_update", "true").build(),
                        new String[]{"name", "color", "symbol"}, new String[]{"currency", "currencyColor", "symbol"});

                collectReferences(getContext(), names, AccountColumns.CONTENT_URI.buildUpon().appendQueryParameter("sync_update", "true").build(),
                        new String[]{"name", "color"}, new String[]{"account", "accountColor"});

                collectReferences(getContext(), names, CategoryGroupColumns.CONTENT_URI.buildUpon().appendQueryParameter("sync_update", "true").build(),
                        new String[]{"name", "color"}, new String[]{"categoryGroup", "groupColor"});

                collectReferences(getContext(), names, CategoryColumns.CONTENT_URI.buildUpon().appendQueryParameter("sync_update", "true").build(),
                        new String[]{"name", "color"}, new String[]{"category", "categoryColor"});

                // Each aggregate row is copied into ContentValues so the data can be regrouped in
                // memory after the cursor is closed.
                ArrayList<ContentValues> transactions = new ArrayList<>();
                ContentValues cv;
                int typeIndex = cursor.getColumnIndex("operationType");
                int periodIndex = cursor.getColumnIndex("yearMonth");
                int currencyIdIndex = cursor.getColumnIndex("currencyId");
                int accountIdIndex = cursor.getColumnIndex("accountId");
                int categoryIdIndex = cursor.getColumnIndex("categoryId");
                int groupIdIndex = cursor.getColumnIndex("groupId");
                int sumIndex = cursor.getColumnIndex("sum");
                int sumScheduledIndex = cursor.getColumnIndex("scheduledSum");
                int countIndex = cursor.getColumnIndex("count");
                int countScheduledIndex = cursor.getColumnIndex("scheduledCount");
                // Runs at least once because moveToFirst succeeded; counts are stored as doubles
                // so buildRows sums them the same way as amounts.
                do {
                    cv = new ContentValues();
                    cv.put("operationType", cursor.getInt(typeIndex));
                    cv.put("yearMonth", cursor.getString(periodIndex));
                    cv.put("currencyId", cursor.getString(currencyIdIndex));
                    cv.put("accountId", cursor.getString(accountIdIndex));
                    cv.put("categoryId", cursor.getString(categoryIdIndex));
                    cv.put("groupId", cursor.getString(groupIdIndex));
                    cv.put("sum", cursor.getDouble(sumIndex));
                    cv.put("scheduledSum", cursor.getDouble(sumScheduledIndex));
                    cv.put("count", cursor.getDouble(countIndex));
                    cv.put("scheduledCount", cursor.getDouble(countScheduledIndex));
                    transactions.add(cv);
                } while (cursor.moveToNext());

                // Only visible groups become tree levels, in their current list order; a visible
                // currency group is included here even though groupColumns leaves it out.
                ArrayList<ReportGroup> visibleGroups = new ArrayList<>();
                for (ReportGroup group : groups) {
                    if (group.visible)
                        visibleGroups.add(group);
                }

                buildRows(0, null,
                        visibleGroups,
                        transactions,
                        result.rows, monthNames, defaultColor, names);
            }
            cursor.close();
        }

        // Only top-level rows are sorted here, by code; nested rows were already sorted inside
        // buildRows.
        Collections.sort(result.rows, ReportRow.byCode);

        return result;
    }

    /**
     * Reads every row at uri into names keyed by its remoteId, copying src[i] to target[i]; index
     * 1 is read as an int color and the others as strings, so src and target need the same length
     * with the color column second.
     */
    private void collectReferences(Context context, HashMap<String, ContentValues> names, Uri uri, String[] src, String[] target) {
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            ContentValues vals;
            if (cursor.moveToFirst()) {
                do {
                    vals = new ContentValues();
                    for (int i = 0; i < src.length; ++i) {
                        // the second column is the color
                        if (i == 1) {
                            vals.put(target[i], cursor.getInt(cursor.getColumnIndex(src[i])));
                        } else {
                            vals.put(target[i], cursor.getString(cursor.getColumnIndex(src[i])));
                        }
                    }
                    names.put(cursor.getString(cursor.getColumnIndex("remoteId")), vals);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    public void publishResult(ReportResult result) {
        // A reset loader ignores late results so its cleared state is not refilled.
        if (isReset()) {
            return;
        }

        this.result = result;
        if (isStarted()) {
            super.deliverResult(result);
        }
    }

    @Override
    protected void onStartLoading() {
        // The cached result is shown at once; a fresh load follows only if content changed while
        // stopped or nothing is cached yet.
        if (result != null) {
            publishResult(result);
        }

        if (observer == null) {
            observer = new ForceLoadContentObserver();
            // Observes the operations base URI and all descendants; a change forces a reload while
            // started, or is remembered for takeContentChanged otherwise.
            getContext().getContentResolver().registerContentObserver(OperationContract.baseUri, true, observer);
        }

        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();

        // Rows are cleared before the reference is dropped, so anything still holding the old
        // result sees an empty row list.
        if (result != null) {
            result.clearRows();
            result = null;
        }

        if (observer != null) {
            getContext().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }

    /**
     * Builds a comma-separated list of visible group keys other than currencyId, such as
     * "accountId, yearMonth"; it is empty when none qualify.
     */
    private String groupColumns() {
        StringBuilder sb = new StringBuilder();
        for (ReportGroup group : groups) {
            if (!"currencyId".equals(group.key) && group.visible) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(group.key);
            }
        }
        return sb.toString();
    }

    private static void buildRows(int level, ReportRow row, ArrayList<ReportGroup> groups, ArrayList<ContentValues> data,
                                  ArrayList<ReportRow> rows, String[] monthNames, int defaultColor,
                                  HashMap<String, ContentValues> names) {
        // Recursion ends after the last visible group or when a bucket has no data.
        if (level >= groups.size() || data.isEmpty())
            return;

        ReportGroup group = groups.get(level);

        // Buckets the data by this level's key; each bucket becomes one row, and its data feeds
        // the next level.
        Map<GroupKey, ArrayList<ContentValues>> collection = groupRows(group, data, row, names);
        Comparator<ReportRow> compareBy = ReportRow.byAmount;

        ArrayList<ContentValues> groupData;
        double totalAmount = 0;
        for (GroupKey key : collection.keySet()) {
            groupData = collection.get(key);
            double amount = 0;
            double scheduledAmount = 0;
            double count = 0;
            double scheduledCount = 0;
            for (ContentValues cv : groupData) {
                double a1 = cv.getAsDouble("sum");
                double a2 = cv.getAsDouble("scheduledSum");
                amount += a1;
                scheduledAmount += a2;
                count += cv.getAsDouble("count");
                scheduledCount += cv.getAsDouble("scheduledCount");
            }

            String title = key.second;
            int color = key.color;
            // In month ids the first four characters are the year and the next two a month number,
            // so "03" indexes monthNames[2]; month rows use the default color and sort by label,
            // descending.
            if ("yearMonth".equals(group.key)) {
                compareBy = ReportRow.byLabelDesc;
                String year = key.second.substring(0, 4);
                int month = Integer.parseInt(key.second.substring(4, 6)) - 1;
                title = FinmonitorApp.instance.getString(R.string.month_year, monthNames[month], year);
                color = defaultColor;
            }

            // Average per operation is the total including scheduled, divided by the total count:
            // amount 100, scheduled 50, count 2 and scheduled count 1 give 150 / 3 = 50, and zero
            // counts give 0.
            ReportRow subRow = new ReportRow(key.first, key.code, key.ownerId, key.ownerSymbol, key.ownerName, title, level, amount, scheduledAmount, count + scheduledCount != 0 ? (amount + scheduledAmount) / (count + scheduledCount) : 0, amount + scheduledAmount, color);
            // Top-level rows go to the result list and add nothing to totalAmount, so they never
            // get a fraction; nested rows add their absolute totals.
            if (row == null) {
                rows.add(subRow);
            } else {
                row.children.add(subRow);
                totalAmount += EntityUtils.absValue(subRow.amount + subRow.scheduledAmount);
            }
            buildRows(level + 1, subRow, groups, groupData, rows, monthNames, defaultColor, names);
        }

        // Each child's fraction is its absolute share of the summed absolute child totals;
        // children of 30 and -10 give a total of 40 and fractions 0.75 and 0.25.
        if (row != null) {
            // calculate fractions
            for (ReportRow subRow : row.children) {
                subRow.setFraction(
                        totalAmount != 0 ? (float) EntityUtils.absValue((subRow.amount + subRow.scheduledAmount) / totalAmount) : 0);
            }

            // sort subrows
            Collections.sort(row.children, compareBy);
        }
    }

    private static Map<GroupKey, ArrayList<ContentValues>> groupRows(ReportGroup group, ArrayList<ContentValues> data, ReportRow row, HashMap<String, ContentValues> names) {
        // group by
        GroupedMap<GroupKey, ArrayList<ContentValues>> collection = new GroupedMap<>();

        for (ContentValues cv : data) {
            // Top-level codes are the raw id; nested codes append "#" and the id to the parent's
            // subtitle, so the number of ids equals the depth.
            String id = cv.getAsString(group.key);
            String code = row == null ? id : (row.subtitle + "#" + id);
            ContentValues nm = names.get(id);
            String name;
            int color;
            // Ids missing from names fall back to the id itself as name and 0 as color.
            name = nm != null ? nm.getAsString(group.summary) : id;
            color = nm != null ? nm.getAsInteger(group.detail) : 0;
            // A top-level row is its own owner; nested rows take owner id, name and currency
            // symbol from the parent row's detail, caption and currency fields.
            String ownerId = row == null ? id : row.detail;
            String ownerName = row == null ? name : row.caption;
            String ownerSymbol = "";
            if (row == null) {
                if (nm != null)
                    ownerSymbol = nm.getAsString("symbol");
            } else {
                ownerSymbol = row.currency;
            }

            // Rows share a bucket when id and name match, since GroupKey equality comes from Pair.
            GroupKey key = new GroupKey(id, code, name, ownerId, ownerSymbol, ownerName, color);

            ArrayList<ContentValues> subData =collection
                    .get(key);
            if (subData == null) {
                subData = new ArrayList<>();
                collection.put(key, subData);
            }
            subData.add(cv);
        }
        return collection;
    }

    /**
     * Narrows one filter dimension to the single given id, replacing any ids already there; keys
     * not listed leave values unchanged.
     */
    public static void applyGroupFilter(EntityId id, FilterView.FilterValues values, ReportGroup group) {
        switch (group.key) {
            case "accountId":
                values.accounts.clear();
                values.accounts.add(id);
                break;
            case "currencyId":
                values.currencies.clear();
                values.currencies.add(id);
                break;
            case "groupId":
                values.groups.clear();
                values.groups.add(id);
                break;
            case "categoryId":
                values.categories.clear();
                values.categories.add(id);
                break;
            case "operationType":
                values.types.clear();
                values.types.add(id);
                break;
            case "yearMonth":
                String[] periods = FinmonitorApp.instance.getResources().getStringArray(R.array.periods);
                // Sets period id "7" with its label from the periods array, then sets the range to
                // the whole month encoded in the id.
                values.periodId.copyFrom(new EntityId("", "7", periods[Integer.parseInt("7")]));

                int year = Integer.parseInt(id.value.substring(0, 4));
                int month = Integer.parseInt(id.value.substring(4, 6)) - 1;
                values.fromDate.set(Calendar.DAY_OF_MONTH, 1);
                values.fromDate.set(Calendar.MONTH, month);
                values.fromDate.set(Calendar.YEAR, year);

                // The last day is taken from fromDate after it has moved to the target month and
                // year, so each month gets its own final day.
                values.toDate.set(Calendar.DAY_OF_MONTH, values.fromDate.getActualMaximum(Calendar.DAY_OF_MONTH));
                values.toDate.set(Calendar.MONTH, month);
                values.toDate.set(Calendar.YEAR, year);
                break;
        }
    }

    /**
     * Builds a filter for a tapped row from a copy of values: each visible group in order takes
     * one id from the row's code, and the last id is replaced by root. Example: code "A#B" with
     * visible groups g1, g2, g3 sets g1 to A, g2 to root and leaves g3 alone; code "A" sets g1 to
     * root and leaves enabled false.
     */
    public static FilterView.FilterValues filterForRow(ReportRow row, EntityId root, FilterView.FilterValues values, ArrayList<ReportGroup> groups) {
        String[] subIds = row.subtitle.split("#");
        FilterView.FilterValues copy = new FilterView.FilterValues();
        copy.copyFrom(values);
        copy.accountOnly = false;
        copy.enabled = subIds.length > 1;
        Iterator<String> iterator = Arrays.asList(subIds).iterator();

        for (ReportGroup group : groups) {
            if (!group.visible)
                continue;

            if (iterator.hasNext()) {
                String id = iterator.next();
                applyGroupFilter(iterator.hasNext() ? new EntityId("remoteId", id) : root, copy, group);
            }
        }
        return copy;
    }
}
