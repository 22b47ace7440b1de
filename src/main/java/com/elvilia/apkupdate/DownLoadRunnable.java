/*
 * Downloads the new APK with the system DownloadManager into the app's external Downloads folder,
 * making up to three attempts 2 s apart. It reports through the handler: while the download runs,
 * STATUS_RUNNING messages carry the percent in obj, and one final message carries the last status
 * as what. On success it sends STATUS_SUCCESSFUL and opens the package installer on the downloaded
 * file. Because it blocks on polling and sleeps, it must run off the main thread.
 */
package com.elvilia.apkupdate;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.util.Log;

import java.io.File;

/**
 * Description:下载新版本 apk 的线程，下载完成后打开系统安装界面
 */
public class DownLoadRunnable implements Runnable {
    private String TAG = "DownLoadRunnable";
    private Context mContext;
    private String url;
    /**
     * Receives messages whose what is a DownloadManager status code.
     */
    private Handler handler;

    public DownLoadRunnable(Context ctx, String url, Handler handler) {
        this.mContext = ctx;
        this.url = url;
        Log.e(TAG, "下载地址：" + url);
        this.handler = handler;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        DownloadManager dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        int status = DownloadManager.STATUS_FAILED;
        try {
            for (int tryCount = 0; tryCount < 3; tryCount++) {
                // Removes any file with this name left by an earlier run or attempt before
                // enqueuing the download again.
                new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName).delete();
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, fileName);
                long enqueueID = dm.enqueue(request);
                // Blocks until the download succeeds, fails or pauses.
                status = queryDownloadStatus(enqueueID, dm);
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    Log.e(TAG, "下载新版本成功");
                    // The success message goes out before the installer is started.
                    handler.obtainMessage(DownloadManager.STATUS_SUCCESSFUL).sendToTarget();
                    install(dm.getUriForDownloadedFile(enqueueID));
                    // Returning here skips the final send below, so success is reported once.
                    return;
                }
                Log.e(TAG, "下载新版本失败，重试");
                // Drops the failed entry from DownloadManager before the next attempt.
                dm.remove(enqueueID);
                Thread.sleep(2000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Reached only without success: status is the last attempt's FAILED or PAUSED, or FAILED
        // if the interrupt came before any download finished.
        handler.obtainMessage(status).sendToTarget();
    }

    /**
     * 等待下载结束，下载中发送进度，返回最后的状态
     */
    private int queryDownloadStatus(long enqueueID, DownloadManager dm) throws InterruptedException {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(enqueueID);
        while (true) {
            // A missing row, or a null cursor, counts as failed.
            int status = DownloadManager.STATUS_FAILED;
            Cursor cursor = dm.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_RUNNING) {
                    float totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    float soFarBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    // Percent example: 25,000 of 100,000 bytes gives 25. An unknown total (0 or
                    // less) gives 0.
                    handler.obtainMessage(DownloadManager.STATUS_RUNNING, totalBytes > 0 ? Math.round(soFarBytes / totalBytes * 100) : 0).sendToTarget();
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            // PAUSED also ends the wait, and the caller then handles it as a failed attempt.
            if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED
                    || status == DownloadManager.STATUS_PAUSED) {
                return status;
            }
            // Polling every 200 ms caps progress messages at about five a second.
            Thread.sleep(200);
        }
    }

    /**
     * 打开系统安装界面
     */
    private void install(Uri apkUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // NEW_TASK lets a non-Activity context start the installer; the read grant lets the
        // installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mContext.startActivity(intent);
    }
}
