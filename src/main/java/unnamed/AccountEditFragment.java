/*
 * Shows a form that creates, edits or only displays one account, and writes it back through
 * content-provider batch operations. The arguments from newInstance carry the row id (-1 for a new
 * account), the initial colour and icon, and a read-only flag. When editing on first launch, the
 * row is queried first and its values fill the form. Only after that does the currency loader
 * start, so the row's currency is already pending when the currency cursor arrives. saveAccount
 * validates the form and then inserts or updates, adding operations that clear other default
 * accounts and recalc clear sums.
 */
package unnamed;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.core.ui.ColorPicker;
import com.brarano.finmonitor.core.utils.EntityId;
import com.brarano.finmonitor.fragment.base.BaseAddEditFragment;
import com.facebook.appevents.AppEventsLogger;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.ArrayList;

/**
 * One instance takes all its callbacks: clicks, type selection, the account query, the currency
 * loader, insert tasks handed back by the currency editor, and values from the colour and
 * calculator dialogs.
 */
public class AccountEditFragment extends HeadlineAddEditFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemSelectedListener, RequestListener2<Cursor>, ResultCallback, ColorPickerDialog.ColorPickerListener, CalculatorDialog.ValueCallback {

  /**
   * Decoded once when the class loads and passed to EntityUtils.reportError each time the screen
   * resumes.
   */
  private static final String screenName = StringDecoder.decode("IgsJawcFGzQHBQYbDwQ=");

  /**
   * Currency waiting to be selected in the spinner, set from the queried row (keyed by remoteId)
   * or from a newly inserted currency (keyed by _id). It is cleared only after the currency cursor
   * is found to contain it.
   */
  EntityId selectedCurrency;

  /**
   * -1 means a new account, which changes the title, insert versus update, canDelete and the row
   * the default-flag update spares.
   */
  private long accountId;
  /**
   * Default flag as stored before editing, not the checkbox state; saveAccount compares the
   * checkbox against it.
   */
  private boolean useAsDefault;
  /**
   * Set only together with the first queried currency, so later currency picks don't move it; it
   * stays null for new accounts, which never reach the recalc branch.
   */
  private EntityId originalCurrency; //currency to use to recalc cleared sum
  private boolean readOnly;

  private EditText nameInput;
  private EditText smsIdInput;
  private EditText balanceInput;
  private Spinner currencySpinner;
  Spinner typeSpinner;
  private CheckBox includeInTotalBox;
  private CheckBox useAsDefaultBox;
  private CheckBox visibleBox;
  private ColorPicker colorPicker;
  private View addCurrencyButton;
  private View closeButton;
  private View rootView;
  private View saveButton;

  private CurrencySpinnerAdapter currencyAdapter;

  /**
   * HIDE_LOGO is true exactly when id is -1. onColorSelected later overwrites INIT_COLOR in this
   * same bundle.
   */
  public static AccountEditFragment newInstance(long id, BaseAddEditFragment.RevealParams params, int initColor, int initIcon, boolean readOnly) {
    AccountEditFragment f = new AccountEditFragment();
    Bundle args = new Bundle();
    args.putLong("_id", id);
    args.putParcelable("REVEAL_PARAMS", params);
    args.putInt("INIT_COLOR", initColor);
    args.putInt("INIT_ICON", initIcon);
    args.putBoolean("HIDE_LOGO", id == -1);
    args.putBoolean("READ_ONLY", readOnly);
    f.setArguments(args);
    return f;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Pre-edit values that onActivityCreated restores, because the account query only runs when
    // firstLaunch is set.
    outState.putBoolean("mUseAsDefaultOriginal", useAsDefault);
    outState.putParcelable("mOldCurrency", originalCurrency);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    Bundle args = getArguments();
    // Read here so that accountId and readOnly are ready before createContent runs.
    accountId = args.getLong("_id");
    readOnly = args.getBoolean("READ_ONLY");
  }

