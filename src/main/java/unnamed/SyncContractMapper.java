/*
 * Converts rows of eleven kinds of locally stored records to and from one transport message,
 * SyncProto, which carries each record as a protobuf extension chosen by an integer contract code.
 * buildSyncProto reads the cursor's current row through the small read helpers at the bottom. It
 * fills the matching extension and then the shared id, version and deleted fields. toContentValues
 * goes the other way, turning a received SyncProto into column values for an insert or update, and
 * getColumnNames gives the projection for each code. The three switch methods accept the same
 * eleven codes and throw UnsupportedOperationException for any other. Nullable columns are copied
 * only when they hold a value, and on the way back an absent field becomes an explicit null.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import com.brarano.finmonitor.transport.Transport;

/**
 * Has no fields and only static methods, so concurrent callers share nothing here beyond the
 * cursor or proto each one passes in.
 */
public class SyncContractMapper {
    
    /**
     * Reads only the cursor's current row, so the caller must already have moved the cursor onto a
     * row. Every column named for the given contractType, plus remoteId, version and deleted, must
     * be in the cursor's projection, because getColumnIndex returns -1 for a column the cursor
     * lacks.
     */
    public static Transport.SyncProto buildSyncProto(int contractType, Cursor cursor) {
        Transport.SyncProto.Builder builder = Transport.SyncProto.newBuilder();
        
        // Exactly one extension is set per record; an unknown code throws before any shared field
        // is read.
        switch (contractType) {
            case 201:
                // Currency records have no optional columns, so all four values are copied as
                // read.
                Transport.CurrencyProto currencyProto = Transport.CurrencyProto.newBuilder()
                    .setCode(readString(cursor, "code"))
                    .setName(readString(cursor, "name"))
                    .setSymbol(readString(cursor, "symbol"))
                    .setColor(readInt(cursor, "color"))
                    .build();
                builder.setExtension(Transport.CurrencyProto.currency, currencyProto);
                break;
            case 301:
                // The builder stays open because smsId and the owner field are added only under
                // conditions below.
                Transport.AccountProto.Builder accountProtoBuilder = Transport.AccountProto.newBuilder()
                        .setName(readString(cursor, "name"))
                        .setBalance(readDouble(cursor, "balance"))
                        .setCurrencyId(readString(cursor, "currencyId"))
                        .setType(readInt(cursor, "type"))
                        .setUseDefault(readBoolean(cursor, "useDefault"))
                        .setIncludeInTotal(readBoolean(cursor, "includeInTotal"))
                        .setVisible(readBoolean(cursor, "visible"))
                        .setColor(readInt(cursor, "color"));
                // A null smsId column leaves the field unset instead of handing null to the
                // generated setter, which protobuf-java rejects with a NullPointerException.
                if (hasColumnValue(cursor, "smsId")) {
                    accountProtoBuilder.setSmsId(readString(cursor, "smsId"));
                }
                // Owner is only sent when it refers to another account than the current one
                String currencyOwner = readString(cursor, "currencyOwner"); 
                if (currencyOwner != null && !"currentAccount".equals(currencyOwner)) {
                    accountProtoBuilder.setCurrencyOwner(currencyOwner);
                } 
                builder.setExtension(Transport.AccountProto.account, accountProtoBuilder.build());
                break;
            case 401:
                Transport.CategoryGroupProto categoryGroupProto = Transport.CategoryGroupProto.newBuilder()
                    .setName(readString(cursor, "name"))
                    .setColor(readInt(cursor, "color"))
                    .build();
                builder.setExtension(Transport.CategoryGroupProto.categoryGroup, categoryGroupProto);
                break;
            case 501:
                // Category uses the same pattern as account: fixed fields first, then the nullable
                // smsIds and the conditional groupOwner.
                Transport.CategoryProto.Builder categoryBuilder = Transport.CategoryProto.newBuilder()
                        .setName(readString(cursor, "name"))
                        .setGroupId(readString(cursor, "groupId"))
                        .setType(readInt(cursor, "type"))
                        .setUseDefault(readBoolean(cursor, "useDefault"))
                        .setColor(readInt(cursor, "color"))
                        .setArchive(readBoolean(cursor, "archive"))
                        .setIcon(readInt(cursor, "icon"));
                if (hasColumnValue(cursor, "smsIds")) {
                    categoryBuilder.setSmsIds(readString(cursor, "smsIds"));
                }
                // Same owner rule as for accounts: a null value or the literal "currentAccount"
                // leaves groupOwner unset, and any other string is sent unchanged.
                String groupOwner = readString(cursor, "groupOwner");
                if (groupOwner != null && !"currentAccount".equals(groupOwner)) {
                    categoryBuilder.setGroupOwner(groupOwner);
                }
                builder.setExtension(Transport.CategoryProto.category, categoryBuilder.build());
                break;
            case 601:
                // Of the task columns only notifyTime is treated as optional; finishDate and
                // lastWorked are read and set without a null check.
                Transport.TaskProto.Builder taskProto = Transport.TaskProto.newBuilder()
                        .setType(readInt(cursor, "type"))
                        .setInitDate(readString(cursor, "initDate"))
                        .setPeriodType(readInt(cursor, "periodType"))
                        .setPeriodValue(readInt(cursor, "periodValue"))
                        .setFinishType(readInt(cursor, "finishType"))
                        .setFinishCount(readInt(cursor, "finishCount"))
                        .setFinishDate(readString(cursor, "finishDate"))
                        .setNotifyType(readInt(cursor, "notifyType"))
                        .setReportInFuture(readBoolean(cursor, "reportInFuture"))
                        .setLastWorked(readString(cursor, "lastWorked"))
                        .setWorkedCount(readInt(cursor, "workedCount"))
                        .setWorkId(readString(cursor, "workId"));
                if (hasColumnValue(cursor, "notifyTime")) {
                    taskProto.setNotifyTime(readString(cursor, "notifyTime"));
                }
                builder.setExtension(Transport.TaskProto.task, taskProto.build());
                break;
            case 701:
                // These six operation fields are always set. Every reference to another record
                // below is optional, and three of them carry an owner.
                Transport.OperationProto.Builder opBuilder = Transport.OperationProto.newBuilder()
                        .setType(readInt(cursor, "type"))
                        .setDate(readString(cursor, "date"))
                        .setSum(readDouble(cursor, "sum"))
                        .setCurrencyRate(readDouble(cursor, "currencyRate"))
                        .setCurdirCount(readDouble(cursor, "curdirCount"))
                        .setConfirmed(readBoolean(cursor, "confirmed"));
                if (hasColumnValue(cursor, "comment")) {
                    opBuilder.setComment(readString(cursor, "comment"));
                }
                // The owner is looked up only when the id column is non-null, so an owner value
                // stored beside a null id is never sent. For example, fromAccountId non-null with
                // fromAccountOwner "currentAccount" sends only the id, while a null fromAccountId
                // sends neither field.
                if (hasColumnValue(cursor, "fromAccountId")) {
                    opBuilder.setFromAccountId(readString(cursor, "fromAccountId"));
                    String fromAccountOwner = readString(cursor, "fromAccountOwner");
                    if (fromAccountOwner != null && !"currentAccount".equals(fromAccountOwner)) {
                        opBuilder.setFromAccountOwner(fromAccountOwner);
                    }
                }
                // Same id-then-owner rule as fromAccountId, applied to the receiving account.
                if (hasColumnValue(cursor, "toAccountId")) {
                    opBuilder.setToAccountId(readString(cursor, "toAccountId"));
                    String toAccountOwner = readString(cursor, "toAccountOwner");
                    if (toAccountOwner != null && !"currentAccount".equals(toAccountOwner)) {
                        opBuilder.setToAccountOwner(toAccountOwner);
                    }
                }
                // Same id-then-owner rule for the category reference.
                if (hasColumnValue(cursor, "categoryId")) {
                    opBuilder.setCategoryId(readString(cursor, "categoryId"));
                    String categoryOwner = readString(cursor, "categoryOwner");
                    if (categoryOwner != null && !"currentAccount".equals(categoryOwner)) {
                        opBuilder.setCategoryOwner(categoryOwner);
                    }
                }
                // taskId has no owner column, so only the null check applies.
                if (hasColumnValue(cursor, "taskId")) {
                    opBuilder.setTaskId(readString(cursor, "taskId"));
                } 
                if (hasColumnValue(cursor, "receipt")) {
                    opBuilder.setReceipt(readString(cursor, "receipt"));
                }
                builder.setExtension(Transport.OperationProto.operation, opBuilder.build());
                break;
            case 801:
                // Purpose records reuse the column name currencyOwner, read with the same owner
                // rule as accounts.
                Transport.PurposeProto.Builder pBuilder = Transport.PurposeProto.newBuilder()
                        .setName(readString(cursor, "name"))
                        .setCurrencyId(readString(cursor, "currencyId"))
                        .setPurposeSum(readDouble(cursor, "purposeSum"))
                        .setClearSum(readDouble(cursor, "clearSum"))
                        .setStartDate(readString(cursor, "startDate"))
                        .setFinishDate(readString(cursor, "finishDate"))
                        .setPeriod(readInt(cursor, "period"))
                        .setNotify(readBoolean(cursor, "notify"))
                        .setColor(readInt(cursor, "color"));
                String purposeCurrencyOwner = readString(cursor, "currencyOwner");
                if (purposeCurrencyOwner != null && !"currentAccount".equals(purposeCurrencyOwner)) {
                    pBuilder.setCurrencyOwner(purposeCurrencyOwner);
                }
                // types, accounts, groups and categories are passed through as raw strings;
                // nothing here parses or checks their contents.
                if (hasColumnValue(cursor, "types")) {
                    pBuilder.setTypes(readString(cursor, "types"));
                }
                if (hasColumnValue(cursor, "accounts")) {
                    pBuilder.setAccounts(readString(cursor, "accounts"));
                }
                if (hasColumnValue(cursor, "groups")) {
                    pBuilder.setGroups(readString(cursor, "groups"));
                }
                if (hasColumnValue(cursor, "categories")) {
                    pBuilder.setCategories(readString(cursor, "categories"));
                }
                if (hasColumnValue(cursor, "taskId")) {
                    pBuilder.setTaskId(readString(cursor, "taskId"));
                }
                builder.setExtension(Transport.PurposeProto.purpose, pBuilder.build());
                break;
            case 901:
                // Reports have six fixed fields; dimensions, filters and chartStack are optional
                // strings.
                Transport.ReportProto.Builder rBuilder = Transport.ReportProto.newBuilder()
                        .setName(readString(cursor, "name"))
                        .setType(readInt(cursor, "type"))
                        .setSumVisible(readBoolean(cursor, "sumVisible"))
                        .setCountVisible(readBoolean(cursor, "countVisible"))
                        .setPercentVisible(readBoolean(cursor, "percentVisible"))
                        .setUseDefault(readBoolean(cursor, "useDefault"));
                if (hasColumnValue(cursor, "dimensions")) {
                    rBuilder.setDimensions(readString(cursor, "dimensions"));
                }
                if (hasColumnValue(cursor, "filters")) {
                    rBuilder.setFilters(readString(cursor, "filters"));
                }
                if (hasColumnValue(cursor, "chartStack")) {
                    rBuilder.setChartStack(readString(cursor, "chartStack"));
                }
                builder.setExtension(Transport.ReportProto.report, rBuilder.build());
                break;
            case 1001:
                // Rate records have no optional columns.
                Transport.RateProto rateProto = Transport.RateProto.newBuilder()
                        .setName(readString(cursor, "name"))
                        .setRate(readDouble(cursor, "rate"))
                        .setDiff(readDouble(cursor, "diff"))
                        .build();
                builder.setExtension(Transport.RateProto.rateProto, rateProto);
                break;
            // Code 101 sits after 1001 here, but case order in a switch has no effect on which
            // branch runs.
            case 101:
                Transport.ShareTweakProto shareTweakProto = Transport.ShareTweakProto.newBuilder()
                        .setAlias(readString(cursor, "alias"))
                        .setColor(readInt(cursor, "color"))
                        .build();
                builder.setExtension(Transport.ShareTweakProto.shareTweak, shareTweakProto);
                break;
            case 1101:
                // SMS parser fields are all copied without null checks.
                Transport.SmsParserProto smsParserProto = Transport.SmsParserProto.newBuilder()
                        .setSender(readString(cursor, "sender"))
                        .setType(readInt(cursor, "type"))
                        .setOriginal(readString(cursor, "original"))
                        .setPattern(readString(cursor, "pattern"))
                        .build();
                builder.setExtension(Transport.SmsParserProto.smsParser, smsParserProto);
                break;
            default:
                throw new UnsupportedOperationException("Unrecognized contractType: " + contractType);
        }

        // The shared fields are set after the switch, so they are read only for a recognised code;
        // remoteId and version are read without a null check.
        builder.setId(readString(cursor, "remoteId"));
        builder.setVersion(readLong(cursor, "version"));
        // deleted becomes true for any non-null value in the column, whatever that value is.
        // toContentValues writes SyncColumns.DIRTY_DEFAULT for true and null for false, so the
        // flag round-trips as null versus non-null.
        builder.setDeleted(hasColumnValue(cursor, "deleted"));
        
        return builder.build();    
    }

