/*
 * Fills the display label (extra) of every id in a FilterValues object in place, then sets enabled
 * to false and returns that same object. Period and operation-type labels come from string-array
 * resources, indexed by the id's numeric value. Owners, currencies, accounts, groups and
 * categories are looked up in their content provider tables through resolveNames.
 */
package unnamed;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.R;
import com.brarano.finmonitor.core.ui.FilterView.FilterValues;
import com.brarano.finmonitor.core.utils.EntityId;

import java.util.ArrayList;

public class FilterLabelLoader extends SimpleSpiceRequest<FilterValues> {

	public static final Object TAG = FilterLabelLoader.class.getSimpleName();

	private final FilterValues filters;

	public FilterLabelLoader(FilterValues filters) {
		super(FilterValues.class);
		this.filters = filters;
	}

	@Override
	public FilterValues loadData() {
		return resolveLabels();
	}

	public FilterValues resolveLabels() {
		final ContentResolver contentResolver = FinmonitorApp.instance.getContentResolver();
		final String unknown = FinmonitorApp.instance.getString(R.string.unknown);

		final String[] periods = FinmonitorApp.instance.getResources().getStringArray(R.array.periods);
		// The period value must parse as an int index into the periods array; for example "2"
		// picks the third entry.
		filters.periodId.extra = periods[Integer.parseInt(filters.periodId.value)];
		if (!filters.owners.isEmpty()) {
			for (EntityId owner : filters.owners) {
				// Only the first owner whose value is "currentAccount" gets the "mine" label.
				// Because that extra is then non-empty, resolveNames keeps it unless a matching
				// row overwrites it.
				if ("currentAccount".equals(owner.value)) {
					owner.extra = FinmonitorApp.instance.getString(R.string.mine);
					break;
				}
			}
		}
		// Owners pass a null unknown label, so an unlabeled owner falls back to its raw value
		// rather than the unknown string.
		resolveNames(contentResolver, filters.owners, null, ShareTweakColumns.contentUri,
				"alias", null);
		resolveNames(contentResolver, filters.currencies, unknown, CurrencyColumns.CONTENT_URI,
				"name", "alias");
		resolveNames(contentResolver, filters.accounts, unknown, AccountColumns.CONTENT_URI, "name", "accountAlias");
		resolveNames(contentResolver, filters.groups, unknown, CategoryGroupColumns.CONTENT_URI, "name",
				"alias");
		resolveNames(contentResolver, filters.categories, unknown, CategoryColumns.CONTENT_URI,
				"name", "categoryAlias");
		final String[] types = FinmonitorApp.instance.getResources().getStringArray(R.array.operation_types);
		if (!filters.types.isEmpty()) {
			for (EntityId type : filters.types) {
				// Each type value is parsed as an index into the operation_types array.
				type.extra = types[Integer.parseInt(type.value)];
			}
		}

		filters.enabled = false;
		return filters;
	}

	/**
	 * Seeds each empty label with a fallback, keys the ids by value, then queries the rows whose
	 * remoteId is among them. Each matching row overwrites the label with column1, adding column2
	 * in parentheses when the row is not from the current account.
	 */
	private static void resolveNames(ContentResolver contentResolver, ArrayList<EntityId> filters,
									 String unknown, Uri uri, String column1, String column2) {
		// Returns early so no query is built from an empty id list.
		if (filters.isEmpty()) {
			return;
		}
		final String join = EntityUtils.joinIdsEscaped(filters);
		final GroupedMap<String, EntityId> map = new GroupedMap<>();
		for (EntityId entityId : filters) {
			if (TextUtils.isEmpty(entityId.extra)) {
				// The fallback is the unknown string when one is given, otherwise the id's own
				// value.
				entityId.extra = TextUtils.isEmpty(unknown) ? entityId.value : unknown;
			}
			map.put(entityId.value, entityId);
		}
		// The URI's last path segment is used as the table prefix; a URI ending in "account" gives
		// "account.remoteId IN (...)".
		final Cursor c = contentResolver.query(uri, null, uri.getLastPathSegment() + ".remoteId IN (" + join + ")",
				null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					EntityId id = map.get(c.getString(c.getColumnIndex("remoteId")));
					id.extra = c.getString(c.getColumnIndex(column1))
							+ (SyncColumns.SyncTableHelper.isNotCurrentAccount(c) ? " (" +
							c.getString(c.getColumnIndex(column2)) + ")" : "");
				} while (c.moveToNext());
			}
			c.close();
		}
	}

}
