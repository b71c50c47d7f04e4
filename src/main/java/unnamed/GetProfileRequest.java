package unnamed;

import java.io.IOException;

/**
 * Loads the profile for one account, sent together with the current device session ID.
 */
public class GetProfileRequest extends GoogleApiRequest<UserInfo, UserApi>
{
    public static final String TAG = "sy";

    private final String accountId;

    public GetProfileRequest(String accountId)
    {
        super(UserInfo.class, UserApi.Builder.class);
        this.accountId = accountId;
    }

    @Override
    protected UserInfo execute(UserApi api) throws IOException
    {
        return api.getProfile(accountId, DeviceSession.getId()).execute();
    }
}
