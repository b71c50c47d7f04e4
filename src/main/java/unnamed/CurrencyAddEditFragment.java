/*
 * Shows a form to create, edit or view one currency, then writes it through a content URI. The
 * list screen builds it with newInstance. Its arguments are the id, reveal parameters, starting
 * colour and read-only flag, and onAttach and createContent read them; an id of -1 means a new
 * currency. For an existing currency, onActivityCreated starts an asynchronous query and
 * onRequestSuccess fills the fields from the returned cursor. Clicks go through onClick: save
 * validates, then inserts or updates; close goes back; the colour swatch opens a picker whose
 * result returns in onColorSelected; the symbol button opens a popup menu whose choice returns in
 * onMenuItemSelected.
 */
package unnamed;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.core.ui.ColorPicker;
import com.brarano.finmonitor.fragment.base.BaseAddEditFragment;
import com.facebook.appevents.AppEventsLogger;
import com.octo.android.robospice.persistence.exception.SpiceException;

public class CurrencyAddEditFragment extends HeadlineAddEditFragment
        implements RequestListener2<Cursor>, MenuBuilder.Callback, ColorPickerDialog.ColorPickerListener {

    /**
     * Decoded once when the class loads and passed to EntityUtils.reportError on every resume.
     */
    private static final String CURRENCY_LIST_TAG = StringDecoder.decode("IgsJawcFGzYRFBsLDxMJ");

    /**
     * Row id of the currency, read in onAttach. The value -1 marks a new currency and drives the
     * title, whether onActivityCreated queries, the insert-or-update choice in saveCurrency and
     * canDelete.
     */
    private long currencyId;

    private EditText nameEdit;
    private EditText codeEdit;
    private EditText symbolEdit;
    private View closeButton;
    private View saveButton;
    private ImageButton symbolListButton;
    private ColorPicker colorPicker;
    /**
     * Labels for the symbol popup. onClick gives each menu item its index here as its id, and
     * onMenuItemSelected relies on that to look the label up again.
     */
    private String[] symbolNames;
    /**
     * When true, the card's inputs are disabled and canDelete refuses deletion.
     */
    private boolean readOnly;
    /**
     * Kept so animateReveal can adjust its top padding after the headline is laid out.
     */
    private View rootView;

    /**
     * Puts every setting into the arguments bundle so the values survive fragment recreation. Pass
     * -1 as currencyId for a new currency; currentColor is the colour shown before any row is
     * loaded.
     */
    public static CurrencyAddEditFragment newInstance(long currencyId, BaseAddEditFragment.RevealParams revealParams, int currentColor, boolean ro) {
        CurrencyAddEditFragment fragment = new CurrencyAddEditFragment();
        Bundle args = new Bundle();
        args.putLong(BaseColumns._ID, currencyId);
        args.putParcelable("REVEAL_PARAMS", revealParams);
        args.putInt("INIT_COLOR", currentColor);
        args.putBoolean("READ_ONLY", ro);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Read here, before createContent runs, because createContent branches on both currencyId
        // and readOnly.
        currencyId = getArguments().getLong(BaseColumns._ID);
        symbolNames = getResources().getStringArray(R.array.currency_symbols);
        readOnly = getArguments().getBoolean("READ_ONLY");
    }

    @Override
    protected View createContent(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        boolean newCurrency = currencyId == -1;
        // An id of -1 always gives the create title; otherwise read-only picks the plain title.
        // For example, id 5 with readOnly true shows the plain currency title, not the edit title.
        setTitle(newCurrency ? R.string.create_currency : !readOnly ? R.string.edit_currency : R.string.currency);
        rootView = inflater.inflate(R.layout.fr_currency_add_edit, parent, false);
        nameEdit = (EditText) rootView.findViewById(R.id.et_name);
        codeEdit = (EditText) rootView.findViewById(R.id.et_code);
        symbolEdit = (EditText) rootView.findViewById(R.id.et_symbol);
        symbolListButton = (ImageButton) rootView.findViewById(R.id.btn_symbol_list);
        colorPicker = (ColorPicker) rootView.findViewById(R.id.tw_color);
        closeButton = rootView.findViewById(R.id.btn_close);
        saveButton = rootView.findViewById(R.id.btn_save);

        colorPicker.setOnClickListener(this);
        symbolListButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // Close is re-enabled after the card's children are disabled, so a read-only viewer can
        // still leave the screen.
        if (readOnly) {
            DimensionUtils.disableChildren((ViewGroup) rootView.findViewById(R.id.card_content));
            closeButton.setEnabled(true);
        }

        // A new currency whose colour value is zero gets a random palette colour, and the header
        // moves from initColor to that colour. An existing currency shows initColor until
        // onRequestSuccess replaces it with the stored colour.
        int initColor = getArguments().getInt("INIT_COLOR");
        if (newCurrency) {
            int color;
            if (currentColor == 0)
                color = RandomColorPicker.randomPaletteColor(getContext());
            else
                color = currentColor;

            colorPicker.setColor(color);
            applyHeaderColor(initColor, color, false);
        } else {
            colorPicker.setColor(initColor);
            setHeaderColor(initColor, false);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Skipped for a new currency and when firstLaunch is false. This fragment is the listener,
        // so the cursor arrives in onRequestSuccess.
        if (currencyId != -1 && firstLaunch)
            spiceManager.execute(new QueryTask(getItemUri(), null, null, null, null), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EntityUtils.reportError(CURRENCY_LIST_TAG);
    }

    @Override
    public void onDestroyView() {
        // Detaches the click listeners so the views being destroyed no longer call back into this
        // fragment.
        symbolListButton.setOnClickListener(null);
        closeButton.setOnClickListener(null);
        saveButton.setOnClickListener(null);
        colorPicker.setOnClickListener(null);
        super.onDestroyView();
    }

    @Override
    protected void animateReveal(final View headlineView) {
        super.animateReveal(headlineView);
        // Pulls the content up under the headline by 24 dp. For example, a title bottom of 200 px
        // at 3x density gives a top padding of 200 − 72 = 128 px.
        int bottom = headlineView.findViewById(R.id.headlineTitle).getBottom();
        rootView.setPadding(rootView.getPaddingLeft(), bottom - DimensionUtils.dpToPx(24),
                rootView.getPaddingRight(), rootView.getPaddingBottom());
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_save:
                saveCurrency();
                break;
            case R.id.btn_close:
                getActivity().onBackPressed();
                break;
            case R.id.tw_color:
                // The picked colour comes back through onColorSelected.
                ColorPickerDialog.show(this, colorPicker.getColor());
                break;
            case R.id.btn_symbol_list:
                // Each label becomes a menu item whose id is its array index, so the third label
                // gets id 2. The callback routes the choice to onMenuItemSelected, and END gravity
                // aligns the popup with the button's end edge.
                MenuBuilder men = new MenuBuilder(getActivity());
                for (int i = 0; i < symbolNames.length; i++)
                    men.add(Menu.NONE, i, Menu.NONE, symbolNames[i]);

                MenuPopupHelper helper = new MenuPopupHelper(getActivity(), men, v, true,
                        android.R.attr.actionOverflowMenuStyle);
                men.setCallback(this);
                helper.setGravity(Gravity.END);
                helper.show();
                break;
        }
    }

    /**
     * Checks name, code and symbol in that order, each after trimming, and stops at the first
     * blank one by setting an error, focusing it and opening the keyboard. If code and symbol are
     * both blank, only code is flagged. Old errors are cleared first so a corrected field does not
     * keep its message.
     */
    private void saveCurrency() {
        nameEdit.setError(null);
        codeEdit.setError(null);
        symbolEdit.setError(null);

        String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            nameEdit.setError(getString(R.string.empty_field_error));
            nameEdit.requestFocus();
            DimensionUtils.showKeyboard(nameEdit);
            return;
        }

        String code = codeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            codeEdit.setError(getString(R.string.empty_field_error));
            codeEdit.requestFocus();
            DimensionUtils.showKeyboard(codeEdit);
            return;
        }

        String symbol = symbolEdit.getText().toString().trim();
        if (TextUtils.isEmpty(symbol)) {
            symbolEdit.setError(getString(R.string.empty_field_error));
            symbolEdit.requestFocus();
            DimensionUtils.showKeyboard(symbolEdit);
            return;
        }

        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("code", code);
        values.put("symbol", symbol);
        values.put("color", colorPicker.getColor());

        // A new currency logs an event and builds an insert task. If the target fragment is a
        // ResultCallback, the task is handed to it; otherwise it runs directly with no listener.
        // An existing currency is updated through its item URI, also with no listener.
        if (currencyId == -1) {
            AppEventsLogger loggerImpl = AppEventsLogger.newLogger(getContext());
            loggerImpl.logEvent("newCurrency");
            InsertTask insertTask = new InsertTask(CurrencyColumns.CONTENT_URI, values, null);
            Fragment fr = getTargetFragment();
            if (fr != null && fr instanceof ResultCallback) {
                ((ResultCallback) fr).onResult(insertTask);
            } else
                spiceManager.execute(insertTask, null);
        } else
            spiceManager.execute(new ContentTask(getItemUri(), values, null, null), null);

        // Leaves at once; the screen does not wait for the write to finish or report its outcome.
        leaveScreen();
    }

    @Override
    protected boolean canDelete() {
        // Deletion needs both an existing row and write access.
        return !readOnly && currencyId != -1;
    }

    @Override
    protected Uri getItemUri() {
        // Appends the id to the currencies URI, so id 7 addresses row 7.
        return ContentUris.withAppendedId(CurrencyColumns.CONTENT_URI, currencyId);
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        symbolEdit.setError(null);
        symbolEdit.setText("");
        // The menu item id is the index into symbolNames that onClick assigned.
        symbolEdit.append(symbolNames[item.getItemId()]);
        return true;
    }

    @Override
    public void onMenuModeChange(MenuBuilder menu) {

    }

    @Override
    public void onRequestSuccess(Cursor cursor) {
        // Only the first row is read. An empty cursor leaves the fields unchanged, and the cursor
        // is closed either way.
        if (cursor.moveToFirst()) {
            nameEdit.setText(cursor.getString(cursor.getColumnIndex("name")));
            codeEdit.setText(cursor.getString(cursor.getColumnIndex("code")));
            symbolEdit.setText(cursor.getString(cursor.getColumnIndex("symbol")));
            int color = cursor.getInt(cursor.getColumnIndex("color"));
            colorPicker.setColor(color);
            setHeaderColor(color, false);
        }
        cursor.close();
    }

    @Override
    public void onRequestFailure(SpiceException e) {

    }

    @Override
    public void onColorSelected(int currentColor) {
        // Stores the choice under INIT_COLOR so a recreated view starts from it rather than the
        // original colour; the header change is animated.
        getArguments().putInt("INIT_COLOR", currentColor);
        colorPicker.setColor(currentColor);
        setHeaderColor(currentColor, true);
    }
}
