/*
 * Defines the smsParser table: a sender, an integer type and two text columns, original and
 * pattern, all required. Its URI, projection, typed column map, projection map and CREATE TABLE
 * statement are built through SyncColumns.SyncTableHelper.
 */
package unnamed;

import android.net.Uri;

import com.brarano.finmonitor.core.data.utils.ColumnMap;

import java.util.Map;

public interface SmsParserColumns {

    final static Uri contentUri = new Uri.Builder().scheme("content").authority("com.brarano.finmonitor.provider").appendPath("smsParser").build();

    final static String[] projection = SyncColumns.SyncTableHelper
            .appendColumns(new String[]{"sender", "type", "original", "pattern"});

    /**
     * The same four names appear in projection, columnMap, projectionMap and createSql. Adding or
     * renaming a column means changing all four, or reads, writes and the schema stop matching.
     */
    final static ColumnMap columnMap = SyncColumns.SyncTableHelper
            .buildColumnMap()
            .add("sender", "sender", ColumnMap.Type.STRING)
            .add("type", "type", ColumnMap.Type.INTEGER)
            .add("original", "original", ColumnMap.Type.STRING)
            .add("pattern", "pattern", ColumnMap.Type.STRING)
            .build();

    final static Map<String, String> projectionMap = SyncColumns.SyncTableHelper
            .buildProjectionMap("smsParser")
            .addColumn("sender", "smsParser", "sender")
            .addColumn("type", "smsParser", "type")
            .addColumn("original", "smsParser", "original")
            .addColumn("pattern", "smsParser", "pattern")
            .build()
            .getMap();

    final static String createSql = SyncColumns.SyncTableHelper
            .createTable("smsParser", new String[]{"sender TEXT NOT NULL",
                    "type INTEGER NOT NULL",
                    "original TEXT NOT NULL",
                    "pattern TEXT NOT NULL"});

}
