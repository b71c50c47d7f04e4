package unnamed;

import java.io.IOException;
import java.util.Calendar;

public class FetchTransactionsRequest extends GoogleApiRequest<DataList, DataApi>
{
    private final String filter;

    public FetchTransactionsRequest(String filter)
    {
        super(DataList.class, DataApi.Builder.class);
        this.filter = filter;
    }

    @Override
    protected DataList execute(DataApi api) throws IOException
    {
        TransactionQuery request = new TransactionQuery();
        request.setFilter(filter);
        // The device's current time-zone ID, such as "Europe/Berlin", is sent with the filter and
        // the device session ID.
        request.setTimeZone(Calendar.getInstance().getTimeZone().getID());
        return api.fetchTransactions(DeviceSession.getId(), request).execute();
    }
}
