/*
 * Declares the account table in one place: its content URIs, column lists, projection maps for
 * joined queries, a typed column map and the CREATE TABLE statement. Every list and map starts
 * from the shared sync helpers in SyncColumns, so each account row also carries the common sync
 * fields. The projection maps refer to a currency table and to aliases such as ast and cst, so any
 * query that uses them must join tables under those names.
 */
package unnamed;

import android.net.Uri;

import com.brarano.finmonitor.core.data.utils.ColumnMap;

import java.util.Map;

public interface AccountColumns {
    public static Uri CONTENT_URI = new Uri.Builder().scheme("content")
            .authority("com.brarano.finmonitor.provider").appendPath("account").build();
    /**
     * Keeps the same path as CONTENT_URI and adds the query parameter visible=true.
     */
    public static Uri VISIBLE_URI = CONTENT_URI.buildUpon()
            .appendQueryParameter("visible", "true")
            .build();

    /**
     * The four base columns (_id, remoteId, version, deleted) come first, followed by these ten,
     * for fourteen entries in all.
     */
    public static final String[] COLUMNS = SyncColumns.SyncTableHelper
            .appendColumns(
                    "name",
                    "balance",
                    "currencyId",
                    "currencyOwner",
                    "type",
                    "useDefault",
                    "includeInTotal",
                    "visible",
                    "color",
                    "smsId"
            );

    /**
     * currencyOwner is read from currency.owner rather than from the account table, so queries
     * that use this map must join currency. The builder also contributes owner, dirty and a
     * computed status.
     */
    public static final Map<String, String> ACCOUNT_PROJECTION_MAP = SyncColumns.SyncTableHelper
            .buildProjectionMap("account")
            .addColumn("name", "account", "name")
            .addColumn("balance", "account", "balance")
            .addColumn("currencyId", "account", "currencyId")
            .addColumn("currencyOwner", "currency", "owner")
            .addColumn("type", "account", "type")
            .addColumn("useDefault", "account", "useDefault")
            .addColumn("includeInTotal", "account", "includeInTotal")
            .addColumn("visible", "account", "visible")
            .addColumn("color", "account", "color")
            .addColumn("smsId", "account", "smsId")
            .build().getMap();

    /**
     * Replaces name with an expression. Rows owned by 'currentAccount' keep the plain name. Any
     * other row gets a suffix: for example "Cash" with no ast.alias becomes "Cash (" + owner +
     * ")", and with an alias it shows the alias instead.
     */
    public static final Map<String, String> ACCOUNT_NAME_PROJECTION_MAP = new ProjectionMap.ProjectionMapBuilder(ACCOUNT_PROJECTION_MAP)
            .addExpression("name",
                    "CASE WHEN account.owner='currentAccount' THEN account.name ELSE account.name"
                            + "||' ('|| (CASE WHEN ast.alias IS NULL THEN account.owner ELSE ast.alias END)||')' END"
            )
            .build().getMap();

    /**
     * actualBalance treats a missing expSum or inSum as 0. For example, balance 100 with expSum 30
     * and a null inSum gives 70. expSum and inSum are not account columns, so the query has to
     * supply them.
     */
    public static final Map<String, String> ACCOUNT_DETAIL_PROJECTION_MAP = new ProjectionMap.ProjectionMapBuilder(ACCOUNT_PROJECTION_MAP)
            .addColumn("currencyName", "currency", "name")
            .addColumn("symbol", "currency", "symbol")
            .addColumn("code", "currency", "code")
            .addExpression("actualBalance", "(balance - ifnull(expSum, 0) + ifnull(inSum, 0))")
            .addColumn("accountAlias", "ast", "alias")
            .addColumn("accountOwnerColor", "ast", "color")
            .addColumn("currencyAlias", "cst", "alias")
            .addColumn("currencyOwnerColor", "cst", "color")
            .build().getMap();

    /**
     * currencyOwner is left out because it is joined in, not stored. The BOOLEAN entries are held
     * in INTEGER columns in the table below.
     */
    public static final ColumnMap COLUMN_MAP = SyncColumns.SyncTableHelper
            .buildColumnMap()
            .add("name", "name", ColumnMap.Type.STRING)
            .add("balance", "balance", ColumnMap.Type.DOUBLE)
            .add("currencyId", "currencyId", ColumnMap.Type.STRING)
            .add("type", "type", ColumnMap.Type.INTEGER)
            .add("useDefault", "useDefault", ColumnMap.Type.BOOLEAN)
            .add("includeInTotal", "includeInTotal", ColumnMap.Type.BOOLEAN)
            .add("visible", "visible", ColumnMap.Type.BOOLEAN)
            .add("color", "color", ColumnMap.Type.INTEGER)
            .add("smsId", "smsId", ColumnMap.Type.STRING)
            .build();

    /**
     * ON DELETE RESTRICT blocks deleting a currency that any account still references. ON UPDATE
     * CASCADE carries a changed currency remoteId into account.currencyId.
     */
    public static String CREATE_TABLE_SQL = SyncColumns.SyncTableHelper.createTable("account",
            "name TEXT NOT NULL",
            "balance DOUBLE NOT NULL",
            "currencyId STRING NOT NULL",
            "type INTEGER NOT NULL DEFAULT 0",
            "useDefault INTEGER NOT NULL DEFAULT 0",
            "includeInTotal INTEGER NOT NULL DEFAULT 1",
            "visible INTEGER NOT NULL DEFAULT 1",
            "color INTEGER NOT NULL",
            "smsId TEXT",
            "FOREIGN KEY (currencyId) REFERENCES currency (remoteId) ON DELETE RESTRICT ON UPDATE CASCADE");
}