    /**
     * Builds the column values for one received record, using the same column names buildSyncProto
     * reads. Which extension is read depends only on contractType, so the caller must pass the
     * code the proto was built for.
     */
    public static ContentValues toContentValues(int contractType, Transport.SyncProto syncProto) {
        ContentValues values = new ContentValues();
        switch (contractType) {
            case 201:
                // For a message extension that is not present, protobuf's getExtension returns the
                // default instance, so a mismatched code yields default field values rather than
                // an exception.
                Transport.CurrencyProto currencyProto = syncProto.getExtension(Transport.CurrencyProto.currency);
                values.put("code", currencyProto.getCode());
                values.put("name", currencyProto.getName());
                values.put("symbol", currencyProto.getSymbol());
                values.put("color", currencyProto.getColor());
                break;
            case 301:
                Transport.AccountProto accountProto = syncProto.getExtension(Transport.AccountProto.account);
                values.put("name", accountProto.getName());
                values.put("balance", accountProto.getBalance());
                values.put("currencyId", accountProto.getCurrencyId());
                values.put("type", accountProto.getType());
                // Booleans are stored as 1 or 0, which matches readBoolean's test for exactly 1.
                values.put("useDefault", accountProto.getUseDefault() ? 1 : 0 );
                values.put("includeInTotal", accountProto.getIncludeInTotal() ? 1 : 0);
                values.put("visible", accountProto.getVisible() ? 1 : 0);
                values.put("color", accountProto.getColor());
                // An absent optional field is written as an explicit null rather than omitted, so
                // an update clears any value the column held before.
                values.put("smsId", accountProto.hasSmsId()
                    ? accountProto.getSmsId()
                    : null);
                break;
            case 401:
                Transport.CategoryGroupProto categoryGroupProto = syncProto.getExtension(Transport.CategoryGroupProto.categoryGroup);
                values.put("name", categoryGroupProto.getName());
                values.put("color", categoryGroupProto.getColor());
                break;
            case 501:
                Transport.CategoryProto categoryProto = syncProto.getExtension(Transport.CategoryProto.category);
                values.put("name", categoryProto.getName());
                values.put("groupId", categoryProto.getGroupId());
                values.put("type", categoryProto.getType());
                values.put("useDefault", categoryProto.getUseDefault() ? 1 : 0);
                values.put("color", categoryProto.getColor());
                values.put("icon", categoryProto.getIcon());
                values.put("archive", categoryProto.getArchive() ? 1 : 0);
                values.put("smsIds", categoryProto.hasSmsIds() 
                        ? categoryProto.getSmsIds() 
                        : null);
                break;
            case 601:
                Transport.TaskProto taskProto = syncProto.getExtension(Transport.TaskProto.task);
                values.put("type", taskProto.getType());
                values.put("initDate", taskProto.getInitDate());
                values.put("periodType", taskProto.getPeriodType());
                values.put("periodValue", taskProto.getPeriodValue());
                values.put("finishType", taskProto.getFinishType());
                values.put("finishCount", taskProto.getFinishCount());
                values.put("finishDate", taskProto.getFinishDate());
                values.put("notifyType", taskProto.getNotifyType());
                values.put("notifyTime", taskProto.hasNotifyTime()
                        ? taskProto.getNotifyTime()
                        : null);
                values.put("reportInFuture", taskProto.getReportInFuture() ? 1 : 0);
                values.put("lastWorked", taskProto.getLastWorked());
                values.put("workedCount", taskProto.getWorkedCount());
                values.put("workId", taskProto.getWorkId());
                break;
            case 701:
                Transport.OperationProto operationProto = syncProto.getExtension(Transport.OperationProto.operation);
                values.put("type", operationProto.getType());
                values.put("date", operationProto.getDate());
                // Each optional reference becomes null when absent. As with smsId, an update
                // therefore erases a reference that the received operation no longer carries.
                values.put("fromAccountId", operationProto.hasFromAccountId()
                        ? operationProto.getFromAccountId()
                        : null);
                values.put("toAccountId", operationProto.hasToAccountId()
                        ? operationProto.getToAccountId()
                        : null);
                values.put("categoryId", operationProto.hasCategoryId()
                        ? operationProto.getCategoryId()
                        : null);
                values.put("taskId", operationProto.hasTaskId()
                        ? operationProto.getTaskId()
                        : null);
                values.put("sum", operationProto.getSum());
                values.put("currencyRate", operationProto.getCurrencyRate());
                values.put("curdirCount", operationProto.getCurdirCount());
                values.put("comment", operationProto.hasComment()
                        ? operationProto.getComment()
                        : null);
                values.put("confirmed", operationProto.getConfirmed() ? 1 : 0);
                values.put("receipt", operationProto.hasReceipt()
                        ? operationProto.getReceipt()
                        : null);
                break;
            case 801:
                Transport.PurposeProto purposeProto = syncProto.getExtension(Transport.PurposeProto.purpose);
                values.put("name", purposeProto.getName());
                values.put("currencyId", purposeProto.getCurrencyId());
                values.put("purposeSum", purposeProto.getPurposeSum());
                values.put("clearSum", purposeProto.getClearSum());
                values.put("startDate", purposeProto.getStartDate());
                values.put("finishDate", purposeProto.getFinishDate());
                values.put("period", purposeProto.getPeriod());
                // The four list-like strings are stored exactly as received, or as null when
                // absent.
                values.put("types", purposeProto.hasTypes()
                        ? purposeProto.getTypes()
                        : null);
                values.put("accounts", purposeProto.hasAccounts()
                        ? purposeProto.getAccounts()
                        : null);
                values.put("groups", purposeProto.hasGroups()
                        ? purposeProto.getGroups()
                        : null);
                values.put("categories", purposeProto.hasCategories()
                        ? purposeProto.getCategories()
                        : null);
                values.put("notify", purposeProto.getNotify() ? 1 : 0);
                values.put("taskId", purposeProto.hasTaskId()
                        ? purposeProto.getTaskId() 
                        : null);
                values.put("color", purposeProto.getColor());
                break;
            case 901:
                Transport.ReportProto reportProto = syncProto.getExtension(Transport.ReportProto.report);
                values.put("name", reportProto.getName());
                values.put("type", reportProto.getType());
                // The three optional report strings follow the same explicit-null rule.
                values.put("dimensions", reportProto.hasDimensions()
                        ? reportProto.getDimensions()
                        : null);
                values.put("sumVisible", reportProto.getSumVisible() ? 1 : 0);
                values.put("countVisible", reportProto.getCountVisible() ? 1 : 0);
                values.put("percentVisible", reportProto.getPercentVisible() ? 1 : 0);
                values.put("filters", reportProto.hasFilters()
                        ? reportProto.getFilters()
                        : null);
                values.put("useDefault", reportProto.getUseDefault() ? 1 : 0);
                values.put("chartStack", reportProto.hasChartStack()
                        ? reportProto.getChartStack()
                        : null);
                break;
            case 1001:
                Transport.RateProto rateProto = syncProto.getExtension(Transport.RateProto.rateProto);
                values.put("name", rateProto.getName());
                values.put("rate", rateProto.getRate());
                values.put("diff", rateProto.getDiff());
                break;
            case 101:
                Transport.ShareTweakProto shareTweakProto = syncProto.getExtension(Transport.ShareTweakProto.shareTweak);
                values.put("alias", shareTweakProto.getAlias());
                values.put("color", shareTweakProto.getColor());
                break;
            case 1101:
                Transport.SmsParserProto smsParserProto = syncProto.getExtension(Transport.SmsParserProto.smsParser);
                values.put("sender", smsParserProto.getSender());
                values.put("type", smsParserProto.getType());
                values.put("original", smsParserProto.getOriginal());
                values.put("pattern", smsParserProto.getPattern());
                break;
            default:
                throw new UnsupportedOperationException("Unrecognized contractType: " + contractType);
        }

        // remoteId is always written, even when the proto's id was never set; protobuf then
        // returns its default value.
        values.put("remoteId", syncProto.getId());
        // true stores DIRTY_DEFAULT and false stores null, matching hasColumnValue's null test in
        // buildSyncProto.
        if (syncProto.getDeleted()) {
            values.put("deleted", SyncColumns.DIRTY_DEFAULT);
        } else {
            values.putNull("deleted");
        }
        // version is written only when the proto carries one, so the key is left out of values and
        // an update keeps the stored version. buildSyncProto always sets version, so protos built
        // here carry one.
        if (syncProto.hasVersion()) {
            values.put("version", syncProto.getVersion());
        }
        
        return values;
    }
    
