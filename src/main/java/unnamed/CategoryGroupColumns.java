/*
 * Declares the categoryGroup table: its URI, column list, projection maps, typed column map and
 * CREATE TABLE statement, all built on the SyncColumns helpers. Unlike the account and category
 * maps, these refer to shareTweak by its table name rather than by a short alias.
 */
package unnamed;

import android.net.Uri;

import com.brarano.finmonitor.core.data.utils.ColumnMap;

import java.util.Map;

public interface CategoryGroupColumns {
    public static Uri CONTENT_URI = new Uri.Builder().scheme("content")
            .authority("com.brarano.finmonitor.provider").appendPath("categoryGroup").build();

    /**
     * The four base columns followed by name and color, for six entries.
     */
    public static final String[] COLUMNS = SyncColumns.SyncTableHelper
            .appendColumns("name", "color");

    public static final Map<String, String> PROJECTION_MAP = SyncColumns.SyncTableHelper
            .buildProjectionMap("categoryGroup")
            .addColumn("name", "categoryGroup", "name")
            .addColumn("color", "categoryGroup", "color")
            .build().getMap();

    /**
     * For rows not owned by 'currentAccount', appends the shareTweak alias in parentheses, or the
     * owner when the alias is null.
     */
    public static final Map<String, String> GROUP_NAME_PROJECTION_MAP = new ProjectionMap.ProjectionMapBuilder(PROJECTION_MAP)
            .addExpression("name",
                    "CASE WHEN categoryGroup.owner='currentAccount' THEN categoryGroup.name"
                            + " ELSE categoryGroup.name||' ('"
                            + "|| (CASE WHEN shareTweak.alias IS NULL THEN categoryGroup.owner ELSE shareTweak.alias END)||')' END")
            .build().getMap();

    /**
     * Exposes alias and ownerColor from shareTweak, so queries must join that table.
     */
    public static final Map<String, String> GROUP_ALIAS_PROJECTION_MAP = new ProjectionMap.ProjectionMapBuilder(PROJECTION_MAP)
            .addColumn("alias", "shareTweak", "alias")
            .addColumn("ownerColor", "shareTweak", "color")
            .build().getMap();

    public static final ColumnMap COLUMN_MAP = SyncColumns.SyncTableHelper.buildColumnMap()
            .add("name", "name", ColumnMap.Type.STRING)
            .add("color", "color", ColumnMap.Type.INTEGER)
            .build();

    /**
     * Declares no foreign keys, so categories reference this table but it depends on nothing.
     */
    public static String CREATE_TABLE_SQL = SyncColumns.SyncTableHelper.createTable("categoryGroup",
            "name TEXT NOT NULL",
            "color INTEGER NOT NULL");
}
