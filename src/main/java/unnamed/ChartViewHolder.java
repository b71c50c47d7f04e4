package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.core.ui.chart.CircleDiagramView;

/**
 * The circle chart at the head of a circle report: drill path, totals, the chart and a hint; a tapped sector is
 * reported by its index.
 */
public class ChartViewHolder extends RecyclerView.ViewHolder implements CircleDiagramView.OnSectorClickListener {
    public final TextView pathView;
    public final TextView totalView;
    public final CircleDiagramView chartView;
    public final View hintView;

    private final OnChartItemClickListener onChartItemClickListener;

    /**
     * The listener may be null; taps on the chart are then ignored.
     */
    public ChartViewHolder(View itemView, OnChartItemClickListener onChartItemClickListener) {
        super(itemView);
        this.onChartItemClickListener = onChartItemClickListener;
        pathView = (TextView) itemView.findViewById(R.id.tv_path);
        totalView = (TextView) itemView.findViewById(R.id.tv_total);
        chartView = (CircleDiagramView) itemView.findViewById(R.id.chartView);
        hintView = itemView.findViewById(R.id.tv_hint);
        // The holder itself receives the chart's taps and forwards them to the listener.
        chartView.setOnSectorClickListener(this);
    }

    @Override
    public void onSectorClick(int sector) {
        if (onChartItemClickListener != null) {
            onChartItemClickListener.onChartItemClick(sector);
        }
    }

    public interface OnChartItemClickListener {
        void onChartItemClick(int position);
    }
}
