package unnamed;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.core.data.FinmonitorProvider;
import com.brarano.finmonitor.core.utils.ContentValuesArrayList;
import com.brarano.finmonitor.transport.Transport;
import com.brarano.finmonitor.transport.Transport.SyncProto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for sync synchronization related work
 */
public class SyncHelper {

    /**
     * Built once when the class loads. Parsing with it recognizes every extension registered by
     * Transport.
     */
    public final static com.google.protobuf.ExtensionRegistryLite extensionRegistry;

    static {
        extensionRegistry = com.google.protobuf.ExtensionRegistryLite.newInstance();
        Transport.registerAllExtensions(extensionRegistry);
    }

    /**
     * Mark database records modified since last sync with {@code syncUuid} and return them
     *
     * @param syncUuid value written to the 'sync' column of the marked records
     * @return marked records as SyncProto list
     */
    public static ArrayList<SyncProto> queryPendingSync(Uri uri, String syncUuid) {
        ContentResolver cr = FinmonitorApp.instance.getContentResolver();

        Uri syncUri = uri.buildUpon()
                .appendQueryParameter("sync_update", "true")
                .appendQueryParameter("sync_start_step", "true").build();

        ContentValues syncValues = new ContentValues();

        // mark records which were updated since last sync
        syncValues.put("sync", syncUuid);
        // Must run before the query below. The query selects rows by this syncUuid, so dirty rows
        // are returned only after this update has marked them.
        cr.update(syncUri, syncValues,
                DatabaseUtils.concatenateWhere("dirty IS NOT NULL", "owner=?"),
                new String[]{"currentAccount"});

        // get all modifications
        ArrayList<SyncProto> protos = new ArrayList<>();

        int type = FinmonitorProvider.uriMatcher.match(uri);
        String table = syncUri.getLastPathSegment();
        // Columns are qualified with the table name taken from the URI's last path segment.
        Cursor sc = cr.query(syncUri, SyncContractMapper.getColumnNames(type),
                DatabaseUtils.concatenateWhere(table + ".sync=?", table + ".owner=?"),
                new String[]{syncUuid, "currentAccount"}, null);

        // A null cursor yields an empty list.
        if (sc != null) {
            if (sc.moveToFirst()) {
                do {
                    protos.add(SyncContractMapper.buildSyncProto(type, sc));
                } while (sc.moveToNext());
            }
            sc.close();
        }
        return protos;
    }

