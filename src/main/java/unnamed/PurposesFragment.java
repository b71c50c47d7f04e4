/*
 * Lists purposes in one of two modes, fixed by the SCHEDULED argument read when the fragment
 * attaches. Plain mode loads rows without a task, shows a progress bar from the cleared sum
 * against the target and offers a calendar menu that opens the scheduled mode. Scheduled mode
 * loads rows linked to a task, greys out inactive ones, disables the drawer and deletes the linked
 * task along with the purpose. Rows are grouped under sticky active and not-active headers worked
 * out from each row's period and finish date. Opening, creating or copying a row goes through
 * onReveal to PurposeAddEditFragment, sent to replaceFragment when no reveal params are given.
 */
package unnamed;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.activity.MainActivity;
import com.brarano.finmonitor.core.ui.FilterView;
import com.brarano.finmonitor.core.ui.material.ProgressBar;
import com.brarano.finmonitor.core.ui.tint.TintImageView;
import com.brarano.finmonitor.core.utils.EntityId;
import com.brarano.finmonitor.fragment.base.BaseAddEditFragment;

import java.util.ArrayList;
import java.util.Date;

public class PurposesFragment extends CursorListFragment implements Reloadable {

    private static final String SCREEN_NAME = StringDecoder.decode("MxofXgwfCjkNFR0=");
    /**
     * Read in onAttach, before onCreate uses it to pick the content URI; instances from
     * newInstance always carry the argument.
     */
    boolean scheduled;

