package unnamed;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.IOException;

/**
 * Fetches the token that identifies the signed-in Google account to the server.
 */
public class AuthTokenFetcher {

    private AuthTokenFetcher() {
    }

    /** @throws GoogleAuthException when the account cannot be used (e.g. it was removed from the device) */
    public static String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException {
        // Blocking network call that must not run on the main thread. GoogleAuthUtil may answer
        // from its cached token.
        return GoogleAuthUtil.getToken(context, account, scope);
    }
}
