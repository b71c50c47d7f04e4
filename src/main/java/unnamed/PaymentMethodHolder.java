/*
 * Shows a setup step with four checkboxes, each tied to a predefined account row with a fixed id.
 * Checking a box inserts that account, with this step's currency, a type value and a color,
 * through an InsertTask run by the executor. Unchecking it deletes the row by id. syncCheckStates
 * and uncheckType set the boxes from outside with the listeners detached, so they never trigger
 * inserts or deletes. Back and next clicks go straight to the StepListener.
 */
package unnamed;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import android.support.v4.content.ContextCompat;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.R;

/**
 * The holder is registered as the checked-change listener for all four boxes and as the click
 * listener for both buttons, so the shared handlers branch on the view id.
 */
public class PaymentMethodHolder extends BaseViewHolder implements CompoundButton.OnCheckedChangeListener {

    private final CheckBox visaBox;
    private final CheckBox mastercardBox;
    private final CheckBox cashBox;
    private final CheckBox depositBox;
    private final SpiceServiceBinder2 executor;
    /**
     * Written into the currencyId column of every account that addAccount inserts.
     */
    private final String currencyId;
    private final StepListener listener;
    public final View backButton;
    public final View nextButton;

    public PaymentMethodHolder(View itemView, SpiceServiceBinder2 executor, String currencyId, StepListener listener) {
        super(itemView);
        this.executor = executor;
        this.currencyId = currencyId;
        this.listener = listener;
        visaBox = (CheckBox) itemView.findViewById(R.id.cb_visa);
        mastercardBox = (CheckBox) itemView.findViewById(R.id.cb_mastercard);
        cashBox = (CheckBox) itemView.findViewById(R.id.cb_cash);
        depositBox = (CheckBox) itemView.findViewById(R.id.cb_deposit);
        visaBox.setOnCheckedChangeListener(this);
        mastercardBox.setOnCheckedChangeListener(this);
        cashBox.setOnCheckedChangeListener(this);
        depositBox.setOnCheckedChangeListener(this);
        backButton = itemView.findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        nextButton = itemView.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the back and next ids are handled, and a click on any other view does nothing.
        switch (v.getId()) {
            case R.id.btn_back:
                listener.onBack();
                break;
            case R.id.btn_next:
                listener.onNext();
                break;
        }
    }

    // Predefined accounts use fixed ids: 1000 Visa, 1001 Mastercard, 1002 cash, 1003 deposit
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // For example, checking cash inserts row 1002 with type 4 and the deep orange color, and
        // unchecking it later deletes row 1002. An id outside the four boxes falls through with no
        // effect.
        switch (buttonView.getId()) {
            case R.id.cb_visa:
                if (isChecked) {
                    addAccount(
                            1000,
                            R.string.visa,
                            0,
                            R.color.blue_dark
                    );
                } else {
                    removeAccount(1000);
                }
                break;
            case R.id.cb_mastercard:
                if (isChecked) {
                    addAccount(
                            1001,
                            R.string.mastercard,
                            0,
                            R.color.cyan_dark
                    );
                } else {
                    removeAccount(1001);
                }
                break;
            case R.id.cb_cash:
                if (isChecked) {
                    addAccount(
                            1002,
                            R.string.cash,
                            4,
                            R.color.deep_orange_dark
                    );
                } else {
                    removeAccount(1002);
                }
                break;
            case R.id.cb_deposit:
                if (isChecked) {
                    addAccount(
                            1003,
                            R.string.deposit,
                            2,
                            R.color.blue_gray
                    );
                } else {
                    removeAccount(1003);
                }
                break;
        }
    }

    private void addAccount(int id, int nameResId, int type, int colorResId) {
        final FinmonitorApp app = FinmonitorApp.instance;
        final ContentValues values = new ContentValues();
        // The explicit fixed _id is what lets removeAccount, syncCheckStates and uncheckType match
        // this row back to its checkbox.
        values.put("_id", id);
        values.put("name", app.getString(nameResId));
        values.put("smsId", "");
        values.put("balance", 0);
        values.put("currencyId", currencyId);
        values.put("type", type);
        values.put("includeInTotal", 1);
        values.put("useDefault", 0);
        values.put("visible", 1);
        // The color resource is resolved to a packed color int here, so the row stores the color
        // value and not the resource id.
        values.put("color", ContextCompat.getColor(app, colorResId));
        executor.execute(new InsertTask(AccountColumns.CONTENT_URI, values, null), null);
    }

    private void removeAccount(int id) {
        // The delete targets a single row by appending the id to the accounts URI (for example
        // CONTENT_URI/1001) and passes null for the remaining task arguments.
        executor.execute(
                new DeleteRowsTask(
                        ContentUris.withAppendedId(AccountColumns.CONTENT_URI, id),
                        null,
                        null),
                null
        );
    }

    /**
     * Sets the boxes from the account rows in the cursor. The do-while reads the current row
     * before moving on, so the cursor must already be positioned on a valid row. Boxes are only
     * ever set to checked: a box whose id has no row keeps its current state, and rows with other
     * ids are skipped.
     */
    public void syncCheckStates(Cursor cursor) {
        // The listeners are removed first so that setChecked does not call addAccount and insert
        // rows that already exist.
        visaBox.setOnCheckedChangeListener(null);
        mastercardBox.setOnCheckedChangeListener(null);
        cashBox.setOnCheckedChangeListener(null);
        depositBox.setOnCheckedChangeListener(null);
        do {
            switch (cursor.getInt(cursor.getColumnIndex("_id"))) {
                case 1000:
                    visaBox.setChecked(true);
                    break;
                case 1001:
                    mastercardBox.setChecked(true);
                    break;
                case 1002:
                    cashBox.setChecked(true);
                    break;
                case 1003:
                    depositBox.setChecked(true);
                    break;
            }
        } while (cursor.moveToNext());
        // Listeners are reattached only after the whole cursor has been walked, so user taps after
        // this call again insert and delete rows.
        visaBox.setOnCheckedChangeListener(this);
        mastercardBox.setOnCheckedChangeListener(this);
        cashBox.setOnCheckedChangeListener(this);
        depositBox.setOnCheckedChangeListener(this);
    }

    /**
     * Clears the box for one fixed account id without issuing a delete, because each box's
     * listener is detached around its setChecked call. Ids other than 1000 to 1003 are ignored.
     */
    public void uncheckType(int accountId) {
        switch (accountId) {
            case 1000:
                visaBox.setOnCheckedChangeListener(null);
                visaBox.setChecked(false);
                visaBox.setOnCheckedChangeListener(this);
                break;
            case 1001:
                mastercardBox.setOnCheckedChangeListener(null);
                mastercardBox.setChecked(false);
                mastercardBox.setOnCheckedChangeListener(this);
                break;
            case 1002:
                cashBox.setOnCheckedChangeListener(null);
                cashBox.setChecked(false);
                cashBox.setOnCheckedChangeListener(this);
                break;
            case 1003:
                depositBox.setOnCheckedChangeListener(null);
                depositBox.setChecked(false);
                depositBox.setOnCheckedChangeListener(this);
                break;
        }
    }
}
