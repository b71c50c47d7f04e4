package unnamed;

import android.accounts.Account;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.text.TextUtils;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.core.billing.BillingExeption;
import com.google.android.gms.auth.GoogleAuthException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * Base for server calls. It gets a Google ID token for the signed-in account, builds CLIENT
 * through its Builder by reflection, then runs execute. The transport and JSON provider are shared
 * by all requests.
 */
public abstract class GoogleApiRequest<RESULT, CLIENT extends ApiClient> extends ProgressTask<RESULT>
{
    private static final Transport httpTransport = new AppTransport();
    private static final JsonProvider jsonFactory = new AppJsonProvider();

    private final Class<? extends ApiClient.Builder> clientClass;

    public GoogleApiRequest(Class<RESULT> resultClass, Class<? extends ApiClient.Builder> clientClass)
    {
        super(resultClass);

        this.clientClass = clientClass;

        setCacheMode((CacheMode) null);
    }

    @Override
    public final RESULT loadData()
            throws OperationApplicationException, RemoteException, BillingExeption,
                   GoogleAuthException, IOException,
                   IllegalAccessException, InstantiationException,
                   NoSuchMethodException, InvocationTargetException
    {
        final String accountName = FinmonitorApp.instance.getAccountName();
        // The name is read before onPrepare because LogoutRequest.onPrepare calls clearAccount.
        // Reading it afterwards would make logout fail the check below.
        onPrepare();

        if (TextUtils.isEmpty(accountName))
            throw new IllegalStateException("Not authorized!");

        Account account = new Account(accountName, "com.google");
        String token = AuthTokenFetcher.getToken(FinmonitorApp.instance, account,
                "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com");

        // With an empty token the credential stays null and is passed to the builder as the
        // request initializer.
        AuthCredential credential = null;
        if (!TextUtils.isEmpty(token)) {
            credential = new AuthCredential.Builder().setTransport(httpTransport).setJsonProvider(jsonFactory).build();
            credential.setAccessToken(token);
        }

        // Every Builder class used here needs a public (Transport, JsonProvider,
        // RequestInitializer) constructor; otherwise NoSuchMethodException is thrown.
        ApiClient.Builder builder = clientClass.getConstructor(Transport.class, JsonProvider.class, RequestInitializer.class).
                newInstance(httpTransport, jsonFactory, credential);
        builder.setApplicationName("Finmonitor");

        // This cast is unchecked, so clientClass must build the CLIENT type or a
        // ClassCastException surfaces when execute runs.
        CLIENT api = (CLIENT) builder.build();
        return execute(api);
    }

    protected abstract RESULT execute(CLIENT api) throws OperationApplicationException, RemoteException, BillingExeption,
                                                         IOException, IllegalAccessException,
                                                         NoSuchMethodException, InvocationTargetException;

    protected void onPrepare()
    {

    }
}
