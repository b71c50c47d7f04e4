package unnamed;

import android.net.Uri;

import com.brarano.finmonitor.core.data.utils.ColumnMap;

import java.util.Map;

public interface RateColumns {

    final static Uri contentUri = new Uri.Builder().scheme("content").authority("com.brarano.finmonitor.provider").appendPath("rate").build();

    final static String[] projection = DataTableHelper.SchemaBuilder
            .projection(new String[]{"name", "rate", "diff"});

    final static Map<String, String> projectionMap = DataTableHelper.SchemaBuilder
            .table("rate")
            .column("name", "rate", "name")
            .column("rate", "rate", "rate")
            .column("diff", "rate", "diff")
            .column("position", "rate", "position")
            .expression("iconUri", "'https://storage.googleapis.com/images.example/currencyIcons/'||remoteId||'.png'")
            .build()
            .build();

    final static ColumnMap columnMap = DataTableHelper.SchemaBuilder
            .build()
            .typedColumn("name", "name", ColumnMap.Type.STRING)
            .typedColumn("rate", "rate", ColumnMap.Type.DOUBLE)
            .typedColumn("diff", "diff", ColumnMap.Type.DOUBLE)
            .typedColumn("position", "position", ColumnMap.Type.INTEGER)
            .build();

    final static String createSql = DataTableHelper.SchemaBuilder
            .createTable("rate", new String[]{"name TEXT NOT NULL",
                    "rate DOUBLE NOT NULL",
                    "diff DOUBLE NOT NULL",
                    "position INTEGER NOT NULL DEFAULT 0"});
}
