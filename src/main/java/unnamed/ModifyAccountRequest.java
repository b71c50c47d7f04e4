package unnamed;

import java.io.IOException;

public class ModifyAccountRequest extends GoogleApiRequest<UserInfo, UserApi>
{
    public static final String TAG = "tg";

    private final String accountNumber;
    private final boolean enabled;

    public ModifyAccountRequest(String accountNumber, boolean enabled)
    {
        super(UserInfo.class, UserApi.Builder.class);
        this.accountNumber = accountNumber;
        this.enabled = enabled;
    }

    @Override
    protected UserInfo execute(UserApi api) throws IOException
    {
        // Enables or disables one account on the server, then asks for a sync after the change.
        UserInfo model = api.modifyAccount(accountNumber, enabled, DeviceSession.getId()).execute();
        SyncEngine.requestSync();
        return model;
    }
}
