/*
 * Flattens a tree of ReportRow objects into RecyclerView items, with the layout chosen by the mode
 * value. In stackable modes, rows whose subtitle is in expandedKeys show their children right
 * after them, indented by level, and clicks toggle that set. Otherwise position 0 is a sector
 * chart of the current level, and chartStack holds the subtitles of the rows drilled into: clicks
 * push onto it and back presses pop it. rowAt and getItemCount are both derived from rows plus
 * these two collections, and the count is cached until one of them changes. Leaf clicks and month
 * bar clicks go to the ReportRowListener, and the state can be saved to a Bundle and restored from
 * it.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.R;
import com.brarano.finmonitor.fragment.report.core.Fields;
import com.brarano.finmonitor.fragment.report.core.ReportRow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements BackPressHandler,
        ChartViewHolder.OnChartItemClickListener, ReportRowViewHolder.OnItemClickListener,
        MonthlyViewHolder.OnMonthClickListener {

    public interface ReportRowListener {
        void onRowSelected(ReportRow row);
    }

    private final ArrayList<ReportRow> rows = new ArrayList<>();
    /**
     * Subtitles of expanded rows. The subtitle acts as each row's key, so rows that share a
     * subtitle expand together.
     */
    private final HashSet<String> expandedKeys = new HashSet<>();
    /**
     * Subtitle path from the top rows down to the level the chart shows; entry i selects a row at
     * depth i.
     */
    private final ArrayList<String> chartStack = new ArrayList<>();

    private final LayoutInflater inflater;
    private final int baseMargin;

    private final Fields fields;
    private final boolean compact;
    private final int mode;

    private ReportRowListener rowListener;
    /**
     * hashCode of the list last passed to setRows, exposed through getDataHash.
     */
    private int dataHash;
    /**
     * -1 means the count must be recomputed; callers set it back to -1 after changing rows,
     * expandedKeys or chartStack.
     */
    private int cachedCount = -1;
    /**
     * Start delay for the chart and fade animators: 350 when compact, 0 otherwise, and 200 once
     * notifyCountChanged has run.
     */
    private int animDelay;
    /**
     * animateNext makes only the next chart bind animate; expandAllOnRefresh is used up by the
     * next refreshItems call that has rows.
     */
    private boolean animateNext, expandAllOnRefresh;

    public ReportAdapter(Context context, Fields fields, int mode) {
        this(context, fields, mode, false);
    }

    public ReportAdapter(Context context, Fields fields, int mode, boolean compact) {
        inflater = LayoutInflater.from(context);
        this.fields = fields;
        this.compact = compact;
        animDelay = this.compact ? 350 : 0;
        this.mode = mode;
        baseMargin = DimensionUtils.dpToPx(8);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types come from getItemViewType: 1 is the chart header, 2 a monthly row, and
        // anything else a plain row.
        switch (viewType) {
            case 1:
                return new ChartViewHolder(inflater.inflate(R.layout.item_chart, parent, false), this);
            case 2:
                // This adapter serves as both the row click listener and the month click listener.
                return new MonthlyViewHolder(inflater.inflate(R.layout.item_monthly, parent, false), this, this);
            case 0:
            default:
                return new ReportRowViewHolder(inflater.
                        inflate(R.layout.item_diagramm, parent, false), this);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Outside stackable modes the first position is the chart, and this branch relies on a
        // ChartViewHolder being bound there.
        if (!ReportJson.isStackable(mode) && position <= 0) {
            ChartViewHolder vh = (ChartViewHolder) viewHolder;
            vh.pathView.setText(buildPathLabel(rows, 0, ""));

            ArrayList<SectorData> values = new ArrayList<>();

            double income = 0;
            double expense = 0;

            // Items 1 to size-1 are the rows of the current chart level, so size-1 sectors are
            // built.
            final int size = getItemCount();
            for (int i = 1; i < size; i++) {
                ReportRow data = rowAt(i);
                // Top-level rows each get an equal share labelled by currency, so 4 rows give 0.25
                // each; deeper rows use their own fraction.
                values.add(new SectorData(data.level == 0 ? data.currency : null,
                        data.level == 0 ? 1f / (size - 1) : data.fraction,
                        data.percentText,
                        data.color));
                // Amounts are added only for rows below the top level, or when there is a single
                // top-level row. With several top-level rows, both sums stay 0 and the total text
                // is cleared below.
                if (rows.size() == 1 || data.level != 0) {
                    // Negative parts count as expense and the rest as income, separately for
                    // booked and scheduled amounts: amount -50 with scheduled 20 adds -50 to
                    // expense and 20 to income.
                    if (data.amount < 0) {
                        expense += data.amount;
                    } else {
                        income += data.amount;
                    }
                    if (data.scheduledAmount < 0) {
                        expense += data.scheduledAmount;
                    } else {
                        income += data.scheduledAmount;
                    }
                }
            }

            // HTML text: the total label, then income in green and expense in red, each on its own
            // line and only when nonzero in its direction.
            StringBuilder sb = new StringBuilder(FinmonitorApp.instance.getString(R.string
                    .total));
            if (income > 0) {
                sb.append("<br/><font color=#388E3C>");
                sb.append(EntityUtils.formatAmount(income));
                sb.append("</font>");
            }
            if (expense < 0) {
                sb.append("<br/><font color=#F44336>");
                sb.append(EntityUtils.formatAmount(expense));
                sb.append("</font>");
            }

            if (income > 0 || expense < 0) {
                vh.totalView.setText(Html.fromHtml(sb.toString()));
            } else {
                vh.totalView.setText("");
            }

            // Non-short-circuit AND: animating needs both the one-shot flag and the app setting.
            boolean animate = animateNext & AppSettings.isAnimationEnabled();
            if (animate) {
                vh.totalView.setAlpha(0);
                vh.totalView.animate().alpha(1).setStartDelay(animDelay).setDuration(600);
            }
            vh.chartView.setAnimationStartDelay(animDelay);
            vh.chartView.setData(values, animate);

            // The hint fades in only in the full layout; compact mode hides it.
            if (!compact) {
                if (animate) {
                    vh.hintView.setAlpha(0);
                    vh.hintView.animate().alpha(1).setStartDelay(animDelay).setDuration(600);
                }
            } else {
                vh.hintView.setVisibility(View.GONE);
            }


            // Cleared so that later rebinds of the chart do not replay the animation.
            animateNext = false;
        } else {
            ReportRowViewHolder vh = (ReportRowViewHolder) viewHolder;
            ReportRow item = rowAt(position);

            vh.cardView.setCardBackgroundColor(item.color);

            // Indents 10 dp per tree level in stackable modes, so level 2 adds 20 dp to the 8 dp
            // base left margin.
            int shift = ReportJson.isStackable(mode) ? (DimensionUtils.dpToPx(10) * item.level) : 0;
            final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) vh
                    .itemView.getLayoutParams();
            layoutParams.setMargins(baseMargin + shift, (baseMargin / 2), baseMargin, (baseMargin / 2));

            vh.titleView.setText(item.code);
            if (fields.showPrimary) {
                vh.summaryView.setVisibility(View.VISIBLE);
                vh.summaryView.setText(item.summary);
            } else {
                vh.summaryView.setVisibility(View.GONE);
            }
            if (fields.showSecondary) {
                vh.amountView.setVisibility(View.VISIBLE);
                vh.amountView.setText(EntityUtils.formatAmount(item.average));
            } else {
                vh.amountView.setVisibility(View.GONE);
            }
            // The percent is hidden when the fraction is exactly 1 or 0.
            if (fields.showTotal && item.fraction != 1f && item.fraction != 0) {
                vh.percentView.setVisibility(View.VISIBLE);
                vh.percentView.setText(item.percentText);
            } else {
                vh.percentView.setVisibility(View.GONE);
            }

            // Monthly holders extend ReportRowViewHolder, so they receive the common fields above
            // and then build their month bars.
            if (viewHolder instanceof MonthlyViewHolder) {
                ((MonthlyViewHolder)viewHolder).bind(item);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        int itemType = 0;
        // Mode 1 puts the chart at position 0, mode 2 uses the monthly layout for top-level rows,
        // and every other case is a plain row.
        if (mode == 1) {
            itemType = position == 0 ? 1 : 0;
        } else if (mode == 2) {
            itemType = rowAt(position).level == 0 ? 2 : 0;
        }
        return itemType;
    }

    @Override
    public int getItemCount() {
        // Computing the count walks the tree, so it is cached until reset to -1.
        if (cachedCount == -1) {
            cachedCount = computeItemCount();
        }
        return cachedCount;
    }

    private int computeItemCount() {
        switch (mode) {
            case 1:
                // Chart mode counts the rows of the current drill level plus one for the chart
                // item.
                return countAtLevel(rows, 0);
            default:
                return countVisible(rows);
        }
    }

    @Override
    public final void onItemClick(int position) {
        ReportRow item = rowAt(position);
        // In compact mode a click only selects the row; nothing expands or drills.
        if (compact) {
            if (rowListener != null) {
                rowListener.onRowSelected(item);
            }
            return;
        }

        switch (mode) {
            case 0:
            case 2:
                // The key is toggled even for leaf rows, but only rows with children change the
                // item count.
                boolean isExpanded = expandedKeys.contains(item.subtitle);

                if (isExpanded) {
                    expandedKeys.remove(item.subtitle);
                } else {
                    expandedKeys.add(item.subtitle);
                }

                // Children appear right after the clicked row, so the changed range starts one
                // below it.
                position += 1;

                if (!item.children.isEmpty()) {
                    cachedCount = -1;
                    if (!isExpanded) {
                        // countVisible reads expandedKeys after the toggle, so in both directions
                        // it includes grandchildren that were already expanded.
                        notifyItemRangeInserted(position, countVisible(item.children));
                    } else {
                        notifyItemRangeRemoved(position, countVisible(item.children));
                    }
                } else {
                    if (rowListener != null) {
                        rowListener.onRowSelected(item);
                    }
                }
                break;
            case 1:
                // Drill down into the clicked chart segment
                if (!item.children.isEmpty()) {
                    int oldSize = getItemCount();
                    // The new level shows the clicked row's children plus the chart item; oldSize
                    // is read before the push because the count depends on chartStack.
                    int newSize = item.children.size() + 1;
                    chartStack.add(item.subtitle);
                    notifyCountChanged(oldSize, newSize);
                } else {
                    if (rowListener != null) {
                        rowListener.onRowSelected(item);
                    }
                }
                break;
        }

    }

    public boolean popChartStack() {
        if (!chartStack.isEmpty()) {
            // Read while the cache still matches the deeper level; the cache is then reset so
            // newSize reflects the parent level.
            int oldSize = getItemCount();
            chartStack.remove(chartStack.size() - 1);

            cachedCount = -1;
            int newSize = getItemCount();

            notifyCountChanged(oldSize, newSize);
            return true;
        }
        return false;
    }

    @Override
    public void onChartItemClick(int iPos) {
        // Chart sectors are numbered from 0, but rows start after the chart at position 1.
        onItemClick(iPos + 1);
    }

    @Override
    public void onMonthClick(int monthPosition, int dayPos, int itempos) {
        // monthPosition is this adapter's position, dayPos the month index within that row's
        // children, and itempos the entry within that month.
        ReportRow item = rowAt(monthPosition).children.get(dayPos).children.get(itempos);

        if (rowListener != null) {
            rowListener.onRowSelected(item);
        }
    }

    public void refreshItems() {
        if (!rows.isEmpty()) {
            // One-shot flag, applied only once rows exist and otherwise kept for a later refresh.
            if (expandAllOnRefresh) {
                expandAllRows();

                expandAllOnRefresh = false;
            }
        }
        cachedCount = -1;
        notifyDataSetChanged();
    }


    public void expandAllRows() {
        expandedKeys.clear();
        // Outside stackable modes this only clears the set.
        if (ReportJson.isStackable(mode)) {
            if (!rows.isEmpty()) {
                for (ReportRow row : rows) {
                    markExpandedRecursive(row);
                }
            }
        }
    }

    public void clearExpanded() {
        expandedKeys.clear();
    }

    private void markExpandedRecursive(ReportRow row) {
        if (ReportJson.isStackable(mode)) {
            expandedKeys.add(row.subtitle);
            if (!row.children.isEmpty()) {
                for (ReportRow child : row.children) {
                    markExpandedRecursive(child);
                }
            }
        }
    }

    public ReportRow rowAt(int pos) {
        if (ReportJson.isStackable(mode)) {
            return findRow(pos, rows);
        } else {
            // Position 0 is the chart itself
            return findRowAtLevel(pos - 1, rows, 0);
        }
    }

    /**
     * Walks siblings while subtracting the visible rows under expanded ones. With A expanded
     * (children a1, a2) and then B: pos 2 gives a2, and pos 3 misses inside A, drops to 1 and so
     * gives B.
     */
    private ReportRow findRow(int pos, ArrayList<ReportRow> list) {
        for (int index = 0; index < list.size(); index++) {
            ReportRow item = list.get(index);
            if (index == pos) {
                return item;
            }

            if (expandedKeys.contains(item.subtitle)) {
                int childCount = countVisible(item.children);
                // pos - index - 1 is the position relative to the first child.
                ReportRow child = findRow(pos - index - 1, item.children);
                if (child != null) {
                    return child;
                } else {
                    // The target is not in this subtree, so its visible rows are skipped and later
                    // siblings line up with index again.
                    pos -= childCount;
                }
            }
        }
        return null;
    }

    /**
     * Counts the list's rows plus, recursively, the visible rows under each expanded one: three
     * rows with one expanded that holds two collapsed children give 5.
     */
    private int countVisible(ArrayList<ReportRow> list) {
        int size = list.size();
        for (int index = 0; index < list.size(); index++) {
            ReportRow item = list.get(index);
            if (expandedKeys.contains(item.subtitle)) {
                size += countVisible(item.children);
            }
        }
        return size;
    }

    private ReportRow findRowAtLevel(int pos, ArrayList<ReportRow> list, int level) {
        // Once past the end of the stack, this list is the level on screen; otherwise the stacked
        // subtitle is followed one level down, and null is returned if it is absent.
        if (chartStack.size() <= level) {
            return list.get(pos);
        }

        String key = chartStack.get(level);
        for (ReportRow row : list) {
            if (row.subtitle.equals(key)) {
                return findRowAtLevel(pos, row.children, level + 1);
            }
        }
        return null;
    }

    private int countAtLevel(ArrayList<ReportRow> list, int level) {
        if (list.isEmpty()) {
            return 0;
        }

        // The +1 accounts for the chart item at position 0; an empty level or a stacked key that
        // is not found gives 0 items.
        if (chartStack.size() <= level) {
            return list.size() + 1;
        }

        String key = chartStack.get(level);
        for (ReportRow row : list) {
            if (row.subtitle.equals(key)) {
                return countAtLevel(row.children, level + 1);
            }
        }
        return 0;
    }

    private String buildPathLabel(ArrayList<ReportRow> list, int level, String res) {
        if (list.isEmpty()) {
            return res;
        }

        if (chartStack.size() <= level) {
            return res;
        }

        String key = chartStack.get(level);
        for (ReportRow row : list) {
            if (row.subtitle.equals(key)) {
                // With stack [k] and row k coded "Food", the label is "/ Food ".
                return res + "/ " + buildPathLabel(row.children, level + 1, row.code + " ");
            }
        }
        return res;
    }

    public void saveState(Bundle into) {
        // The set is copied into a list for the Bundle; the chart stack list is stored as it is.
        into.putStringArrayList("EXPANDED_LIST_KEY", new ArrayList<>(expandedKeys));
        into.putStringArrayList("CHART_STACK_KEY", chartStack);
    }

    public void restoreState(Bundle state) {
        if (state != null) {
            // Restored views start without animation, and keys are added to whatever is already
            // held.
            animateNext = false;
            ArrayList<String> temp;

            temp = state.getStringArrayList("EXPANDED_LIST_KEY");
            if (temp != null) {
                expandedKeys.addAll(temp);
            }

            temp = state.getStringArrayList("CHART_STACK_KEY");
            if (temp != null) {
                chartStack.addAll(temp);
            }
        }
    }

    public void resetState() {
        chartStack.clear();
        expandedKeys.clear();
    }

    private void notifyCountChanged(int oldSize, int newSize) {
        animateNext = true;
        animDelay = 200;
        cachedCount = -1;
        // Example: old 4 and new 6 mark items 0 to 5 changed and insert 2 at position 4; old 6 and
        // new 4 mark 6 changed and remove 2 from position 4.
        if (oldSize == newSize) {
            notifyItemRangeChanged(0, oldSize);
        } else {
            if (oldSize < newSize) {
                notifyItemRangeChanged(0, newSize);
                notifyItemRangeInserted(oldSize, newSize - oldSize);
            } else {
                notifyItemRangeChanged(0, oldSize);
                notifyItemRangeRemoved(newSize, oldSize - newSize);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only in chart mode, and only while a drill level remains to pop.
        return mode == 1 && popChartStack();
    }

    public ArrayList<String> getChartStack() {
        // Returns the live list in chart mode and null in the other modes.
        return mode == 1 ? chartStack : null;
    }

    public void setChartStack(List<String> stack) {
        chartStack.clear();
        if (stack != null) {
            chartStack.addAll(stack);
        }
    }

    public void setExpandAllOnRefresh(boolean allOnRefresh) {
        expandAllOnRefresh = allOnRefresh;
    }

    public int getDataHash() {
        return dataHash;
    }

    public void setRows(ArrayList<ReportRow> rows, boolean animate) {
        animateNext = animate;
        // The hash is taken from the caller's list before it is copied into this adapter's own
        // list.
        this.dataHash = rows.hashCode();
        this.rows.clear();
        this.rows.addAll(rows);
        refreshItems();
    }

    public ArrayList<ReportRow> getRows() {
        return rows;
    }

    public void setRowListener(ReportRowListener rowListener) {
        this.rowListener = rowListener;
    }
}
