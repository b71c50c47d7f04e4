package unnamed;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brarano.finmonitor.R;

/**
 * A report row in a list: coloured card with title, sum, count and share; a tap reports the row's position.
 */
public class ReportRowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final CardView cardView;
    public final TextView titleView;
    public final TextView summaryView;
    public final TextView amountView;
    public final TextView percentView;

    private final OnItemClickListener onItemClickListener;

    public ReportRowViewHolder(View itemView, OnItemClickListener onItemClickListener) {
        super(itemView);
        // The listener may be null, and taps are then ignored.
        this.onItemClickListener = onItemClickListener;
        cardView = (CardView) itemView.findViewById(R.id.cardView);
        titleView = (TextView) itemView.findViewById(R.id.tv_title);
        summaryView = (TextView) itemView.findViewById(R.id.tv_summary);
        amountView = (TextView) itemView.findViewById(R.id.tv_amount);
        percentView = (TextView) itemView.findViewById(R.id.tv_percent);
        // Only the card takes taps. The holder is its own listener, so no listener object is made
        // per bind.
        cardView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int position = getAdapterPosition();
        // The position is NO_POSITION while the row is being removed or before a layout pass, so
        // such a tap is dropped rather than passed on as -1.
        if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
            onItemClickListener.onItemClick(position);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
