/*
 * Shared sync columns for the synced tables, with static helpers that the *Columns interfaces use
 * to build column arrays, projection maps, typed column maps and CREATE TABLE statements. Each
 * table's definitions start from these helpers, so every table carries the same _id, remoteId,
 * owner, version, deleted, dirty and sync fields.
 */
package unnamed;

import android.database.Cursor;
import android.provider.BaseColumns;

import com.brarano.finmonitor.core.data.utils.ColumnMap;

public interface SyncColumns extends BaseColumns {
    /**
     * Used as the SQL default for dirty in createTableSql, so a new row has dirty = 1 unless the
     * insert sets it.
     */
    public static Integer DIRTY_DEFAULT = 1;

    public static String[] SYNC_COLUMNS = new String[]{
            "remoteId",
            "version",
            "dirty"
    };

    public static final class SyncTableHelper {

        /**
         * Each appendColumns result starts with these four names.
         */
        public static final String[] BASE_COLUMNS = {
                "_id",
                "remoteId",
                "version",
                "deleted"};

        /**
         * For example, appendColumns("name", "color") returns an array of six: the four base names
         * followed by name and color.
         */
        public static String[] appendColumns(String... columns) {
            String[] result = new String[BASE_COLUMNS.length + columns.length];
            System.arraycopy(BASE_COLUMNS, 0, result, 0, BASE_COLUMNS.length);
            System.arraycopy(columns, 0, result, BASE_COLUMNS.length, columns.length);
            return result;
        }

        /**
         * status is 1 when sync is not null, otherwise 2 when dirty is not null, and otherwise 0.
         * sync is checked first, so a row with both set reports 1.
         */
        public static ProjectionMap.ProjectionMapBuilder buildProjectionMap(String table) {
            return new ProjectionMap.ProjectionMapBuilder()
                    .addColumn("_id", table, "_id")
                    .addColumn("remoteId", table, "remoteId")
                    .addColumn("owner", table, "owner")
                    .addColumn("version", table, "version")
                    .addColumn("deleted", table, "deleted")
                    .addColumn("dirty", table, "dirty")
                    .addExpression("status", "CASE WHEN " + table + ".sync NOT NULL  THEN 1 WHEN "
                            + table + ".dirty NOT NULL  THEN 2 ELSE 0 END");
        }

        /**
         * Returns an open builder so that callers can add their table's own columns before build.
         */
        public static ColumnMap.Builder buildColumnMap() {
            return new ColumnMap.Builder()
                    .add("_id", "_id", ColumnMap.Type.LONG)
                    .add("remoteId", "remoteId", ColumnMap.Type.STRING)
                    .add("owner", "owner", ColumnMap.Type.STRING)
                    .add("version", "version", ColumnMap.Type.LONG)
                    .add("deleted", "deleted", ColumnMap.Type.INTEGER)
                    .add("dirty", "dirty", ColumnMap.Type.INTEGER)
                    .add("sync", "sync", ColumnMap.Type.STRING);
        }

        public static String createTable(String name, String... rest) {
            return createTableSql(name, false, rest);
        }

        // Temporary tables leave the remote id without the unique constraint.
        public static String createTableSql(String name, boolean temp, String... columns) {
            // Without temp, remoteId is UNIQUE NOT NULL. With temp, duplicate or null remote ids
            // are accepted.
            StringBuilder sb = new StringBuilder("CREATE " + (temp ? "TEMP" : "") + " TABLE ")
                    .append(name).append(" (")
                    .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                    .append("remoteId").append(" STRING")
                    .append(!temp ? " UNIQUE NOT NULL," : ",")
                    .append("owner").append(" STRING NOT NULL,")
                    .append("version").append(" INTEGER NOT NULL DEFAULT 0,")
                    .append("deleted").append(" INTEGER,")
                    .append("dirty").append(" INTEGER DEFAULT ").append(DIRTY_DEFAULT).append(",")
                    .append("sync").append(" STRING");
            // Each extra definition is added after a comma, so callers pass bare column or
            // constraint clauses with no leading comma. For example, createTable("t", "name TEXT")
            // ends in ",sync STRING,name TEXT);".
            for (String column : columns) {
                sb.append(",");
                sb.append(column);
            }
            return sb.append(");").toString();
        }

        public static boolean isNotCurrentAccount(Cursor c) {
            String owner = c.getString(c.getColumnIndex("owner"));
            // A null owner is not equal to "currentAccount", so it also counts as not the current
            // account.
            return !"currentAccount".equals(owner);
        }
    }
}
