/*
 * Checks a remote JSON config for the installed app version, then either offers an APK download,
 * updates a resource zip, or goes straight to handing an index URL to the caller. Control starts
 * in checkUpdate, which runs initBasePath and then reallyCheck. reallyCheck fetches the config on
 * a worker thread, stores its fields and the resource map, and then posts a dialog request to
 * updateHandler or moves on to checkGameHallVersion. Download workers report progress and results
 * back through updateHandler, which drives the dialog and the pending UpdateResListener.
 * checkUpDateHandler refetches the config in the background whenever the resource map is empty or
 * a fetch has to be retried.
 */
package com.elvilia.apkupdate;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared through a single lazily created instance; mContext and BASE_PATH are static, so every
 * caller sees the same context and storage directory.
 */
public class ApkUpdateManager {

    /**
     * Used as a msg.what value on updateHandler to report a failed resource update, which ends the
     * pending listener with state 0.
     */
    public static final int ZIP_NOT_EXITS = 684234;//zip 包不存在
    /**
     * Used as a msg.what value on updateHandler to report a finished resource update, which ends
     * the pending listener with state 1.
     */
    public static final int UNZIP_SUCCESS = 68434;//zip 包解压成功
    /**
     * Private message code whose obj carries the APK URL to offer in the download dialog.
     */
    private static final int SHOW_UPDATE_DIALOG = 6845434;

    /**
     * String.replace substitutes every occurrence of "version", "packagename" and "buildType" in
     * this template, so those words must appear only as placeholders. For example, package com.foo
     * at versionCode 12 in a release build gives the path segments com_foo/12/release_config.json.
     */
    private final String VERSION_CONFIG_URL = System.getProperty("apkupdate.configUrl", "https://updates.example/apk/packagename/version/buildType_config.json");//版本配置文件路径，可用系统属性 apkupdate.configUrl 指定
    private final String localIndexUrl = "file:///android_asset/web/index.html";//本地入口文件路径
    /**
     * Index URL passed to showNextActivity; reallyCheck sets it to the asset index or to a
     * downloaded index.
     */
    private String tmpIndexUrl ="file:///android_asset/web/index.html";//正式使用的入口配置


    //后台配置常见字段
    private boolean useLocal = true;//是否使用本地资源
    /**
     * Compared with the installed versionCode; a missing key gives 0, which never triggers an APK
     * offer.
     */
    private int remoteVersionCode;//后端配置的版本号
    private String remoteApkUrl;//远程apk包链接，首先判断版本号，大于使用这个链接，
    /**
     * Filled from the config keys zipVersion and zipUrl; the defaults are 0 and the empty string.
     */
    public int remoteZipVersion;//zip版本号
    public String remoteZipUrl ="";  //zip资源下载链接
    private String updateMessage ="";
    private String noticeImg ="";
    /**
     * Raw resList array from the config; each object in it becomes an entry in gameResInfoMap.
     */
    private JSONArray resList;
    /**
     * True only when the config's force value is exactly 1; it hides the dialog's No button.
     */
    private boolean forceUpdate=false;
    private boolean nativeApk =false;
    /**
     * Set to true after a 200 or 304 response and back to false on any failed fetch in
     * reallyCheck.
     */
    private boolean checkVersionSuccess =false;
    private String apkUrl;//当前需要更新的apkurl

    private static String TAG = "ApkUpdateManager" ;
    /**
     * Points to filesDir/<versionCode> after initBasePath, so each installed app version keeps its
     * own version files.
     */
    public static String BASE_PATH ="";
    private static ApkUpdateManager manager;
    /**
     * Replaced on every getInstance call and again in checkUpdate, so the most recent caller's
     * context wins.
     */
    private static Context mContext;
    /**
     * Becomes true after the first successful config fetch; updateGame will not start a zip
     * download until this is set.
     */
    public static boolean initEnd ;
    private Drawable iconDrawable = null;
    public PackageManager packageManager;
    /**
     * Keyed by resource name; a later entry with the same name replaces the earlier one. Refetches
     * add or overwrite entries and never remove them.
     */
    public HashMap<String, GameResInfo> gameResInfoMap = new HashMap<>();
    public int currentVersionCode=0;//当前apk版本号

