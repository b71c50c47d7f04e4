/*
 * Shows a picker dialog for one kind of item (accounts, categories, groups, currencies, owners,
 * reports, rates, SMS messages, SMS parsers, or fixed string arrays) and reports the choice back
 * to the target fragment. The static show methods pack the item type and selection options into
 * arguments. onAttach turns the item type into a loader id, content URI, adapter and title, and
 * onCreateDialog builds either an array-based choice dialog or an adapter-backed list. Loaded
 * cursors pass through bindCursor, which restores checks. Clicks reach selectItem or the
 * positive-button handler, which turn cursor rows into EntityId values for Listener or
 * ViewPickListener. checkedItems holds the multi-select state, keyed by list position, and
 * survives recreation through the saved state.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.R;
import com.brarano.finmonitor.core.utils.EntityId;
import com.brarano.finmonitor.core.utils.SparseBooleanArrayParcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ItemPickerDialogFragment extends BaseDialogFragment
  implements DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener, LoaderManager.LoaderCallbacks, TextWatcher,
  AdapterView.OnItemClickListener {
  public static final String TAG = "vr";

  /**
   * Maps list or array position to checked state for multi-select. It is filled from saved state,
   * from SELECTED_IDS in bindCursor or onCreateDialog, and from clicks, and it is read when the
   * positive button is pressed. Keys are cursor positions, so they are only meaningful for the
   * current row order.
   */
  SparseBooleanArrayParcelable checkedItems;
  private int itemType;
  private BaseContextView adapter;
  private int titleResId;
  /**
   * Set only for multi-select operation types. It holds the possibly filtered labels, and
   * positive-button positions index into it.
   */
  private String[] operationTypes;
  private Uri contentUri;
  private String orderBy;
  private int loaderId;
  private String tableAlias;
  private boolean multiSelect;
  /**
   * Stays null for the array-based dialogs (types 6, 7 and 15 in single select, and type 6 in
   * multi-select), which never reach the adapter branch of onCreateDialog.
   */
  ListView listView;
  EditText searchField;
  /**
   * The current search text, kept across recreation so onCreateDialog can put it back into the
   * search field.
   */
  private String searchQuery;

  @Override
  public void onLoadFinished(Loader loader, Object data) {
    bindCursor(loader, (Cursor) data);
  }

  /**
   * Single-select entry point. placeholderResId is handed back unchanged to
   * ViewPickListener.onViewPicked.
   */
  public static void show(Fragment workerFragment, int itemType, @StringRes int placeholderResId, EntityId excludeItemId, EntityId ignoreId, boolean isOwn) {
    showDialog(workerFragment, itemType, placeholderResId, TAG, excludeItemId, ignoreId, isOwn);
  }

  public static void showWithTag(Fragment workerFragment, int itemType, String tag, EntityId excludeItemId,
                                 EntityId ignoreId, boolean isOwn) {
    showDialog(workerFragment, itemType, 0, tag, excludeItemId, ignoreId, isOwn);
  }

  public static void showSimple(Fragment workerFragment, int itemType, EntityId excludeItemId, boolean isOwn) {
    showDialog(workerFragment, itemType, 0, TAG, excludeItemId, null, isOwn);
  }

  /**
   * The target fragment is how results return: onClick and selectItem look it up with
   * getTargetFragment and check which listener interface it implements. excludeItemId is stored as
   * SELECTED_ID and marks the preselected row. ignoreId is dropped from the query by
   * buildSelection.
   */
  public static void showDialog(Fragment workerFragment, int itemType, @StringRes int placeholderResId, String tag, EntityId excludeItemId, EntityId ignoreId, boolean isOwn) {
    final ItemPickerDialogFragment dlg = new ItemPickerDialogFragment();
    Bundle args = new Bundle();
    args.putInt("ITEM_TYPE", itemType);
    args.putInt("PLACEHOLDER_RESID", placeholderResId);
    args.putParcelable("SELECTED_ID", excludeItemId);
    args.putParcelable("IGNORE_ID", ignoreId);
    args.putBoolean("OWN_ONLY", isOwn);
    dlg.setArguments(args);
    dlg.setTargetFragment(workerFragment, 0);
    FragmentManager fm = workerFragment.getFragmentManager();
    dlg.showAllowingStateLoss(fm, tag);
  }

  /**
   * Multi-select entry point. SELECTED_IDS gives the rows to pre-check, and the optional
   * FILTER_IDS and OWNER_IDS narrow the query in buildSelection. No SELECTED_ID or OWN_ONLY is
   * stored, so the single-select branches are not taken.
   */
  public static void showMultiSelect(Fragment workerFragment, int itemType, ArrayList<EntityId> selectedItems, ArrayList<EntityId> filterIds, ArrayList<EntityId> owners) {
    final ItemPickerDialogFragment dlg = new ItemPickerDialogFragment();
    Bundle args = new Bundle();
    args.putInt("ITEM_TYPE", itemType);
    args.putParcelableArrayList("SELECTED_IDS", selectedItems);
    if (filterIds != null) {
      args.putParcelableArrayList("FILTER_IDS", filterIds);
    }
    if (owners != null) {
      args.putParcelableArrayList("OWNER_IDS", owners);
    }
    args.putBoolean("IS_MULTI_SELECT", true);
    dlg.setArguments(args);
    dlg.setTargetFragment(workerFragment, 0);
    FragmentManager fm = workerFragment.getFragmentManager();
    dlg.showAllowingStateLoss(fm, TAG);
  }

  /**
   * This must run before onCreateDialog and onActivityCreated, because both read the fields set
   * here. Types 6, 7 and 15 leave loaderId at 0 and adapter null, so they get no loader. orderBy
   * stays null except for categories, so the provider's default order applies.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    itemType = getArguments().getInt("ITEM_TYPE");
    multiSelect = getArguments().getBoolean("IS_MULTI_SELECT");
    // tableAlias prefixes column names in buildSelection and onTextChanged. Type 13 sets none, and
    // its selection in buildSelection is null.
    switch (this.itemType) {
      case 0: { // accounts
        loaderId = 40011;
        contentUri = AccountColumns.CONTENT_URI;
        adapter = new AccountChooserAdapter(context);
        titleResId = multiSelect ? R.string.choose_accounts : R.string.choose_account;
        tableAlias = "account";
        break;
      }
      case 1: { // expense categories
        loaderId = 40012;
        contentUri = CategoryColumns.EXPENSE_URI;
        adapter = new CategoryPickerAdapter(context);
        titleResId = multiSelect ? R.string.choose_expense_categories : R.string.choose_expense_category;
        tableAlias = "category";
        orderBy = "categoryGroup.name COLLATE NOCASE, category.groupId COLLATE NOCASE, category.name COLLATE NOCASE";
        break;
      }
      case 2: { // income categories
        loaderId = 40013;
        contentUri = CategoryColumns.INCOME_URI;
        adapter = new CategoryPickerAdapter(context);
        titleResId = multiSelect ? R.string.choose_income_categories : R.string.choose_income_category;
        tableAlias = "category";
        orderBy = "categoryGroup.name COLLATE NOCASE, category.groupId COLLATE NOCASE, category.name COLLATE NOCASE";
        break;
      }
      case 3: { // all categories
        loaderId = 40014;
        contentUri = CategoryColumns.CONTENT_URI;
        adapter = new CategoryPickerAdapter(context);
        titleResId = multiSelect ? R.string.choose_categories : R.string.choose_category;
        tableAlias = "category";
        orderBy = "categoryGroup.name COLLATE NOCASE, category.groupId COLLATE NOCASE, category.name COLLATE NOCASE";
        break;
      }
      case 4: { // category groups
        loaderId = 40015;
        contentUri = CategoryGroupColumns.CONTENT_URI;
        adapter = new GroupPickerAdapter(context);
        titleResId = multiSelect ? R.string.choose_groups : R.string.choose_group;
        tableAlias = "categoryGroup";
        break;
      }
      case 5: { // currencies
        loaderId = 40016;
        contentUri = CurrencyColumns.CONTENT_URI;
        adapter = new CurrencyCursorAdapter(context);
        titleResId = multiSelect ? R.string.choose_currencies : R.string.choose_currency;
        tableAlias = "currency";
        break;
      }
      case 6: // operation types
        titleResId = multiSelect ? R.string.choose_operation_types : R.string.choose_operation_type;
        break;
      case 7: // periods
        titleResId = R.string.choose_period;
        break;
      case 8: // owners
        loaderId = 40017;
        contentUri = ShareTweakColumns.contentUri;
        adapter = new OwnerPickerAdapter(context);
        titleResId = R.string.choose_owner;
        tableAlias = "shareTweak";
        break;
      // Types 9, 10 and 11 share one loader and adapter. They differ only in the report type
      // filter chosen in buildSelection.
      case 9: // reports
      case 10:
      case 11:
        loaderId = 40018;
        contentUri = ReportColumns.contentUri;
        adapter = new ReportPickerAdapter(context);
        titleResId = R.string.choose_report;
        tableAlias = "report";
        break;
      case 12: // rates
        loaderId = 40019;
        contentUri = RateColumns.contentUri;
        adapter = new CurrencyChooserAdapter(context);
        titleResId = R.string.choose_currencies;
        tableAlias = "rate";
        break;
      case 13: { // SMS messages
        loaderId = 40019;
        contentUri = SmsConstants.smsInboxUri;
        adapter = new SmsPickerAdapter(context);
        titleResId = R.string.choose_sms;
        break;
      }
      case 14: { // SMS parsers
        loaderId = 40020;
        contentUri = SmsParserColumns.contentUri;
        adapter = new SmsParserPickerAdapter(context);
        titleResId = R.string.choose_sms_parser;
        tableAlias = "smsParser";
        break;
      }
      case 15: // parser types
        titleResId = R.string.choose_operation_type;
        break;
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Saved here and read back in onCreateDialog, so checks and the search text survive a
    // configuration change.
    outState.putParcelable("mMultiSelections", checkedItems);
    outState.putString("searchQuery", searchQuery);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Only cursor-backed types set a nonzero loaderId in onAttach. The array-based types skip the
    // loader entirely.
    if (loaderId != 0) {
      getLoaderManager().initLoader(loaderId, null, this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Lets the dialog resize when the soft keyboard opens, so the search field below the list is
    // not covered.
    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  }

  /**
   * The args bundle is ignored, and the selection comes from the fragment arguments via
   * buildSelection. Type 14 uses SmsParserLoader without a content URI. Every other type queries
   * contentUri with all columns.
   */
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    String selection = buildSelection();
    if (itemType != 14) {
      return new CursorLoader(getActivity(), contentUri, null, selection, null, orderBy);
    } else {
      return new SmsParserLoader(getActivity(), null, selection, null, orderBy);
    }
  }

  /**
   * If the adapter's current cursor is a CursorWrapper, the wrapped cursor is compared instead. A
   * reload that delivers the underlying cursor already on display is then treated as the same
   * data.
   */
  private static boolean isSameCursor(BaseContextView adapter, Cursor newCursor) {
    return adapter.getCursor() instanceof CursorWrapper
            ? ((CursorWrapper) adapter.getCursor()).getWrappedCursor() == newCursor
            : adapter.getCursor() == newCursor;
  }

  /**
   * Skips null or identical cursors. For owners (type 8) the loaded rows are rebuilt by
   * withCurrentAccountRow first. When there are rows, it removes any empty placeholder and
   * re-applies selection. When there are none, it adds a single centered "empty" TextView to the
   * list's parent.
   */
  public void bindCursor(Loader<Cursor> loader, Cursor cursor) {
    if (cursor == null || isSameCursor(adapter, cursor)) {
      return;
    }
    Cursor currentCursor = itemType == 8 ? withCurrentAccountRow(cursor) : cursor;
    adapter.swapCursor(currentCursor);
    ViewGroup viewGroup = (ViewGroup) listView.getParent();
    Cursor cursor1 = adapter.getCursor();
    if (cursor1.getCount() > 0) {
      View noDataView = viewGroup.findViewWithTag("empty");
      if (noDataView != null) {
        viewGroup.removeView(noDataView);
      }
      if (!multiSelect) {
        // EntityUtils.findPosition locates SELECTED_ID in the cursor. setSelection scrolls to that
        // row, and the check is posted so it runs after the list has laid out the new rows.
        final int position = EntityUtils.findPosition(cursor1, getArguments().<EntityId>getParcelable("SELECTED_ID"));
        listView.setSelection(position);
        listView.post(new Runnable() {
          @Override
          public void run() {
            listView.setItemChecked(position, true);
          }
        });
      } else {
        // These positions are added on top of any restored from saved state, so rows checked
        // before a rotation stay checked. A position of -1 means the id was not found and is
        // skipped.
        ArrayList<EntityId> selectedIds = getArguments().getParcelableArrayList("SELECTED_IDS");
        if (selectedIds != null) {
          for (EntityId entityId : selectedIds) {
            int position = EntityUtils.findPosition(cursor1, entityId);
            if (position != -1) {
              checkedItems.put(position, true);
            }
          }
        }
        listView.post(new Runnable() {
          @Override
          public void run() {
            for (int i = 0; i < checkedItems.size(); i++) {
              if (checkedItems.valueAt(i)) {
                listView.setItemChecked(checkedItems.keyAt(i), true);
              }
            }
          }
        });
      }
    } else if (isAdded() && viewGroup.findViewWithTag("empty") == null) {
      TextView noDataView = new TextView(getActivity());
      noDataView.setTag("empty");
      noDataView.setText(R.string.no_data_to_display);
      noDataView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_icon_cat_box, 0, 0);
      noDataView.setGravity(Gravity.CENTER_HORIZONTAL);
      int margin = DimensionUtils.dpToPx(16);
      noDataView.setPadding(margin, margin, margin, margin);
      viewGroup.addView(noDataView);
    }
  }

  // Owner rows: the current account first, then the loaded owners, then accounts known only from sync preferences.
  private static Cursor withCurrentAccountRow(Cursor ownerCursor) {
    // Each preference key is expected to start with "last_sync_time_". The prefix is cut off to
    // get a user name, so "last_sync_time_bob" yields "bob".
    Map<String, ?> remoteIds = SyncEngine.getSyncTimePreferences().getAll();
    ArrayList<String> remoteIdList = new ArrayList(remoteIds.keySet());
    ArrayList<String> usernameList = new ArrayList<>();
    for (int i = 0; i < remoteIdList.size(); i++) {
      char key[] = new char[remoteIdList.get(i).length() - "last_sync_time_".length()];
      remoteIdList.get(i).getChars("last_sync_time_".length(), remoteIdList.get(i).length(), key, 0);
      usernameList.add(new String(key));
    }
    // The signed-in account is already represented by the fixed "currentAccount" row below, so it
    // is dropped from the extra names.
    usernameList.remove(FinmonitorApp.instance.getAccountName());
    MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "remoteId", "alias"});
    // Row 0 always stands for the signed-in account, with remoteId "currentAccount" and the
    // localized "mine" label as alias.
    matrixCursor.newRow().add(0).add("currentAccount").add(FinmonitorApp.instance.getString(R.string.mine));

    // Each loaded owner gets _id equal to the row count so far, giving 1, 2, … after the fixed
    // row. Its remoteId is removed from usernameList so it is not appended twice.
    if (ownerCursor.moveToNext()) {
      do {
        long row = matrixCursor.getCount();
        String remoteId = ownerCursor.getString(ownerCursor.getColumnIndex("remoteId"));
        matrixCursor.newRow().add(row).add(remoteId).add(ownerCursor.getString(ownerCursor.getColumnIndex("alias")));
        usernameList.remove(remoteId);
      } while (ownerCursor.moveToNext());
    }
    // Names known only from sync preferences are appended with the name as both remoteId and
    // alias. With owners bob and ann loaded and sync keys for bob and joe, the rows are
    // currentAccount(0), bob(1), ann(2), joe(3).
    if (!usernameList.isEmpty()) {
      for (String username : usernameList) {
        long row = matrixCursor.getCount();
        matrixCursor.newRow().add(row).add(username).add(username);
      }
    }
    return matrixCursor;
  }

  @Override
  public void onLoaderReset(Loader loader) {
    // Drops the adapter's reference so it does not keep using a cursor the loader is about to
    // release.
    adapter.swapCursor(null);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Always starts with an empty map, replaced by the saved one when present, so checkedItems is
    // never null for later callbacks.
    checkedItems = new SparseBooleanArrayParcelable();
    if (savedInstanceState != null) {
      searchQuery = savedInstanceState.getString("searchQuery");
      if (savedInstanceState.containsKey("mMultiSelections")) {
        checkedItems = savedInstanceState.getParcelable("mMultiSelections");
      }
    }
    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
    dlgBuilder.setTitle(titleResId);
    AlertDialog dlg;
    if (multiSelect) {
      dlgBuilder.setPositiveButton(R.string.choose, this);
      dlgBuilder.setNegativeButton(R.string.cancel, this);
      dlgBuilder.setNeutralButton(R.string.deselectAll, this);
      // Operation types are a fixed string array, not a cursor. Each FILTER_IDS value is an index
      // into operation_types, so values "0" and "2" leave only those two labels, in filter order.
      if (itemType == 6) {
        operationTypes = getResources().getStringArray(R.array.operation_types);
        ArrayList<EntityId> filterIds = getArguments().getParcelableArrayList("FILTER_IDS");
        if (filterIds != null && !filterIds.isEmpty()) {
          List<String> filteredArray = new ArrayList<>();
          for (EntityId filterId : filterIds) {
            filteredArray.add(operationTypes[Integer.parseInt(filterId.value)]);
          }
          operationTypes = filteredArray.toArray(new String[filteredArray.size()]);
        }
        // Selected values are indices into the shown array. Any index at or beyond its length is
        // ignored, which avoids an out-of-range write.
        ArrayList<EntityId> selectedIds = getArguments().getParcelableArrayList("SELECTED_IDS");
        boolean[] checkedItems1 = new boolean[operationTypes.length];
        if (selectedIds != null && !selectedIds.isEmpty()) {
          for (EntityId EntityId : selectedIds) {
            int checkedItem = Integer.parseInt(EntityId.value);
            if (checkedItem < checkedItems1.length) {
              checkedItems1[checkedItem] = true;
              checkedItems.put(checkedItem, true);
            }
          }
        }
        dlgBuilder.setMultiChoiceItems(operationTypes, checkedItems1, this);
        return dlgBuilder.create();
      }
    } else if (itemType == 6 || itemType == 7 || itemType == 15) {
      EntityId entityId = getArguments().getParcelable("SELECTED_ID");
      int checkedItem1 = entityId == null ? 0 : Integer.parseInt(entityId.value);
      int rId = 0;
      if (itemType == 6) {
        rId = R.array.operation_types;
      } else if (itemType == 7) {
        rId = R.array.periods;
      } else if (itemType == 15) {
        rId = R.array.parser_types;
      }
      dlgBuilder.setSingleChoiceItems(rId, checkedItem1, this);
      return dlgBuilder.create();
    }

    // The adapter list gets no click listener from the builder, because item clicks go through
    // onItemClick via the ListView instead. Single select keeps one checked row, and multi-select
    // lets the ListView track several.
    dlgBuilder.setAdapter(adapter, null);
    dlg = dlgBuilder.create();
    listView = dlg.getListView();
    int p = getActivity().getResources().getDimensionPixelSize(R.dimen.main_padding);
    listView.setPadding(0, p, 0, p);
    listView.setOnItemClickListener(this);
    listView.setChoiceMode(multiSelect ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
    // Expense categories, income categories and rates get a search field. The dialog is rebuilt
    // around a custom view that holds the ListView taken from the first dialog, with the search
    // field placed below it.
    if (itemType == 2 || itemType == 1 || itemType == 12) {
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT);

      int margin = DimensionUtils.dpToPx(12);
      params.setMargins(margin, margin, margin, margin);
      searchField = new AppCompatEditText(getContext());
      Drawable drawable = DimensionUtils.tintDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_action_search), EntityUtils.resolveThemeColor(getContext(), R.attr.colorIcon));
      searchField.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
      searchField.setCompoundDrawablePadding(DimensionUtils.dpToPx(4));
      searchField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
      searchField.setInputType(InputType.TYPE_CLASS_TEXT);
      searchField.setHint(R.string.search);
      // Set before the TextWatcher is attached, so restoring the saved query does not trigger a
      // reload here.
      if (!TextUtils.isEmpty(searchQuery)) searchField.setText(searchQuery);
      searchField.addTextChangedListener(this);
      // Posted so the focus is cleared after the dialog has assigned initial focus, which keeps
      // the field from starting focused.
      searchField.post(new Runnable() {
        @Override
        public void run() {
          searchField.clearFocus();
        }
      });
      listView.setAdapter(adapter);
      listView.setMinimumHeight(DimensionUtils.dpToPx(200));
      listView.setOnItemClickListener(this);
      LinearLayout container = new LinearLayout(getContext());
      container.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
      container.setOrientation(LinearLayout.VERTICAL);
      FrameLayout listContainer = new FrameLayout(getContext());
      listContainer.addView(listView);
      listContainer.setForeground(ContextCompat.getDrawable(getContext(), R.drawable.shadow_top));
      // Weight 1 lets the list take the remaining height, so the search field stays visible below
      // it.
      LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
      listParams.topMargin = DimensionUtils.dpToPx(16);
      container.addView(listContainer, listParams);
      container.addView(searchField, params);
      AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
      b.setTitle(titleResId);
      b.setView(container);
      // Multi-select needs explicit buttons to confirm. Single select finishes on item click, so
      // the rebuilt dialog has no buttons.
      if (multiSelect) {
        b.setPositiveButton(R.string.choose, this);
        b.setNegativeButton(R.string.cancel, this);
        b.setNeutralButton(R.string.deselectAll, this);
      }
      dlg = b.create();
    }

    return dlg;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The values -1, -2 and -3 are DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE and
    // BUTTON_NEUTRAL. Any other value is a single-choice index from setSingleChoiceItems. Cancel
    // does nothing beyond the dialog's own dismissal.
    switch (which) {
      case -1:
        if (getTargetFragment() instanceof Listener) {
          Listener target = (Listener) getTargetFragment();
          ArrayList<EntityId> selectedEntries = new ArrayList<>();
          // Walks every stored position and keeps only those still true, because unchecking stores
          // false rather than removing the key. Account, category, group and currency ids use the
          // remoteId column here, while single select in selectItem uses _id.
          for (int i = 0; i < checkedItems.size(); i++) {
            if (checkedItems.valueAt(i)) {
              int position = checkedItems.keyAt(i);
              EntityId entityId;
              switch (itemType) {
                case 0:
                  entityId = entityFromCursor(adapter.getCursor(), position, "remoteId", "name", "accountAlias");
                  selectedEntries.add(entityId);
                  break;
                case 3:
                case 2:
                case 1:
                  entityId = entityFromCursor(adapter.getCursor(), position, "remoteId", "name", "categoryAlias");
                  selectedEntries.add(entityId);
                  break;
                case 4:
                  entityId = entityFromCursor(adapter.getCursor(), position, "remoteId", "name", "alias");
                  selectedEntries.add(entityId);
                  break;
                case 5:
                  entityId = entityFromCursor(adapter.getCursor(), position, "remoteId", "name", "alias");
                  selectedEntries.add(entityId);
                  break;
                case 6:
                  // The value is the position within the shown, possibly filtered, array, and the
                  // label is taken from operationTypes.
                  selectedEntries.add(new EntityId("", String.valueOf(position), operationTypes[position]));
                  break;
                case 8:
                  Cursor cursor = adapter.getCursor();
                  cursor.moveToPosition(position);
                  entityId = new EntityId("remoteId", cursor.getString(cursor.getColumnIndex("remoteId")), cursor.getString(cursor.getColumnIndex("alias")));
                  selectedEntries.add(entityId);
                  break;
                case 12:
                  Cursor cursor1 = adapter.getCursor();
                  cursor1.moveToPosition(position);
                  selectedEntries.add(new EntityId("remoteId", cursor1.getString(cursor1.getColumnIndex("remoteId"))));
                  break;
              }
            }
          }
          target.onItemsSelected(getTag(), itemType, selectedEntries);
        }
        break;
      case -2:
        break;
      // "Deselect all" reports an empty list to the listener rather than clearing the checks in
      // place.
      case -3:
        if (getTargetFragment() instanceof Listener) {
          Listener target = (Listener) getTargetFragment();
          target.onItemsSelected(getTag(), itemType, new ArrayList<EntityId>());
        }
        break;
      default:
        selectItem(which);
    }
  }

  /**
   * Moves the cursor to position and builds an EntityId whose type is the id column's name. The
   * extra is the plain name for rows owned by "currentAccount" or when no alias column is given.
   * Otherwise it is "name (alias)", falling back to the owner when the alias is empty, so name
   * Food, owner bob and an empty alias give "Food (bob)".
   */
  private EntityId entityFromCursor(Cursor cursor, int position, String idColumn, String nameColumn, String aliasColumn) {
    cursor.moveToPosition(position);
    EntityId entityId = new EntityId(idColumn, cursor.getString(cursor.getColumnIndex(idColumn)));
    String name = cursor.getString(cursor.getColumnIndex(nameColumn));
    String owner = cursor.getString(cursor.getColumnIndex("owner"));
    if (!TextUtils.isEmpty(aliasColumn) && !"currentAccount".equals(owner)) {
      String alias = cursor.getString(cursor.getColumnIndex(aliasColumn));
      entityId.setExtra(String.format("%s (%s)", name, TextUtils.isEmpty(alias) ? owner : alias));
    } else {
      entityId.setExtra(name);
    }
    return entityId;
  }

  @Override
  public void onClick(DialogInterface dialog, int which, boolean isChecked) {
    // Receives checks from the array-based multi-choice dialog. `which` is the index into
    // operationTypes.
    checkedItems.put(which, isChecked);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    if (multiSelect) {
      checkedItems.put(position, ((ListView) parent).isItemChecked(position));
    } else {
      selectItem(position);
      dismissAllowingStateLoss();
    }
  }

  /**
   * Implemented by the target fragment to receive results. onItemSelected is used for single
   * select and onItemsSelected for the multi-select buttons.
   */
  public interface Listener {

    void onItemSelected(String tag, int itemType, EntityId selectedItem);

    void onItemsSelected(String tag, int itemType, ArrayList<EntityId> selectedItems);
  }

  /**
   * A target that implements ViewPickListener takes precedence. It receives a freshly inflated and
   * bound row view plus the row's remoteId, and the dialog is not dismissed here. Otherwise
   * Listener gets an EntityId built per type, and the dialog is dismissed. Types with no case
   * here, such as 8 and 12, send nothing but still dismiss.
   */
  private void selectItem(int position) {
    if (getTargetFragment() instanceof ViewPickListener) {
      Cursor cursor = adapter.getCursor();
      cursor.moveToPosition(position);
      // A new view is created rather than reusing the list's row, so the receiver can keep it
      // after the dialog closes.
      View view = adapter.newView(adapter.getViewContext(), cursor, null);
      adapter.bindView(view, adapter.getViewContext(), cursor);
      ((ViewPickListener) getTargetFragment()).onViewPicked(getArguments().getInt("PLACEHOLDER_RESID"), cursor.getString(cursor.getColumnIndex("remoteId")), view);
    } else if (getTargetFragment() instanceof Listener) {
      Listener target = (Listener) getTargetFragment();
      EntityId entityId;
      switch (itemType) {
        case 0:
          entityId = entityFromCursor(adapter.getCursor(), position, "_id", "name", "accountAlias");
          target.onItemSelected(getTag(), itemType, entityId);
          break;
        case 3:
        case 2:
        case 1:
          entityId = entityFromCursor(adapter.getCursor(), position, "_id", "name", "categoryAlias");
          target.onItemSelected(getTag(), itemType, entityId);
          break;
        case 4:
          entityId = entityFromCursor(adapter.getCursor(), position, "_id", "name", "alias");
          target.onItemSelected(getTag(), itemType, entityId);
          break;
        case 5:
          entityId = entityFromCursor(adapter.getCursor(), position, "_id", "name", "alias");
          target.onItemSelected(getTag(), itemType, entityId);
          break;
        case 15:
          // For the fixed arrays, position equals the index in the resource array, and the
          // EntityId carries the index as its value and the label as its extra.
          String[] types = getResources().getStringArray(R.array.parser_types);
          target.onItemSelected(getTag(), itemType, new EntityId("", String.valueOf(position), types[position]));
          break;
        case 6:
          String[] options = getResources().getStringArray(R.array.operation_types);
          target.onItemSelected(getTag(), itemType, new EntityId("", String.valueOf(position), options[position]));
          break;
        case 7:
          options = getResources().getStringArray(R.array.periods);
          target.onItemSelected(getTag(), itemType, new EntityId("", String.valueOf(position), options[position]));
          break;
        case 13:
          Cursor smsCursor = adapter.getCursor();
          smsCursor.moveToPosition(position);
          // SMS rows have no id column. The sender address becomes the value and the message body
          // the extra.
          target.onItemSelected(getTag(), itemType, new EntityId("", smsCursor.getString(smsCursor.getColumnIndex("address")), smsCursor.getString(smsCursor.getColumnIndex("body"))));
          break;
        case 14:
          Cursor parserCursor = adapter.getCursor();
          parserCursor.moveToPosition(position);
          // The extra holds the color for the parser's type column, as a decimal string, rather
          // than a name.
          target.onItemSelected(getTag(), itemType, new EntityId("_id", parserCursor.getString(parserCursor.getColumnIndex("_id")),
                  String.valueOf(EntityUtils.getColorForIndex(parserCursor.getInt(parserCursor.getColumnIndex("type"))))));
          break;
        case 9:
        case 10:
        case 11:
          entityId = entityFromCursor(adapter.getCursor(), position, "_id", "name", null);
          target.onItemSelected(getTag(), itemType, entityId);
          break;
      }
      dismiss();
    }
  }

  /**
   * Returns a SQL WHERE clause or null. Single select handles the own-only and ignore filters, and
   * multi-select handles the rate, filter and owner restrictions. Values are quoted with
   * DatabaseUtils.sqlEscapeString.
   */
  private String buildSelection() {
    String selection = null;
    if (!multiSelect) {
      String tableSelection = null;
      switch (this.itemType) {
        case 0:
        case 3:
        case 4:
        case 5:
        case 1:
        case 2:
          // Falls through to the next case, so own-only and ignore filters combine. For accounts
          // with IGNORE_ID of type _id and value 5, the result is
          // "(account.owner='currentAccount') AND (account._id <> '5')".
          if (getArguments().getBoolean("OWN_ONLY")) {
            tableSelection = tableAlias + ".owner='currentAccount'";
          }
        case 8:
        default:
          EntityId ourId = getArguments().getParcelable("IGNORE_ID");
          if (ourId != null) {
            selection = tableAlias + "." + ourId.type + " <> " + DatabaseUtils.sqlEscapeString(ourId.value);
          }
          return DatabaseUtils.concatenateWhere(tableSelection, selection);
        // SMS messages are not filtered. The break leaves selection null, which is then returned.
        case 13: {
          break;
        }
        case 14: {
          // For parsers the IGNORE_ID value is compared with "=" rather than "<>", and the result
          // is returned without any own-only clause.
          EntityId parserId = getArguments().getParcelable("IGNORE_ID");
          if (parserId != null) {
            selection = tableAlias + "." + parserId.type + "=" + DatabaseUtils.sqlEscapeString(parserId.value);
          }
          return selection;
        }
        // Reports of types 9, 10 and 11 map to type values 1, 0 and 2 respectively.
        case 9:
          return "type=1";
        case 10:
          return "type=0";
        case 11:
          return "type=2";
      }
    } else {
      if (this.itemType == 12) {
        // Rate multi-select leaves out the base rate from AppPreferences.
        selection = "remoteId<>" + DatabaseUtils.sqlEscapeString(AppPreferences.getBaseRateCode());
      }

      ArrayList<EntityId> filterEntities = getArguments().getParcelableArrayList("FILTER_IDS");
      if (filterEntities != null && !filterEntities.isEmpty()) {
        // Only all-categories (by group) and accounts (by currency) honour FILTER_IDS. For other
        // types the list is ignored.
        switch (itemType) {
          case 3:
            selection = "groupId IN (" + EntityUtils.joinIdsEscaped(filterEntities) + ")";
            break;
          case 0:
            selection = "currencyId IN (" + EntityUtils.joinIdsEscaped(filterEntities) + ")";
            break;
        }
      }
      ArrayList<EntityId> ownerEntities = getArguments().getParcelableArrayList("OWNER_IDS");
      if (ownerEntities != null && !ownerEntities.isEmpty()) {
        // The table name is the content URI's last path segment. The signed-in account name inside
        // the joined list is rewritten to "currentAccount", the value stored for own rows, and the
        // clause is ANDed onto any earlier selection.
        String ownerSelection = contentUri.getLastPathSegment() + ".owner IN (" + EntityUtils.joinIdsEscaped(ownerEntities).replaceAll(FinmonitorApp.instance.getAccountName(), "currentAccount") + ")";
        if (!TextUtils.isEmpty(selection)) {
          ownerSelection = selection + " AND " + ownerSelection;
        }
        selection = ownerSelection;
      }
    }
    return selection;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // Expense and income categories re-query through the loader, and rates only scroll the already
    // loaded list. Other types attach no search field and so never reach here.
    switch (itemType) {
      case 1:
      case 2: {
        CursorLoader loader = (CursorLoader) getLoaderManager().<Cursor>getLoader(loaderId);
        final String rootSelection = buildSelection();
        final String selection;
        if (s.length() > 0) {
          searchQuery = s.toString();
          // The search is ANDed onto the base selection, so typing "fo" adds "category.name like
          // '%fo%'". forceLoad runs the query at once, and the result arrives through
          // onLoadFinished.
          selection = DatabaseUtils.concatenateWhere(rootSelection, tableAlias + ".name like " + DatabaseUtils.sqlEscapeString("%" + s + "%"));
        } else {
          selection = rootSelection;
          searchQuery = null;
        }
        loader.setSelection(selection);
        loader.forceLoad();
        break;
      }
      case 12: {
        Cursor cursor = adapter.getCursor();
        // Scrolls to the first row whose uppercased name, or unchanged remoteId, contains the
        // uppercased query. Rows are not hidden and no new query is run.
        if (s.length() > 0) {
          searchQuery = s.toString();
          if (cursor != null && cursor.moveToFirst()) {
            String query = searchQuery.toUpperCase();
            do {
              String name = cursor.getString(cursor.getColumnIndex("name")).toUpperCase();
              String remoteId = cursor.getString(cursor.getColumnIndex("remoteId"));
              if (remoteId.contains(query) || name.contains(query)) {
                listView.setSelection(cursor.getPosition());
                break;
              }
            } while (cursor.moveToNext());
          }
        } else {
          searchQuery = null;
        }
        break;
      }
    }
  }

  @Override
  public void afterTextChanged(Editable s) {

  }

  /**
   * Lets the target receive a bound row view instead of an EntityId. placeholderResId is the value
   * given to show, or 0 from the other entry points.
   */
  public interface ViewPickListener {
    void onViewPicked(@StringRes int placeholderResId, String selectedItemRemoteId, View holderView);
  }
}