    /**
     * Returns the projection for a contract code so that a query can fetch the columns the other
     * two methods use. The array comes straight from the matching columns class and is not copied
     * here.
     */
    public static String[] getColumnNames(int contractType) {
        switch (contractType) {
            case 201:
                return CurrencyColumns.COLUMNS;
            case 301:
                return AccountColumns.COLUMNS;
            case 401:
                return CategoryGroupColumns.COLUMNS;
            case 501:
                return CategoryColumns.COLUMNS;
            case 601:
                return TaskColumns.projection;
            case 701:
                return OperationContract.operationColumns;
            case 801:
                return PurposeContract.purposeColumns;
            case 901:
                return ReportColumns.projection;
            case 1001:
                return RateColumns.projection;
            case 101:
                return ShareTweakColumns.projection;
            case 1101:
                return SmsParserColumns.projection;
            default:
                throw new UnsupportedOperationException("Unrecognized contractType: " + contractType);
        }    
    }

    /**
     * getColumnIndex returns -1 when the column is missing from the cursor, so each read helper
     * depends on the caller's projection including the column.
     */
    public static String readString(Cursor cursor, String columnName) {
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    /**
     * Used only for version in this class.
     */
    public static long readLong(Cursor cursor, String columnName) {
        return cursor.getLong(cursor.getColumnIndex(columnName));
    }

    /**
     * Used for monetary and rate values such as balance, sum and currencyRate.
     */
    public static double readDouble(Cursor cursor, String columnName) {
        return cursor.getDouble(cursor.getColumnIndex(columnName));
    }

    public static int readInt(Cursor cursor, String columnName) {
        return cursor.getInt(cursor.getColumnIndex(columnName));
    }

    /**
     * Only a stored value of exactly 1 counts as true. A 2, for example, reads as false, and
     * toContentValues only ever writes 1 or 0.
     */
    public static boolean readBoolean(Cursor cursor, String columnName) {
        return cursor.getInt(cursor.getColumnIndex(columnName)) == 1;
    }

    /**
     * True for any non-null value, including an empty string or 0. A deleted column that holds 0,
     * for example, still marks the record as deleted.
     */
    public static boolean hasColumnValue(Cursor cursor, String columnName) {
        return !cursor.isNull(cursor.getColumnIndex(columnName));
    }

}