    /**
     * Refetches the config without any UI whenever it receives a message of any kind. The
     * no-argument Handler constructor binds it to the looper of the thread that constructs the
     * manager.
     */
    private Handler checkUpDateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The network request runs on a new thread because Android rejects network calls on
            // the main thread.
            new Thread(){
              @Override
              public void run() {

                  try {
                      PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
                      iconDrawable = packageManager.getApplicationIcon(packageInfo.packageName);
                      Log.e(TAG, "current versionCode:" + packageInfo.versionCode);
                      currentVersionCode = packageInfo.versionCode;
                      // Builds the same URL as reallyCheck, and the current time is appended as a
                      // query parameter so that caches do not return a stale config.
                      String configUrl = VERSION_CONFIG_URL.replace("version", "" + packageInfo.versionCode)
                              .replace("packagename", packageInfo.packageName.replace(".", "_"))
                              .replace("buildType", isDebug ? "debug" : "release");
                      if (isDebug) {
                          Log.e("app configurl", configUrl);
                      }
                      /***
                       * 获取服务端app配置版本号
                       */
                      URL url = new URL(configUrl+"?t="+System.currentTimeMillis());
                      HttpURLConnection httpUrlConn = (HttpURLConnection) url.openConnection();
                      httpUrlConn.setConnectTimeout(5000);
                      httpUrlConn.setRequestMethod("GET");
                      httpUrlConn.connect();
                      // A 304 is handled like a 200, and the body is read and parsed.
                      if (httpUrlConn.getResponseCode() == 200 ||
                              httpUrlConn.getResponseCode() == 304) {
                          initEnd=true;
                          checkVersionSuccess=true;
                          InputStream inputStream = httpUrlConn.getInputStream();
                          BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                          StringBuffer stringBuffer = new StringBuffer();
                          String line;
                          while ((line = bufferedReader.readLine()) != null) {
                              stringBuffer.append(line);
                          }
                          inputStream.close();
                          bufferedReader.close();
                          httpUrlConn.disconnect();
                          Log.e(TAG, stringBuffer.toString());
                          JSONObject jsonObject = new JSONObject(stringBuffer.toString());
                          // Missing keys fall back to the defaults given here, so a partial config
                          // still leaves every field with a value.
                          useLocal = jsonObject.optBoolean("useLocal", true);
                          remoteVersionCode = jsonObject.optInt("versionCode", 0);
                          remoteApkUrl = jsonObject.optString("apkUrl", "");
                          remoteZipVersion = jsonObject.optInt("zipVersion", 0);
                          remoteZipUrl = jsonObject.optString("zipUrl", "");
                          // The force and nativeApk flags are read as integers, and only the exact
                          // value 1 turns them on.
                          forceUpdate = jsonObject.optInt("force", 0) == 1;
                          nativeApk = jsonObject.optInt("nativeApk", 0) == 1;
                          updateMessage = jsonObject.optString("updateMessage", "");
                          resList = jsonObject.optJSONArray("resList");//资源更新数组
                          noticeImg = jsonObject.optString("notice");
                          // Array items that are not objects are skipped. Because optString
                          // returns an empty string when "name" is missing, nameless entries all
                          // share the empty key.
                          if (resList!=null){
                              for (int i=0;i<resList.length();i++){
                                  JSONObject object = resList.optJSONObject(i);
                                  if (object!=null){
                                      gameResInfoMap.put(object.optString("name"), new GameResInfo(object.optString("name"), object.optInt("version"), object.optString("url")));
                                      Log.e(TAG, object.optString("name"));
                                  }
                              }
                          }
                          // On success, pending retry messages are dropped so the retry loop
                          // stops.
                          checkUpDateHandler.removeCallbacksAndMessages(null);
                      }else {
                          // A 404 stops the retries; any other status schedules another fetch in 5
                          // seconds, and that fetch repeats until it succeeds or gets a 404.
                          if (httpUrlConn.getResponseCode()!=404){
                              checkUpDateHandler.sendEmptyMessageDelayed(10,5000);
                          }
                          httpUrlConn.disconnect();
                      }
                  }catch (Exception e){
                      // Exceptions are only logged here, and no retry is scheduled from this path.
                      Log.e(TAG, "" + e.getMessage());
                  }
              }
          }.start();
        }
    };
    
    /**
     * Picks the "debug" or "release" path segment of the config URL and enables extra logging;
     * checkUpdate sets it before any fetch.
     */
    private boolean isDebug = false;

    //更新dialog
    private DownloadDialog downloadDialog;

    /**
     * Handles status codes posted by the download workers plus its own codes; because the Handler
     * is bound to a looper, dialog and toast calls here run on that looper's thread.
     */
    private Handler updateHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case DownloadManager.STATUS_RUNNING://正在下载
                    // For this status the obj must be an Integer progress value.
                    int progress = (int) msg.obj;
                    if (downloadDialog!=null){
                        downloadDialog.setProgress(progress);
                    }
                    if (updateResListener!=null){
                        updateResListener.updateProgress(progress);
                    }
                    break;
                // Success only changes the dialog text; the dialog stays open until an unzip
                // result or a failure arrives.
                case DownloadManager.STATUS_SUCCESSFUL://下完了
                    if (downloadDialog!=null){
                        downloadDialog.setProgressText("安装中...");
                    }
                    break;
                // The listener is cleared after it fires, so a second result message cannot call
                // it again. The dialog is dismissed only while a listener is still pending.
                case UNZIP_SUCCESS://成功走这里
                    if (updateResListener!=null){
                        updateResListener.updateEnd(1);
                        updateResListener=null;
                        if (downloadDialog!=null){
                            downloadDialog.dismiss();
                        }
                    }
                    break;
                case ZIP_NOT_EXITS://失败走这里
                    if (updateResListener!=null){
                        updateResListener.updateEnd(0);
                        updateResListener=null;
                        if (downloadDialog!=null){
                            downloadDialog.dismiss();
                        }
                    }
                    break;
                // A paused download is treated like a failed one. Without a pending resource
                // listener, the failure must come from the APK download, so the flow continues to
                // showNext.
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_FAILED:
                    Toast.makeText(mContext, "请在连接网络下更新游戏", Toast.LENGTH_LONG).show();
                    if (downloadDialog!=null){
                        downloadDialog.dismiss();
                    }
                    if (updateResListener != null) {
                        updateResListener.updateEnd(0);
                        updateResListener = null;
                    } else {
                        showNext();
                    }
                    break;
                // apkUrl must be stored before showUpdateDialog runs, because the dialog's onYes
                // reads it to start the download.
                case SHOW_UPDATE_DIALOG:
                    Log.e(TAG, "show update dialog");
                    apkUrl = (String) msg.obj;
                    showUpdateDialog();
                    break;
                case SHOWTOAST:
                    String content = (String) msg.obj;
                    Toast.makeText(mContext, content,Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /**
     * The message obj is the string shown in a short toast.
     */
    public static final int SHOWTOAST = 654132;
    /**
     * 更新dialog点击回调
     */
    public DownloadDialog.ClickCallback clickCallback = new DownloadDialog.ClickCallback() {
        @Override
        public void onYes() {
            // The download runs on a worker that reports through updateHandler. The dialog stays
            // open so that it can display progress.
            new Thread(new DownLoadRunnable(mContext,apkUrl,updateHandler)).start();
            Toast.makeText(mContext, "正在下载...", Toast.LENGTH_LONG).show();
        }
        @Override
        public void onNo() {
            // Declining the APK update goes straight to showNext, which skips the resource check
            // in checkGameHallVersion.
            downloadDialog.dismiss();
            showNext();
        }
    };
    private ApkUpdateListener apkUpdateListener;
    /**
     * Only one resource update can be pending at a time; each updateGame call replaces this field.
     */
    private UpdateResListener updateResListener;

    private UpdateDialog updateDialog;


    /**
     * Private so that instances come only from getInstance.
     */
    private ApkUpdateManager(){


    }

    /**
     * mContext is replaced on every call, but initBasePath runs only when the instance is first
     * created.
     */
    public static ApkUpdateManager getInstance(Context context){
        mContext = context;
        if (manager==null){
            manager = new ApkUpdateManager();
            manager.initBasePath(mContext);
        }
        return manager;
    }

    /**
     * The order matters. BASE_PATH first points at filesDir so that currentApkVersion is written
     * there, and is then moved to a subdirectory named after the versionCode. For example,
     * versionCode 12 gives filesDir/12. mkdir creates only that one level, which works because
     * filesDir is its parent.
     */
    private void initBasePath(Context context){

        packageManager = context.getPackageManager();
        try {

            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            iconDrawable = packageManager.getApplicationIcon(packageInfo.packageName);
            Log.e(TAG,"current versionCode:"+packageInfo.versionCode);
            currentVersionCode =packageInfo.versionCode;
            BASE_PATH = "" + context.getFilesDir().getAbsoluteFile();

            writeVersionFile("currentApkVersion",currentVersionCode);

            BASE_PATH = context.getFilesDir().getAbsoluteFile()  + File.separator+currentVersionCode;//每个版本对应的目录
            File file = new File(BASE_PATH);
            if(file.exists() && file.isDirectory()){
                Log.e(TAG,BASE_PATH+"存在");
            }else {
                Log.e(TAG, BASE_PATH + "不存在");
                if (file.mkdir()){
                    Log.e(TAG,BASE_PATH+"创建成功");
                }else {
                    Log.e(TAG,BASE_PATH+"创建失败");
                }
            }
            Log.e(TAG,BASE_PATH);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 读取版本文件中的版本号
     * @return 版本号
     */
    private int  readVersionFile(){
        return readVersionFile("versionFile");
    }
    /**
     * Returns the integer stored in BASE_PATH/fileName. Empty content, a missing file or an
     * IOException all give -1.
     */
    private int  readVersionFile(String fileName){
        File file = new File(BASE_PATH + File.separator + fileName);
        if(file.exists()){
            StringBuilder versionBuilder = new StringBuilder();
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while((line = reader.readLine()) != null){
                    versionBuilder.append(line);
                }
                reader.close();
                String result = versionBuilder.toString();
                if(TextUtils.isEmpty(result)){
                    return -1;
                }else {
                    return Integer.parseInt(result);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return -1;
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        }else {
            // A missing file is created holding "-1", so later reads find it and return the same
            // value.
            try {
                file.createNewFile();
                FileOutputStream outputStream =new FileOutputStream(file);
                outputStream.write("-1".getBytes());
                outputStream.close();
                return -1;
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        }
    }

    /**
     * 请求服务端配置，判断是否需要更新apk或大厅资源
     */
    private void reallyCheck(){
        // Performs the same fetch and parse as checkUpDateHandler, then decides on the next step.
        // Every path ends in the update dialog, the resource check or showNext.
        new Thread() {
            public void run() {
                try {
                    PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
                    iconDrawable = packageManager.getApplicationIcon(packageInfo.packageName);
                    Log.e(TAG, "current versionCode:" + packageInfo.versionCode);
                    currentVersionCode = packageInfo.versionCode;
                    String configUrl = VERSION_CONFIG_URL.replace("version", "" + packageInfo.versionCode)
                            .replace("packagename", packageInfo.packageName.replace(".", "_"))
                            .replace("buildType", isDebug ? "debug" : "release");
                    if (isDebug) {
                        Log.e(TAG, configUrl);
                    }
                    /***
                     * 获取服务端app配置版本号
                     */
                    URL url = new URL(configUrl+"?t="+System.currentTimeMillis());
                    HttpURLConnection httpUrlConn = (HttpURLConnection) url.openConnection();
                    httpUrlConn.setConnectTimeout(5000);
                    httpUrlConn.setRequestMethod("GET");
                    httpUrlConn.connect();
                    if (httpUrlConn.getResponseCode() == 200 ||
                            httpUrlConn.getResponseCode() == 304) {
                        initEnd=true;
                        checkVersionSuccess=true;
                        InputStream inputStream = httpUrlConn.getInputStream();
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuffer stringBuffer = new StringBuffer();
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            stringBuffer.append(line);
                        }
                        inputStream.close();
                        bufferedReader.close();
                        httpUrlConn.disconnect();
                        Log.e(TAG, stringBuffer.toString());
                        JSONObject jsonObject = new JSONObject(stringBuffer.toString());
                        useLocal = jsonObject.optBoolean("useLocal", true);
                        remoteVersionCode = jsonObject.optInt("versionCode", 0);
                        remoteApkUrl = jsonObject.optString("apkUrl", "");
                        remoteZipVersion = jsonObject.optInt("zipVersion", 0);
                        remoteZipUrl = jsonObject.optString("zipUrl", "");
                        forceUpdate = jsonObject.optInt("force", 0) == 1;
                        nativeApk = jsonObject.optInt("nativeApk", 0) == 1;
                        updateMessage = jsonObject.optString("updateMessage", "");
                        resList = jsonObject.optJSONArray("resList");//资源更新数组
                        noticeImg = jsonObject.optString("notice");
                        if (resList!=null){
                            for (int i=0;i<resList.length();i++){
                                JSONObject object = resList.optJSONObject(i);
                                if (object!=null){
                                    gameResInfoMap.put(object.optString("name"), new GameResInfo(object.optString("name"), object.optInt("version"), object.optString("url")));
                                    Log.e(TAG, object.optString("name"));
                                }
                            }
                        }
                        // With useLocal true, the packaged asset index is always used; otherwise
                        // checkLocalIndex may select a downloaded index.
                        tmpIndexUrl = useLocal ? localIndexUrl : checkLocalIndex(localIndexUrl);
                        // An APK is offered only when the remote versionCode is higher and the URL
                        // starts with http and ends with apk. For example, installed 12 with
                        // remote 13 and a URL ending in .apk shows the dialog, while a remote 12
                        // moves on to the resource check.
                        if (remoteVersionCode>packageInfo.versionCode&&!TextUtils.isEmpty(remoteApkUrl)
                                &&remoteApkUrl.startsWith("http")&&remoteApkUrl.endsWith("apk")){
                            Log.e(TAG,"提示更新apk");
                            Message message = Message.obtain();
                            message.what = SHOW_UPDATE_DIALOG;
                            message.obj = remoteApkUrl;
                            // The dialog request is posted to updateHandler, so the dialog is
                            // built on that handler's looper thread and not on this worker.
                            updateHandler.sendMessage(message);
                        }else {
                            Log.e(TAG,"不用更新apk");
                            checkGameHallVersion();
                        }
                    }else {
                        // On a non-success status the flow continues with the asset index, and a
                        // background refetch is scheduled after 5 seconds. Unlike
                        // checkUpDateHandler, this path retries even on a 404.
                        httpUrlConn.disconnect();
                        checkVersionSuccess=false;
                        Log.e(TAG,"使用本地资源2");
                        tmpIndexUrl =localIndexUrl;
                        showNext();
                        checkUpDateHandler.sendEmptyMessageDelayed(10,5000);
                    }
                }catch (Exception e){
                    // After an exception, the flow continues with the asset index, and nothing
                    // schedules a retry.
                    checkVersionSuccess=false;
                    e.printStackTrace();
                    Log.e(TAG,"使用本地资源5" );
                    Log.e(TAG,"使用本地资源5" + e.getLocalizedMessage());
                    Log.e(TAG,"使用本地资源5" + e.getMessage());
                    Log.e(TAG,"使用本地资源5" + e.getCause());
                    tmpIndexUrl =localIndexUrl;
                    showNext();
                }
            }
        }.start();
    }

    /**
     * 本地是否存在
      */
    public static boolean checkGameResExists(Context context,String gameName){
        try {
            File baseFileDir = new File(BASE_PATH + File.separator + "assets"+File.separator+gameName+ "src");
            if (baseFileDir.exists()){
                Log.e(TAG,"本地存在");
                return true;
            }
            String[] list = context.getAssets().list("assets");
            if (list!=null){
                for (String fileName : list){
                    if (fileName.equals(gameName+"internal")){
                        Log.e(TAG,fileName);
                        Log.e(TAG,"包里存在");
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG," 异常资源不存在 ");
        }
        return false;
    }


    private String checkLocalIndex(String localIndex) {
        String indexUrl=localIndex;
        int i = readVersionFile();
        if (i > -1) {
            String configPath =BASE_PATH+File.separator+i;
            File file = new File(configPath);
            if (file.exists() && file.isDirectory()) {
                //存在路径
                String indexFilePath = configPath + File.separator + "index.html";
                if (new File(indexFilePath).exists()) {
                    indexUrl = "file://"+indexFilePath;
                }
            }
        }
        return indexUrl;
    }

    /**
     * With an empty URL, the dialog is skipped and the resource check runs. When the update is
     * forced, only the Yes button remains visible.
     */
    private void showUpdateDialog() {
        if (TextUtils.isEmpty(apkUrl)){
            checkGameHallVersion();
        }else {
            downloadDialog = new DownloadDialog(mContext, clickCallback);
            downloadDialog.show();
            if (forceUpdate){
                downloadDialog.btnNo.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 处理游戏大厅资源更新逻辑
     */
    private void checkGameHallVersion() {
        if (needUpdateGame("part0")){
            updateGame(mContext, "part0", new UpdateResListener() {
                @Override
                public void updateProgress(int progress) {}
                @Override
                public void updateEnd(int state) {
                    showNext();
                }
            });
        }else {
            showNext();
        }
    }

    /**
     * Called from reallyCheck's worker thread as well as from handler and dialog callbacks, so the
     * listener can run on either kind of thread. A null listener only produces a log entry.
     */
    private void showNext() {
        if (apkUpdateListener!=null){
            Log.e(TAG,"进入游戏：");
            apkUpdateListener.showNextActivity(tmpIndexUrl);

        }else {
            Log.e(TAG,"回调为空");
        }
    }

    private void showLastUpdateDialog(Activity activity) {
        // Delegates to reallyCheck.
        reallyCheck();
    }

    /**
     * The entry point. isDebug and the listener are set before reallyCheck starts its thread,
     * because that thread reads isDebug for the URL and may call showNext. initBasePath runs again
     * with the application context.
     */
    public void checkUpdate(Application application, Activity activity, boolean debug, ApkUpdateListener apkUpdateListener){
        this.isDebug = debug;
        mContext = application;
        initBasePath(application);
        this.apkUpdateListener = apkUpdateListener;
        showLastUpdateDialog(activity);
    }

    /**
     * 处理对外接口
     */

    public int getGameVersion(Context context,String gameName){
        // Reads <name>VersionFile under BASE_PATH, which gives -1 when the file is missing; this
        // is the counterpart of setGameVersion.
        return readVersionFile(gameName+"VersionFile");
    }

    /**
     * When the map is still empty, this starts a background refetch but decides using the data it
     * already has. It returns true when the remote entry has a higher version and an http URL, for
     * example stored -1 against remote 2, or when the resource is not found locally.
     */
    public  boolean needUpdateGame(String gameName){
        int gameVersion = getGameVersion(mContext, gameName);
        GameResInfo gameResInfo = gameResInfoMap.get(gameName);
        if (gameResInfoMap.isEmpty()){
            checkUpDateHandler.sendEmptyMessage(1);
        }
        boolean need = false;
        if (gameResInfo!=null&&gameVersion<gameResInfo.version&&!TextUtils.isEmpty(gameResInfo.url)&&gameResInfo.url.startsWith("http")){
            need = true;
        } else if (!checkGameResExists(mContext, gameName)) {
            need = true;
        }
        return need;
    }

    public void setGameVersion(String gameName,int version){
        // Stores the version as text in <name>VersionFile, where getGameVersion and needUpdateGame
        // read it.
        writeVersionFile(gameName+"VersionFile",version);
    }

    /**
     * Shows the notice dialog only when the configured notice starts with http. Before any config
     * has loaded, noticeImg is empty and nothing is shown.
     */
    public void showNotice(Activity mActivity) {
        Log.e("notice",""+noticeImg);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            if (!TextUtils.isEmpty(noticeImg)&&noticeImg.startsWith("http")){
            mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateDialog = new UpdateDialog(mActivity, new UpdateDialog.ClickCallback() {
                            @Override
                            public void onYes() {}
                            @Override
                            public void onNo() {}
                        },noticeImg);
                        updateDialog.show();
                    }
                });
             }
            }
        });
    }

    /**
     * Downloads whenever the initial fetch is done and the map entry has an http URL ending in
     * zip; the version comparison lives in needUpdateGame. The download worker reports back
     * through updateHandler. Otherwise the listener is answered immediately with 1 or 0, depending
     * on whether the resource exists locally, and is then cleared.
     */
    public void updateGame(Context context, String gameName, UpdateResListener updateResListener) {
        GameResInfo gameResInfo = gameResInfoMap.get(gameName);
        this.updateResListener = updateResListener;
        Log.e(TAG,"start udpateGame"+gameName);
        Log.e(TAG,"start udpateGame "+" initEnd"+initEnd);
        Log.e(TAG,"start udpateGame "+" gameResInfo != null"+(gameResInfo != null));
        if (gameResInfoMap.isEmpty()){
            checkUpDateHandler.sendEmptyMessage(1);
        }
        if (gameResInfo != null){
            Log.e(TAG,"start udpateGame !TextUtils.isEmpty(gameResInfo.url)"+!TextUtils.isEmpty(gameResInfo.url));
            Log.e(TAG,"start udpateGame gameResInfo.url.startsWith(\"http\")"+gameResInfo.url.startsWith("http"));
            Log.e(TAG,"start udpateGame "+" gameResInfo.url.endsWith(\"zip\")"+gameResInfo.url.endsWith("zip"));
        }
        if (initEnd&&gameResInfo!=null&&!TextUtils.isEmpty(gameResInfo.url)&&gameResInfo.url.startsWith("http")&&gameResInfo.url.endsWith("zip")){
            Log.e(TAG,"开始更新");
            new Thread(new DownLoadGameZIPRunnable(mContext, gameResInfo.url, gameName, gameResInfo.version, updateHandler)).start();
        }else {
            Log.e(TAG,"不用更新");
            boolean localExit = checkGameResExists(context,gameName);
            if (this.updateResListener!=null){
                if (localExit){
                    Log.e(TAG,"资源存在");
                    this.updateResListener.updateEnd(1);
                }else {
                    Log.e(TAG,"资源不存在");
                    this.updateResListener.updateEnd(0);
                }
                this.updateResListener =null;
            }
        }
    }



    /**
     *
     * 写版本文件 versionFile
     */
    public boolean writeVersionFile(int versionCode){
        // Writes versionFile, which checkLocalIndex reads to find the downloaded index directory.
        return writeVersionFile("versionFile",versionCode);
    }

    /**
     * 写当前文件版本
     */
    public boolean writeVersionFileAndPath(String fileName,int versionCode){
        // fileName is used as a complete path here and is not resolved under BASE_PATH.
        Log.e(TAG,"writeVersionFile："+fileName+">>>>内容"+versionCode);
        File configFile = new File(fileName);
        if (!configFile.exists()) {
            try {
                boolean newFile = configFile.createNewFile();
                Log.e(TAG,"writeVersionFile："+fileName+">>>>内容"+versionCode+"结果："+newFile);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(configFile);
            // Overwrites the whole file with the version in decimal, for example "12", which
            // readVersionFile parses back.
            outputStream.write((versionCode+"").getBytes());
            outputStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * 写当前文件版本
     */
    public boolean writeVersionFile(String file,int versionCode){
        // Resolves the name under BASE_PATH. If that directory does not exist, createNewFile
        // throws and the method returns false.
        String fileName = BASE_PATH + File.separator+file;
        Log.e(TAG,"writeVersionFile："+fileName+">>>>内容"+versionCode);
        File configFile = new File(fileName);
        if (!configFile.exists()) {
            try {
                boolean newFile = configFile.createNewFile();
                Log.e(TAG,"writeVersionFile："+fileName+">>>>内容"+versionCode+"结果："+newFile);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(configFile);
            outputStream.write((versionCode+"").getBytes());
            outputStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
