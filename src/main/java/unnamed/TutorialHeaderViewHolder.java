package unnamed;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.R;

/**
 * Header row of the quick-setup currency step: check boxes that add or remove common currencies (fixed row ids
 * from 1000), a button to add any other currency, and the Next button.
 */
public class TutorialHeaderViewHolder extends BaseViewHolder implements CompoundButton.OnCheckedChangeListener {

    /**
     * Box i always maps to currency row id FIRST_ID + i, so ids 1000 to 1007 belong to the boxes.
     * For example, EUR at index 1 is stored as id 1001, and bindCursor and setSelectedItemId map
     * 1001 back to box 1.
     */
    private static final int FIRST_ID = 1000;
    /**
     * The five arrays below are parallel: entry i of each describes the same currency, so they
     * must keep the same order and length. JPY and CNY share the ¥ symbol.
     */
    private static final int[] BOX_IDS = {R.id.cb_usd, R.id.cb_eur, R.id.cb_gbp, R.id.cb_jpy,
            R.id.cb_cny, R.id.cb_rub, R.id.cb_uah, R.id.cb_chf};
    private static final String[] CODES = {"USD", "EUR", "GBP", "JPY", "CNY", "RUB", "UAH", "CHF"};
    private static final String[] SYMBOLS = {"$", "\u20AC", "\u00A3", "\u00A5", "\u00A5", "\u20BD", "\u20B4", "Fr"};
    private static final int[] NAMES = {R.string.currency_usd, R.string.currency_eur, R.string.currency_gbp,
            R.string.currency_jpy, R.string.currency_cny, R.string.currency_rub, R.string.currency_uah,
            R.string.currency_chf};
    private static final int[] COLORS = {R.color.green_dark, R.color.blue, R.color.indigo, R.color.red,
            R.color.deep_orange, R.color.teal, R.color.orange_dark, R.color.brown};

    private final CheckBox[] boxes = new CheckBox[BOX_IDS.length];
    private final View addButton;
    private final StepListener listener;
    public final View actionButton;

    /**
     * @param addListener handles the "other currency" button (the list, which opens a new currency from it)
     */
    public TutorialHeaderViewHolder(View itemView, View.OnClickListener addListener, StepListener listener) {
        super(itemView);
        this.listener = listener;
        for (int i = 0; i < BOX_IDS.length; i++) {
            boxes[i] = (CheckBox) itemView.findViewById(BOX_IDS[i]);
            boxes[i].setOnCheckedChangeListener(this);
        }
        addButton = itemView.findViewById(R.id.btn_add_currency);
        addButton.setOnClickListener(addListener);
        actionButton = itemView.findViewById(R.id.btn_next);
        // Next is handled in onClick below, which ignores any other id.
        actionButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_next) {
            listener.onNext();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The box is found by identity; its index selects the currency in the parallel arrays.
        for (int i = 0; i < boxes.length; i++) {
            if (boxes[i] == buttonView) {
                if (isChecked) {
                    addCurrency(i);
                } else {
                    removeCurrency(i);
                }
                return;
            }
        }
    }

    private void addCurrency(int index) {
        final FinmonitorApp app = FinmonitorApp.instance;
        final ContentValues values = new ContentValues();
        // A fixed id rather than a generated one lets bindCursor tick the box again from the
        // stored row.
        values.put("_id", FIRST_ID + index);
        values.put("code", CODES[index]);
        values.put("name", app.getString(NAMES[index]));
        values.put("symbol", SYMBOLS[index]);
        // The color resource is resolved here, on the calling thread, before the insert is handed
        // to the pool.
        values.put("color", ContextCompat.getColor(app, COLORS[index]));
        // The provider write runs off the main thread, and the box stays ticked while it runs.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                app.getContentResolver().insert(CurrencyColumns.CONTENT_URI, values);
            }
        });
    }

    private void removeCurrency(final int index) {
        final ContentResolver resolver = FinmonitorApp.instance.getContentResolver();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The provider reports a refused delete as an exception on the pool thread, so the
                // box is restored by posting back to the view's thread.
                try {
                    resolver.delete(ContentUris.withAppendedId(CurrencyColumns.CONTENT_URI, FIRST_ID + index), null, null);
                } catch (RuntimeException e) {
                    // used by an account: keep it chosen
                    itemView.post(new Runnable() {
                        @Override
                        public void run() {
                            setChecked(index, true);
                            Toast.makeText(itemView.getContext(), R.string.constraint_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    private void setChecked(int index, boolean checked) {
        // The listener is detached so that setting the state here does not insert or delete a row.
        boxes[index].setOnCheckedChangeListener(null);
        boxes[index].setChecked(checked);
        boxes[index].setOnCheckedChangeListener(this);
    }

    /**
     * Ticks the common currencies that the list holds; Next needs at least one currency.
     */
    public void bindCursor(Cursor cursor) {
        // present[i] marks box i. Every box missing from the cursor is cleared below, so the boxes
        // always mirror the rows.
        boolean[] present = new boolean[boxes.length];
        boolean hasCurrency = false;
        int idColumn = cursor.getColumnIndex("_id");
        if (cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(idColumn);
                // The header row is not a currency and must not enable Next.
                if (id == CurrencyLoader.HEADER_ROW_ID) {
                    continue;
                }
                hasCurrency = true;
                // Only ids 1000 to 1007 map to a box. For example, id 1003 ticks JPY, while id 5
                // only counts towards enabling Next.
                if (id >= FIRST_ID && id < FIRST_ID + boxes.length) {
                    present[(int) (id - FIRST_ID)] = true;
                }
            } while (cursor.moveToNext());
        }
        for (int i = 0; i < boxes.length; i++) {
            // This goes through setChecked so that syncing the boxes writes nothing.
            setChecked(i, present[i]);
        }
        actionButton.setEnabled(hasCurrency);
        // the button hides while a new currency opens from it
        addButton.setAlpha(1f);
    }

    /**
     * The row with this id has been deleted from the list: clears its box if it is a common currency.
     */
    public void setSelectedItemId(int itemId) {
        // Ids outside the box range are ignored.
        if (itemId >= FIRST_ID && itemId < FIRST_ID + boxes.length) {
            setChecked(itemId - FIRST_ID, false);
        }
    }
}
