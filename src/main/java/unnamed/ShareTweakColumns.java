/*
 * Defines the shareTweak table, an alias and a color per row, with its content URI, projection,
 * typed column map and CREATE TABLE statement. ReportColumns reads these two columns in its joined
 * projections.
 */
package unnamed;

import android.net.Uri;

import com.brarano.finmonitor.core.data.utils.ColumnMap;

import java.util.Map;

public interface ShareTweakColumns {

    final static Uri contentUri = new Uri.Builder().scheme("content").authority("com.brarano.finmonitor.provider").appendPath("shareTweak").build();

    final static String[] projection = SyncColumns.SyncTableHelper
            .appendColumns(new String[]{"alias", "color"});

    final static Map<String, String> projectionMap = SyncColumns.SyncTableHelper
            .buildProjectionMap("shareTweak")
            .addColumn("alias", "shareTweak", "alias")
            .addColumn("color", "shareTweak", "color")
            .build()
            .getMap();

    final static ColumnMap columnMap = SyncColumns.SyncTableHelper
            .buildColumnMap()
            .add("alias", "alias", ColumnMap.Type.STRING)
            .add("color", "color", ColumnMap.Type.INTEGER)
            .build();

    /**
     * Both columns are NOT NULL with no default, so every insert must supply alias and color.
     */
    final static String createSql = SyncColumns.SyncTableHelper
            .createTable("shareTweak", new String[]{"alias TEXT NOT NULL",
                    "color INTEGER NOT NULL"});

}
