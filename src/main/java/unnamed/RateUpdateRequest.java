package unnamed;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.core.utils.ContentValuesArrayList;

import java.io.IOException;
import java.util.ArrayList;

public class RateUpdateRequest extends GoogleApiRequest<ContentValuesArrayList, RateApi>
{
    private final String[] currencyCodes;

    public RateUpdateRequest()
    {
        // A single "all" is the only form that counts as a full update.
        this("all");
    }

    public RateUpdateRequest(String... currencyCodes)
    {
        super(ContentValuesArrayList.class, RateApi.Builder.class);
        this.currencyCodes = currencyCodes;
    }

    @Override
    protected ContentValuesArrayList execute(RateApi api) throws OperationApplicationException, RemoteException, IOException
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FinmonitorApp.instance);
        long since = preferences.getLong("lastRateUpdateTime", 0);

        // Only a full update sends the stored time and later saves the new one. A partial call
        // such as ("USD", "EUR") is sent as "USD,EUR" with 0 and leaves the stored time as it is.
        boolean fullUpdate = currencyCodes.length == 1 && "all".equals(currencyCodes[0]);
        RateResponse response = api.getRates(TextUtils.join(",", currencyCodes), fullUpdate ? since : 0, FinmonitorApp.instance.getLanguage()).execute();

        ArrayList ops = new ArrayList<>();
        ArrayList<ContentProviderOperation> backOps = new ArrayList<>();
        ContentValuesArrayList oldRates = SyncHelper.buildMergeOperations(RateColumns.contentUri, response.getItems(), ops, backOps, "currentAccount", true);

        // backOps are appended after ops, so they run later in the same batch.
        ops.addAll(backOps);

        if (!ops.isEmpty())
            FinmonitorApp.instance.getContentResolver().applyBatch("com.brarano.finmonitor.provider", ops);

        // The time is saved only after the batch is applied. If applyBatch throws, the old time
        // stays and the next full update asks from it again.
        if (fullUpdate)
            preferences.edit().putLong("lastRateUpdateTime", response.getUpdateTime()).apply();

        return oldRates;
    }
}
