package unnamed;

import java.io.IOException;

/**
 * Fetches the data list through DataApi.fetchList, which takes no parameters.
 */
public class FetchListRequest extends GoogleApiRequest<DataList, DataApi>
{
    public static final String TAG = "sw";

    public FetchListRequest()
    {
        super(DataList.class, DataApi.Builder.class);
    }

    @Override
    protected DataList execute(DataApi api) throws IOException
    {
        return api.fetchList().execute();
    }
}
