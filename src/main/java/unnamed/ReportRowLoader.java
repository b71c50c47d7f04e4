/*
 * Builds, on a background thread, a report of visible accounts grouped by currency, and caches the
 * last result for redelivery when loading restarts. loadReport creates one parent row per currency
 * with a child row per account. It sets each child's share of its currency's total absolute
 * balance, then sorts children by amount and currencies by code. A content observer registered on
 * first start forces a reload after account data changes. Reset stops loading, clears the cached
 * rows and unregisters the observer.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import com.brarano.finmonitor.fragment.report.core.ReportRow;

import java.util.Collections;
import java.util.Set;

public class ReportRowLoader extends AsyncLoader
{
	private ForceLoadContentObserver observer;

	private ReportResult report;

	public ReportRowLoader(Context context)
	{
		super(context);
	}

	public ReportResult loadReport()
	{
		ReportResult report = new ReportResult();
		Cursor cursor = getContext().getContentResolver().query(AccountColumns.CONTENT_URI, null, "account.visible=1", null, null);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				GroupedMap currenciesMap = new GroupedMap<>();
				GroupedMap currenciesSum = new GroupedMap<>();
				do
				{
					String accountId = cursor.getString(cursor.getColumnIndex("remoteId"));
					String currencyId = cursor.getString(cursor.getColumnIndex("currencyId"));
					ReportRow row = (ReportRow) currenciesMap.get(currencyId);
					// The first account seen in a currency creates that currency's parent row with
					// zero amounts and starts its sum at 0.
					if (row == null)
					{
						String symbol = cursor.getString(cursor.getColumnIndex("symbol"));
						String currencyName = cursor.getString(cursor.getColumnIndex("currencyName"));
						row = new ReportRow(currencyId,
								currencyId, currencyId, symbol, currencyName, currencyName, 0, 0, 0, 0, 0, 0);
						currenciesMap.put(currencyId, row);
						currenciesSum.put(currencyId, 0.0D);
					}
					double balance = cursor.getDouble(cursor.getColumnIndex("actualBalance"));
					ReportRow accountRow = new ReportRow(accountId, row.subtitle + "#" + accountId,
							row.label, row.currency, row.caption, cursor.getString(cursor.getColumnIndex("name")),
							1, balance, 0, 0, 0, cursor.getInt(cursor.getColumnIndex("color")));
					row.children.add(accountRow);
					// The sum uses absolute balances. Example: balances 300 and -100 give a total
					// of 400.
					currenciesSum.put(currencyId, (Double) currenciesSum.get(currencyId) + EntityUtils.absValue(balance));
				} while (cursor.moveToNext());

				if (!currenciesMap.isEmpty())
				{
					for (String currencyId : (Set<String>) currenciesMap.keySet())
					{
						ReportRow row = (ReportRow) currenciesMap.get(currencyId);
						double total = (Double) currenciesSum.get(currencyId);
						for (ReportRow child : row.children)
						{
							// Continuing the example, the fractions are 0.75 and 0.25, since the
							// absolute value is taken. A total of 0 gives every child 0 instead of
							// dividing by zero.
							child.setFraction(total != 0.0 ? (float) Math.abs(child.amount / total) : 0.0f);
						}
						Collections.sort(row.children, ReportRow.byAmount);
						report.rows.add(row);
					}
					Collections.sort(report.rows, ReportRow.byCode);
				}
			}
			cursor.close();
		}
		return report;
	}

	@Override
	public void deliverResult(Object data)
	{
		// Routed through deliverReport so that every delivered result is also cached.
		deliverReport((ReportResult) data);
	}

	@Override
	protected void onStartLoading()
	{
		if (report != null)
		{
			deliverReport(report);
		}
		if (observer == null)
		{
			observer = new ForceLoadContentObserver();
			getContext().getContentResolver().registerContentObserver(AccountColumns.CONTENT_URI, false, observer);
		}
		// takeContentChanged is true when the observer fired while the loader was stopped, so the
		// stale cache is reloaded.
		if (takeContentChanged() || report == null)
		{
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading()
	{
		cancelLoad();
	}

	public void deliverReport(ReportResult data)
	{
		// An abandoned loader drops results. A stopped loader keeps the result in its cache
		// without delivering it.
		if (isAbandoned())
		{
			return;
		}
		this.report = data;
		if (isStarted())
		{
			super.deliverResult(data);
		}
	}

	@Override
	public Object loadInBackground()
	{
		return loadReport();
	}

	@Override
	protected void onReset()
	{
		onStopLoading();
		if (report != null)
		{
			report.clearRows();
			report = null;
		}
		if (observer != null)
		{
			getContext().getContentResolver().unregisterContentObserver(observer);
			observer = null;
		}
	}
}
