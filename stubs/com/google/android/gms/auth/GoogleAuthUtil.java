// Stand-in for com.google.android.gms.auth.GoogleAuthUtil (play-services-auth): there is no Google sign-in service here,
// so the token simply names the account, once the account is checked to be one of the device's accounts.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import java.util.Arrays;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope) throws GoogleAuthException {
        if (account == null || TextUtils.isEmpty(account.name)) {
            throw new GoogleAuthException("BadUsername");
        }
        if (TextUtils.isEmpty(scope)) {
            throw new GoogleAuthException("Scope is empty");
        }
        Account[] accounts = AccountManager.get(context).getAccountsByType(account.type);
        if (!Arrays.asList(accounts).contains(account)) {
            throw new GoogleAuthException("BadUsername");
        }
        // Returns the account name, not an OAuth token as Play services does.
        return account.name;
    }
}
