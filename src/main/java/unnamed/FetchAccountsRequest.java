package unnamed;

import java.io.IOException;

/**
 * Fetches the account list through DataApi for the signed-in Google account.
 */
public class FetchAccountsRequest extends GoogleApiRequest<AccountList, DataApi>
{
    public FetchAccountsRequest()
    {
        super(AccountList.class, DataApi.Builder.class);
    }

    @Override
    protected AccountList execute(DataApi api) throws IOException
    {
        return api.fetchAccounts().execute();
    }
}
