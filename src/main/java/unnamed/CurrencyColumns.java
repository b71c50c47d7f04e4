/*
 * Declares the currency table: its URI, column list, projection maps, typed column map and CREATE
 * TABLE statement, all built on the SyncColumns helpers. The name and alias maps expect shareTweak
 * to be joined.
 */
package unnamed;

import android.net.Uri;

import com.brarano.finmonitor.core.data.utils.ColumnMap;

import java.util.Map;

public interface CurrencyColumns {
    public static Uri CONTENT_URI = new Uri.Builder().scheme("content")
            .authority("com.brarano.finmonitor.provider").appendPath("currency").build();

    /**
     * The four base columns followed by code, name, symbol and color, for eight entries.
     */
    public static final String[] COLUMNS = SyncColumns.SyncTableHelper
            .appendColumns("code", "name", "symbol", "color")
            ;
    public static final Map<String, String> PROJECTION_MAP = SyncColumns.SyncTableHelper
            .buildProjectionMap("currency")
            .addColumn("code", "currency", "code")
            .addColumn("name", "currency", "name")
            .addColumn("symbol", "currency", "symbol")
            .addColumn("color", "currency", "color")
            .build().getMap();

    /**
     * Rows owned by 'currentAccount' keep their name. Any other row gets its shareTweak alias, or
     * its owner when there is no alias, added in parentheses after the name.
     */
    public static final Map<String, String> CURRENCY_NAME_PROJECTION_MAP = new ProjectionMap.ProjectionMapBuilder(PROJECTION_MAP)
            .addExpression("name",
                    "CASE WHEN currency.owner='currentAccount' THEN currency.name"
                            + " ELSE currency.name||' ('|| "
                            + "(CASE WHEN shareTweak.alias IS NULL "
                            + "THEN currency.owner"
                            + " ELSE shareTweak.alias END)||')' END"
            )
            .build().getMap();

    /**
     * Adds alias and ownerColor from shareTweak while keeping name unchanged.
     */
    public static final Map<String, String> CURRENCY_ALIAS_PROJECTION_MAP = new ProjectionMap.ProjectionMapBuilder(PROJECTION_MAP)
            .addColumn("alias", "shareTweak", "alias")
            .addColumn("ownerColor", "shareTweak", "color")
            .build().getMap();

    public static final ColumnMap COLUMN_MAP = SyncColumns.SyncTableHelper.buildColumnMap()
            .add("code", "code", ColumnMap.Type.STRING)
            .add("name", "name", ColumnMap.Type.STRING)
            .add("symbol", "symbol", ColumnMap.Type.STRING)
            .add("color", "color", ColumnMap.Type.INTEGER)
            .build();

    /**
     * All four currency fields are NOT NULL with no default, so each insert must supply code,
     * name, symbol and color. Account rows point at this table's remoteId.
     */
    public static String CREATE_TABLE_SQL = SyncColumns.SyncTableHelper.createTable("currency",
            "code TEXT NOT NULL",
            "name TEXT NOT NULL",
            "symbol TEXT NOT NULL",
            "color INTEGER NOT NULL");
}
