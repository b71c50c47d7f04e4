package unnamed;

import android.database.Cursor;

import com.brarano.finmonitor.R;

/**
 * Icons of the account types (the entries of R.array.account_types: card, bank account, deposit, loan, cash, e-wallet).
 */
public class AccountTypeIcons {

    /**
     * Indexed by account type, so both arrays must keep the order and length of
     * R.array.account_types.
     */
    private static final int[] ICONS = {
            R.drawable.ic_account_card,
            R.drawable.ic_account_bank,
            R.drawable.ic_account_deposit,
            R.drawable.ic_account_loan,
            R.drawable.ic_account_cash,
            R.drawable.ic_account_wallet
    };

    private static final int[] LARGE_ICONS = {
            R.drawable.ic_account_card_large,
            R.drawable.ic_account_bank_large,
            R.drawable.ic_account_deposit_large,
            R.drawable.ic_account_loan_large,
            R.drawable.ic_account_cash_large,
            R.drawable.ic_account_wallet_large
    };

    public static int getIcon(int type, boolean large) {
        // An unknown type, whether negative or past the end, falls back to index 0, the card icon.
        int index = type >= 0 && type < ICONS.length ? type : 0;
        return large ? LARGE_ICONS[index] : ICONS[index];
    }

    public static int getIcon(Cursor cursor, boolean large) {
        // Reads the "type" column of the row the cursor is on.
        return getIcon(cursor.getInt(cursor.getColumnIndex("type")), large);
    }
}
