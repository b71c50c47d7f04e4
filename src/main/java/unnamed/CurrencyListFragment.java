/*
 * Lists currencies in a recycler view under a headline and opens CurrencyAddEditFragment to
 * create, edit or view one. In tutorial mode, chosen through newInstance, the loader gets the
 * tutorial flag and position 0 becomes a header with an action button. Editing is turned off and
 * sync icons are hidden. The header's next step opens the account list, carrying the remote id of
 * the row at cursor position 1. onReveal reads the colour and read-only state from the tapped
 * cursor row. It makes this fragment the add/edit fragment's target, so a new insert can be routed
 * back through it.
 */
package unnamed;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.core.ui.FilterView;
import com.brarano.finmonitor.core.ui.tint.TintImageView;
import com.brarano.finmonitor.core.utils.EntityId;
import com.brarano.finmonitor.fragment.base.BaseAddEditFragment;
import com.facebook.appevents.AppEventsLogger;

public class CurrencyListFragment extends CursorListFragment implements Reloadable {

    /**
     * The two constants are the tags passed to EntityUtils.reportError on resume, one for each
     * mode.
     */
    private static final String ACTIVE_TUTORIAL_TITLE =
            StringDecoder.decode("MhoETQg/CgERFiobEwIVHU0fJQceGw==");

    private static final String INACTIVE_TUTORIAL_TITLE =
            StringDecoder.decode("IBofXAYCDAwoDxoa");

    /**
     * Set in onCreate from the IS_TUTORIAL argument. It controls padding, the loader, the view
     * types, editing and sync icons.
     */
    boolean showTutorial;

