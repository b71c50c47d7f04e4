/*
 * Lists category groups in a recycler view, sorted by name without regard to case, and opens
 * GroupAddEditFragment to create, edit or view one. onReveal reads the colour and read-only state
 * from the tapped row and makes this fragment the editor's target. The tutorial flag turns off
 * editing and hides sync icons; unlike the currency list, there is no header row.
 * onActivityCreated hides the back arrow inside MainActivity; in any other activity it enables the
 * action bar's up arrow.
 */
package unnamed;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.activity.MainActivity;
import com.brarano.finmonitor.core.ui.FilterView;
import com.brarano.finmonitor.core.ui.tint.TintImageView;
import com.brarano.finmonitor.core.utils.EntityId;
import com.brarano.finmonitor.fragment.base.BaseAddEditFragment;

public class GroupListFragment extends CursorListFragment implements Reloadable {
    /**
     * Tag passed to EntityUtils.reportError on every resume.
     */
    private static final String SCREEN_NAME = StringDecoder.decode("JB0CWxMgBgYQ");

    boolean showTutorial;

    public static GroupListFragment newInstance(boolean isTutorial) {
        GroupListFragment fragment = new GroupListFragment();
        Bundle args = new Bundle();
        args.putBoolean("IS_TUTORIAL", isTutorial);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTutorial = getArguments().getBoolean("IS_TUTORIAL");
        // Loader id 10004 for this list; the currency list uses 10001.
        setLoaderId(10004);
        setContentUri(CategoryGroupColumns.CONTENT_URI);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHeadlineTitle(R.string.groups);
        setHeadlineImage(R.drawable.bg_headline_groups);
        setFabColors(R.color.green_dark, R.color.green);
        // Unlike the currency list, the extra 12 dp is added in both modes.
        recyclerView.setPadding(0, headlineSize + DimensionUtils.dpToPx(12), 0, 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).setBackArrowVisible(false);
        else
            getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        EntityUtils.reportError(SCREEN_NAME);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Sorts by the categoryGroup table's name column, ignoring case, so "bills" and "Bills"
        // sort together.
        return new CursorLoader(getActivity(), contentUri, null, null, null, "categoryGroup.name COLLATE NOCASE");
    }

    @Override
    protected void addDividerDecoration() {
        // Adds a divider between rows.
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
    }

    @Override
    protected CursorRecyclerAdapter<? extends RecyclerView.ViewHolder> createAdapter() {
        return new GroupAdapter();
    }

    @Override
    protected View getItemData(int position) {
        // The tinted group icon of the row at that adapter position is the reveal view.
        return ((GroupViewHolder) recyclerView.findViewHolderForAdapterPosition(position)).iconView;
    }

    @Override
    protected void onReveal(int position, long itemId, BaseAddEditFragment.RevealParams revealParams, Bundle bundle) {
        boolean readOnly;
        int color;
        // A negative id means a new group. It gets green_dark, a reveal circle moved up and shrunk
        // by 2 dp, and is never read-only. Otherwise the colour and ownership come from the cursor
        // row at the tapped position.
        if (itemId < 0) {
            color = ContextCompat.getColor(getContext(), R.color.green_dark);
            revealParams.centerY -= DimensionUtils.dpToPx(2);
            revealParams.radius -= DimensionUtils.dpToPx(2);
            readOnly = false;
        } else {
            Cursor data = cursorAdapter.getCursor();
            data.moveToPosition(position);
            color = data.getInt(data.getColumnIndex("color"));
            readOnly = ((SyncColumns.SyncTableHelper) null).isNotCurrentAccount(data);
        }

        GroupAddEditFragment fragment = GroupAddEditFragment.newInstance(itemId, revealParams, color, readOnly);
        fragment.setTargetFragment(this, 0);
        // With reveal parameters the editor is shown over the list with the reveal animation;
        // without them it replaces the list.
        if (revealParams != null)
            fragment.showIn(getFragmentManager());
        else
            replaceFragment(fragment);
    }

    @Override
    public void reload() {
        // Forgets the remembered reveal row, so bindGroupView stops animating the icon back in.
        revealViewId = View.NO_ID;
        revealPosition = RecyclerView.NO_POSITION;
    }

    @Override
    protected boolean canEdit() {
        return !showTutorial;
    }

    @Override
    protected void fillFilterValues(Cursor data, EntityId entityId, FilterView.FilterValues filterValues) {
        // The group name rides along as the entity id's extra when it is added to the group
        // filter.
        entityId.extra = data.getString(data.getColumnIndex("name"));
        filterValues.groups.add(entityId);
    }

    @Override
    protected boolean usesItemPosition() {
        return true;
    }

    /**
     * Single view type, so every holder it binds is a GroupViewHolder.
     */
    public class GroupAdapter extends BaseItemAdapter {

        @Override
        public void bindView(BaseViewHolder holder, Cursor cursor) {
            bindGroupView((GroupViewHolder) holder, cursor);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        public GroupAdapter() {
            super(GroupListFragment.this.getActivity());
        }

        public GroupViewHolder createItemHolder(ViewGroup parent, int viewType) {
            return new GroupViewHolder(parent, GroupListFragment.this, this);
        }

        public void bindGroupView(GroupViewHolder holder, Cursor cursor) {
            holder.nameView.setText(cursor.getString(cursor.getColumnIndex("name")));

            // Animates the icon in only on the row the reveal started from, matched by view id and
            // cursor position.
            if (revealViewId == R.id.iv_group_icon && revealPosition == cursor.getPosition())
                animateViewIn(holder.iconView);

            DimensionUtils.bindAccountLabel(cursor, holder.ownerView, "owner", "alias", "ownerColor");
            int color = cursor.getInt(cursor.getColumnIndex("color"));
            DimensionUtils.setBackgroundTint(holder.iconView, color);

            // Sync status shows only outside the tutorial; in tutorial mode the icon is removed
            // from layout.
            if (!showTutorial)
                DimensionUtils.setCloudSyncIcon(cursor, holder.syncView);
            else
                holder.syncView.setVisibility(View.GONE);
        }
    }

    /**
     * The icon image is set once here; only its tint changes per row in bindGroupView.
     */
    public static class GroupViewHolder extends BaseViewHolder {
        final TintImageView iconView;
        final TextView nameView;
        final TextView ownerView;
        final TintImageView syncView;

        public GroupViewHolder(ViewGroup parent, ItemClickListener itemClickListener, ItemSwipeListener itemSwipeListener) {
            super(parent, R.layout.item_group, R.layout.menu_swipe, itemClickListener, itemSwipeListener);
            iconView = (TintImageView) itemView.findViewById(R.id.iv_group_icon);
            iconView.setImageResource(R.drawable.ic_action_groups);
            nameView = (TextView) itemView.findViewById(R.id.tv_group_name);
            ownerView = (TextView) itemView.findViewById(R.id.tv_owner);
            syncView = (TintImageView) itemView.findViewById(R.id.syncStatus);
        }
    }

}