    public static PurposesFragment newInstance(boolean scheduled) {

        Bundle args = new Bundle();
        args.putBoolean("SCHEDULED", scheduled);
        PurposesFragment fragment = new PurposesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        scheduled = getArguments().getBoolean("SCHEDULED");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setLoaderId(10006);
        setContentUri(!scheduled? PurposeContract.baseUri : PurposeContract.scheduledUri);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (scheduled) {
            setHeadlineTitle(R.string.scheduled_purposes);
            setHeadlineImage(R.drawable.bg_headline_scheduled_purposes);
        } else {
            setHeadlineTitle(R.string.purposes);
            setHeadlineImage(R.drawable.bg_headline_purposes);
        }
        setFabColors(R.color.teal, R.color.teal_dark);
        recyclerView.setPadding(0, headlineSize - DimensionUtils.dpToPx(24), 0, 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (scheduled)
            ((MainActivity)getActivity()).setDrawerEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        EntityUtils.reportError(SCREEN_NAME);
    }

    @Override
    protected CursorRecyclerAdapter<? extends RecyclerView.ViewHolder> createAdapter() {
        return new PurposeAdapter();
    }

    @Override
    protected void addDividerDecoration() {
        // The sticky header decoration is added before the base divider decoration, and the
        // adapter must implement StickyHeaderAdapter for this cast.
        StickyHeaderDecoration decoration = new StickyHeaderDecoration((StickyHeaderAdapter) cursorAdapter);
        recyclerView.addItemDecoration(decoration);
        super.addDividerDecoration();
    }

    @Override
    protected void onReveal(int adapterPosition, long itemId, BaseAddEditFragment.RevealParams params, Bundle arguments) {
        int color;
        boolean editable;
        boolean isCopy = arguments != null && arguments.getBoolean("IS_COPY");

        // A position of zero or more opens an existing row, with its stored color. A negative one
        // means a new purpose: it gets teal, a 3dp upward shift of the reveal circle and
        // editable=false.
        if (adapterPosition >= 0) {
            Cursor cursor = cursorAdapter.getCursor();
            cursor.moveToPosition(adapterPosition);
            color = cursor.getInt(cursor.getColumnIndex("color"));
            // Copies are never editable; otherwise isNotCurrentAccount on the row decides.
            editable = !isCopy && SyncColumns.SyncTableHelper.isNotCurrentAccount(cursor);
        } else {
            color = ContextCompat.getColor(getContext(), R.color.teal);
            params.centerY -= DimensionUtils.dpToPx(3);
            params.radius -= DimensionUtils.dpToPx(3);
            editable = false;
        }
        PurposeAddEditFragment purposeAddEditFragment = PurposeAddEditFragment.newInstance(itemId, params, isCopy, color, editable, scheduled);
        purposeAddEditFragment.setTargetFragment(this, 0);
        // Reveal params show the editor in place; copies pass null params and so replace this
        // fragment.
        if (params != null)
            purposeAddEditFragment.showIn(getFragmentManager());
        else
            replaceFragment(purposeAddEditFragment);
    }

    @Override
    protected View getItemData(int adapterPosition) {
        // Only rows laid out on screen have a holder, so the position must be visible here.
        return ((PurposeHolder) recyclerView.findViewHolderForAdapterPosition(adapterPosition)).iconView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // A purpose counts as scheduled when it has a taskId.
        return new CursorLoader(getActivity(), contentUri, null, scheduled ? "purpose.taskId IS NOT NULL" : "purpose.taskId IS NULL", null, null);
    }

    @Override
    protected void addMenuItems(Menu menu, MenuInflater menuInflater) {
        if (!scheduled)
            menuInflater.inflate(R.menu.menu_purposes, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.calendar_menu_item) {
            FragmentNavigator.replaceFragmentSlide(getFragmentManager(), PurposesFragment.newInstance(true), true);
        } else
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void reload() {
        // -1 in both matches no row, so no icon replays its reveal animation on the next bind.
        revealViewId = -1;
        revealPosition = -1;
    }

    @Override
    protected void fillFilterValues(Cursor cursor, EntityId itemId, FilterView.FilterValues filterValues) {
        filterValues.enabled = true;
        int periodId = cursor.getInt(cursor.getColumnIndex("period"));
        // Period -1 means no period; any other value indexes the periods array, so period 2 takes
        // periods[2] as its label.
        if (periodId != -1) {
            String[] periods = getResources().getStringArray(R.array.periods);
            filterValues.periodId.copyFrom(new EntityId("", String.valueOf(periodId), periods[periodId]));
        }
        filterValues.fromDate.setTime(EntityUtils.parseTimestamp(cursor.getString(cursor.getColumnIndex("startDate"))));
        filterValues.toDate.setTime(EntityUtils.parseTimestamp(cursor.getString(cursor.getColumnIndex("finishDate"))));
        ArrayList<EntityId> types = EntityUtils.parseEntityIds("", cursor.getString(cursor.getColumnIndex("types")));
        String[] operationTypesArr = getResources().getStringArray(R.array.operation_types);
        for (int i=0; i < types.size(); i++) {
            EntityId type = types.get(i);
            // Each type value is an index into operation_types, and its label is stored as the
            // extra.
            type.setExtra(operationTypesArr[Integer.parseInt(type.value)]);
        }
        filterValues.types.addAll(types);
        // A purpose holds a single currency, so exactly one id is added.
        filterValues.currencies.add(new EntityId("remoteId", cursor.getString(cursor.getColumnIndex("currencyId"))));
        filterValues.accounts.addAll(EntityUtils.loadEntityIds(cursor, "accounts", null));
        filterValues.groups.addAll(EntityUtils.loadEntityIds(cursor, "groups", null));
        filterValues.categories.addAll(EntityUtils.loadEntityIds(cursor, "categories", null));
    }

    @Override
    protected boolean canEdit() {
        return true;
    }

    @Override
    public void onBindItemActions(BaseViewHolder holder, View menu, boolean editable) {
        View menuItem = menu.findViewById(R.id.btn_copy);
        menuItem.setVisibility(View.VISIBLE);
        menuItem.setOnClickListener(holder);
    }

    @Override
    public boolean onItemAction(int adapterPosition, int menuItemId) {
        if (menuItemId == R.id.btn_copy) {
            // Copy passes null params, so onReveal builds the copy editor without a reveal and
            // replaces this fragment with it.
            long positionId = cursorAdapter.getItemId(adapterPosition);
            Bundle arguments = new Bundle();
            arguments.putBoolean("IS_COPY", true);
            onReveal(adapterPosition, positionId, null, arguments);
            return true;
        }
        return super.onItemAction(adapterPosition, menuItemId);
    }

    @Override
    protected boolean usesItemPosition() {
        return true;
    }

    @Override
    public void onConfirmed(Bundle arguments) {
        if (scheduled) {
            // delete the purpose together with its scheduled task
            Cursor cursor = cursorAdapter.getCursor();
            // Positions the cursor on the confirmed row to read its taskDbId.
            cursor.moveToPosition(arguments.getInt("ITEM_POSITION"));
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            Uri deleteUri = ContentUris.withAppendedId(contentUri, arguments.getLong("ITEM_ID"));
            operations.add(ContentProviderOperation.newDelete(deleteUri).build());
            // The task delete carries manualUpdate=true. Both deletes run as one operation list,
            // purpose first.
            Uri updateUri = ContentUris.withAppendedId(TaskColumns.contentUri, cursor.getLong(cursor.getColumnIndex("taskDbId")))
                    .buildUpon().appendQueryParameter("manualUpdate", "true").build();
            operations.add(ContentProviderOperation.newDelete(updateUri).build());
            spiceManager.execute(new ApplyOperationsTask(operations), null);
        }
        else
            super.onConfirmed(arguments);
    }

    public class PurposeAdapter extends BaseItemAdapter implements StickyHeaderAdapter {

        private final int grayColor;

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, String sectionId) {
            return createSectionHolder(parent, sectionId);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindSectionRow((SectionHolder) holder, position);
        }

        @Override
        public void bindView(BaseViewHolder holder, Cursor cursor) {
            bindPurposeRow((PurposeHolder) holder, cursor);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public PurposeAdapter() {
            super(PurposesFragment.this.getActivity());
            grayColor = ContextCompat.getColor(PurposesFragment.this.getActivity(), R.color.gray);
        }

        public PurposeHolder createHolder(ViewGroup parent, int viewType) {
            return new PurposeHolder(parent, PurposesFragment.this, this);
        }

        public void bindPurposeRow(PurposeHolder holder, Cursor cursor) {
            holder.nameView.setText(cursor.getString(cursor.getColumnIndex("name")));
            double sum = cursor.getDouble(cursor.getColumnIndex("purposeSum"));
            double clearSum = cursor.getDouble(cursor.getColumnIndex("clearSum"));
            String currencyCode = cursor.getString(cursor.getColumnIndex("symbol"));

            if (!scheduled) {
                holder.purposeSumView.setText(EntityUtils.formatAmountWithUnit(sum, currencyCode));
                holder.clearSumView.setText(getString(R.string.clear_sum, EntityUtils.formatAmount(clearSum), EntityUtils.formatAmount(sum - clearSum)));
                // Percentage of the target already cleared; clearSum 250 of sum 1000 gives 25.
                holder.progressBar.setProgress((int) (clearSum * 100 / sum));
                // Green when the target sum is positive, red otherwise.
                holder.progressBar.setBackgroundColor(ContextCompat.getColor(getContext2(), sum > 0.0d ? R.color.green : R.color.red));
            } else {
                // In scheduled mode the sum goes in the clear-sum text and the progress bar is
                // hidden.
                holder.clearSumView.setText(EntityUtils.formatAmountWithUnit(sum, currencyCode));
                holder.progressBar.setVisibility(View.GONE);
            }

            // animate the icon of the revealed item
            if (revealViewId == R.id.iv_purpose_icon && revealPosition == cursor.getPosition())
                animateViewIn(holder.iconView);

            // icon color
            boolean iconEnabled = !scheduled || cursor.getInt(cursor.getColumnIndex("isActive")) == 1;

            DimensionUtils.bindAccountLabel(cursor, holder.ownerView, "owner", "alias", "ownerColor");
            DimensionUtils.setCloudSyncIcon(cursor, holder.syncStatusView);
            // Inactive scheduled purposes are grey; in plain mode every icon keeps the row's
            // color.
            DimensionUtils.setBackgroundTint(holder.iconView, iconEnabled ? cursor.getInt(cursor.getColumnIndex("color")) : grayColor);
        }

        @Override
        public String getHeaderTitle(int position) {
            // Moves the adapter's own cursor, so a caller reading the cursor afterwards finds it
            // on this row. Negative positions and a missing cursor return null.
            if (position >= 0) {
                Cursor cursor = getCursor();
                if (cursor != null) {
                    cursor.moveToPosition(position);
                    // Period "0" is always active. Any other period counts as not active once
                    // finishDate is before now; a finishDate of yesterday with period 1 gives
                    // NOT_ACTIVE_GROUP_ID.
                    return !"0".equals(cursor.getString(cursor.getColumnIndex("period"))) &&
                            AppContext.isBefore(EntityUtils.parseTimestamp(cursor.getString(cursor.getColumnIndex("finishDate"))), new Date())?
                            "NOT_ACTIVE_GROUP_ID" : "ACTIVE_GROUP_ID";
                }
            }
            return null;
        }

        public SectionHolder createSectionHolder(ViewGroup parent, String sectionId) {
            return new SectionHolder(LayoutInflater.from(getContext2()).inflate(R.layout.view_section, parent, false));
        }

        public void bindSectionRow(SectionHolder holder, int position) {
            // Any id other than ACTIVE_GROUP_ID, including null, shows the not-active label.
            holder.sectionName.setText("ACTIVE_GROUP_ID".equals(getHeaderTitle(position))? R.string.active : R.string.not_active);
        }
    }

    static class SectionHolder extends RecyclerView.ViewHolder {
        final TextView sectionName;

        public SectionHolder(View v) {
            super(v);
            sectionName = (TextView) v.findViewById(R.id.tv_section_name);
        }
    }

    static class PurposeHolder extends BaseViewHolder {
        final TextView nameView;
        final TextView ownerView;
        final ProgressBar progressBar;
        final TextView clearSumView;
        final TextView purposeSumView;
        final TintImageView iconView;
        final TintImageView syncStatusView;

        public PurposeHolder(ViewGroup parent, ItemClickListener listener, ItemSwipeListener swipeListener) {
            // The base holder inflates item_purpose with the menu_swipe layout; row clicks go to
            // the fragment and swipes to the adapter.
            super(parent, R.layout.item_purpose, R.layout.menu_swipe, listener, swipeListener, true);
            nameView = (TextView) itemView.findViewById(R.id.tv_purpose_name);
            ownerView = (TextView) itemView.findViewById(R.id.tv_owner);
            progressBar = (ProgressBar) itemView.findViewById(R.id.pb_purpose_progress);
            clearSumView = (TextView) itemView.findViewById(R.id.tv_clear_sum);
            purposeSumView = (TextView) itemView.findViewById(R.id.tv_purpose_sum);
            iconView = (TintImageView) itemView.findViewById(R.id.iv_purpose_icon);
            syncStatusView = (TintImageView) itemView.findViewById(R.id.syncStatus);
        }
    }
}
