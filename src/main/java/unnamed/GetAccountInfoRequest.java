package unnamed;

import java.io.IOException;

/**
 * Loads info for one account, sent together with the current device session ID.
 */
public class GetAccountInfoRequest extends GoogleApiRequest<UserInfo, UserApi>
{
    public static final String TAG = "sv";

    private final String accountId;

    public GetAccountInfoRequest(String accountId)
    {
        super(UserInfo.class, UserApi.Builder.class);
        this.accountId = accountId;
    }

    @Override
    protected UserInfo execute(UserApi api) throws IOException
    {
        return api.getAccountInfo(accountId, DeviceSession.getId()).execute();
    }
}
