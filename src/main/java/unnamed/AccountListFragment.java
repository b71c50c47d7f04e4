/*
 * Lists accounts under sticky per-currency headers that show each currency's total balance, and
 * opens the account editor from the list. The loader shows only visible accounts unless the
 * show-hidden toggle is on. Each loaded cursor refills a map of totals that the adapter shares and
 * reads when binding headers. In tutorial mode, position 0 becomes a setup card instead of an
 * account row, sticky headers aren't drawn, editing is off, and the card's next step moves on to
 * categories.
 */
package unnamed;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.core.ui.FilterView;
import com.brarano.finmonitor.core.ui.tint.TintImageView;
import com.brarano.finmonitor.core.utils.EntityId;
import com.brarano.finmonitor.fragment.base.BaseAddEditFragment;
import com.facebook.appevents.AppEventsLogger;

/**
 * Reloadable only resets reveal markers here; the data itself is reloaded through the base class's
 * loader.
 */
public class AccountListFragment extends CursorListFragment implements Reloadable {

  /**
   * The tutorial and the normal list each pass their own decoded screen name to
   * EntityUtils.reportError on resume.
   */
  private static final String tutorialScreenName = StringDecoder.decode("MhoETQg/CgERFigNAh8FHVoqAB0Z");
  private static final String accountsScreenName = StringDecoder.decode("IgwOQRYCGzkNFR0=");

  // total balance per currency, keyed by the absolute hash of the currency id
  private final SparseArray<Double> balancesByCurrency = new SparseArray<>();

  /**
   * Switches the top padding, header drawing, view types, sync icon, editing and confirmation
   * handling.
   */
  boolean isTutorial;
  /**
   * Built even in tutorial mode, where it is never attached, because onHeadlineProgress and
   * onCursorLoaded use it unconditionally.
   */
  private StickyHeaderDecoration headerDecoration;

