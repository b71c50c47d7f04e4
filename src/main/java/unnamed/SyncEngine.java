/*
 * Performs a two-way sync of local provider tables with the backend. performSync gathers
 * per-account last-sync anchors from preferences and serializes each table's pending local rows.
 * It sends both in one request, then turns the response into one ContentProviderOperation batch:
 * merges, cleanup deletes, dirty-flag clears and sync-mark clears, applied in that order. It then
 * stores the returned state and settings, rewrites the anchors and recurses while purpose changes
 * or dirty records remain. The remaining static helpers request a framework sync and expose the
 * preference files the engine reads.
 */
package unnamed;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.brarano.finmonitor.FinmonitorApp;
import com.brarano.finmonitor.core.billing.BillingExeption;
import com.brarano.finmonitor.core.scheduler.SchedulerService;
import com.brarano.finmonitor.transport.Transport;
import com.google.android.gms.auth.GoogleAuthException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SyncEngine {

    private static final String TAG = "tk";

    /**
     * Order matters: merges and sync-mark clears walk this array forwards, cleanups and dirty-flag
     * clears walk it backwards. Each URI's last path segment is the table key used in the request
     * and response maps.
     */
    public static final Uri[] SYNC_URIS = new Uri[] {
            ShareTweakColumns.contentUri, CurrencyColumns.CONTENT_URI, AccountColumns.CONTENT_URI,
            CategoryGroupColumns.CONTENT_URI, CategoryColumns.CONTENT_URI, TaskColumns.contentUri,
            OperationContract.baseUri, PurposeContract.baseUri, ReportColumns.contentUri,
            SmsParserColumns.contentUri
    };

    private SyncEngine() {
    }

    /**
     * Returns the server timestamp of the last pass that ran; recursive passes return their own
     * value instead. throughPurpose limits the purpose-triggered resync to one level.
     */
    static long performSync(UserInfo share, boolean throughPurpose, String accountName) throws OperationApplicationException, RemoteException, BillingExeption, GoogleAuthException, IOException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        SharedPreferences p = getSyncTimePreferences();
        // Tags the rows collected in this pass, so appendCleanupOperations clears only the marks
        // set by this sync.
        String syncId = UUID.randomUUID().toString();
        // building map with last sync time
        PropertyMap anchors = new PropertyMap();
        Set<String> anchorKeys = p.getAll().keySet();
        for (String key : anchorKeys) {
            // Keys have the form last_sync_time_<account>; stripping the prefix turns
            // "last_sync_time_a" into anchor a with its stored time.
            anchors.putValue(key.substring("last_sync_time_".length()), p.getLong(key, 0));
        }
        FinmonitorApp app = FinmonitorApp.instance;
        ContentResolver resolver = app.getContentResolver();
        // collect pending changes
        SyncRequest request = new SyncRequest();
        request.setAccountName(accountName);
        GroupedMap<String, ArrayList<Transport.SyncProto>> changeMap = collectPendingChanges(syncId);
        if (!changeMap.isEmpty()) {
            PropertyMap pendingChanges = new PropertyMap();
            for (String key : changeMap.keySet()) {
                ByteArrayOutputStream changeData = new ByteArrayOutputStream();
                ArrayList<Transport.SyncProto> pending = changeMap.get(key);
                for (Transport.SyncProto sync : pending) {
                    // Length-delimited writes let several protos share one byte array per table
                    // and still be read back one by one.
                    sync.writeDelimitedTo(changeData);
                }
                pendingChanges.putValue(key, changeData.toByteArray());
            }
            request.setChanges(pendingChanges);
        }
        // With no stored anchors the request carries no sync times.
        if (!anchors.isEmpty()) {
            request.setSyncTimes(anchors);
        }

        // do actual sync
        FetchByIdRequest task = new FetchByIdRequest(request);
        SyncResponse response = task.loadData();

        // applying changes
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        // Merges and cleanup deletes come first, then dirty-flag clears for the rows just sent,
        // then removal of this sync's marks. All of them go in a single applyBatch call.
        buildOperations(changeMap, response.getAccountChanges(), response.getChanges(), batch, response.getStaleAccounts());
        appendChangeOperations(changeMap, batch);
        appendCleanupOperations(syncId, batch);
        resolver.applyBatch("com.brarano.finmonitor.provider", batch);

        boolean recalcPurpose = false;
        // A task change in the current account's data or in the snapshot reruns scheduler setup.
        if (hasCurrentAccountTask(response.getAccountChanges())) {
            recalcPurpose = true;
        } else if (hasTask(response.getChanges())) {
            recalcPurpose = true;
        }
        if (recalcPurpose) {
            SchedulerService.startSetup(app, true);
        }

        // store share state
        share.setState(response.getState());
        share.setSettings(toSettings(response.getSettings()));
        app.storeObject(share, AccountSyncTask.TAG);

        BroadcastHelper helper = BroadcastHelper.get(app);
        helper.send(new Intent("ACTION_SHARE_CHENGED"));

        // update sync anchors
        long timestamp = response.getTimestamp();
        if (timestamp > 0) {
            SharedPreferences.Editor editor = p.edit();
            // Clearing first drops anchors for accounts the server no longer reports, so only the
            // current and stale accounts keep a time.
            editor.clear();
            editor.putLong(String.format("last_sync_time_%s", share.getAccountName()), timestamp);
            List<String> staleAccounts = response.getStaleAccounts();
            if (staleAccounts != null) {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(app);
                for (String staleAccount : staleAccounts) {
                    // Stale accounts' notifications use the account name's hashCode as their id.
                    notificationManager.cancel(staleAccount.hashCode());
                    editor.putLong(String.format("last_sync_time_%s", staleAccount), timestamp);
                }
            }
            editor.apply();
        }
        // checking for pending changes and resyncs as needed
        if (!throughPurpose) {
            if (hasPurpose(response.getChanges())) {
                return performSync(share, true, accountName);
            }
        }
        // Dirty records left after the batch, such as rows edited during the request, start
        // another full pass.
        if (hasDirtyRecords(resolver)) {
            return performSync(share, false, accountName);
        }
        return timestamp;
    }

    private static boolean hasDirtyRecords(ContentResolver resolver) {
        boolean result = false;
        Bundle args = new Bundle();
        args.putParcelable("contractUri", OperationContract.baseUri);
        // Any non-null Bundle counts as dirty; its contents are never read.
        Bundle bundle = resolver.call(OperationContract.baseUri, "hasDirtyRecords", null, args);
        if (null != bundle) {
            result = true;
        }
        return result;
    }

    private static boolean hasCurrentAccountTask(PropertyMap changes) {
        boolean result = false;
        if (changes != null) {
            // Task changes for the current account sit under the "currentAccount" entry, not at
            // the top level.
            AccountMap currentAccount = (AccountMap) changes.get("currentAccount");
            if (currentAccount != null) {
                if (currentAccount.containsKey("task")) {
                    result = true;
                }
            }
        }
        return result;
    }

    private static boolean hasTask(PropertyMap changes) {
        boolean result = false;
        if (changes != null) {
            if (changes.containsKey("task")) {
                result = true;
            }
        }
        return result;
    }


    private static boolean hasPurpose(PropertyMap changes) {
        boolean result = false;
        if (changes != null) {
            // Null and empty strings both count as no purpose.
            result = !TextUtils.isEmpty((String) changes.get("purpose"));
        }
        return result;
    }

    private static SyncSettings toSettings(PropertyMap propertyMap) {
        SyncSettings settings = null;
        // A null map yields null settings, and that null is what performSync stores on the share.
        if (propertyMap != null) {
            settings = new SyncSettings();
            Set<Map.Entry<String, Object>> set = propertyMap.entrySet();
            for (Map.Entry<String, Object> e : set) {
                settings.putValue(e.getKey(), e.getValue());
            }
        }
        return settings;
    }

    private static GroupedMap<String, ArrayList<Transport.SyncProto>> collectPendingChanges(String syncId) {
        GroupedMap<String, ArrayList<Transport.SyncProto>> result = new GroupedMap<>();
        for (Uri uri : SYNC_URIS) {
            ArrayList<Transport.SyncProto> ops = SyncHelper.queryPendingSync(uri, syncId);
            // Tables with no pending rows are left out, so an empty map means nothing was sent.
            if (!ops.isEmpty()) {
                result.put(uri.getLastPathSegment(), ops);
            }
        }
        return result;
    }

    private static void buildOperations(GroupedMap<String, ArrayList<Transport.SyncProto>> localChanges, PropertyMap accountMap, PropertyMap snapshotAccounts, List<ContentProviderOperation> result, List<String> staleAccounts) {
        GroupedMap<Uri, ArrayList<ContentProviderOperation>> cleanups = new GroupedMap<>();
        for (Uri uri : SYNC_URIS) {
            String name = uri.getLastPathSegment();
            // Each URI gets its own cleanup list, which the merge helpers fill alongside the main
            // result.
            cleanups.put(uri, new ArrayList<ContentProviderOperation>());
            if (accountMap != null) {
                // Merges run once per owner in the account map, with the owner name passed along.
                for (String owner : accountMap.keySet()) {
                    AccountMap accountData = (AccountMap) accountMap.get(owner);
                    String payload = (String) accountData.get(name);
                    SyncHelper.buildMergeOperations(uri, payload, result, cleanups.get(uri), owner, false);
                }
            }
            if (snapshotAccounts != null) {
                String snapshot = (String) snapshotAccounts.get(name);
                // Snapshot rows are matched against this table's locally pending protos, or an
                // empty list when none were sent.
                SyncHelper.buildRemoteUpdateOps(uri, snapshot, localChanges.getOrDefault(name, new ArrayList<Transport.SyncProto>()), result, cleanups.get(uri));
            }
        }
        ArrayList<String> excluded = new ArrayList<>();
        excluded.add("currentAccount");
        if (staleAccounts != null) {
            excluded.addAll(staleAccounts);
        }
        // With stale accounts ["b"], the excluded list is currentAccount and b, so the deletes
        // spare rows owned by them.
        String ownerFilter = "owner NOT IN (" + EntityUtils.joinEscapedValues(excluded) + ")";
        // Walks the array backwards, so each table's cleanups and delete run after those of tables
        // listed later in SYNC_URIS.
        for (int i = SYNC_URIS.length - 1; i >= 0; i--) {
            Uri uri = SYNC_URIS[i];
            ArrayList<ContentProviderOperation> ops = cleanups.get(uri);
            result.addAll(ops);
            // Each table gets one delete on its URI, flagged with sync_update=true, limited by the
            // owner filter.
            result.add(ContentProviderOperation.newDelete(uri.buildUpon().appendQueryParameter("sync_update", "true").build()).withSelection(ownerFilter, null).build());
        }

    }

    private static void appendChangeOperations(GroupedMap<String, ArrayList<Transport.SyncProto>> changeMap, List<ContentProviderOperation> ops) {
        for (int i = SYNC_URIS.length - 1; i >= 0; i--) {
            Uri uri = SYNC_URIS[i];
            String name = uri.getLastPathSegment();
            ArrayList<Transport.SyncProto> entries = changeMap.get(name);
            // Only tables that had pending changes sent get dirty flags cleared.
            if (entries != null) {
                SyncHelper.buildClearDirtyOps(uri, entries, ops);
            }
        }
    }

    private static void appendCleanupOperations(String syncId, List<ContentProviderOperation> batch) {
        for (Uri uri : SYNC_URIS) {
            SyncHelper.buildClearSyncOps(uri, syncId, batch);
        }
    }

    public static void requestSync() {
        // Does nothing when no user is logged in.
        if (FinmonitorApp.instance.isLoggedIn()) {
            Account account = new Account(FinmonitorApp.instance.getAccountName(), "com.google");
            ContentResolver.requestSync(account, "com.brarano.finmonitor.provider", new Bundle());
        }
    }

    public static SharedPreferences getAccountPreferences() {
        return FinmonitorApp.instance.getSharedPreferences("com.brarano.finmonitor.account", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getSyncTimePreferences() {
        return FinmonitorApp.instance.getSharedPreferences("com.brarano.finmonitor.sync_time", Context.MODE_PRIVATE);
    }

    /**
     * Every stored anchor except the current account's is reported as stale. This relies on each
     * key in the sync-time file carrying the last_sync_time_ prefix, as performSync writes.
     */
    public static ArrayList<String> getStaleAccountNames() {
        ArrayList<String> staleAccounts = new ArrayList<>();
        String currentAccount = FinmonitorApp.instance.getAccountName();
        SharedPreferences p = getSyncTimePreferences();
        Set<String> keys = p.getAll().keySet();
        for (String key : keys) {
            String strippedKey = key.substring("last_sync_time_".length());
            if (!currentAccount.equals(strippedKey)) {
                staleAccounts.add(strippedKey);
            }
        }
        return staleAccounts;
    }


}
