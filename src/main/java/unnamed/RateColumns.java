/*
 * Defines the rate table's content URI, column list, projection mapping, typed column map and
 * CREATE TABLE statement, each built through SyncColumns.SyncTableHelper. The projection map also
 * exposes a computed iconUri, which joins a fixed URL prefix, the row's remoteId and a .png
 * suffix.
 */
package unnamed;

import android.net.Uri;

import com.brarano.finmonitor.core.data.utils.ColumnMap;

import java.util.Map;

public interface RateColumns {

    final static Uri contentUri = new Uri.Builder().scheme("content").authority("com.brarano.finmonitor.provider").appendPath("rate").build();

    final static String[] projection = SyncColumns.SyncTableHelper
            .appendColumns(new String[]{"name", "rate", "diff"});

    final static Map<String, String> projectionMap = SyncColumns.SyncTableHelper
            .buildProjectionMap("rate")
            .addColumn("name", "rate", "name")
            .addColumn("rate", "rate", "rate")
            .addColumn("diff", "rate", "diff")
            .addColumn("position", "rate", "position")
            .addExpression("iconUri", "'https://storage.googleapis.com/images.example/currencyIcons/'||remoteId||'.png'")
            .build()
            .getMap();

    /**
     * position is mapped here and in projectionMap but is not in projection, so it can be read
     * when asked for by name but is not in the default column list.
     */
    final static ColumnMap columnMap = SyncColumns.SyncTableHelper
            .buildColumnMap()
            .add("name", "name", ColumnMap.Type.STRING)
            .add("rate", "rate", ColumnMap.Type.DOUBLE)
            .add("diff", "diff", ColumnMap.Type.DOUBLE)
            .add("position", "position", ColumnMap.Type.INTEGER)
            .build();

    final static String createSql = SyncColumns.SyncTableHelper
            .createTable("rate", new String[]{"name TEXT NOT NULL",
                    "rate DOUBLE NOT NULL",
                    "diff DOUBLE NOT NULL",
                    "position INTEGER NOT NULL DEFAULT 0"});
}
