package unnamed;

import com.brarano.finmonitor.FinmonitorApp;

import java.io.IOException;

public class UpdateAccountRequest extends GoogleApiRequest<UserInfo, UserApi>
{
    private final String accountId;
    private final String accountName;

    public UpdateAccountRequest(String accountId, String accountName)
    {
        super(UserInfo.class, UserApi.Builder.class);
        this.accountId = accountId;
        this.accountName = accountName;
    }

    @Override
    protected UserInfo execute(UserApi api) throws IOException
    {
        // Renames the account on the server, then caches the returned user under
        // AccountSyncTask.TAG in place of the earlier entry.
        UserInfo model = api.updateAccount(accountId, accountName, DeviceSession.getId()).execute();
        FinmonitorApp.instance.storeObject(model, AccountSyncTask.TAG);
        return model;
    }
}
