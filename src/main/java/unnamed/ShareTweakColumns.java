package unnamed;

import android.net.Uri;

import com.brarano.finmonitor.core.data.utils.ColumnMap;

import java.util.Map;

public interface ShareTweakColumns {

    final static Uri contentUri = new Uri.Builder().scheme("content").authority("com.brarano.finmonitor.provider").appendPath("shareTweak").build();

    final static String[] projection = DataTableHelper.SchemaBuilder
            .projection(new String[]{"alias", "color"});

    final static Map<String, String> projectionMap = DataTableHelper.SchemaBuilder
            .table("shareTweak")
            .column("alias", "shareTweak", "alias")
            .column("color", "shareTweak", "color")
            .build()
            .build();

    final static ColumnMap columnMap = DataTableHelper.SchemaBuilder
            .build()
            .typedColumn("alias", "alias", ColumnMap.Type.STRING)
            .typedColumn("color", "color", ColumnMap.Type.INTEGER)
            .build();

    final static String createSql = DataTableHelper.SchemaBuilder
            .createTable("shareTweak", new String[]{"alias TEXT NOT NULL",
                    "color INTEGER NOT NULL"});

}
