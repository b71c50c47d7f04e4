/*
 * Shows a report row's children as a horizontal strip of month bars, listed from the last child to
 * the first. bind stores the row, works out one shared total and a scale factor from the item
 * amounts of every month, and refreshes the inner MonthAdapter, which hands each bar its month row
 * together with that scale and total. A tap on a bar reaches MonthBarHolder and then
 * onRangeChanged, which turns the bar's list position back into a child index and passes it to the
 * OnMonthClickListener, along with this holder's adapter position and the tapped item index.
 */
package unnamed;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.fragment.report.MonthlyBarView;
import com.brarano.finmonitor.fragment.report.core.ReportRow;

public class MonthlyViewHolder extends ReportRowViewHolder implements MonthlyBarView.OnBarRangeListener {

    private final OnMonthClickListener onMonthClickListener;
    private final MonthAdapter monthAdapter;

    /**
     * Row from the last bind call; MonthAdapter and onRangeChanged both read it, so bind must have
     * run first.
     */
    ReportRow monthRow;
    /**
     * Multiplier that stretches the largest month's share of total up to 1.
     */
    float scale;
    /**
     * Sum over every item of every month.
     */
    float total;

    public MonthlyViewHolder(View itemView, ReportRowViewHolder.OnItemClickListener onItemClickListener,
                             OnMonthClickListener onMonthClickListener) {
        super(itemView, onItemClickListener);
        this.onMonthClickListener = onMonthClickListener;
        RecyclerView monthsRecycler = (RecyclerView) itemView.findViewById(R.id.monthlyRecyclerView);

        LinearLayoutManager lm = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        monthsRecycler.setLayoutManager(lm);
        monthsRecycler.setHasFixedSize(true);
        monthsRecycler.addItemDecoration(new SpacingItemDecoration(4));

        monthAdapter = new MonthAdapter();
        monthsRecycler.setAdapter(monthAdapter);
    }

    @Override
    public void onRangeChanged(int pos, int range) {
        if (onMonthClickListener != null) {
            // Same reversal as bindMonth: with 3 months, bar position 0 maps to child 2 and
            // position 2 maps to child 0.
            onMonthClickListener.onMonthClick(getAdapterPosition(), Math.abs(pos - (monthRow.children.size() - 1)), range);
        }
    }

    public void bind(ReportRow data) {
        monthRow = data;

        // Reset before summing, because a recycled holder can be bound to another row.
        scale = 0;
        total = 0;
        if (!monthRow.children.isEmpty()) {
            // First pass sums EntityUtils.absValue of amount plus scheduled amount over the items
            // of all months. The loop variable shadows the field.
            for (ReportRow monthRow : monthRow.children) {
                for (ReportRow d : monthRow.children) {
                    total += EntityUtils.absValue(d.amount + d.scheduledAmount);
                }
            }

            for (ReportRow monthRow : monthRow.children) {
                float monthTotal = 0;
                for (ReportRow d : monthRow.children) {
                    monthTotal += EntityUtils.absValue(d.amount + d.scheduledAmount);
                }
                // Example: month totals 30 and 10 give total 40 and shares 0.75 and 0.25, so scale
                // ends at 0.75.
                float dayPercent = monthTotal / total;
                if (dayPercent > scale) {
                    scale = dayPercent;
                }
            }
        }

        // Inverted so the largest share times scale is 1; 0.75 becomes about 1.33. With no months,
        // scale stays 0 and float division gives infinity.
        scale = 1f / scale;

        monthAdapter.notifyDataSetChanged();
    }

    static class MonthBarHolder extends RecyclerView.ViewHolder implements MonthlyBarView.OnRowClickListener {
        final MonthlyBarView barView;
        final TextView monthName;

        private final MonthlyBarView.OnBarRangeListener rangeListener;

        public MonthBarHolder(View itemView, MonthlyBarView.OnBarRangeListener rangeListener) {
            super(itemView);
            this.rangeListener = rangeListener;
            barView = (MonthlyBarView) itemView.findViewById(R.id.barChart);
            barView.setOnRowClickListener(this);
            monthName = (TextView) itemView.findViewById(R.id.monthName);
        }

        @Override
        public void onRowClick(int itemPos) {
            if (rangeListener != null) {
                // The bar's list position and the tapped item index travel up to the outer holder.
                rangeListener.onRangeChanged(getAdapterPosition(), itemPos);
            }
        }

    }

    public interface OnMonthClickListener {
        void onMonthClick(int monthPosition, int dayPos, int itempos);
    }

    class MonthAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindMonth((MonthBarHolder) viewHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createMonthHolder(parent, viewType);
        }

        public MonthBarHolder createMonthHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_monthly_bar,
                    parent, false);
            return new MonthBarHolder(v, MonthlyViewHolder.this);
        }

        public void bindMonth(MonthBarHolder viewHolder, int position) {
            // Months are listed in reverse order of the children
            ReportRow row = monthRow.children.get(Math.abs(position - (monthRow.children.size() - 1)));
            viewHolder.barView.setData(row, scale, total);
            viewHolder.monthName.setText(row.code.replace(" ", "\n"));
        }

        @Override
        public int getItemCount() {
            // No bars until bind supplies a row.
            return monthRow == null ? 0 : monthRow.children.size();
        }

    }
}
