/*
 * Runs a currency converter screen. It lists rate rows whose position column is at least zero, and
 * shows each as its rate against a chosen base currency multiplied by the amount typed into the
 * header input. The fragment keeps the base currency's rate, diff and code, plus the parsed
 * amount, and every row bind reads them. A row tap stores the new base code in preferences and
 * refreshes them through applyRate; each edit of the input re-parses the amount and rebinds every
 * row. The menu opens a multi-select picker whose result rewrites the position column to choose
 * which currencies are listed. When the service connects, a rate update request is sent.
 */
package unnamed;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarano.finmonitor.R;
import com.brarano.finmonitor.core.billing.BillingExeption;
import com.brarano.finmonitor.core.utils.ContentValuesArrayList;
import com.brarano.finmonitor.core.utils.EntityId;
import com.bumptech.glide.Glide;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;

public class CurrencyRateFragment extends CursorListFragment implements TextWatcher, RequestListener2<ContentValuesArrayList>,
        SpiceServiceBinder2.Callback, ItemPickerDialogFragment.Listener, CalculatorDialog.ValueCallback, IndexListener {

    private static final String SCREEN_NAME = StringDecoder.decode("MQ4ZSy8FHAE=");
    private ImageView flagView;
    private TextInputLayout inputLayout;
    private ImageButton calcButton;
    private EditText inputEdit;
    /**
     * Base currency's diff column, set by applyRate; while it is null or zero, each row shows its
     * own raw diff.
     */
    BigDecimal diff;
    /**
     * Amount from the input field; any text that is not a numeric literal, empty text included,
     * counts as 1.
     */
    BigDecimal amount;
    String selectedCode;
    /**
     * Base currency's rate column. Until applyRate runs it is null, and rows show their raw rate
     * against USD.
     */
    BigDecimal rate;
    /**
     * Every BigDecimal here is built or divided with this context: 6 significant digits, rounded
     * half up, so 1.2345678 becomes 1.23457.
     */
    MathContext mathContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setLoaderId(10008);
        setContentUri(RateColumns.contentUri);
        // Must be set before onViewStateRestored and any row bind, because both build BigDecimals
        // with it.
        mathContext = new MathContext(6, RoundingMode.HALF_UP);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = super.onCreateView(inflater, container, bundle);
        assert view != null;
        FrameLayout titleContainer = (FrameLayout) view.findViewById(R.id.title_container);
        // input view
        View inputContainer = LayoutInflater.from(getContext()).inflate(R.layout.view_rate_input, titleContainer, false);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Pushes the input below the collapsed top area so it sits clear of the inset and the
        // collapsed headline.
        frameParams.setMargins(0, topInset + collapsedOffset, 0, 0);
        titleContainer.addView(inputContainer, frameParams);

        flagView = (ImageView) inputContainer.findViewById(R.id.inputCurrencyFlag);
        inputLayout = ((TextInputLayout) inputContainer.findViewById(R.id.inputCurrencyContainer));
        calcButton = (ImageButton) inputContainer.findViewById(R.id.inputCurrencyCalc);
        calcButton.setOnClickListener(this);
        inputEdit = ((EditText) inputContainer.findViewById(R.id.inputCurrencyEdit));
        // From here on every change to the input, including the setText calls in this class, goes
        // through onTextChanged and rebinds the list.
        inputEdit.addTextChangedListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setScrollLocked(true);
        setHeadlineImage(R.color.teal_dark);
        setFabEnabled(false);
        recyclerView.setClipToPadding(true);
        // Top padding keeps the first row below the headline, minus 24dp of overlap.
        recyclerView.setPadding(0, headlineSize - DimensionUtils.dpToPx(24), 0, 0);
        getActionBar().setTitle(R.string.currency_rate);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        final String amountString = inputEdit.getText().toString();
        // Restored text is parsed like a live edit, so amount is valid before any row binds.
        amount = new BigDecimal(EntityUtils.isNumericLiteral(amountString)? Double.parseDouble(amountString) : 1.0, mathContext);
        // Filling in "1" fires onTextChanged, which parses the same 1 again and rebinds the rows.
        if (TextUtils.isEmpty(amountString))
            inputEdit.setText("1");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    protected void addMenuItems(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_rates, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only this menu id is handled; false lets other handlers take the rest.
        if (item.getItemId() == R.id.menu_choose) {
            Cursor cursor = cursorAdapter.getCursor();
            ArrayList<EntityId> tempIds = new ArrayList<>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // The remoteIds of the rows shown now become the picker's preselected items,
                    // so the current choice opens already checked.
                    tempIds.add(new EntityId("remoteId", cursor.getString(cursor.getColumnIndex("remoteId"))));
                } while (cursor.moveToNext());
            }
            // Request code 12 identifies this picker; the picked items come back in
            // onItemsSelected.
            ItemPickerDialogFragment.showMultiSelect(this, 12, tempIds, null, null);
        } else
            return false;
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        EntityUtils.reportError(SCREEN_NAME);
    }

    @Override
    public void onStart() {
        spiceManager.setListener(this);
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        inputEdit.removeTextChangedListener(this);
        // Both listeners point at this fragment; clearing them keeps the old views from calling
        // into it once the view is gone.
        calcButton.setOnClickListener(null);
    }

    @Override
    protected View createEmptyView(ViewGroup container) {
        View errorView = super.createEmptyView(container);
        // INVISIBLE keeps the message's layout space while hiding its text.
        errorView.findViewById(R.id.message).setVisibility(View.INVISIBLE);
        return errorView;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected CursorRecyclerAdapter<? extends RecyclerView.ViewHolder> createAdapter() {
        return new RateAdapter();
    }

    @Override
    protected View getItemData(int adapterPosition) {
        return null;
    }

    /**
     * Empty so the base class's own calls do nothing; this class calls super.hideLoading itself
     * once the cursor has rows.
     */
    @Override
    protected void hideLoading() {
    }

    /**
     * Empty for the same reason; the empty view is shown only from onRequestFailure, and only when
     * no rows are loaded.
     */
    @Override
    protected void showEmptyView() {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Rows with position -1 are hidden; onItemsSelected sets that value to deselect
        // currencies.
        return new CursorLoader(getActivity(), contentUri, null, "position>=0", null, null);
    }

    @Override
    public void onCursorLoaded(Cursor cursor) {
        // apply the base currency rate
        if (cursor != null && cursor.moveToFirst()) {
            super.hideLoading();
            progressBar.setVisibility(View.GONE);

            // Scans rows for the stored base code; if none matches, rate stays unchanged and rows
            // keep their earlier or USD-based display.
            String currentCode = AppPreferences.getBaseRateCode();
            do {
                if (currentCode.equals(cursor.getString(cursor.getColumnIndex("remoteId")))) {
                    applyRate(cursor);
                    break;
                }
            } while (cursor.moveToNext());
        }
    }

    /**
     * Binds rate rows; greenColor and redColor mark rises and falls in the diff badge.
     */
    class RateAdapter extends CursorRecyclerAdapter {

        private final Drawable defaultIcon;
        private final int greenColor;
        private final int redColor;

        @Override
        public void bindView(RecyclerView.ViewHolder holder, Cursor cursor) {
            bindRateRow((RateHolder) holder, cursor);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public RateAdapter() {
            // Starts without a cursor; the loader supplies one later.
            super(CurrencyRateFragment.this.getActivity(), null);
            defaultIcon = DimensionUtils.tintDrawable(ContextCompat.getDrawable(getContext2(), R.drawable.bg_avatar), EntityUtils.resolveThemeColor(getContext2(), R.attr.colorIcon));
            this.greenColor = ContextCompat.getColor(CurrencyRateFragment.this.getActivity(), R.color.green_dark);
            this.redColor = ContextCompat.getColor(CurrencyRateFragment.this.getActivity(), R.color.red_dark);
        }

        public RateHolder createHolder(ViewGroup parent, int viewType) {
            return new RateHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_rate, parent, false), CurrencyRateFragment.this);
        }

        public void bindRateRow(RateHolder holder, Cursor cursor) {

            final String code = cursor.getString(cursor.getColumnIndex("remoteId"));
            final String imageUri = cursor.getString(cursor.getColumnIndex("iconUri"));
            Glide.with(getActivity()).load(imageUri).placeholder(defaultIcon).into(holder.flagView);
            holder.nameView.setText(getContext2().getString(R.string.dash, code, cursor.getString(cursor.getColumnIndex("name"))));
            double rateValue = cursor.getDouble(cursor.getColumnIndex("rate"));

            // ensure all the data is ready
            if (rateValue != 0.0 && rate != null && amount != null) {
                // Divides the row's rate by the base rate and multiplies by amount. Example: row
                // rate 0.9, base rate 1.8 and amount 10 give a relative rate of 0.5, a label
                // reading the base code, 0.5 and the row code, and a value of 5.
                BigDecimal relativeRate = new BigDecimal(rateValue, mathContext).divide(rate, mathContext);
                holder.codeView.setText(getContext2().getString(R.string.currency_relation, selectedCode,
                        EntityUtils.formatAmountPrecise(relativeRate.doubleValue()), code));
                rateValue = relativeRate.multiply(amount).doubleValue();
            } else {
                // Fallback label pairs the raw stored rate with USD, used until a base rate is
                // applied or when the row rate is zero.
                holder.codeView.setText(getContext2().getString(R.string.currency_relation, "USD",
                        EntityUtils.formatAmountPrecise(rateValue), code));
            }
            holder.rateView.setText(EntityUtils.formatAmountPrecise(rateValue));

            double diffValue = cursor.getDouble(cursor.getColumnIndex("diff"));
            // Re-expresses the diff against the base: the base diff over the base rate minus the
            // row diff over the base rate. Example: base rate 2, base diff 0.4 and row diff 0.1
            // give 0.2 − 0.05 = 0.15, a green "+" badge.
            if (diff != null && rate != null && diff.doubleValue() != 0.0) {
                BigDecimal oldRelativeRate = new BigDecimal(diffValue, mathContext)
                        .divide(rate, mathContext);
                BigDecimal newRelativeRate = diff.divide(rate, mathContext);
                diffValue = newRelativeRate.subtract(oldRelativeRate).doubleValue();
            }

            // Positive gets a plus sign and green, negative keeps its own minus sign and red, and
            // exactly zero hides the badge.
            if (diffValue > 0.0) {
                holder.diffView.setVisibility(View.VISIBLE);
                holder.diffView.setText(getContext2().getString(R.string.plus, EntityUtils.formatAmountPrecise(diffValue)));
                DimensionUtils.setBackgroundTint(holder.diffView, greenColor);
            } else if (diffValue < 0.0) {
                holder.diffView.setVisibility(View.VISIBLE);
                holder.diffView.setText(EntityUtils.formatAmountPrecise(diffValue));
                DimensionUtils.setBackgroundTint(holder.diffView, redColor);
            } else
                holder.diffView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Opens the calculator with the current text, bounded from 1e-6 to 999999999999. The
        // result returns through onValueSelected with this view id.
        CalculatorDialog.show(this, inputEdit.getText().toString(), R.id.inputCurrencyEdit, 1e-6, 999999999999.0);
    }

    @Override
    public void onServiceConnected(Object o) {
        // Request keyed "all" with a cache duration of 0, reporting back to this fragment.
        spiceManager.execute(new ApiRequest(o, new RateUpdateRequest()), "all", 0L, this);
    }

    @Override
    public void onRequestFailure(SpiceException e) {
        // The fallback view appears only when nothing is listed. Setting its alpha to 0 keeps it
        // in the layout but fully transparent.
        if (cursorAdapter.getCursor() == null || cursorAdapter.getCursor().getCount() == 0) {
            super.hideLoading();
            super.showEmptyView();
            emptyView.setAlpha(0.0f);
        }

        // Only a failure caused by BillingExeption adds the full-version Snackbar; other failures
        // stay silent.
        if (e.getCause() instanceof BillingExeption)
            Snackbar.make(recyclerView, R.string.required_full_version, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String amountString = s.toString();
        // Goes through a double first, so the binary value is rounded to 6 digits; "0.1" becomes
        // 0.100000.
        amount = new BigDecimal(EntityUtils.isNumericLiteral(amountString)? Double.parseDouble(amountString) : 1.0, mathContext);
        // Rebinds every row so each converted value uses the new amount.
        cursorAdapter.notifyDataSetChanged();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onServiceError(int errorCode) {
    }

    @Override
    public void onRequestSuccess(ContentValuesArrayList contentValues) {
    }

    @Override
    public void onIndexChanged(int position) {
        Cursor cursor = cursorAdapter.getCursor();
        if (cursor != null) {
            // Tapped rows carry their adapter position, which is also the cursor row, so applyRate
            // reads the tapped currency.
            cursor.moveToPosition(position);
            // set chosen currency as current
            AppPreferences.setBaseRateCode(cursor.getString(cursor.getColumnIndex("remoteId")));
            applyRate(cursor);
            // Reloads the list so it reflects the new base currency; rate, diff and selectedCode
            // are already updated for the rows being rebound.
            restartLoader2();
        }
    }

    /**
     * Reads from the cursor's current row, so callers must first position the cursor on the base
     * currency.
     */
    private void applyRate(Cursor cursor) {
        rate = new BigDecimal(cursor.getDouble(cursor.getColumnIndex("rate")), mathContext);
        diff = new BigDecimal(cursor.getDouble(cursor.getColumnIndex("diff")), mathContext);

        selectedCode = cursor.getString(cursor.getColumnIndex("remoteId"));
        inputLayout.setHint(getContext().getString(R.string.dash, selectedCode, cursor.getString(cursor.getColumnIndex("name"))));
        final String imageUri = cursor.getString(cursor.getColumnIndex("iconUri"));
        // No placeholder, unlike the rows, so the flag view keeps its previous image while the new
        // one loads.
        Glide.with(getActivity()).load(imageUri).into(flagView);
    }

    @Override
    public void onItemSelected(String type, int requestCode, EntityId selectedId) {
    }

    @Override
    public void onItemsSelected(String type, int requestCode, ArrayList<EntityId> itemIds) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Uri syncUri = RateColumns.contentUri.buildUpon().appendQueryParameter("sync_update", "true").build();

        // First hides every rate row by setting its position to -1.
        operations.add(ContentProviderOperation.newUpdate(syncUri).withValue("position", -1).build());
        // Then shows only the picked ids plus the stored base code, so the base currency always
        // stays listed. Reversing the order would hide everything. Ids are escaped through
        // joinIdsEscaped and sqlEscapeString before entering the selection.
        operations.add(ContentProviderOperation.newUpdate(syncUri).withValue("position", 0).withSelection("remoteId IN (" + EntityUtils.joinIdsEscaped(itemIds) + ") " +
                "OR remoteId=" + DatabaseUtils.sqlEscapeString(AppPreferences.getBaseRateCode()), null).build());
        // Both updates go through one ApplyOperationsTask in this order; the loader's position>=0
        // filter then shows only the new choice.
        spiceManager.execute(new ApplyOperationsTask(operations), null);
    }

    @Override
    public void onValueSelected(String calculated, int viewId) {
        inputEdit.setText(calculated);
        // Puts the caret after the inserted value; the setText above has already rebound the rows
        // through onTextChanged.
        inputEdit.setSelection(calculated.length());
    }

    /**
     * Reports a row tap as its adapter position to the IndexListener, which here is the fragment
     * itself.
     */
    static class RateHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final ImageView flagView;
        final TextView nameView;
        final TextView codeView;
        final TextView rateView;
        final TextView diffView;
        private final IndexListener listener;

        public RateHolder(View itemView, IndexListener listener) {
            super(itemView);
            this.listener = listener;

            flagView = ((ImageView) itemView.findViewById(R.id.currencyFlag));
            nameView = ((TextView) itemView.findViewById(R.id.currencyName));
            codeView = ((TextView) itemView.findViewById(R.id.currencyCode));
            rateView = ((TextView) itemView.findViewById(R.id.currencyRate));
            diffView = ((TextView) itemView.findViewById(R.id.currencyDiff));

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null)
                listener.onIndexChanged(getAdapterPosition());
        }
    }

}
