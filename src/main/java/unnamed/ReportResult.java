/*
 * Carries what a report load produced: saved-report metadata, group and filter settings,
 * visibility flags, a notFound marker for a missing saved report, and the top-level rows, which
 * clearRows empties when the loader resets.
 */
package unnamed;

import com.brarano.finmonitor.core.ui.FilterView;
import com.brarano.finmonitor.fragment.report.core.ReportGroup;
import com.brarano.finmonitor.fragment.report.core.ReportRow;

import java.util.ArrayList;
import java.util.List;

public class ReportResult {
    public String name;
    public int type;

    public FilterView.FilterValues filters;
    public List<String> chartStack;
    public ArrayList<ReportGroup> groups;

    public boolean sumVisible;
    public boolean countVisible;
    public boolean percentVisible;

    public boolean notFound;

    public final ArrayList<ReportRow> rows = new ArrayList<>();

    public void clearRows() {
        rows.clear();
    }
}
