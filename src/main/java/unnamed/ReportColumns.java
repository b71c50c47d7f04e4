/*
 * Defines the report table's URI, columns, type mapping and schema. Two extra projection maps
 * serve queries that join shareTweak.
 */
package unnamed;

import android.net.Uri;

import com.brarano.finmonitor.core.data.utils.ColumnMap;

import java.util.Map;

public interface ReportColumns {

    final static Uri contentUri = new Uri.Builder().scheme("content").authority("com.brarano.finmonitor.provider").appendPath("report").build();

    final static String[] projection = SyncColumns.SyncTableHelper
            .appendColumns(new String[]{"name", "type", "dimensions",
                    "sumVisible", "countVisible", "percentVisible",
                    "filters", "useDefault", "chartStack"});

    final static Map<String, String> projectionMap = SyncColumns.SyncTableHelper
            .buildProjectionMap("report")
            .addColumn("name", "report", "name")
            .addColumn("type", "report", "type")
            .addColumn("dimensions", "report", "dimensions")
            .addColumn("sumVisible", "report", "sumVisible")
            .addColumn("countVisible", "report", "countVisible")
            .addColumn("percentVisible", "report", "percentVisible")
            .addColumn("filters", "report", "filters")
            .addColumn("useDefault", "report", "useDefault")
            .addColumn("chartStack", "report", "chartStack")
            .build()
            .getMap();

    /**
     * Replaces name for joined queries. Rows whose owner is the literal 'currentAccount' keep
     * their name. Other rows get the owner's shareTweak alias in parentheses, or the raw owner
     * when the alias is NULL; e.g. name Budget with alias home becomes "Budget (home)".
     */
    final static Map<String, String> joinedProjectionMap = new ProjectionMap.ProjectionMapBuilder(projectionMap)
            .addExpression("name", "CASE WHEN report.owner='currentAccount' THEN report.name ELSE report.name||' ('|| (CASE WHEN shareTweak.alias IS NULL THEN report.owner ELSE shareTweak.alias END)||')' END")
            .build()
            .getMap();

    /**
     * Adds shareTweak's alias to the report columns and exposes its color column as ownerColor.
     * Because these refer to the shareTweak table, any query using this map must include that
     * table.
     */
    final static Map<String, String> shareTweakProjectionMap = new ProjectionMap.ProjectionMapBuilder(projectionMap)
            .addColumn("alias", "shareTweak", "alias")
            .addColumn("ownerColor", "shareTweak", "color")
            .build()
            .getMap();

    /**
     * The boolean flags are INTEGER columns in createSql and are read through the BOOLEAN type
     * here. dimensions, filters and chartStack are the nullable text columns.
     */
    final static ColumnMap columnMap = SyncColumns.SyncTableHelper
            .buildColumnMap()
            .add("name", "name", ColumnMap.Type.STRING)
            .add("type", "type", ColumnMap.Type.INTEGER)
            .add("dimensions", "dimensions", ColumnMap.Type.STRING)
            .add("sumVisible", "sumVisible", ColumnMap.Type.BOOLEAN)
            .add("countVisible", "countVisible", ColumnMap.Type.BOOLEAN)
            .add("percentVisible", "percentVisible", ColumnMap.Type.BOOLEAN)
            .add("filters", "filters", ColumnMap.Type.STRING)
            .add("useDefault", "useDefault", ColumnMap.Type.BOOLEAN)
            .add("chartStack", "chartStack", ColumnMap.Type.STRING)
            .build();

    /**
     * A new row gets sumVisible 1 and countVisible, percentVisible and useDefault 0 unless values
     * are given; name and type have no default and must be supplied.
     */
    final static String createSql = SyncColumns.SyncTableHelper
            .createTable("report", new String[]{"name TEXT NOT NULL",
                    "type INTEGER NOT NULL",
                    "dimensions TEXT",
                    "sumVisible INTEGER NOT NULL DEFAULT 1",
                    "countVisible INTEGER NOT NULL DEFAULT 0",
                    "percentVisible INTEGER NOT NULL DEFAULT 0",
                    "filters TEXT",
                    "useDefault INTEGER NOT NULL DEFAULT 0",
                    "chartStack TEXT"});
}
