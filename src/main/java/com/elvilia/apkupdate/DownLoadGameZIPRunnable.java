/*
 * Downloads one game zip through the system DownloadManager on a background thread, then unpacks
 * it and records its version. run() calls startDownload(), which builds the request with
 * CreateRequest(), enqueues it and blocks in queryDownloadProgress(). That method polls the
 * download's status row and forwards pending, percent, success and failure events to the handler,
 * using DownloadManager status codes as the message what values. On success upZipFile() extracts
 * the file named by filePath into ApkUpdateManager.BASE_PATH and reports OK or ERROR. On a paused
 * or failed download the entry is removed and a Timer restarts startDownload() two seconds later
 * on the timer's thread, sharing filePath and tryCount with the first attempt.
 */
package com.elvilia.apkupdate;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Description:下载游戏zip格式文件的线程
 */

public class DownLoadGameZIPRunnable implements Runnable {
    private String TAG = "DownLoadGameZIPRunnable";
    /**
     * 下载地址
     */
    private String url;
    /**
     * 下载的游戏名称
     */
    private String gameName;
    /**
     * 下载后回调的界面上下文
     */
    private Context mContext;
    /**
     * 上下文的handler，用来更新UI
     */
    private Handler handler;
    /**
     * 版本号
     */
    private int zipVersion = -1;
    /**
     * 拷贝的结果目标地址
     */
    private String filePath = "";
    /**
     * 如果下载失败，会自动重试，统计次数
     */
    private int tryCount = 0;

    /**
     * Only stores its arguments; nothing is downloaded until run() is invoked. handler may be
     * null, in which case every status message below is skipped.
     */
    public DownLoadGameZIPRunnable(Context ctx, String url, String gameName, int zipVersion, Handler handler) {
        this.zipVersion = zipVersion;
        this.mContext = ctx;
        this.gameName = gameName;
        this.url = url;
        Log.e(TAG, "下载地址：" + url);
        this.handler = handler;
    }

