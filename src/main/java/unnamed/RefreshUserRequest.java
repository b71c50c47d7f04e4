package unnamed;

import com.brarano.finmonitor.FinmonitorApp;

import java.io.IOException;

public class RefreshUserRequest extends GoogleApiRequest<UserInfo, UserApi>
{
    public RefreshUserRequest()
    {
        super(UserInfo.class, UserApi.Builder.class);
    }

    @Override
    protected UserInfo execute(UserApi api) throws IOException
    {
        UserInfo model = api.getUser(DeviceSession.getId()).execute();
        // The user is cached under AccountSyncTask.TAG, the same key that UpdateAccountRequest
        // writes.
        FinmonitorApp.instance.storeObject(model, AccountSyncTask.TAG);
        return model;
    }
}
