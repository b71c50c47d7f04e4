/*
 * Declares the category table: its content URIs, column list, projection maps, typed column map
 * and CREATE TABLE statement. Every list and map starts from the shared helpers in SyncColumns.
 * The projection maps expect a categoryGroup join and the aliases cst and gst in the query.
 */
package unnamed;

import android.net.Uri;

import com.brarano.finmonitor.core.data.utils.ColumnMap;

import java.util.Map;

public interface CategoryColumns {
    public static Uri CONTENT_URI = new Uri.Builder().scheme("content")
            .authority("com.brarano.finmonitor.provider").appendPath("category").build();
    /**
     * EXPENSE_URI and INCOME_URI add type=0 and type=1 to the base path. These values match the
     * type column, whose default is 0.
     */
    public static Uri EXPENSE_URI = CONTENT_URI.buildUpon()
            .appendQueryParameter("type", String.valueOf(0))
            .build();
    public static Uri INCOME_URI = CONTENT_URI.buildUpon()
            .appendQueryParameter("type", String.valueOf(1))
            .build();

    /**
     * The four base columns come first, so this array holds thirteen names.
     */
    public static final String[] COLUMNS = SyncColumns.SyncTableHelper
            .appendColumns("name", "groupId", "groupOwner",
                    "type", "useDefault", "color",
                    "icon", "archive", "smsIds");

    /**
     * groupOwner comes from categoryGroup.owner, so queries that use this map must join
     * categoryGroup.
     */
    public static final Map<String, String> CATEGORY_PROJECTION_MAP = SyncColumns.SyncTableHelper
            .buildProjectionMap("category")
            .addColumn("name", "category", "name")
            .addColumn("groupId", "category", "groupId")
            .addColumn("groupOwner", "categoryGroup", "owner")
            .addColumn("type", "category", "type")
            .addColumn("useDefault", "category", "useDefault")
            .addColumn("color", "category", "color")
            .addColumn("icon", "category", "icon")
            .addColumn("archive", "category", "archive")
            .addColumn("smsIds", "category", "smsIds")
            .build().getMap();

    /**
     * Rows owned by 'currentAccount' keep the bare name. Other rows become name (alias), or name
     * (owner) when cst.alias is null.
     */
    public static final Map<String, String> CATEGORY_NAME_PROJECTION_MAP = new ProjectionMap.ProjectionMapBuilder(CATEGORY_PROJECTION_MAP)
            .addExpression("name",
                    "CASE WHEN category.owner='currentAccount' THEN category.name ELSE category.name"
                            + "||' ('|| (CASE WHEN cst.alias IS NULL THEN category.owner ELSE cst.alias END)||')' END")
            .build().getMap();

    /**
     * Adds the group name under categoryGroup_name so it does not collide with the category's own
     * name. It also adds alias and colour from cst for the category and from gst for the group.
     */
    public static final Map<String, String> CATEGORY_JOIN_PROJECTION_MAP = new ProjectionMap.ProjectionMapBuilder(CATEGORY_PROJECTION_MAP)
            .addColumn("categoryGroup_name", "categoryGroup", "name")
            .addColumn("categoryAlias", "cst", "alias")
            .addColumn("categoryOwnerColor", "cst", "color")
            .addColumn("groupAlias", "gst", "alias")
            .addColumn("groupOwnerColor", "gst", "color")
            .build().getMap();

    /**
     * groupOwner is not stored, so it is absent here. archive and useDefault are BOOLEAN here but
     * INTEGER in the table.
     */
    public static final ColumnMap COLUMN_MAP = SyncColumns.SyncTableHelper.buildColumnMap()
            .add("name", "name", ColumnMap.Type.STRING)
            .add("groupId", "groupId", ColumnMap.Type.STRING)
            .add("type", "type", ColumnMap.Type.INTEGER)
            .add("useDefault", "useDefault", ColumnMap.Type.BOOLEAN)
            .add("color", "color", ColumnMap.Type.INTEGER)
            .add("icon", "icon", ColumnMap.Type.INTEGER)
            .add("archive", "archive", ColumnMap.Type.BOOLEAN)
            .add("smsIds", "smsIds", ColumnMap.Type.STRING)
            .build();

    /**
     * A category group cannot be deleted while a category references it. Changes to the group's
     * remoteId cascade into groupId.
     */
    public static String CREATE_TABLE_SQL = SyncColumns.SyncTableHelper.createTable("category",
            "name TEXT NOT NULL",
            "groupId STRING NOT NULL",
            "type INTEGER NOT NULL DEFAULT 0",
            "useDefault INTEGER NOT NULL DEFAULT 0",
            "color INTEGER NOT NULL",
            "icon INTEGER NOT NULL",
            "archive INTEGER NOT NULL DEFAULT 0",
            "smsIds TEXT",
            "FOREIGN KEY (groupId) REFERENCES categoryGroup (remoteId) ON DELETE RESTRICT ON UPDATE CASCADE");
}