  public static AccountListFragment newInstance(boolean isTutorial) {
    AccountListFragment fragment = new AccountListFragment();
    Bundle args = new Bundle();
    args.putBoolean("IS_TUTORIAL", isTutorial);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Toggled from the menu, read by onCreateLoader and kept across recreation.
   */
  private boolean showHidden;

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putBoolean("SHOW_HIDDEN", showHidden);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    isTutorial = args.getBoolean("IS_TUTORIAL");
    setHasOptionsMenu(true);
    // Loader id and content URI for the base class's cursor loader.
    setLoaderId(10002);
    setContentUri(AccountColumns.CONTENT_URI);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    setHeadlineTitle(R.string.accounts);
    setHeadlineImage(R.drawable.bg_headline_accounts);

    // Headline height minus 24 dp, or the full height in tutorial mode. For example, 600 px at
    // density 3 gives 528 px.
    int topPadding = headlineSize - (isTutorial ? 0 : DimensionUtils.dpToPx(24));
    recyclerView.setPadding(0, topPadding, 0, 0);

    if (savedInstanceState != null) {
      showHidden = savedInstanceState.getBoolean("SHOW_HIDDEN");
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    EntityUtils.reportError(isTutorial ? tutorialScreenName : accountsScreenName);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // A null selection loads every account, hidden ones included.
    String selection = showHidden ? null : "account.visible=1";
    return new CurrencyLoader(getActivity(), contentUri,
        null, selection, null, null, isTutorial);
  }

  @Override
  protected CursorRecyclerAdapter<? extends RecyclerView.ViewHolder> createAdapter() {
    // The same SparseArray instance that onCursorLoaded fills, so header totals always come from
    // the last loaded cursor.
    return new AccountsAdapter(balancesByCurrency);
  }

  @Override
  protected void addDividerDecoration() {
    headerDecoration = new StickyHeaderDecoration((StickyHeaderAdapter) cursorAdapter);
    if (!isTutorial) recyclerView.addItemDecoration(headerDecoration);
    super.addDividerDecoration();
  }

  @Override
  protected void onHeadlineProgress(float offset) {
    // Keeps the pinned header aligned with the collapsing headline.
    headerDecoration.setPinnedOffset(offset);
  }

  @Override
  protected void onReveal(int viewId, long itemId, BaseAddEditFragment.RevealParams params, Bundle params2) {
    int accountColor;
    boolean isMultiUser = false;
    int initIcon = 0;
    // A negative viewId means the reveal did not start from a list row. The editor then opens with
    // the accent colour, icon 0 and editing allowed, and the reveal centre and radius are pulled
    // in by 2 dp.
    if (viewId < 0) {
      int accentColor = EntityUtils.resolveThemeColor(getActivity(), R.attr.colorAccent);
      accountColor = accentColor;
      params.centerY -= DimensionUtils.dpToPx(2);
      params.radius -= DimensionUtils.dpToPx(2);
    } else {
      Cursor c = cursorAdapter.getCursor();
      c.moveToPosition(viewId);
      accountColor = c.getInt(c.getColumnIndex("color"));
      initIcon = c.getInt(c.getColumnIndex("type"));
      // Otherwise viewId is a cursor position; the row's colour and type seed the editor. A row
      // that isNotCurrentAccount reports as true opens read-only, since this flag is passed as
      // newInstance's readOnly.
      isMultiUser = SyncColumns.SyncTableHelper.isNotCurrentAccount(c);
    }

    AccountEditFragment f = AccountEditFragment.newInstance(itemId, params, accountColor, initIcon, isMultiUser);
    f.setTargetFragment(this, 0);
    // With reveal params the editor opens over the list, otherwise it replaces this fragment.
    if (params != null) f.showIn(getFragmentManager());
    else replaceFragment(f);
  }

  @Override
  protected View getItemData(int position) {
    // Returns the row's type icon, the view bindView animates when revealViewId is
    // R.id.iv_account_type.
    AccountViewHolder holder = (AccountViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
    return holder.typeIcon;
  }

  @Override
  public void onCursorLoaded(Cursor cursor) {
    // Cleared and rebuilt on each load, and only accounts with includeInTotal = 1 count. For
    // example, balances 100.0 and -30.5 in one currency give 69.5 under that currency's key.
    balancesByCurrency.clear();
    if (cursor.moveToFirst()) {
      do {
        if (cursor.getInt(cursor.getColumnIndex("includeInTotal")) != 1) continue;
        String currency = cursor.getString(cursor.getColumnIndex("currencyId"));
        int hash = Math.abs(currency.hashCode());
        double balance = cursor.getDouble(cursor.getColumnIndex("actualBalance"));
        balancesByCurrency.put(hash, balancesByCurrency.get(hash, 0d) + balance);
      }
      while (cursor.moveToNext());
    }
    // Cached headers would otherwise keep showing the old totals.
    headerDecoration.clearCache();
  }

  /**
   * An account row with a swipe menu; the fragment handles clicks and the adapter handles swipes.
   */
  static class AccountViewHolder extends BaseViewHolder {

    final ImageView typeIcon;
    final TextView nameView;
    final TextView balanceView;
    final TextView ownerLabel;
    final TintImageView defaultIcon;
    final TintImageView syncIcon;

    public AccountViewHolder(ViewGroup parent, ItemClickListener clickListener, ItemSwipeListener swipeListener) {
      super(parent, R.layout.item_account, R.layout.menu_swipe, clickListener, swipeListener);
      typeIcon = (ImageView) itemView.findViewById(R.id.iv_account_type);
      nameView = (TextView) itemView.findViewById(R.id.tv_account_name);
      balanceView = (TextView) itemView.findViewById(R.id.tv_account_balance);
      ownerLabel = (TextView) itemView.findViewById(R.id.tv_owner);
      defaultIcon = (TintImageView) itemView.findViewById(R.id.iv_default);
      syncIcon = (TintImageView) itemView.findViewById(R.id.syncStatus);
    }
  }

  /**
   * The tutorial header is never bound (see onBindHeaderViewHolder), so these fields are only
   * filled for currency sections.
   */
  static class HeaderViewHolder extends RecyclerView.ViewHolder {

    final TextView totalValue;
    final TextView ownerView;

    public HeaderViewHolder(View itemView) {
      super(itemView);
      totalValue = (TextView) itemView.findViewById(R.id.tw_total_value);
      ownerView = (TextView) itemView.findViewById(R.id.tv_owner);
    }
  }

  @Override
  protected void addMenuItems(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_account_list, menu);
    MenuItem item = menu.findItem(R.id.show_hidden);
    // The icon shows the opposite of the current state, offering to hide while hidden accounts are
    // shown.
    item.setIcon(showHidden ? R.drawable.ic_action_visibility_off : R.drawable.ic_action_visibility);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int menuItemId = item.getItemId();
    switch (menuItemId) {
      case R.id.show_hidden:
        showHidden = !showHidden;
        // The menu is rebuilt so addMenuItems can swap the icon, and the loader restarts so
        // onCreateLoader applies the new selection.
        getActivity().supportInvalidateOptionsMenu();
        restartLoader2();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void reload() {
    // Clears the reveal target so bindView stops replaying the type-icon animation.
    revealViewId = -1;
    revealPosition = -1;
  }

  @Override
  protected boolean canEdit() {
    return !isTutorial;
  }

  @Override
  protected void fillFilterValues(Cursor cursor, EntityId item, FilterView.FilterValues filterValues) {
    // The filter entry carries the account name as its extra.
    item.extra = cursor.getString(cursor.getColumnIndex("name"));
    filterValues.accounts.add(item);
  }

  @Override
  public void onConfirmed(Bundle params) {
    if (isTutorial) {
      // In tutorial mode, the setup card at position 0 unchecks the type with the confirmed item
      // id. Its next button is disabled when the cursor holds exactly 2 rows, but only if the card
      // is currently laid out.
      PaymentMethodHolder holder = (PaymentMethodHolder) recyclerView.findViewHolderForAdapterPosition(0);
      if (holder != null) {
        holder.uncheckType((int) params.getLong("ITEM_ID", 0));
        if (cursorAdapter.getCursor().getCount() == 2) holder.nextButton.setEnabled(false);
      }
    }
    super.onConfirmed(params);
  }

  public class AccountsAdapter extends BaseItemAdapter implements
      StickyHeaderAdapter<HeaderViewHolder>, StepListener {


    private final SparseArray<Double> balances;

    public AccountsAdapter(SparseArray<Double> balances) {
      super(getActivity());
      this.balances = balances;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // View type 0 is an account row; type 1, used only at tutorial position 0, is the setup card
      // with TUTORIAL_CURRENCY_ID and this adapter as its step listener.
      if (viewType == 0) {
        return new AccountViewHolder(parent, AccountListFragment.this, this);
      } else {
        LayoutInflater inflater = LayoutInflater.from(getContext2());
        View view = inflater.inflate(R.layout.view_tutorial_account_header, parent, false);
        return new PaymentMethodHolder(view, spiceManager, getArguments().getString("TUTORIAL_CURRENCY_ID"), this);
      }
    }

    @Override
    public void bindView(BaseViewHolder holder, Cursor cursor) {

      if (holder instanceof AccountViewHolder) {

        AccountViewHolder h = (AccountViewHolder) holder;

        h.nameView.setText(cursor.getString(cursor.getColumnIndex("name")));
        // Uses the same actualBalance column that onCursorLoaded sums into the totals.
        h.balanceView.setText(EntityUtils.formatAmountWithUnit(cursor.getDouble(
            cursor.getColumnIndex("actualBalance")), cursor.getString(cursor.getColumnIndex("symbol"))));
        h.typeIcon.setImageResource(AccountTypeIcons.getIcon(cursor, false));

        // A filled icon marks the default account and an outline marks the others.
        h.defaultIcon.setImageResource(cursor.getInt(cursor.getColumnIndex("useDefault")) == 1 ?
            R.drawable.ic_action_favorite : R.drawable.ic_action_favorite_outline);

        // Only the row at revealPosition animates, and only when the reveal started from a type
        // icon.
        if (revealViewId == R.id.iv_account_type && revealPosition == cursor.getPosition())
          animateViewIn(h.typeIcon);

        DimensionUtils.bindAccountLabel(cursor, h.ownerLabel, "owner", "accountAlias", "accountOwnerColor");

        DimensionUtils.setBackgroundTint(h.typeIcon, cursor.getInt(cursor.getColumnIndex("color")));

        if (!isTutorial)
          DimensionUtils.setCloudSyncIcon(cursor, h.syncIcon);
        else h.syncIcon.setVisibility(View.GONE);

      } else {

        PaymentMethodHolder h = (PaymentMethodHolder) holder;
        // Moves the shared cursor to its first row; an empty result disables the next step.
        if (cursor.moveToFirst()) {
          h.nextButton.setEnabled(true);
          h.syncCheckStates(cursor);
        } else h.nextButton.setEnabled(false);

      }
    }

    @Override
    public String getHeaderTitle(int position) {
      // The header key is the row's currencyId, so rows are grouped by currency. Tutorial position
      // 0 gets its own key, and negative positions return null.
      if (position >= 0) {
        if (position == 0 && isTutorial) return "TUTORIAL_HEADER_ID";
        Cursor cursor = getCursor();
        if (cursor != null) {
          cursor.moveToPosition(position);
          return cursor.getString(cursor.getColumnIndex("currencyId"));
        }
      }
      return null;
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, String headerTitle) {
      View view;
      // The key chosen in getHeaderTitle selects the layout.
      if ("TUTORIAL_HEADER_ID".equals(headerTitle)) {
        view = LayoutInflater.from(getContext2()).inflate(R.layout.view_tutorial_empty_header, parent, false);
      } else {
        view = LayoutInflater.from(getContext2()).inflate(R.layout.view_accounts_section, parent, false);
      }
      return new HeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(HeaderViewHolder holder, int position) {

      // Binds every header except tutorial position 0. The total is looked up with the same
      // absolute-hash key used in onCursorLoaded and shows 0 when no account in that currency is
      // included.
      if (position > 0 || !isTutorial) {

        holder.itemView.setVisibility(View.VISIBLE);

        Cursor cursor = getCursor();
        cursor.moveToPosition(position);

        int currencyHash = Math.abs(cursor.getString(cursor.getColumnIndex("currencyId")).hashCode());
        String formatted = EntityUtils.formatAmountWithUnit(balances.get(currencyHash, 0d), cursor.getString(cursor.getColumnIndex("symbol")));
        holder.totalValue.setText(formatted);

        DimensionUtils.bindAccountLabel(cursor, holder.ownerView, "currencyOwner", "currencyAlias", "currencyOwnerColor");
      }
    }

    @Override
    public int getItemViewType(int position) {
      // Only position 0 in tutorial mode uses the setup-card type.
      return isTutorial && position == 0 ? 1 : 0;
    }

    @Override
    public void onNext() {
      // Logs the setup event and slides to the categories screen, created with true.
      AppEventsLogger.newLogger(getContext2()).logEvent("setupAccount");
      FragmentNavigator.replaceFragmentSlide(getActivity().getSupportFragmentManager(), CategoriesFragment.newInstance(true), true);
    }

    @Override
    public void onBack() {
      // The card's back step behaves like the system back button.
      getActivity().onBackPressed();
    }
  }
}
