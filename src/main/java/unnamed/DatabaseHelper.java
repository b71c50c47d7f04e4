/*
 * Opens the database at schema version 6, builds every table and index on first creation, and
 * migrates older files step by step. onConfigure enables foreign keys on every connection, which
 * makes the RESTRICT and CASCADE clauses in the table definitions take effect.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        // Raising this number makes onUpgrade run with the old version. Each new step must be
        // added there and in onCreate.
        super(context, "finmonitor.db", null, 6);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ShareTweakColumns.createSql);

        // Referenced tables are created before the tables that point at them: currency before
        // account, and categoryGroup before category.
        db.execSQL(CurrencyColumns.CREATE_TABLE_SQL);
        db.execSQL(AccountColumns.CREATE_TABLE_SQL);
        db.execSQL("CREATE INDEX account_visible_index ON account(visible)");
        db.execSQL("CREATE INDEX account_currency_index ON account(currencyId)");

        db.execSQL(CategoryGroupColumns.CREATE_TABLE_SQL);
        db.execSQL(CategoryColumns.CREATE_TABLE_SQL);
        db.execSQL("CREATE INDEX category_group_index ON category(groupId)");

        db.execSQL(TaskColumns.createSql);

        db.execSQL(OperationContract.operationTableSql);
        db.execSQL("CREATE INDEX operation_from_account_index ON operation(fromAccountId)");
        db.execSQL("CREATE INDEX operation_to_account_index ON operation(toAccountId)");
        db.execSQL("CREATE INDEX operation_category_index ON operation(categoryId)");
        db.execSQL("CREATE INDEX operation_task_index ON operation(taskId)");

        db.execSQL(PurposeContract.purposeTableSql);
        db.execSQL("CREATE INDEX purpose_currency_index ON purpose(currencyId)");
        db.execSQL("CREATE INDEX purpose_task_index ON purpose(taskId)");

        db.execSQL(ReportColumns.createSql);
        db.execSQL(RateColumns.createSql);

        db.execSQL(SmsParserColumns.createSql);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // SQLite leaves foreign keys off by default, so without this call the ON DELETE RESTRICT
        // rules would not be enforced.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // These checks are separate ifs, not else-ifs, so every step after the old version runs in
        // order. For example, oldVersion 3 runs the <4, <5 and <6 blocks.
        if (oldVersion < 2)
            db.execSQL("ALTER TABLE report ADD COLUMN percentVisible INTEGER NOT NULL DEFAULT 0;");
        if (oldVersion < 3) {
            db.execSQL(RateColumns.createSql);
        }

        if (oldVersion < 4) {
            // Fresh installs get account.smsId, category.smsIds and category.archive from the
            // create statements above. Upgrades add them here with ALTER TABLE.
            db.execSQL(SmsParserColumns.createSql);

            db.execSQL("ALTER TABLE account ADD COLUMN smsId TEXT;");
            db.execSQL("ALTER TABLE category ADD COLUMN smsIds TEXT;");
            db.execSQL("ALTER TABLE operation ADD COLUMN fromSms INTEGER NOT NULL DEFAULT 0;");
        }

        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE category ADD COLUMN archive INTEGER NOT NULL DEFAULT 0;");
        }

        if (oldVersion < 6) {
            db.execSQL("ALTER TABLE operation ADD COLUMN receipt TEXT;");
        }
    }
}
