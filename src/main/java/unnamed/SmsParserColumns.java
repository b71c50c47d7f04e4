package unnamed;

import android.net.Uri;

import com.brarano.finmonitor.core.data.utils.ColumnMap;

import java.util.Map;

public interface SmsParserColumns {

    final static Uri contentUri = new Uri.Builder().scheme("content").authority("com.brarano.finmonitor.provider").appendPath("smsParser").build();

    final static String[] projection = DataTableHelper.SchemaBuilder
            .projection(new String[]{"sender", "type", "original", "pattern"});

    final static ColumnMap columnMap = DataTableHelper.SchemaBuilder
            .build()
            .typedColumn("sender", "sender", ColumnMap.Type.STRING)
            .typedColumn("type", "type", ColumnMap.Type.INTEGER)
            .typedColumn("original", "original", ColumnMap.Type.STRING)
            .typedColumn("pattern", "pattern", ColumnMap.Type.STRING)
            .build();

    final static Map<String, String> projectionMap = DataTableHelper.SchemaBuilder
            .table("smsParser")
            .column("sender", "smsParser", "sender")
            .column("type", "smsParser", "type")
            .column("original", "smsParser", "original")
            .column("pattern", "smsParser", "pattern")
            .build()
            .build();

    final static String createSql = DataTableHelper.SchemaBuilder
            .createTable("smsParser", new String[]{"sender TEXT NOT NULL",
                    "type INTEGER NOT NULL",
                    "original TEXT NOT NULL",
                    "pattern TEXT NOT NULL"});

}
