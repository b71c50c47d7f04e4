/*
 * Shows an editable list of report groups that the user can reorder by dragging and show or hide
 * by tapping a row, then hands the edited list to the target fragment. The list arrives through
 * the arguments and is copied in onAttach with the currency group taken out. That copy is the one
 * list that GroupAdapter reads and that drop and onItemClick change. Apply puts the currency group
 * back at the front and calls OnDimensionsChangedListener on the target; cancel only dismisses.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.core.ui.sortlistview.DragSortListView;
import com.brarano.finmonitor.fragment.report.core.ReportGroup;

import java.util.ArrayList;

public class DimensionsDialogFragment extends BaseDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener, DragSortListView.DropListener {
    private static final String TAG = "xv";

    /**
     * Working list shown by the adapter; list view positions index it directly, so drop and
     * onItemClick use view positions as list indexes.
     */
    ArrayList<ReportGroup> groups;
    private GroupAdapter adapter;
    /**
     * Held apart so it cannot be hidden or moved while editing; put back at index 0 on apply.
     */
    private ReportGroup currencyGroup;

    /**
     * The target fragment gets the result in onClick, and the list travels under the "GROUP_LIST"
     * argument key that onAttach reads back.
     */
    public static void show(Fragment target, ArrayList<ReportGroup> groups) {
        DimensionsDialogFragment dialog = new DimensionsDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("GROUP_LIST", groups);
        dialog.setArguments(args);
        dialog.setTargetFragment(target, 0);
        dialog.showAllowingStateLoss(target.getFragmentManager(), TAG);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        ArrayList<ReportGroup> groups = getArguments().getParcelableArrayList("GROUP_LIST");
        // Copying lets the currency entry be removed without changing the argument list itself;
        // the ReportGroup elements are still shared references, so visibility and order edits land
        // on those objects.
        this.groups = groups != null ? new ArrayList<>(groups) : new ArrayList<ReportGroup>();

        for (ReportGroup reportGroup : this.groups) {
            if ("currencyId".equals(reportGroup.key)) {
                currencyGroup = reportGroup;
                // Removing inside the for-each works only because the loop breaks right after;
                // continuing to iterate would throw ConcurrentModificationException.
                this.groups.remove(reportGroup);
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fr_dimensions, container, false);

        DragSortListView dragSortListView = (DragSortListView) root.findViewById(android.R.id.list);
        adapter = new GroupAdapter();
        dragSortListView.setAdapter(adapter);
        dragSortListView.setOnItemClickListener(this);

        // The controller serves as both float view manager and touch listener, so it has to be
        // attached with both setters below for dragging by the handle to work.
        DragSortController controller = new DragSortController(dragSortListView);

        // Drag handle view id.
        controller.setDragHandleId(R.id.dragicon);

        // Items cannot be removed.
        controller.setRemoveEnabled(false);

        // Items can be reordered.
        controller.setSortEnabled(true);

        // Drag init mode.
        controller.setDragInitMode(0);

        // Background color for the floating view.
        controller.setBackgroundColor(EntityUtils.resolveThemeColor((Context) getActivity(), R.attr.colorCard));

        dragSortListView.setFloatViewManager(controller);
        dragSortListView.setOnTouchListener(controller);

        dragSortListView.setDragEnabled(true);
        dragSortListView.setDropListener(this);

        root.findViewById(R.id.btn_cancel).setOnClickListener(this);
        root.findViewById(R.id.btn_apply).setOnClickListener(this);

        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.dimensions);
        return dialog;
    }

    @Override
    public void drop(int from, int to) {
        // Worked case: with groups [A, B, C], drop(0, 2) removes A to give [B, C], then inserts at
        // 2 to give [B, C, A]; sortOrder then becomes 1, 2, 3.
        ReportGroup item = adapter.getGroup(from);
        groups.remove(item);
        groups.add(to, item);

        // Renumbering from 1 keeps sortOrder in step with the new list order for every group
        // shown.
        int i = 0;
        for (ReportGroup reportGroup : groups) {
            reportGroup.sortOrder = ++i;
        }

        adapter.notifyDataSetChanged();
    }

    public class GroupAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public GroupAdapter() {
            inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            return getGroup(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public ReportGroup getGroup(int position) {
            return groups.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;
            // Rows are recycled: a new row gets a ViewHolder stored as its tag, and a reused row
            // reads that holder back.
            if(row==null) {
                row = inflater.inflate(R.layout.item_dimension, parent, false);
                holder = new ViewHolder();
                holder.checkBox = (CheckBox) row.findViewById(R.id.cb_checked);
                row.setTag(holder);
            } else {
                holder = (ViewHolder)row.getTag();
            }

            ReportGroup group = getGroup(position);
            holder.checkBox.setText(group.label);
            holder.checkBox.setChecked(group.visible);
            return row;
        }
    }

    static class ViewHolder {
        CheckBox checkBox;
    }

    /**
     * Flips the tapped group's visibility in place and redraws so its checkbox reflects it; list
     * order is unchanged.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ReportGroup group = groups.get(position);
        group.visible = !group.visible;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_apply:
                // The currency group goes back first, so the listener receives the full list with
                // it ahead of the reordered groups.
                groups.add(0, currencyGroup);
                if (getTargetFragment() instanceof OnDimensionsChangedListener) {
                    ((OnDimensionsChangedListener)getTargetFragment()).onDimensionsChanged(groups);
                }
                break;
            case R.id.btn_cancel:
                break;
            default:
                // Clicks from any other view return without dismissing the dialog.
                return;
        }
        dismiss();
    }

    public interface OnDimensionsChangedListener {
        void onDimensionsChanged(ArrayList<ReportGroup> groups);
    }
}
