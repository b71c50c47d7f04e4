package unnamed;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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
import com.brarano.finmonitor.core.ui.tint.TintImageView;
import com.brarano.finmonitor.core.utils.EntityId;
import com.brarano.finmonitor.fragment.base.BaseAddEditFragment;
import com.facebook.appevents.AppEventsLogger;

/**
 * List screen of the categories, in sections by category group; in quick-setup mode its first row is the
 * check list of predefined categories (the last quick-setup step).
 */
public class CategoriesFragment extends CursorListFragment implements Reloadable {

    private static final String SCREEN_NAME = "CategoryList";
    private static final String TUTORIAL_SCREEN_NAME = "QuickSetupCategoryList";

    boolean isTutorial;
    private StickyHeaderDecoration headerDecoration;

    public static CategoriesFragment newInstance(boolean isTutorial) {
        CategoriesFragment fragment = new CategoriesFragment();
        Bundle args = new Bundle();
        args.putBoolean("IS_TUTORIAL", isTutorial);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments that newInstance sets.
        isTutorial = getArguments().getBoolean("IS_TUTORIAL");
        setHasOptionsMenu(true);
        setLoaderId(10003);
        setContentUri(CategoryColumns.CONTENT_URI);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHeadlineTitle(R.string.categories);
        setHeadlineImage(R.drawable.bg_headline_categories);
        setFabColors(R.color.orange_dark, R.color.orange);
        // Outside quick setup the list starts 24 dp higher under the headline.
        recyclerView.setPadding(0, headlineSize - (isTutorial ? 0 : DimensionUtils.dpToPx(24)), 0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        EntityUtils.reportError(isTutorial ? TUTORIAL_SCREEN_NAME : SCREEN_NAME);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Sorted by group name, then group id, then name, all ignoring case, so each group's rows
        // sit together under one sticky header.
        return new CurrencyLoader(getActivity(), contentUri, null, null, null,
                "categoryGroup.name COLLATE NOCASE, category.groupId COLLATE NOCASE, category.name COLLATE NOCASE",
                isTutorial);
    }

    @Override
    protected CursorRecyclerAdapter<? extends RecyclerView.ViewHolder> createAdapter() {
        return new CategoriesAdapter();
    }

    @Override
    protected void addDividerDecoration() {
        // Always created, because onHeadlineProgress and onCursorLoaded use it; it is drawn only
        // outside quick setup.
        headerDecoration = new StickyHeaderDecoration((StickyHeaderAdapter) cursorAdapter);
        if (!isTutorial)
            recyclerView.addItemDecoration(headerDecoration);
        super.addDividerDecoration();
    }

    @Override
    protected void onHeadlineProgress(float offset) {
        headerDecoration.setPinnedOffset(offset);
    }

    @Override
    public void onCursorLoaded(Cursor cursor) {
        headerDecoration.clearCache();
    }

    @Override
    protected View getItemData(int position) {
        // Assumes the row at this position is a category row and is on screen.
        return ((CategoryViewHolder) recyclerView.findViewHolderForAdapterPosition(position)).iconView;
    }

    @Override
    protected void onReveal(int position, long itemId, BaseAddEditFragment.RevealParams revealParams, Bundle bundle) {
        int color;
        int icon = 0;
        boolean readOnly = false;
        // A negative position is a new item: the default orange, and the reveal circle moved up
        // and shrunk by 2 dp.
        if (position < 0) {
            color = ContextCompat.getColor(getContext(), R.color.orange_dark);
            revealParams.centerY -= DimensionUtils.dpToPx(2);
            revealParams.radius -= DimensionUtils.dpToPx(2);
        } else {
            Cursor data = cursorAdapter.getCursor();
            data.moveToPosition(position);
            color = data.getInt(data.getColumnIndex("color"));
            icon = data.getInt(data.getColumnIndex("icon"));
            // Categories of another account open read-only.
            readOnly = SyncColumns.SyncTableHelper.isNotCurrentAccount(data);
        }

        CategoryAddEditFragment fragment = CategoryAddEditFragment.newInstance(itemId, revealParams, color, icon,
                readOnly, isTutorial);
        fragment.setTargetFragment(this, 0);
        // With reveal params the editor opens over this list; otherwise it replaces it.
        if (revealParams != null)
            fragment.showIn(getFragmentManager());
        else
            replaceFragment(fragment);
    }

    @Override
    protected void addMenuItems(Menu menu, MenuInflater inflater) {
        if (!isTutorial)
            inflater.inflate(R.menu.menu_categories, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.groups_menu_item) {
            FragmentNavigator.replaceFragmentSlide(getFragmentManager(), GroupListFragment.newInstance(false), true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void reload() {
        // Clears the reveal target, so rebinding after a reload does not replay the icon
        // animation.
        revealViewId = View.NO_ID;
        revealPosition = RecyclerView.NO_POSITION;
    }

    @Override
    protected boolean canEdit() {
        return !isTutorial;
    }

    @Override
    protected boolean usesItemPosition() {
        return true;
    }

    @Override
    protected void fillFilterValues(Cursor data, EntityId entityId, FilterView.FilterValues filterValues) {
        entityId.extra = data.getString(data.getColumnIndex("name"));
        filterValues.categories.add(entityId);
    }

    @Override
    public void onConfirmed(Bundle arguments) {
        if (isTutorial) {
            // In quick setup row 0 is the check list. It is null when scrolled off screen, and
            // then nothing is unchecked.
            CategoryCheckViewHolder holder = (CategoryCheckViewHolder) recyclerView.findViewHolderForAdapterPosition(0);
            if (holder != null) {
                holder.uncheckCategory((int) arguments.getLong("ITEM_ID", 0));
                // A count of 2 is the check-list row plus this single category, so none would
                // remain to go on with.
                if (cursorAdapter.getCursor().getCount() == 2)
                    holder.nextButton.setEnabled(false);
            }
        }
        super.onConfirmed(arguments);
    }

    class CategoriesAdapter extends BaseItemAdapter implements StickyHeaderAdapter<SectionHolder>, StepListener {
        private final int grayColor;

        CategoriesAdapter() {
            super(CategoriesFragment.this.getActivity());
            grayColor = ContextCompat.getColor(CategoriesFragment.this.getActivity(), R.color.gray);
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1, the check list, exists only at position 0 in quick setup.
            return isTutorial && position == 0 ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0)
                return new CategoryViewHolder(parent, CategoriesFragment.this, this);
            View view = LayoutInflater.from(getContext2()).inflate(R.layout.view_tutorial_categories_header, parent, false);
            return new CategoryCheckViewHolder(view, spiceManager, this);
        }

        @Override
        public void bindView(BaseViewHolder holder, Cursor cursor) {
            if (holder instanceof CategoryViewHolder) {
                CategoryViewHolder h = (CategoryViewHolder) holder;
                h.nameView.setText(cursor.getString(cursor.getColumnIndex("name")));
                int icon = cursor.getInt(cursor.getColumnIndex("icon"));
                h.iconView.setImageResource(CategoryIcons.getIconRes(icon));
                // Archived rows show the archive mark and a gray icon instead of the category
                // colour.
                boolean archived = cursor.getInt(cursor.getColumnIndex("archive")) == 1;
                h.archiveView.setVisibility(archived ? View.VISIBLE : View.GONE);
                h.defaultView.setVisibility(cursor.getInt(cursor.getColumnIndex("useDefault")) == 1 ? View.VISIBLE : View.GONE);

                // Plays the reveal-in on the icon of the row that the editor was opened from.
                if (revealViewId == R.id.iv_category_icon && revealPosition == cursor.getPosition())
                    animateViewIn(h.iconView);

                DimensionUtils.bindAccountLabel(cursor, h.ownerView, "owner", "categoryAlias", "categoryOwnerColor");
                DimensionUtils.setBackgroundTint(h.iconView, archived ? grayColor : cursor.getInt(cursor.getColumnIndex("color")));

                if (!isTutorial)
                    DimensionUtils.setCloudSyncIcon(cursor, h.syncView);
                else
                    h.syncView.setVisibility(View.GONE);
            } else {
                CategoryCheckViewHolder h = (CategoryCheckViewHolder) holder;
                // Categories start at cursor row 1. With no row 1 there is nothing to check, and
                // Next is disabled.
                if (cursor.moveToPosition(1)) {
                    h.nextButton.setEnabled(true);
                    h.loadCategories(cursor);
                } else
                    h.nextButton.setEnabled(false);
            }
        }

        @Override
        public String getHeaderTitle(int position) {
            // Negative positions have no header.
            if (position >= 0) {
                Cursor cursor = getCursor();
                if (cursor != null && cursor.moveToPosition(position)) {
                    // Rows with the same groupId share one header.
                    return cursor.getString(cursor.getColumnIndex("groupId"));
                }
            }
            return null;
        }

        @Override
        public SectionHolder onCreateHeaderViewHolder(ViewGroup parent, String headerTitle) {
            return new SectionHolder(LayoutInflater.from(getContext2()).inflate(R.layout.view_category_section, parent, false));
        }

        @Override
        public void onBindHeaderViewHolder(SectionHolder holder, int position) {
            Cursor cursor = getCursor();
            cursor.moveToPosition(position);
            holder.nameView.setText(cursor.getString(cursor.getColumnIndex("categoryGroup_name")));
            DimensionUtils.bindAccountLabel(cursor, holder.ownerView, "groupOwner", "groupAlias", "groupOwnerColor");
        }

        @Override
        public void onBack() {
            getActivity().onBackPressed();
        }

        @Override
        public void onNext() {
            AppEventsLogger.newLogger(getContext2()).logEvent("setupCategories");
            Intent intent = new Intent(getActivity(), MainActivity.class);
            // Starts a new task, so Back cannot return to quick setup.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            getActivity().finish();
        }
    }

    static class SectionHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView ownerView;

        SectionHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_group_name);
            ownerView = (TextView) itemView.findViewById(R.id.tv_owner);
        }
    }

    static class CategoryViewHolder extends BaseViewHolder {
        final TintImageView iconView;
        final TextView nameView;
        final TextView ownerView;
        final View archiveView;
        final View defaultView;
        final TintImageView syncView;

        CategoryViewHolder(ViewGroup parent, ItemClickListener clickListener, ItemSwipeListener swipeListener) {
            super(parent, R.layout.item_category, R.layout.menu_swipe, clickListener, swipeListener);
            iconView = (TintImageView) itemView.findViewById(R.id.iv_category_icon);
            nameView = (TextView) itemView.findViewById(R.id.tv_category_name);
            ownerView = (TextView) itemView.findViewById(R.id.tv_owner);
            archiveView = itemView.findViewById(R.id.tv_archived);
            defaultView = itemView.findViewById(R.id.iv_default);
            syncView = (TintImageView) itemView.findViewById(R.id.syncStatus);
        }
    }
}
