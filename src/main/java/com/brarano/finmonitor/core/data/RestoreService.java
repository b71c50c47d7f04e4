/*
 * Uploads a local backup file as a multipart POST, then asks the server to restore from the blob
 * key it returns, reporting progress in a notification. As an IntentService, onHandleIntent runs
 * on a worker thread, one intent at a time. On Oreo and later, onStartCommand first puts the
 * service in the foreground. showProgress and showErrorNotification post under id 111, the
 * foreground notification's id, so each status replaces the one before.
 */
package com.brarano.finmonitor.core.data;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.brarano.finmonitor.R;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.json.JSONTokener;

import unnamed.CharsetConstants;
import unnamed.IoUtils;
import unnamed.HttpRequestData;
import unnamed.RestoreRequest;
import unnamed.FetchTransactionsRequest;
import unnamed.SyncAdapterService;
import unnamed.EntityUtils;

public class RestoreService extends IntentService {

    private static final String serviceName = RestoreService.class.getSimpleName();

    /**
     * Set in onCreate, before any intent is handled, and used by every notification call below.
     */
    private NotificationManagerCompat notificationManager;

    public RestoreService() {
        super(serviceName);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = NotificationManagerCompat.from(RestoreService.this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On Oreo and later a service started this way has to call startForeground promptly. A
        // sync notification is therefore shown under id 111 before the intent is queued for
        // onHandleIntent.
        if (EntityUtils.isAtLeastOreo()) {
            Notification notification = SyncAdapterService.buildNotification(
                    this,
                    getString(R.string.sync_data_message),
                    android.R.drawable.stat_notify_sync,
                    "default"
                    )
                    .build();
            startForeground(111, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent it) {

        // The backup is read from a fixed path on external storage. If no file is there, the
        // method ends without any request or notification.
        String currentDBPath = Environment.getExternalStorageDirectory().getPath() + "/ExpManager/backup/ExpManager.backup";

        File file = new File(currentDBPath);

        if (file.exists()) {
            HttpURLConnection connection = null;
            try {

                // -1 shows an indeterminate bar while the request data loads and the connection is
                // prepared.
                showProgress(-1);

                RestoreRequest restoreRequest = new RestoreRequest();
                // Supplies the upload URL; the POST below goes to whatever address this returns.
                HttpRequestData httpRequestData = restoreRequest.loadData();

                FileInputStream fileInputStream = new FileInputStream(file);

                URL url = new URL(httpRequestData.getUrl());
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true); // Allow Outputs
                connection.setDoInput(true); // Allow Inputs
                connection.setUseCaches(false); // Don't use a cashed copy
                connection.setRequestMethod("POST");
                String boundary = "==================================";
                // The same boundary string must appear in this header, in the part header and in
                // boundaryEnd, or the server cannot split the body.
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                // write into the output stream
                DataOutputStream dataOutputStream = null;

                // multipart part header sent before the file data;
                // its Content-length also counts the closing boundary
                long fileLength = file.length();
                String attachmentName = "file";
                String attachmentFileName = "ExpManager.backup";
                String newLine = "\n";
                String twoHyphens = "--";
                String boundaryEnd = newLine + twoHyphens + boundary + twoHyphens;
                // For a 2000-byte file this header states 2000 plus the length of boundaryEnd.
                String contentLength = "Content-length: " + (fileLength + boundaryEnd.length()) + newLine;

                String contentDispositionAndContentType = twoHyphens + boundary + newLine +
                        "Content-Disposition: form-data; name=\"" + attachmentName
                        + "\"; filename=\"" + attachmentFileName + "\"" + newLine
                        + "Content-Type: text/plain" + newLine
                        + contentLength + newLine;


                // The total is part header plus file bytes plus closing boundary. writeBytes
                // writes one byte per char, so String.length() equals the bytes sent. The sum must
                // match exactly what is written, because fixed-length streaming mode expects that
                // count.
                long contentSize = fileLength + boundaryEnd.length() + contentDispositionAndContentType.length();
                connection.setRequestProperty("Content-length", "" + contentSize);

                // Fixed-length mode streams the body instead of buffering it all in memory first,
                // which matters for a large backup.
                connection.setFixedLengthStreamingMode((int) contentSize);

                // make connection
                connection.connect();

                dataOutputStream = new DataOutputStream(connection.getOutputStream());
                dataOutputStream.writeBytes(contentDispositionAndContentType);
                dataOutputStream.flush();

                int bytesRead;

                // Switches the bar from indeterminate to a determinate 0% once the part header has
                // gone out.
                showProgress(0);

                long totalSize = 0;
                // Starting at 0 makes the first chunk always pass the one-second check, so
                // progress shows at once.
                long timePoint = 0;
                byte[] buffer = new byte[1024];

                // read file and write it into form...
                while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                    dataOutputStream.write(buffer, 0, bytesRead);
                    dataOutputStream.flush();

                    totalSize += bytesRead;

                    // update the progress notification at most once per second
                    long currentTime = System.currentTimeMillis();
                    if (timePoint + 1000 < currentTime) {
                        float progress = 0;
                        // Fraction of the file sent so far. For example, 512 KB of 2048 KB gives
                        // 0.25, which showProgress turns into 25 of 100.
                        progress = ((float) totalSize) / ((float) file.length());
                        showProgress(progress);

                        timePoint = currentTime;
                    }

                }

                // send multipart form data necesssary after the file
                // data...
                dataOutputStream.writeBytes(boundaryEnd);
                // With the closing boundary written, the body reaches exactly contentSize bytes.
                dataOutputStream.flush();
                // close streams
                dataOutputStream.close();

                // Reading the response code completes the request and waits for the server's
                // reply.
                int serverResponseCode = connection.getResponseCode();

                if (serverResponseCode == HttpURLConnection.HTTP_OK) {

                    InputStream in = connection.getInputStream();
                    String result = IoUtils.readToString(in, CharsetConstants.UTF8);
                    JSONTokener tokener = new JSONTokener(result);
                    // A 200 reply is expected to be a JSON object with a blobKey field. A
                    // non-object value fails the cast and a missing key throws, both ending in the
                    // catch block.
                    JSONObject json = (JSONObject) tokener.nextValue();
                    String uploadBlobKey = json.getString("blobKey");


                    FetchTransactionsRequest fetchTransactionsRequest = new FetchTransactionsRequest(uploadBlobKey);
                    // The restore itself is a second request keyed by the uploaded blob. The
                    // success notification and the lastRestoreTime preference, in milliseconds,
                    // are set only when it succeeds; otherwise the last progress notification
                    // stays as it was.
                    boolean b = fetchTransactionsRequest.loadData().isSuccessful();

                    if (b) {
                        showProgress(1);
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("lastRestoreTime", System.currentTimeMillis()).apply();
                    }

                } else {
                    // Any status other than 200 gets the generic upload error.
                    showErrorNotification(this, notificationManager, getString(R.string.upload_error));
                }

            } catch (Exception e) {
                // Only Google JSON error responses produce a notification. A message containing
                // "Restore limit exceeded" gets its own text and all others get the generic upload
                // error; other exception types end here without one.
                if (e instanceof GoogleJsonResponseException) {
                    GoogleJsonResponseException jsonResponseException = (GoogleJsonResponseException) e;
                    GoogleJsonError error = jsonResponseException.getDetails();
                    String errorMessage = error.getMessage();
                    String restoreLimitExceeded = "Restore limit exceeded";
                    if (errorMessage.contains(restoreLimitExceeded)) {
                        showErrorNotification(this, notificationManager, getString(R.string.restore_limit_error));
                    } else {
                        showErrorNotification(this, notificationManager, getString(R.string.upload_error));
                    }
                }
            } finally {
                // Runs after success and failure alike. The connection is still null when the
                // failure came before openConnection.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }


    }

    private void showProgress(float f) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "default");
        mBuilder.setContentTitle(RestoreService.this.getString(R.string.app_name));

        String notificationProgressName;
        // Values below 1 draw the upload bar: -1 gives an indeterminate bar and 0.4 gives 40 of
        // 100. A value of 1 or more switches to the done icon and success text with no bar.
        if (f < 1) {
            notificationProgressName = RestoreService.this.getString(R.string.uploading_backup_file);
            mBuilder.setSmallIcon(android.R.drawable.stat_sys_upload);
            // For -1 this yields -100, but indeterminate is true, so the bar does not show that
            // value.
            int progress = (int) (100 * f);
            boolean indeterminate = f == -1;
            mBuilder.setProgress(100, progress, indeterminate);
        } else {
            notificationProgressName = RestoreService.this.getString(R.string.upload_success);
            mBuilder.setSmallIcon(android.R.drawable.stat_sys_upload_done);
        }

        mBuilder.setContentText(notificationProgressName);
        mBuilder.setTicker(notificationProgressName);
        // Uses the same id 111 as the foreground notification, so each update replaces it instead
        // of stacking.
        notificationManager.notify(111, mBuilder.build());
    }

    /**
     * Static and given its manager, so code outside this service can post the same error format.
     * It also uses id 111, so it replaces any progress notification, and BigTextStyle lets long
     * error text wrap.
     */
    public static void showErrorNotification(Context context, NotificationManagerCompat notificationManager, String text) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "default");
        mBuilder.setContentTitle(context.getString(R.string.app_name));
        mBuilder.setSmallIcon(android.R.drawable.stat_notify_error);
        mBuilder.setContentText(text);
        mBuilder.setTicker(text);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle(mBuilder).setBigContentTitle(context.getString(R.string.app_name)).bigText(text));
        notificationManager.notify(111, mBuilder.build());
    }
}