    /**
     * Parse delimited string and return SyncProto list
     *
     * @param remoteProtos Base64 string of length-delimited protos
     * @return list of parsed rows as SyncProto, or null for an empty string
     */
    private static ArrayList<SyncProto> parseSyncProtos(String remoteProtos) {
        // A null or empty string returns null, not an empty list.
        if (!TextUtils.isEmpty(remoteProtos)) {
            ArrayList<SyncProto> protos = new ArrayList<>();
            // Malformed Base64 throws IllegalArgumentException here, outside the try, so it
            // reaches the caller.
            byte[] bytes = Base64.decode(remoteProtos, Base64.DEFAULT);
            ByteArrayInputStream byteis = new ByteArrayInputStream(bytes);
            try {
                SyncProto.Builder builder;
                while (true) {
                    builder = SyncProto.newBuilder();
                    // Each message is length-prefixed. A false result marks the end of the stream
                    // and ends the loop.
                    boolean result = builder.mergeDelimitedFrom(byteis, SyncHelper.extensionRegistry);
                    if (!result) {
                        break;
                    }
                    protos.add(builder.build());
                }
            } catch (Exception e) {
                // A parse failure stops reading, and the protos parsed before it are still
                // returned.
                e.printStackTrace();
            } finally {
                try {
                    byteis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return protos;
        } else {
            return null;
        }
    }

    /**
     * Build merge operations of remote changes into the local database.
     *
     * @param remoteProtos       Base64 string of length-delimited protos
     * @param mergeOps           insert and update operations
     * @param conflictOps        delete operations for records deleted remotely
     * @param currentAccount     account identifier for all created records
     * @param calculateConflicts if true - return possible conflict records
     */
    public static ContentValuesArrayList buildMergeOperations(Uri uri, String remoteProtos,
                                                              List<ContentProviderOperation> mergeOps,
                                                              List<ContentProviderOperation> conflictOps, String currentAccount,
                                                              boolean calculateConflicts) {
        ArrayList<SyncProto> protos = parseSyncProtos(remoteProtos);
        // Returns null, not an empty list, when there is nothing to merge.
        if (protos == null || protos.isEmpty()) return null;

        int type = FinmonitorProvider.uriMatcher.match(uri);
        Uri updateUri = uri.buildUpon().appendQueryParameter("sync_update",
                "true").build();

        ContentValuesArrayList possibleConflicts = new ContentValuesArrayList();

        for (SyncProto proto : protos) {
            // build update values
            boolean deleted = proto.getDeleted();
            ContentValues values = SyncContractMapper.toContentValues(type, proto);
            values.put("owner", currentAccount);
            // Every remote record is offered as a possible conflict, whatever operation it
            // produces below.
            if (calculateConflicts) possibleConflicts.add(values);

            String remoteId = proto.getId();

            String[] selectionArgs = new String[]{remoteId};
            Cursor c = FinmonitorApp.instance.getContentResolver().query(uri, SyncColumns.SYNC_COLUMNS,
                    uri.getLastPathSegment() + ".remoteId=?",
                    selectionArgs, null);

            assert c != null;
            try {
                // The record is not present locally. It is inserted as clean unless the remote
                // copy is deleted, in which case nothing is done.
                if (!c.moveToFirst()) {
                    if (!deleted) {
                        values.putNull("dirty");
                        mergeOps.add(ContentProviderOperation.newInsert(updateUri).withValues(values)
                                .build());
                    }
                } else {
                    // The record is locally modified. Remote values are applied only when the
                    // versions differ, and a remote deletion of such a record is not applied here.
                    if (SyncContractMapper.hasColumnValue(c, "dirty")) {
                        // version codes of the same records differ
                        if (SyncContractMapper.readLong(c, "version") != proto.getVersion()) {
                            mergeOps.add(ContentProviderOperation.newUpdate(updateUri).withValues(values)
                                    .withSelection("remoteId=?", selectionArgs).build());
                        }
                    } else {
                        // The record is unmodified locally. A remote deletion goes to conflictOps,
                        // and anything else overwrites the local row.
                        if (deleted) {
                            // remote version of the record deleted
                            conflictOps.add(ContentProviderOperation.newDelete(updateUri)
                                    .withSelection("remoteId=?", selectionArgs).build());
                        } else {
                            mergeOps.add(ContentProviderOperation.newUpdate(updateUri).withValues(values)
                                    .withSelection("remoteId=?", selectionArgs).build());
                        }
                    }
                }
            } finally {
                c.close();
            }
        }
        return possibleConflicts;
    }

    /**
     * Build update values from remote string which is supposed to be applied to local database.
     *
     * @param remoteProtos       serialized string contains updates of different records
     * @param localChanges       local changes; entries with the id of an updated remote record are removed
     * @param updateValues       out performed update values which are supposed to be applied
     * @param operationsToDelete out delete operations for records deleted remotely
     */
    public static void buildRemoteUpdateOps(Uri uri, String remoteProtos, ArrayList<SyncProto> localChanges,
                                            List<ContentProviderOperation> updateValues,
                                            List<ContentProviderOperation> operationsToDelete) {
        ArrayList<SyncProto> protos = parseSyncProtos(remoteProtos);
        // Does nothing for a null or empty string, or when no proto was parsed.
        if (protos == null || protos.isEmpty()) return;

        int type = FinmonitorProvider.uriMatcher.match(uri);
        Uri updateUri = uri.buildUpon().appendQueryParameter("sync_update",
                "true").build();

        for (SyncProto proto : protos) {
            String remoteId = proto.getId();
            boolean deleted = proto.getDeleted();
            ContentValues values = SyncContractMapper.toContentValues(type, proto);
            String[] selectionArgs = new String[]{values.getAsString("remoteId")};
            if (deleted) {
                // Each delete is inserted at the front, so the deletes end up in reverse order of
                // the remote list, ahead of earlier entries.
                operationsToDelete.add(0, ContentProviderOperation.newDelete(updateUri)
                        .withSelection("remoteId=?", selectionArgs).build());
            } else {
                // remove from local changes
                for (SyncProto localProto : localChanges) {
                    // Only the first matching local change is removed. The break also avoids
                    // changing the list while the for-each iterates it.
                    if (remoteId.equals(localProto.getId())) {
                        localChanges.remove(localProto);
                        break;
                    }
                }
                // The applied remote record is stored as clean: no conflict flag, not dirty and
                // not tagged by a sync.
                values.putNull("resolveConflict");

                values.putNull("dirty");
                values.putNull("sync");
                updateValues.add(ContentProviderOperation.newUpdate(updateUri).withValues(values)
                        .withSelection("remoteId=?", selectionArgs).build());
            }
        }
    }

    /**
     * Clear dirty status and increase the version of sent records, delete records sent as deleted
     *
     * @param updateProtos generated remote changes
     * @param ops          clearDirty operations
     */
    public static void buildClearDirtyOps(Uri uri, ArrayList<SyncProto> updateProtos,
                                          List<ContentProviderOperation> ops) {
        Uri updateUri = uri.buildUpon().appendQueryParameter("sync_update",
                "true").build();

        for (SyncProto proto : updateProtos) {
            String[] selectionArgs = new String[]{proto.getId()};
            // Records sent as deleted are removed from the local table.
            if (proto.getDeleted()) {
                ops.add(ContentProviderOperation.newDelete(updateUri)
                        .withSelection("remoteId=?", selectionArgs).build());
            } else {
                ContentValues values = new ContentValues();
                values.putNull("dirty");
                // The local version becomes one above the sent one, e.g. a record sent with
                // version 4 is stored with 5.
                values.put("version", proto.getVersion() + 1L);
                ops.add(ContentProviderOperation.newUpdate(updateUri).withValues(values)
                        .withSelection("remoteId=?", selectionArgs).build());
            }
        }
    }

    /**
     * Cleanup sync status for all updates belongs to specified {@code syncUuid}
     */
    public static void buildClearSyncOps(Uri uri, String syncUuid, List<ContentProviderOperation> ops) {
        Uri updateUri = uri.buildUpon().appendQueryParameter("sync_update",
                "true").build();

        ContentValues values = new ContentValues();
        values.putNull("sync");
        // Clears the sync mark from every row tagged with syncUuid, whether or not it is dirty.
        // Rows tagged by other syncs keep theirs.
        ops.add(ContentProviderOperation.newUpdate(updateUri).withValues(values)
                .withSelection("sync=?", new String[]{syncUuid}).build());
    }
}