    /**
     * Create a new download request.
     */
    private DownloadManager.Request CreateRequest(String url) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        // With the system notification hidden, progress is visible only through the handler
        // messages sent while polling.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        // Keeps the leading slash: for a URL ending in /pack.zip, fileName is "/pack.zip" and path
        // becomes the app's external files dir plus "/Download/pack.zip".
        String fileName = url.substring(url.lastIndexOf("/"));
        String path = mContext.getExternalFilesDir("") + "/Download" + fileName;
        // filePath is shared state: upZipFile() and the success message read it, and each retry
        // overwrites it with the same value.
        filePath = path;
        Log.e(TAG, "path===" + path);
        File file = new File(path);
        // Removes any file left at this path by an earlier attempt before the new download is
        // written there.
        if (file.exists()) {
            file.delete();
        }
        //设置destinationinExternalFilesDir时必须加文件名称
        request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, fileName.replace("/", ""));
        return request;
    }

    /**
     * 获取下载进度的方法
     */
    private void queryDownloadProgress(long enqueueID, DownloadManager dm) {
        final DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(enqueueID);
        boolean isRun = true;
        int percent;
        // Loops until a terminal status is handled or a query throws; each pass opens a fresh
        // cursor, and an empty cursor or an unhandled status simply repeats the poll.
        while (isRun) {
            try {
                Cursor cursor = dm.query(query);
                if (cursor != null && cursor.moveToFirst()) {
                    switch (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                        case DownloadManager.STATUS_PENDING:
                            Log.e(TAG, "下载新版本准备下载");
                            if (handler != null) {
                                handler.obtainMessage(DownloadManager.STATUS_PENDING).sendToTarget();
                            }

                            break;
                        case DownloadManager.STATUS_RUNNING:
                            float totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            float soFarBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            // Both sizes are floats, so the division is fractional: 512 of 2048
                            // bytes gives 0.25 * 100 = 25; a total of zero or below yields 0.
                            percent = totalBytes > 0 ? Math.round(soFarBytes/totalBytes * 100) : 0;
                            Log.e(TAG, "进度1：" + percent);
                            if (handler != null) {
                                // The percent is boxed into msg.obj, so the receiving handler must
                                // read it as an Integer.
                                handler.obtainMessage(DownloadManager.STATUS_RUNNING, percent).sendToTarget();
                            }
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            Log.e(TAG, "下载新版本成功");
                            if (handler != null) {
                                handler.obtainMessage(DownloadManager.STATUS_SUCCESSFUL, filePath).sendToTarget();
                            }
                            // Unzipping runs here, on the polling thread, after the success
                            // message carrying filePath has been posted.
                            upZipFile();
                            isRun = false;
                            break;
                        case DownloadManager.STATUS_PAUSED:
                            Log.e(TAG, "下载新版本下载停止");
                            //重新开始下载
                            dm.remove(enqueueID);
                            // tryCount starts at 0 and is only incremented inside the timer task,
                            // so up to 11 retries are scheduled (counts 0 through 10) before the
                            // handler gets STATUS_PAUSED.
                            if (tryCount <= 10) {
                                final Timer timer = new Timer();
                                TimerTask task = new TimerTask() {
                                    public void run() {
                                        timer.cancel();
                                        tryCount++;
                                        // The retry runs startDownload() on the Timer's thread, so
                                        // polling for the new download continues there while this
                                        // loop ends.
                                        startDownload();
                                    }
                                };
                                timer.schedule(task, 2000);
                                // The network toast goes out when tryCount is even, i.e. on the
                                // first retry and every other one after it (counts 0, 2, 4 ...).
                                if (tryCount % 2 == 0) {
                                    if (handler != null) {
                                        Message msg = Message.obtain();
                                        msg.obj = "请确保网络正常";
                                        msg.what = ApkUpdateManager.SHOWTOAST;
                                        handler.sendMessage(msg);
                                    }
                                }
                            } else {
                                if (handler != null) {
                                    handler.obtainMessage(DownloadManager.STATUS_PAUSED).sendToTarget();
                                }
                            }
                            isRun = false;
                            break;
                        case DownloadManager.STATUS_FAILED:
                            Log.e(TAG, "下载新版本下载失败");
                            dm.remove(enqueueID);
                            // Same retry path as the paused case; once the limit is passed the
                            // handler receives STATUS_FAILED instead.
                            if (tryCount <= 10) {
                                Log.e(TAG, "重试");
                                final Timer timer = new Timer();
                                TimerTask task = new TimerTask() {
                                    public void run() {
                                        timer.cancel();
                                        tryCount++;
                                        startDownload();
                                    }
                                };
                                timer.schedule(task, 2000);
                                if (tryCount % 2 == 0) {
                                    if (handler != null) {
                                        Message msg = Message.obtain();
                                        msg.obj = "请确保网络正常";
                                        msg.what = ApkUpdateManager.SHOWTOAST;
                                        handler.sendMessage(msg);
                                    }
                                }
                            } else {
                                if (handler != null) {
                                    handler.obtainMessage(DownloadManager.STATUS_FAILED).sendToTarget();
                                }
                            }
                            isRun = false;
                            break;
                    }
                }
                // Closed on every pass, because each iteration queries a new cursor.
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception while querying ends polling without notifying the handler.
                break;
            }
        }
    }

    /**
     * start a download task.
     */
    private long startDownload() {
        DownloadManager dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = CreateRequest(url);
        long enqueueID = dm.enqueue(request);
        queryDownloadProgress(enqueueID, dm);
        return enqueueID;
    }

    private void upZipFile() {
        File file = new File(filePath);
        if (file.exists()) {
            try {
                // The version file is written only if extraction finishes without throwing, so a
                // failed unzip skips writing it and sends ERROR.
                ZipUtil.UnZipFolder(filePath, ApkUpdateManager.BASE_PATH);
                ApkUpdateManager.getInstance(mContext).writeVersionFile(gameName + "VersionFile", zipVersion);
            } catch (Exception e) {
                e.printStackTrace();
                if (handler != null) {
                    handler.obtainMessage(ERROR).sendToTarget();
                }
                return;
            }
            if (handler != null) {
                handler.obtainMessage(OK).sendToTarget();
            }
            LogUtil.log("创建新版本成功");
        } else {
            if (handler != null) {
                handler.obtainMessage(ERROR).sendToTarget();
            }
            Log.e(TAG, filePath + "不存在");
        }
    }

    /**
     * Message codes reuse ApkUpdateManager's constants, so its handler can tell unzip success from
     * a missing or unreadable zip.
     */
    private static final int OK = ApkUpdateManager.UNZIP_SUCCESS;
    private static final int ERROR = ApkUpdateManager.ZIP_NOT_EXITS;

    @Override
    public void run() {
        // Lowers this worker's priority so the blocking poll and unzip compete less with the UI
        // thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        startDownload();
    }
}