    public static CurrencyListFragment newInstance(boolean isTutorial) {
        CurrencyListFragment fragment = new CurrencyListFragment();
        Bundle args = new Bundle();
        args.putBoolean("IS_TUTORIAL", isTutorial);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTutorial = getArguments().getBoolean("IS_TUTORIAL");
        // Loader id 10001 for this list; the group list uses 10004.
        setLoaderId(10001);
        setContentUri(CurrencyColumns.CONTENT_URI);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHeadlineTitle(R.string.currencies);
        setHeadlineImage(R.drawable.bg_headline_currency);

        // Outside tutorial mode, 12 dp is added below the headline. For example, a headline of 168
        // px at 3x density gives 168 + 36 = 204 px; in tutorial mode the padding is 168 px.
        recyclerView.setPadding(0, headlineSize + (!showTutorial ? DimensionUtils.dpToPx(12) : 0), 0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        EntityUtils.reportError(showTutorial ? ACTIVE_TUTORIAL_TITLE : INACTIVE_TUTORIAL_TITLE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // The tutorial flag is passed on so CurrencyLoader can shape the cursor for that mode.
        return new CurrencyLoader(getActivity(), contentUri, null, null, null, null, showTutorial);
    }

    @Override
    protected CursorRecyclerAdapter<? extends RecyclerView.ViewHolder> createAdapter() {
        return new CurrencyAdapter();
    }

    @Override
    protected void onReveal(int position, long itemId, BaseAddEditFragment.RevealParams revealParams, Bundle bundle) {
        boolean readOnly;
        int color;
        // A negative id means a new currency. It gets a fixed blue colour, a reveal circle moved
        // up and shrunk by 2 dp, and is never read-only. Otherwise the cursor is moved to the
        // tapped position to read that row's colour and whether it belongs to another account.
        if (itemId < 0) {
            color = ContextCompat.getColor(getContext(), R.color.blue);
            revealParams.centerY -= DimensionUtils.dpToPx(2);
            revealParams.radius -= DimensionUtils.dpToPx(2);
            readOnly = false;
        } else {
            Cursor data = cursorAdapter.getCursor();
            data.moveToPosition(position);
            color = data.getInt(data.getColumnIndex("color"));
            readOnly = SyncColumns.SyncTableHelper.isNotCurrentAccount(data);
        }
        CurrencyAddEditFragment fragment = CurrencyAddEditFragment.newInstance(itemId, revealParams, color, readOnly);
        // Targeting this fragment lets CurrencyAddEditFragment route its insert here when the
        // target is a ResultCallback.
        fragment.setTargetFragment(this, 0);
        // With reveal parameters the editor is shown over the list with the reveal animation;
        // without them it replaces the list.
        if (revealParams != null)
            fragment.showIn(getFragmentManager());
        else
            replaceFragment(fragment);
    }

    @Override
    protected View getItemData(int position) {
        // The symbol badge of the row at that adapter position serves as the reveal view.
        return ((CurrencyRowHolder) recyclerView.findViewHolderForAdapterPosition(position)).symbolView;
    }

    @Override
    public void reload() {
        // Forgets the remembered reveal row, so bindView stops animating the symbol back in.
        revealViewId = View.NO_ID;
        revealPosition = RecyclerView.NO_POSITION;
    }

    @Override
    protected boolean canEdit() {
        return !showTutorial;
    }

    @Override
    protected void fillFilterValues(Cursor data, EntityId entityId, FilterView.FilterValues filterValues) {
        // The currency name rides along as the entity id's extra when it is added to the currency
        // filter.
        entityId.extra = data.getString(data.getColumnIndex("name"));
        filterValues.currencies.add(entityId);
    }

    @Override
    public void onConfirmed(Bundle data) {
        // In tutorial mode the header is updated with the confirmed item id. When the cursor holds
        // exactly 2 rows, the header's action button is disabled.
        if (showTutorial) {
            TutorialHeaderViewHolder headerHolder = (TutorialHeaderViewHolder) recyclerView.findViewHolderForAdapterPosition(0);
            if (headerHolder != null) {
                headerHolder.setSelectedItemId((int) data.getLong("ITEM_ID", 0));
                if (cursorAdapter.getCursor().getCount() == 2)
                    headerHolder.actionButton.setEnabled(false);
            }
        }
        super.onConfirmed(data);
    }

    @Override
    protected boolean usesItemPosition() {
        return true;
    }

    /**
     * Serves two view types: ordinary currency rows, and the tutorial header at position 0.
     * StepListener lets the header's buttons call onNext and onBack.
     */
    class CurrencyAdapter extends BaseItemAdapter implements StepListener {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        public CurrencyAdapter() {
            super(CurrencyListFragment.this.getActivity());
        }

        public BaseViewHolder createItemHolder(ViewGroup parent, int viewType) {
            // View type 0 is a currency row; any other type inflates the tutorial header.
            if (viewType == 0)
                return new CurrencyRowHolder(parent, CurrencyListFragment.this, this);
            else {
                View itemView = LayoutInflater.from(getContext())
                        .inflate(R.layout.view_tutorial_currency_header, parent, false);
                return new TutorialHeaderViewHolder(itemView, CurrencyListFragment.this, this);
            }
        }

        @Override
        public void bindView(BaseViewHolder holder, Cursor cursor) {
            if (holder instanceof CurrencyRowHolder) {
                CurrencyRowHolder currencyRowHolder = (CurrencyRowHolder) holder;
                currencyRowHolder.nameView.setText(cursor.getString(cursor.getColumnIndex("name")));
                currencyRowHolder.codeView.setText(cursor.getString(cursor.getColumnIndex("code")));
                currencyRowHolder.symbolView.setText(cursor.getString(cursor.getColumnIndex("symbol")));

                // Animates the symbol in only on the row the reveal started from, matched by view
                // id and cursor position.
                if (revealViewId == R.id.currencySymbol && revealPosition == cursor.getPosition())
                    animateViewIn(currencyRowHolder.symbolView);

                DimensionUtils.bindAccountLabel(cursor, currencyRowHolder.ownerView, "owner", "alias", "ownerColor");
                int color = cursor.getInt(cursor.getColumnIndex("color"));
                DimensionUtils.setBackgroundTint(currencyRowHolder.symbolView, color);

                // Sync status shows only outside the tutorial; in tutorial mode the icon is
                // removed from layout.
                if (!showTutorial)
                    DimensionUtils.setCloudSyncIcon(cursor, currencyRowHolder.syncView);
                else
                    currencyRowHolder.syncView.setVisibility(View.GONE);
            } else {
                TutorialHeaderViewHolder headerViewHolder = (TutorialHeaderViewHolder) holder;
                // The header moves the shared cursor to its first row before binding it. Its
                // action button is enabled only when the cursor has at least one row.
                if (cursor.moveToFirst()) {
                    headerViewHolder.actionButton.setEnabled(true);
                    headerViewHolder.bindCursor(cursor);
                } else
                    headerViewHolder.actionButton.setEnabled(false);
            }
        }

        // In tutorial mode the first row is the tutorial header (view type 1)
        @Override
        public int getItemViewType(int position) {
            if (showTutorial && position == 0)
                return 1;

            return 0;
        }

        @Override
        public void onNext() {
            AppEventsLogger loggerImpl = AppEventsLogger.newLogger(getContext());
            loggerImpl.logEvent("setupCurrency");
            AccountListFragment fragment = AccountListFragment.newInstance(true);
            Cursor cursor = getCursor();
            cursor.moveToPosition(1);
            fragment.getArguments().putString("TUTORIAL_CURRENCY_ID", cursor.getString(cursor.getColumnIndex("remoteId")));
            FragmentNavigator.replaceFragmentSlide(CurrencyListFragment.this.getActivity().getSupportFragmentManager(), fragment, true);
        }

        @Override
        public void onBack() {

        }
    }

    /**
     * Holds the row views bound in bindView, including the symbol badge used as the reveal view
     * and the sync icon.
     */
    static class CurrencyRowHolder extends BaseViewHolder {
        final TextView nameView;
        final TextView codeView;
        final TextView ownerView;
        final TextView symbolView;
        final TintImageView syncView;

        public CurrencyRowHolder(ViewGroup parent, ItemClickListener clickListener, ItemSwipeListener itemSwipeListener) {
            super(parent, R.layout.item_currency, R.layout.menu_swipe, clickListener, itemSwipeListener);
            nameView = (TextView) itemView.findViewById(R.id.currencyName);
            codeView = (TextView) itemView.findViewById(R.id.currencyCode);
            ownerView = (TextView) itemView.findViewById(R.id.tv_owner);
            symbolView = (TextView) itemView.findViewById(R.id.currencySymbol);
            syncView = (TintImageView) itemView.findViewById(R.id.syncStatus);
        }
    }

}
