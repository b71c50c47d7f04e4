package com.brarano.finmonitor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.brarano.finmonitor.core.data.RestoreService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Restore of an old ExpManager backup from Settings: upload, the server's import, and the gates before it. */
@RunWith(RobolectricTestRunner.class)
public class RestoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = AppLauncher.startServer();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() {
        AppLauncher.stopServer(server);
    }

    @Test
    public void paidUserRestoresABackupAndItsOperationsComeDownWithTheNextSync() throws Exception {
        Activity main = new CloudTest().logIn();
        writeBackup();
        assertEquals(app.getString(R.string.upload_success), restore(main));
        AppLauncher.runSync(CloudTest.ACCOUNT);

        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.brarano.finmonitor.provider/operation"),
                null, null, null, "date")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("Lunch", c.getString(c.getColumnIndex("comment")));
            assertEquals(12.5, c.getDouble(c.getColumnIndex("sum")), 1e-9);
            c.moveToNext();
            assertEquals("March pay", c.getString(c.getColumnIndex("comment")));
        }
    }

    @Test
    public void restoreIsPremiumFindsTheFileWaitsTwoMinutesAndTheServerLimitsImports() throws Exception {
        PremiumTest.installBillingService();
        Activity free = AppLauncher.openFromDrawer(R.string.settings);
        SettingsTest.await(() -> !SettingsTest.find(free, R.string.pref_restore).isEnabled());
        SettingsTest.click(free, R.string.pref_restore);
        assertNull(ShadowDialog.getLatestDialog());

        // no backup file: the dialog says so and offers no restore
        Activity main = new CloudTest().logIn();
        SettingsTest.click(main, R.string.pref_restore);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView result = dialog.findViewById(R.id.tv_result_message);
        SettingsTest.await(() -> result.getText().length() > 0);
        assertEquals(app.getString(R.string.backup_not_founded), result.getText().toString());
        assertFalse(dialog.findViewById(R.id.btn_restore).isEnabled());
        dialog.findViewById(R.id.btn_cancel).performClick();

        // a second restore within two minutes is refused here; after that, the server refuses a second import that day
        writeBackup();
        restore(main);
        SettingsTest.click(main, R.string.pref_restore);
        assertTrue(AppLauncher.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(app.getString(R.string.restore_timeout_message)));
        SettingsTest.prefs().edit().putLong("lastRestoreTime", System.currentTimeMillis() - 121000).apply();
        assertEquals(app.getString(R.string.restore_limit_error), restore(main));
    }

    private void writeBackup() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "ExpManager/backup/ExpManager.backup");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("2026-03-01;Cash;USD;Food;-12.5;Lunch\n"
                + "2026-03-02;Cash;USD;Salary;1000;March pay\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Taps Restore in Settings and in its dialog once the file is found, runs the started service; its notice. */
    private String restore(Activity main) throws Exception {
        SettingsTest.click(main, R.string.pref_restore);
        Dialog dialog = ShadowDialog.getLatestDialog();
        SettingsTest.await(() -> dialog.findViewById(R.id.btn_restore).isEnabled());
        dialog.findViewById(R.id.btn_restore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!RestoreService.class.getName().equals(started.getComponent().getClassName()));
        Robolectric.buildIntentService(RestoreService.class, started).create().handleIntent();
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(111);
        return notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