  @Override
  protected View createContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    boolean isNew = accountId == -1;
    // Order of choice: a new account gets the create title, an editable one the edit title, and a
    // read-only one the plain account title.
    setTitle(isNew ? R.string.create_account : !readOnly ? R.string.edit_account : R.string.account);

    rootView = inflater.inflate(R.layout.fr_account_add_edit, container, false);
    nameInput = (EditText) rootView.findViewById(R.id.et_name);
    smsIdInput = (EditText) rootView.findViewById(R.id.et_sms_id);
    balanceInput = (EditText) rootView.findViewById(R.id.et_initial_balance);
    // A click opens the calculator dialog (see onClick), whose result comes back through
    // onValueSelected.
    balanceInput.setOnClickListener(this);
    currencySpinner = (Spinner) rootView.findViewById(R.id.sp_currency);
    typeSpinner = (Spinner) rootView.findViewById(R.id.sp_type);
    includeInTotalBox = (CheckBox) rootView.findViewById(R.id.cb_include_in_total);
    useAsDefaultBox = (CheckBox) rootView.findViewById(R.id.cb_use_as_default);
    visibleBox = (CheckBox) rootView.findViewById(R.id.cb_visible);
    // A new account can't toggle visibility, so the checkbox's layout state is what saveAccount
    // writes.
    if (isNew) visibleBox.setEnabled(false);

    colorPicker = (ColorPicker) rootView.findViewById(R.id.tw_color);

    currencyAdapter = new CurrencySpinnerAdapter(getActivity());
    currencySpinner.setAdapter(currencyAdapter);

    colorPicker.setOnClickListener(this);

    addCurrencyButton = rootView.findViewById(R.id.btn_add_currency);
    addCurrencyButton.setOnClickListener(this);
    if (revealViewId == addCurrencyButton.getId()) animateViewIn(addCurrencyButton);

    closeButton = rootView.findViewById(R.id.btn_close);
    closeButton.setOnClickListener(this);

    saveButton = rootView.findViewById(R.id.btn_save);
    saveButton.setOnClickListener(this);

    // Disables every control in the card, then re-enables close so a read-only viewer can still
    // leave.
    if (readOnly) {
      DimensionUtils.disableChildren((ViewGroup) rootView.findViewById(R.id.card_content));
      closeButton.setEnabled(true);
    }

    int initColor = getArguments().getInt("INIT_COLOR");
    if (isNew) {
      // A new account keeps currentColor if it is non-zero, otherwise it gets a random palette
      // colour. The header animates from the caller's colour to it; an edit shows INIT_COLOR until
      // the query returns the stored colour.
      int color = currentColor == 0 ? RandomColorPicker.randomPaletteColor(getContext()) : currentColor;
      colorPicker.setColor(color);
      applyHeaderColor(initColor, color, false);
    } else {
      colorPicker.setColor(initColor);
      setHeaderColor(initColor, false);
    }

    setLogo(AccountTypeIcons.getIcon(getArguments().getInt("INIT_ICON"), true), false);

    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    if (savedInstanceState != null) {
      useAsDefault = savedInstanceState.getBoolean("mUseAsDefaultOriginal");
      originalCurrency = savedInstanceState.getParcelable("mOldCurrency");
    }

