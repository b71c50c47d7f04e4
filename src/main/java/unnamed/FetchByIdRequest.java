package unnamed;

import java.io.IOException;

/**
 * Sends the given sync query to RateApi.fetch and returns the server response.
 */
public class FetchByIdRequest extends GoogleApiRequest<SyncResponse, RateApi>
{
    private final SyncRequest query;

    public FetchByIdRequest(SyncRequest query)
    {
        super(SyncResponse.class, RateApi.Builder.class);
        this.query = query;
    }

    @Override
    protected SyncResponse execute(RateApi api) throws IOException
    {
        return api.fetch(query).execute();
    }
}
