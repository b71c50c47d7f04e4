package unnamed;

import android.net.Uri;

import com.brarano.finmonitor.core.data.utils.ColumnMap;

import java.util.Map;

public interface ReportColumns {

    final static Uri contentUri = new Uri.Builder().scheme("content").authority("com.brarano.finmonitor.provider").appendPath("report").build();

    final static String[] projection = DataTableHelper.SchemaBuilder
            .projection(new String[]{"name", "type", "dimensions",
                    "sumVisible", "countVisible", "percentVisible",
                    "filters", "useDefault", "chartStack"});

    final static Map<String, String> projectionMap = DataTableHelper.SchemaBuilder
            .table("report")
            .column("name", "report", "name")
            .column("type", "report", "type")
            .column("dimensions", "report", "dimensions")
            .column("sumVisible", "report", "sumVisible")
            .column("countVisible", "report", "countVisible")
            .column("percentVisible", "report", "percentVisible")
            .column("filters", "report", "filters")
            .column("useDefault", "report", "useDefault")
            .column("chartStack", "report", "chartStack")
            .build()
            .build();

    final static Map<String, String> joinedProjectionMap = new ProjectionBuilder.ProjectionMapBuilder(projectionMap)
            .expression("name", "CASE WHEN report.owner='currentAccount' THEN report.name ELSE report.name||' ('|| (CASE WHEN shareTweak.alias IS NULL THEN report.owner ELSE shareTweak.alias END)||')' END")
            .build()
            .build();

    final static Map<String, String> shareTweakProjectionMap = new ProjectionBuilder.ProjectionMapBuilder(projectionMap)
            .column("alias", "shareTweak", "alias")
            .column("ownerColor", "shareTweak", "color")
            .build()
            .build();

    final static ColumnMap columnMap = DataTableHelper.SchemaBuilder
            .build()
            .typedColumn("name", "name", ColumnMap.Type.STRING)
            .typedColumn("type", "type", ColumnMap.Type.INTEGER)
            .typedColumn("dimensions", "dimensions", ColumnMap.Type.STRING)
            .typedColumn("sumVisible", "sumVisible", ColumnMap.Type.BOOLEAN)
            .typedColumn("countVisible", "countVisible", ColumnMap.Type.BOOLEAN)
            .typedColumn("percentVisible", "percentVisible", ColumnMap.Type.BOOLEAN)
            .typedColumn("filters", "filters", ColumnMap.Type.STRING)
            .typedColumn("useDefault", "useDefault", ColumnMap.Type.BOOLEAN)
            .typedColumn("chartStack", "chartStack", ColumnMap.Type.STRING)
            .build();

    final static String createSql = DataTableHelper.SchemaBuilder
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