    // Editing on first launch: the row is queried asynchronously and loadCurrencies runs in
    // onRequestSuccess, so selectedCurrency is set before any currency cursor arrives. Otherwise
    // currencies load now and the type listener attaches at once.
    if (accountId != -1 && firstLaunch) {
      QueryTask task = new QueryTask(getItemUri(), null, null, null, null);
      spiceManager.execute(task, this);
    } else {
      loadCurrencies();
      typeSpinner.setOnItemSelectedListener(this);
    }

  }

  @Override
  public void onResume() {
    super.onResume();
    EntityUtils.reportError(screenName);
  }

  private void loadCurrencies() {
    // initLoader reuses an existing loader with id 10001, so after recreation the existing cursor
    // is delivered again instead of a new query.
    getLoaderManager().initLoader(10001, null, this);
  }

  @Override
  protected void animateReveal(View rootView) {
    super.animateReveal(rootView);
    View v = rootView.findViewById(R.id.headlineTitle);
    // The title is found in the passed view, but the padding goes on the form root field. For
    // example, a title bottom of 300 px at density 3 (24 dp = 72 px) gives a top padding of 228
    // px.
    int offset = v.getBottom() - DimensionUtils.dpToPx(24);
    this.rootView.setPadding(this.rootView.getPaddingLeft(), offset, this.rootView.getPaddingRight(), this.rootView.getPaddingBottom());
  }

  @Override
  public void onRequestSuccess(Cursor c) {

    // With no matching row the form keeps its defaults, but the cursor is still closed and
    // currencies still load.
    if (c.moveToFirst()) {

      useAsDefault = c.getInt(c.getColumnIndex("useDefault")) == 1;

      // A currency already pending is not replaced; originalCurrency is only set in this same
      // branch.
      if (selectedCurrency == null) {
        selectedCurrency = new EntityId("remoteId", c.getString(c.getColumnIndex("currencyId")));
        originalCurrency = selectedCurrency;
      }

      int type = c.getInt(c.getColumnIndex("type"));
      setLogo(AccountTypeIcons.getIcon(type, true), false);

      // The spinner position is used as the stored type code, and saveAccount writes the position
      // back as type, so spinner entries and type codes must stay in the same order.
      typeSpinner.setSelection(type);

      // attach the listener only after the selection above has been applied
      typeSpinner.post(new Runnable() {
        @Override
        public void run() {
          // Attached directly, the listener would run onItemSelected for the programmatic
          // selection and re-set the logo with animation.
          typeSpinner.setOnItemSelectedListener(AccountEditFragment.this);
        }
      });

      nameInput.setText(c.getString(c.getColumnIndex("name")));

      smsIdInput.setText(c.getString(c.getColumnIndex("smsId")));

      balanceInput.setText(EntityUtils.formatPlain(c.getDouble(c.getColumnIndex("balance"))));

      includeInTotalBox.setChecked(c.getInt(c.getColumnIndex("includeInTotal")) == 1);

      useAsDefaultBox.setChecked(useAsDefault);

      visibleBox.setChecked(c.getInt(c.getColumnIndex("visible")) == 1);

      int color = c.getInt(c.getColumnIndex("color"));
      colorPicker.setColor(color);
      setHeaderColor(color, false);

    }

    // The cursor is closed whether or not it had a row, and currencies load in both cases.
    c.close();
    loadCurrencies();
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {

      case R.id.btn_close: {
        getActivity().onBackPressed();
        break;
      }

      case R.id.btn_save: {
        saveAccount();
        break;
      }

      case R.id.btn_add_currency: {
        // Starts a reveal from the add-currency button; the currency editor itself is opened in
        // onReveal.
        revealFromView(-1, view, -1, null);
        break;
      }
      case R.id.tw_color: {
        ColorPickerDialog.show(this, colorPicker.getColor());
        break;
      }

      case R.id.et_initial_balance: {
        // The calculator is bounded to ±999,999,999,999, and its result returns to onValueSelected
        // tagged with this view id.
        CalculatorDialog.show(this, balanceInput.getText().toString(), R.id.et_initial_balance, -9.99999999999E11, 9.99999999999E11);
        break;
      }

    }
  }

  @Override
  protected void onReveal(int viewId, long itemId, BaseAddEditFragment.RevealParams params, Bundle params2) {
    // Changes the passed params object itself, shrinking the start radius by 10 dp before the
    // currency editor receives it.
    params.startRadius -= DimensionUtils.dpToPx(10);
    CurrencyAddEditFragment f = CurrencyAddEditFragment.newInstance(itemId, params, ContextCompat.getColor(getContext(), R.color.blue), false);
    // With this fragment as target, the editor can hand its insert task back through onResult.
    f.setTargetFragment(this, 0);
    f.showIn(getFragmentManager());
  }

  private void saveAccount() {
    // Errors from a previous attempt are cleared first. Checks then run as name, empty balance,
    // number, currency, and each failure marks the field and returns before anything is written.
    nameInput.setError(null);
    balanceInput.setError(null);

    // Trimmed, so a name of only spaces counts as empty and a valid name is saved without
    // surrounding blanks.
    String nameString = nameInput.getText().toString().trim();
    if (TextUtils.isEmpty(nameString)) {
      nameInput.setError(getString(R.string.empty_field_error));
      nameInput.requestFocus();
      DimensionUtils.playShakeAnimation(nameInput);
      return;
    }

    String balanceString = balanceInput.getText().toString();

    if (TextUtils.isEmpty(balanceString)) {
      balanceInput.setError(getString(R.string.empty_field_error));
      balanceInput.requestFocus();
      DimensionUtils.playShakeAnimation(balanceInput);
      return;
    }

    double balance = 0;
    try {
      // Text that Double.parseDouble rejects, such as "1,5", ends in the number error instead of a
      // save.
      balance = Double.parseDouble(balanceString);
    } catch (Exception e) {
      e.printStackTrace();
      balanceInput.setError(getString(R.string.number_error));
      balanceInput.requestFocus();
      DimensionUtils.playShakeAnimation(balanceInput);
      return;
    }

    int position = currencySpinner.getSelectedItemPosition();
    // INVALID_POSITION is returned when the spinner has no items, e.g. before the currency cursor
    // arrives or when no currency exists.
    if (position == AdapterView.INVALID_POSITION) {
      Toast.makeText(getActivity(), R.string.empty_currency_message, Toast.LENGTH_SHORT).show();
      currencySpinner.requestFocus();
      DimensionUtils.playShakeAnimation(currencySpinner);
      return;
    }

    Cursor c = currencyAdapter.getCursor();
    c.moveToPosition(position);
    // The adapter's cursor row at the selected position supplies the remoteId stored as
    // currencyId.
    String currencyId = c.getString(c.getColumnIndex("remoteId"));

    ArrayList<ContentProviderOperation> batchOps = new ArrayList<>();

    ContentValues values = new ContentValues();

    values.put("name", nameString);
    values.put("smsId", smsIdInput.getText().toString());
    values.put("balance", balance);
    values.put("currencyId", currencyId);
    values.put("type", typeSpinner.getSelectedItemPosition());
    values.put("includeInTotal", includeInTotalBox.isChecked() ? 1 : 0);
    values.put("useDefault", useAsDefaultBox.isChecked() ? 1 : 0);
    values.put("visible", visibleBox.isChecked() ? 1 : 0);
    values.put("color", colorPicker.getColor());

    // Runs when the box is checked and the account is new or wasn't the default before. One
    // batched update clears useDefault on every other non-deleted row of the owner
    // "currentAccount". Editing account 7 spares only _id 7; a new account's id -1 matches no row,
    // so all those rows are cleared.
    if (useAsDefaultBox.isChecked() && (accountId == -1 || !useAsDefault)) {

      ContentProviderOperation op = ContentProviderOperation.newUpdate(AccountColumns.CONTENT_URI)
          .withValue("useDefault", 0)
          .withSelection("_id<>? AND owner=? AND deleted IS NULL", new String[]{String.valueOf(accountId), "currentAccount"})
          .build();
      batchOps.add(op);
    }

    if (accountId == -1) {
      AppEventsLogger.newLogger(getContext()).logEvent("newAccount");
      // A target fragment that implements ResultCallback receives the unexecuted insert; otherwise
      // it is executed here without a listener.
      InsertOperation op = new InsertOperation(AccountColumns.CONTENT_URI, values, getArguments(), batchOps);
      Fragment f = getTargetFragment();
      if (f != null && f instanceof ResultCallback) {
        ((ResultCallback) f).onResult(op);
      } else spiceManager.execute(op, null);
    } else {

      // When the currency changed, rows in both the old and the new currency get clearSum set to 0
      // through a URI carrying recalcClearSum=true, within the same batch as the update.
      if (!currencyId.equals(originalCurrency.value)) {
        ContentProviderOperation op = ContentProviderOperation.newUpdate(PurposeContract.baseUri.buildUpon().appendQueryParameter("recalcClearSum", "true").build())
            .withValue("clearSum", 0)
            .withSelection("currencyId IN (?,?)", new String[]{currencyId, originalCurrency.value})
            .build();
        batchOps.add(op);
      }

      UpdateOperation op = new UpdateOperation(getItemUri(), values, null, null, batchOps);
      spiceManager.execute(op, null);
    }

    // Leaves right after queuing the operation, without waiting for its result.
    leaveScreen();

  }

  @Override
  public Loader<Cursor> onCreateLoader(int loaderId, Bundle data) {
    // Loads every currency row, with no selection or sort order.
    return new CursorLoader(getActivity(), CurrencyColumns.CONTENT_URI, null, null, null, null);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    onCurrencyCursorLoaded(loader, data);
  }

  public void onCurrencyCursorLoaded(Loader<Cursor> loader, Cursor data) {
    // Skips null and the cursor already shown, so a repeated delivery doesn't reapply the
    // selection.
    if (data != null && currencyAdapter.getCursor() != data) {
      currencyAdapter.swapCursor(data);

      // the currency can't be changed when read-only or when there are no currencies
      currencySpinner.setEnabled(!readOnly && data.moveToFirst());

      // A pending currency not yet in the cursor, such as a just-inserted one, stays pending for
      // the next load.
      if (selectedCurrency != null) {
        int position = EntityUtils.findPosition(data, selectedCurrency);
        if (position != AdapterView.INVALID_POSITION) {
          currencySpinner.setSelection(position);
          selectedCurrency = null;
        }
      }
    }
  }

  @Override
  public void onLoaderReset(Loader loader) {
    // Drops the adapter's reference when the loader's cursor becomes invalid.
    currencyAdapter.swapCursor(null);
  }

  @Override
  public void onDestroyView() {
    // Detaches the listeners from each view that this fragment registered on.
    balanceInput.setOnClickListener(null);
    colorPicker.setOnClickListener(null);
    addCurrencyButton.setOnClickListener(null);
    closeButton.setOnClickListener(null);
    saveButton.setOnClickListener(null);
    typeSpinner.setOnItemSelectedListener(null);

    super.onDestroyView();
  }

  @Override
  protected boolean canDelete() {
    // Only existing rows that are not read-only can be deleted.
    return !readOnly && accountId != -1;
  }

  @Override
  protected Uri getItemUri() {
    // For a new account this appends -1, but that URI is only queried or updated when accountId is
    // not -1.
    return ContentUris.withAppendedId(AccountColumns.CONTENT_URI, accountId);
  }

  @Override
  public void onResult(InsertTask task) {
    // Runs the currency editor's insert with currencyCallback, so the new currency becomes the
    // pending spinner selection.
    spiceManager.execute(task, currencyCallback);
  }

  private final RequestListener2<InsertResult> currencyCallback = new RequestListener2<InsertResult>() {
    @Override
    public void onRequestSuccess(InsertResult result) {
      // Keyed by _id rather than remoteId; onCurrencyCursorLoaded selects it once the currency
      // cursor contains that row.
      selectedCurrency = new EntityId("_id", result.id);
    }

    @Override
    public void onRequestFailure(SpiceException e) {
    }
  };

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // The position doubles as the type code, and the logo change is animated.
    setLogo(AccountTypeIcons.getIcon(position, true), true);
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {

  }

  @Override
  public void onColorSelected(int color) {
    // Stored in the arguments so that a recreated fragment starts from the picked colour.
    getArguments().putInt("INIT_COLOR", color);
    colorPicker.setColor(color);
    setHeaderColor(color, true);
  }

  @Override
  public void onValueSelected(String expression, int viewId) {
    balanceInput.setError(null);
    // The calculator's text replaces the balance, and any earlier error is cleared.
    balanceInput.setText(expression);
  }

  @Override
  public void onRequestFailure(SpiceException e) {
  }
}
