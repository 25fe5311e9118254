/*
 * Runs as an IntentService, so intents queue up and each download runs in turn on the service's
 * worker thread. onHandleIntent sets up the notification and the target file, download streams the
 * body while reporting progress, and the outcome goes to the caller's ResultReceiver before the
 * install screen is opened. The cancelled flag is shared: onDestroy sets it on the main thread,
 * and the worker checks it between reads.
 */
package vn.tordarix.vgame.utils;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.logcat.CLog;

/**
 * Downloads the file at "download_url" into the app's download folder, one request after
 * another, with a progress notification. It reports to the "receiver" extra: RESULT_PROGRESS with
 * the percentage, RESULT_FINISHED (with KEY_CANCEL true when stopService stopped it) and
 * RESULT_FAILED, each with the "content_id". A finished download offers the install.
 */
public class MyDownloadService extends IntentService {
    private static final String TAG = MyDownloadService.class.getSimpleName();
    public static final int RESULT_PROGRESS = 2;
    public static final int RESULT_FINISHED = 3;
    public static final int RESULT_FAILED = 4;
    public static final String KEY_CONTENT_ID = "content_id";
    public static final String KEY_PROGRESS = "progress";
    public static final String KEY_CANCEL = "cancel";
    private static final String CHANNEL_ID = "downloads";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Written by onDestroy on the main thread and read by the worker's copy loop. Being volatile
     * makes the write visible, so the loop stops at its next check.
     */
    private volatile boolean cancelled;

    public MyDownloadService() {
        super(TAG);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String link = intent.getStringExtra("download_url");
        // Defaults to 0 when the extra is missing, and reports then carry content id 0.
        int contentId = intent.getIntExtra(KEY_CONTENT_ID, 0);
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        String title = intent.getStringExtra("content_title");
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = notificationBuilder(notificationManager)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title != null ? title : getString(R.string.app_name))
                .setProgress(100, 0, false);
        // Shown at 0% before the connection opens, so the user sees the download start at once.
        notificationManager.notify(NOTIFICATION_ID, builder.build());

        // The name comes from the link's hash, so the same link always maps to the same file and a
        // repeat download overwrites it. String.valueOf keeps a missing link from throwing here;
        // the null link then fails inside download and is reported as RESULT_FAILED.
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), Math.abs(String.valueOf(link).hashCode()) + ".apk");
        Bundle result = new Bundle();
        // The same Bundle carries the content id for both the failure report and the finish
        // report.
        result.putInt(KEY_CONTENT_ID, contentId);
        try {
            download(link, file, contentId, receiver, notificationManager, builder);
        } catch (IOException e) {
            CLog.e(TAG, "download " + link + ": " + e);
            // Removes the partial file and the progress notification before reporting the failure.
            file.delete();
            notificationManager.cancel(NOTIFICATION_ID);
            send(receiver, RESULT_FAILED, result);
            return;
        }
        // Checked after download returns, because a stop during the copy ends the loop without an
        // exception. The partial file is then deleted and reported as finished with KEY_CANCEL set
        // to true.
        result.putBoolean(KEY_CANCEL, cancelled);
        if (cancelled) {
            file.delete();
            notificationManager.cancel(NOTIFICATION_ID);
            send(receiver, RESULT_FINISHED, result);
            return;
        }
        notificationManager.notify(NOTIFICATION_ID, builder.setContentText("Download complete").setProgress(0, 0, false)
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        // Reported before the installer is started, so listeners see the download as finished even
        // if opening the install screen fails.
        send(receiver, RESULT_FINISHED, result);

        // The authority must match a FileProvider declared with the package name plus
        // ".fileprovider". The read grant lets the installer open the content URI.
        Uri apk = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(apk, "application/vnd.android.package-archive");
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(install);
    }

    /**
     * Copies the answer into file, reporting each new percentage; stops early when cancelled.
     */
    private void download(String link, File file, int contentId, ResultReceiver receiver,
                          NotificationManager notificationManager, Notification.Builder builder) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        try {
            // Any status other than 200, such as 206 or 404, fails the download.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // This is -1 when the server sends no length; then no progress is reported, only the
            // final result.
            long length = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                int read, percent = -1;
                // cancelled is checked before each read, so a stop takes effect once the current
                // buffer has been written.
                while (!cancelled && (read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    total += read;
                    // Reports only when the whole percentage changes; the long arithmetic avoids
                    // overflow on large files. A 1,000,000-byte file read 8,192 bytes at a time
                    // takes 123 reads but gives only about 100 reports. The first report is 0,
                    // because percent starts at -1.
                    if (length > 0 && total * 100 / length != percent) {
                        percent = (int) (total * 100 / length);
                        Bundle progress = new Bundle();
                        progress.putInt(KEY_CONTENT_ID, contentId);
                        progress.putInt(KEY_PROGRESS, percent);
                        send(receiver, RESULT_PROGRESS, progress);
                        notificationManager.notify(NOTIFICATION_ID, builder.setProgress(100, percent, false).build());
                    }
                }
            } finally {
                // Closed in finally, so the file and the stream are released on failure and on
                // cancel alike, while a read error still propagates to onHandleIntent.
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private Notification.Builder notificationBuilder(NotificationManager notificationManager) {
        // From Android O a notification needs a channel. Creating a channel that already exists
        // does nothing, so this runs safely for every download.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            return new Notification.Builder(this, CHANNEL_ID);
        }
        return new Notification.Builder(this);
    }

    /**
     * The receiver extra is optional; without it the download runs with no reports.
     */
    private static void send(ResultReceiver receiver, int code, Bundle data) {
        if (receiver != null) {
            receiver.send(code, data);
        }
    }
}
