package unnamed;

import java.io.IOException;

/**
 * Asks the server where to upload a backup file that it is to import.
 */
public class RestoreRequest extends GoogleApiRequest<HttpRequestData, DataApi>
{
    public RestoreRequest()
    {
        super(HttpRequestData.class, DataApi.Builder.class);
    }

    @Override
    protected HttpRequestData execute(DataApi api) throws IOException
    {
        // Sends the current device session id. The answer comes back as HttpRequestData.
        return api.getUploadUrl(DeviceSession.getId()).execute();
    }
}
