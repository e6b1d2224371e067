/*
 * Runs an Android service that downloads an update APK named by its starting intent and installs
 * it once the file is complete. onStartCommand reads the extras, builds the target path
 * <storage>/landavia/cache/update/doctor/<serverVersion>.apk, rejects a serviceId already in the
 * static serviceSet, shows a progress notification and hands the URL to a Downloader that reports
 * back through handler. The handler refreshes the notification and the tip activity, and on
 * completion, or when that version already sits on disk, it checks the package signature, starts
 * the installer and releases the id, stopping the service once no id is left. The current
 * downloader, state and tip activity are public static so code outside the service can reach them.
 * A nested AsyncTask holds a separate single-connection download path with its own notification.
 */
package com.landavia.westerndoctorservice.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.landavia.lib.android.downloader.Downloader;
import com.landavia.lib.android.downloader.LoadInfo;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.westerndoctorservice.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * @description 下载apk服务
 */
public class UpdateService extends Service {

   private static final String TAG = "UpdateService";
   /**
    * Full path of the APK for this run, set in onStartCommand before the notification and download
    * start, because initNotification copies it into DownTipActivity.
    */
   public String filePath;
   private RemoteViews rViews;
   private int serviceId;
   /**
    * Version code from the intent; 0 means none was given, which makes the already-downloaded
    * checks accept any file that exists.
    */
   public int serverVersion;
   public String versionStr;
   public String downLoadUrl;
   public String appName;
   /** 服务启动集合 */
   public static HashSet<Integer> serviceSet = new HashSet<Integer>();

   /**
    * One of INIT, ERROR, COMPLETE or DOWNLOADING; the handler sets DOWNLOADING on progress and
    * COMPLETE on finish or when the file is already present.
    */
   public static int STATE = 0;
   /** 初始化下载线程 */
   public static final int INIT = 0;
   /** 下载错误 */
   public static final int ERROR = 1;
   /** 下载完成 */
   public static final int COMPLETE = 2;
   /** 正在下载 */
   public static final int DOWNLOADING = 3;
   /** 已进入下载提示Activity */
   public static DownTipActivity downTipActivity = null;
   
public static String LANDAVIA_CACHE_UPDATE_PATH="/landavia/cache/update/doctor";
   /** 文件的存储路径 */
   private String getDirectoryPath() {
      // Picks external storage when it is mounted and the app cache directory otherwise, then
      // appends the same subpath in both cases, creating the folders if they are missing. Example:
      // mounted storage at /storage/emulated/0 gives
      // /storage/emulated/0/landavia/cache/update/doctor.
      boolean isHasSDcard = false;
      StringBuffer sBuffer = null;
      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
         isHasSDcard = true;
         sBuffer = new StringBuffer(Environment.getExternalStorageDirectory().getAbsolutePath());
      } else {
         sBuffer = new StringBuffer(getCacheDir().getAbsolutePath());
      }
      String filePathTemp = null;
      if (isHasSDcard) {
         sBuffer.append(LANDAVIA_CACHE_UPDATE_PATH);
         filePathTemp = sBuffer.toString();
      } else {
         sBuffer.append(LANDAVIA_CACHE_UPDATE_PATH);
         filePathTemp = sBuffer.toString();
      }
      File lianyuFile = new File(filePathTemp);
      if (!lianyuFile.exists()) {
         lianyuFile.mkdirs();
      }
      return filePathTemp;
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // A sticky restart after the process was killed brings no intent, so nothing to download.
      if (intent == null) {
         return super.onStartCommand(intent, flags, startId);
      }
      appName = intent.getStringExtra("appName");
      downLoadUrl = intent.getStringExtra("install_apk_name");
      // Defaults to 100 when no id is passed, so callers that omit it share one id and a second
      // such start is treated as a duplicate.
      serviceId = intent.getIntExtra("serviceId", 100);
      serverVersion=intent.getIntExtra("serverVersion", 0);
      versionStr=intent.getStringExtra("versionStr");
      // Example: serverVersion 42 gives <directory>/42.apk; clearOldUpdateFile later parses that
      // leading number back out.
      filePath = getDirectoryPath() + "/" + serverVersion + ".apk";
      if (appName == null || downLoadUrl == null) {
         // The toast fires when either required extra is missing; appName may print as null here.
         Toast.makeText(this, appName + "应用下载失败", Toast.LENGTH_LONG).show();
         return super.onStartCommand(intent, flags, startId);
      }
      // A second start for an id already in the set returns early without a new notification or
      // download, so each id has at most one running download in this service.
      if (serviceSet.size() != 0 && serviceSet.contains(serviceId)) {
         Log.i(TAG, "重复下载" + appName + "应用,取消服务");
         return super.onStartCommand(intent, flags, startId);
      }
      serviceSet.add(serviceId);

      initNotification(serviceId);
      
      startDownload(downLoadUrl, filePath, 1);

      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   /**
    * One Downloader per URL, so a repeated start for the same URL reuses the existing object
    * instead of opening a second download.
    */
   private Map<String, Downloader> downloaders = new HashMap<String, Downloader>();
   public static Downloader downloader;
   public static LoadInfo loadInfo;
   /**
    * Always called with threadcount 1 from onStartCommand; the static downloader field is
    * repointed to the one for urlstr, so the static controls below act on the latest URL.
    */
   private void startDownload(String urlstr, String localfile, int threadcount) {
      downloader = downloaders.get(urlstr);
      if (downloader == null) {
         downloader = new Downloader(urlstr, localfile, threadcount,
               this, handler);
         downloaders.put(urlstr, downloader);
      }
      // Only an idle downloader is restarted; before it starts, APKs for older versions are
      // removed so the folder keeps at most the current one.
      if (!downloader.isdownloading()) {
         clearOldUpdateFile(getDirectoryPath(), serverVersion, downloader, urlstr);
         downloader.download();
      }
   }

   private NotificationManager updateNotificationManager = null;
   private Notification updateNotification = null;
   private PendingIntent updatePendingIntent = null;
   private Intent updateIntent = null;

   /**
    * Builds an ongoing notification with a 0..100 bar, then stores the URL, path and version
    * string in DownTipActivity's static fields before creating the intent, so tapping the
    * notification opens that screen with the current download's data.
    */
   private void initNotification(int notification_id) {
      Log.i(TAG, "prepareNotification()");
      updateNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      updateNotification = new Notification(R.drawable.down, "正在下载 ："
            + appName, System.currentTimeMillis());
      rViews = new RemoteViews(getPackageName(),
            R.layout.notify_download_layout);
      rViews.setProgressBar(R.id.dl_progress, 100, 0, false);
      rViews.setTextViewText(R.id.dl_tv, "正在下载 ：" + appName + ",进度：0%");
      updateNotification.contentView = rViews;
      updateNotification.flags |= Notification.FLAG_ONGOING_EVENT;
      
      DownTipActivity.downLoadUrl=downLoadUrl;
      DownTipActivity.filePath=filePath;
      DownTipActivity.versionStr=versionStr;
      updateIntent=new Intent(this, DownTipActivity.class);
      updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
      updateNotification.contentIntent = updatePendingIntent;
      updateNotificationManager.notify(notification_id, updateNotification);
   }
   /**
    * The bar uses raw byte counts (max appSize, current downloadSize) while the text shows the
    * percent. At 100 the flags are replaced, not OR-ed, which drops FLAG_ONGOING_EVENT so the user
    * can dismiss the notification, and the default sound plays.
    */
   protected void updateProgress(int appSize, int downloadSize, int progress,int notification_id) {
      DownTipActivity.dlProgress=progress;
      rViews.setProgressBar(R.id.dl_progress, appSize, downloadSize, false);
      rViews.setTextViewText(R.id.dl_tv, "正在下载 ：" + appName + ",进度：" + progress + "%");
      updateNotification.contentView = rViews;
      updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
      if (progress == 100) {
         updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
         updateNotification.defaults = Notification.DEFAULT_SOUND;

      }
      updateNotification.contentIntent = updatePendingIntent;
      updateNotificationManager.notify(notification_id, updateNotification);
   }
   
   
   /**
    * Runs on the main thread and receives the Downloader's messages; tempProgress remembers the
    * last percent shown so repeated or falling values are ignored.
    */
   public Handler handler = new Handler() {
      String resultLocalfile;
      int tempProgress = 0;
      @Override
      public void handleMessage(Message msg) {
         switch (msg.what) {
            case Downloader.MSG_PROGRESS:// 下载中
               STATE = DOWNLOADING;
               Map<String, Object> objMap = (Map<String, Object>) msg.obj;
               int compeleteSize = (Integer) objMap.get("compeleteSize");
               int appSize = (Integer) objMap.get("appSize");
               // Multiplying by 100L keeps the product in long range: 30,000,000 bytes times 100
               // would overflow an int. Example: 3,500,000 of 7,000,000 bytes gives 50.
               int progress = (int) (compeleteSize * 100L / appSize);// 百分比进度
            int length = (Integer) objMap.get("length");
            if (tempProgress < progress) {// 进度增加时才更新界面
               tempProgress = progress;
               updateProgress(appSize, compeleteSize, progress, serviceId);
               if(downTipActivity != null){
                  Log.e(TAG, "----downTipActivity != null");
                  downTipActivity.updateUI(progress,versionStr);
               }
            }
            break;
         case Downloader.MSG_COMPLETE:// 下载完成
            STATE = COMPLETE;
            // Clears the UPDATING preference flag so the update is no longer marked as running.
            saveStatus();
            Toast.makeText(LandaviaApplication.getInstance(), "下载完成!",
                  Toast.LENGTH_LONG).show();
            // The Downloader's message object carries the local file path handed to the installer.
            resultLocalfile = msg.obj.toString();
            if(downTipActivity != null){
               downTipActivity.finish();
            }
            // Deletes the downloader's record for this URL and resets it before installing, so a
            // later start begins fresh rather than resuming.
            downloadDelete(downLoadUrl);
            downloadReset();
            downloadComplete(resultLocalfile,serviceId);
            break;
         case Downloader.MSG_INTERRUPTED:// 下载中断
            Toast.makeText(LandaviaApplication.getInstance(), "下载中断!",
                  Toast.LENGTH_LONG).show();
            if(downTipActivity != null){
               downTipActivity.finish();
            }
            // Only the notification is removed; the id stays in serviceSet, so a new start with
            // that id is still seen as a duplicate while this service lives.
            updateNotificationManager.cancel(serviceId);
            break;
         case Downloader.MSG_INIT:
            // 初始化状态变更
            saveStatus();
            // 最新版本已存在时，关闭提示并直接安装
            if (isDownLoadBefore(filePath)) {
               // The complete file for serverVersion is already on disk, so the download is
               // dropped and the existing file goes straight to installation.
               STATE = COMPLETE;
               Toast.makeText(LandaviaApplication.getInstance(),
                     "已经存在新版本!", Toast.LENGTH_LONG).show();
               if(downTipActivity != null){
                  downTipActivity.finish();
               }
               downloadDelete(downLoadUrl);
               downloadReset();
               installApk(filePath);
               clearServiceSet(serviceId);
            }
            break;
         default:
            break;
         }
      }
   };

   /**
    * Alternative downloader: writes to a temp file over one HttpURLConnection, publishes progress
    * to its own notification, then renames the temp file to <appName>.apk and installs it.
    */
   private class DownloadHelperAsyncTask extends
         AsyncTask<Integer, Integer, String> {

      public FileOutputStream fileOutputStream = null;
      private PendingIntent updatePendingIntent = null;
      private NotificationManager updateNotificationManager = null;
      private Notification updateNotification = null;
      private RemoteViews rViews;
      private int downloadSize = 0;
      private int appSize;
      /**
       * Bytes already present; when positive, downloadUpdateFile asks the server for only the
       * remainder with a Range header.
       */
      private long currentSize = 0;
      private String downloadPath;
      private String tempDownloadPath;
      private String appName;
      private String downLoadUrl;
      private int notification_id;

      public DownloadHelperAsyncTask(String appName, String downLoadUrl,
            int notification_id) {
         Log.i(TAG, "new DownloadHelperAsyncTask()");
         this.appName = appName;
         this.downLoadUrl = downLoadUrl;
         this.notification_id = notification_id;
      }

      @Override
      protected void onPreExecute() {
         Log.i(TAG, "onPreExecute()");
         // Storage is chosen and the output stream opened before doInBackground, so the background
         // thread only writes; if opening fails the error is logged and the stream stays null.
         try {
            if (UtilsMethod.isSDCardAvailable()) {
               File file = new File(Environment.getExternalStorageDirectory(),
                     "temp" + appName);
               fileOutputStream = new FileOutputStream(file);
               tempDownloadPath = UtilsMethod.getSDCardPath() + "temp"
                     + appName;
               downloadPath = UtilsMethod.getSDCardPath() + appName + ".apk";
            } else {
               fileOutputStream = LandaviaApplication.getInstance()
                     .openFileOutput("temp" + appName, Context.MODE_PRIVATE);
               tempDownloadPath = LandaviaApplication.getInstance()
                     .getFilesDir().getPath()
                     + "/temp" + appName;
               downloadPath = LandaviaApplication.getInstance().getFilesDir()
                     .getPath()
                     + "/" + appName + ".apk";
            }
            prepareNotification();
         } catch (FileNotFoundException e) {
            Log.e(TAG, TAG, e);
         }
      }

      @Override
      protected String doInBackground(Integer... params) {
         Log.i(TAG, "开始下载  " + appName + "应用");
         try {
            // A positive return means either a fresh file was renamed into place or an existing
            // one was accepted; in both cases downloadPath names the file to install.
            if (downloadUpdateFile(downLoadUrl) > 0) {
               Log.i(TAG, appName + "应用下载完成");
               updateNotificationManager.cancel(notification_id);
               serviceSet.remove(notification_id);
               return downloadPath;
            } else {
               return null;
            }
         } catch (Exception e) {
            // Any failure, network or storage, ends as a null result, which onPostExecute treats
            // as nothing to install.
            Log.v(TAG, "由于网络异常,《" + appName + "》下载失败");
            Log.e(TAG, TAG, e);
         }
         return null;
      }

      @Override
      protected void onProgressUpdate(Integer... values) {
         Log.i(TAG, "onProgressUpdate() 当前进度 = " + values[0] + "%");
         // values[0] is the percent; the bar itself is drawn from the byte counts kept in the task
         // fields.
         rViews.setProgressBar(R.id.dl_progress, appSize, downloadSize, false);
         rViews.setTextViewText(R.id.dl_tv, "正在下载 ：" + appName + ",进度："
               + values[0] + "%");
         updateNotification.contentView = rViews;
         updatePendingIntent = PendingIntent.getActivity(UpdateService.this, 0,
               new Intent(), 0);
         if (values[0] == 100) {
            updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
            updateNotification.defaults = Notification.DEFAULT_SOUND;

         }
         updateNotification.contentIntent = updatePendingIntent;
         updateNotificationManager.notify(notification_id, updateNotification);
      }

      @Override
      protected void onPostExecute(String result) {
         Log.i(TAG, "onPostExecute()");
         // Installs only on success, then releases the id whatever the result and stops the
         // service when it was the last download.
         if (result != null) {
            installApk(result);
         }
         if (serviceSet.contains(notification_id)) {
            updateNotificationManager.cancel(notification_id);
            serviceSet.remove(notification_id);
         }
         if (serviceSet.size() == 0) {
            stopSelf();
         }
      }

      /**
       * 准备下载应用的通知栏
       */
      private void prepareNotification() {
         Log.i(TAG, "prepareNotification()");
         updateNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
         updateNotification = new Notification(R.drawable.down, "正在下载 ："
               + appName, System.currentTimeMillis());
         rViews = new RemoteViews(getPackageName(),
               R.layout.notify_download_layout);
         rViews.setProgressBar(R.id.dl_progress, 100, 0, false);
         rViews.setTextViewText(R.id.dl_tv, "正在下载 ：" + appName + ",进度：0%");
         updateNotification.contentView = rViews;
         updatePendingIntent = PendingIntent.getActivity(UpdateService.this, 0,
               new Intent(), 0);
         updateNotification.contentIntent = updatePendingIntent;
         updateNotificationManager.notify(notification_id, updateNotification);
      }

      private long downloadUpdateFile(String downloadUrl) throws Exception {
         int temp = 0;
         int updateTotalSize = 0;
         URL url = null;
         InputStream is = null;
         HttpURLConnection httpConnection = null;
         try {
            url = new URL(downloadUrl);
            httpConnection = (HttpURLConnection) url.openConnection();
            // Asking for the identity encoding makes Content-Length the raw byte count, which the
            // size comparisons and percent math depend on.
            httpConnection.setRequestProperty("Accept-Encoding", "identity");
            if (currentSize > 0) {
               httpConnection.setRequestProperty("RANGE", "bytes="
                     + currentSize + "-");
            }
            httpConnection.setConnectTimeout(10000);
            httpConnection.setReadTimeout(20000);
            // Returns -1 when the server sends no length.
            updateTotalSize = httpConnection.getContentLength();
            // 已下载,则跳出看是否要更新
            this.appSize = updateTotalSize;
            // If a complete matching file already exists, the total is returned at once; finally
            // still closes the streams, and the rename step below is skipped.
            if (isDownLoadBefore()) {
               return updateTotalSize;
            } else if (UtilsMethod.freeSpaceOnSD() <= updateTotalSize) {
               Toast.makeText(LandaviaApplication.getInstance(), "内存卡剩余空间不足",
                     Toast.LENGTH_LONG).show();
               throw new Exception("内存空间不足!");
            }
            if (httpConnection.getResponseCode() == 404) {
               throw new Exception("fail!");
            }
            is = httpConnection.getInputStream();
            byte[] bytes = new byte[1024 * 4];
            int readsize = 0;
            while ((readsize = is.read(bytes)) > 0) {
               fileOutputStream.write(bytes, 0, readsize);
               downloadSize += readsize;
               // Progress is published on each crossing of the next tenth. Example: temp starts at
               // 0, so 0% publishes and temp becomes 10; 7% is skipped; 12% publishes and temp
               // becomes 20.
               int progress = (int) (downloadSize * 100L / updateTotalSize);
               // 每增加10%发布一次进度
               if (progress >= temp) {
                  temp += 10;
                  publishProgress(progress);
               }
            }
         } catch (Exception e) {
            Log.e(TAG, TAG, e);
            Log.i(TAG, "下载出现异常 downloadUpdateFile()");
            throw e;
         } finally {
            if (httpConnection != null) {
               httpConnection.disconnect();
            }
            if (is != null) {
               is.close();
            }
            // The stream is closed and nulled on every path so the temp file is complete before
            // the rename below.
            if (fileOutputStream != null) {
               fileOutputStream.flush();
               fileOutputStream.close();
               fileOutputStream = null;
            }
         }
         File tempDownloadFile = new File(tempDownloadPath);
         long callbackSize = 0;
         File newFile = new File(downloadPath);
         // Returns the final file's length when the rename succeeds and 0 when it fails or no temp
         // file exists, which doInBackground reads as failure.
         if (tempDownloadFile.exists()) {
            if (tempDownloadFile.renameTo(newFile)) {
               callbackSize = newFile.length();
            } else {
               callbackSize = 0;
            }
         }
         return callbackSize;
      }

      public void installApk(String filePath) {
         // Refuses any archive that is not this app's package with the same signatures.
         if (!isSameSignedPackage(filePath)) {
            Log.e(TAG, "安装包签名不一致,取消安装: " + filePath);
            return;
         }
         Toast toast = Toast.makeText(LandaviaApplication.getInstance(), "下载完成,开始安装!", Toast.LENGTH_LONG);
         toast.show();
         File updateFile = new File(filePath);
         Uri uri = Uri.fromFile(updateFile);
         Intent installIntent = new Intent(Intent.ACTION_VIEW);
         installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         installIntent.setDataAndType(uri,
               "application/vnd.android.package-archive");
         startActivity(installIntent);
      }

      /**
       * 是否下载过,避免重复下载
       */
      private boolean isDownLoadBefore() {
         if (UtilsMethod.isSDCardAvailable()) {
            File file = new File(downloadPath);
            // A file counts as complete only when its size matches the server's Content-Length;
            // with a known serverVersion its version code must also match.
            if (file.isFile() && file.length() == appSize) {
               if (serverVersion != 0
                     && serverVersion == getPackageVersion(UtilsMethod
                           .getSDCardPath() + appName + ".apk")) {
                  downloadPath = file.getPath();
                  return true;
               } else if (serverVersion == 0) {
                  // 如果没有服务器版本，只进行文件大小判断
                  downloadPath = file.getPath();
                  return true;
               }
            }
         }
         return false;
      }
   }

   /**
    * Treats the text before the first dot of each name as a version code. Example: with
    * serverVersion 42, 41.apk is deleted and the downloader's record for urlstr is cleared, while
    * 42.apk stays.
    */
   private void clearOldUpdateFile(String updateFilePath, int serverVersion, Downloader downloader, String urlstr) {
      File updateFile = new File(updateFilePath);
      File[] updateFileNames = updateFile.listFiles();
      if (updateFileNames != null) {
         int length = updateFileNames.length;
         for (int i = 0; i < length; i++) {
            File file = updateFileNames[i];
            int version = Integer.parseInt(file.getName().split("\\.")[0]);
            if (version < serverVersion) {
               file.delete();
               downloader.delete(urlstr);
            }
         }
      }
   }

   /**
    * These static controls act on whichever downloader startDownload last assigned, and do nothing
    * before the first download.
    */
   public static void downloadStart() {
      if (downloader != null && !downloader.isdownloading()) {
         downloader.download();
      }
   }

   public static void downloadPuse() {
      if (downloader != null) {
         downloader.pause();
      }
   }

   public static void downloadDelete(String urlstr) {
      if (downloader != null) {
         downloader.delete(urlstr);
      }
   }
   public static void downloadReset() {
      if (downloader != null) {
         downloader.reset();
      }
   }
   
   /**
    * Pauses, drops the saved record and resets the downloader, then deletes the partial file at
    * filePath even if no downloader exists.
    */
   public static void cancelDownload(String urlstr, String filePath) {
      if (downloader != null) {
         downloader.pause();
         downloader.delete(urlstr);
         downloader.reset();
      }
      File deleteFile=new File(filePath);
      deleteFile.delete();
   }

   /**
    * Installs the finished file if a path came back, then releases the notification id whether or
    * not the install started.
    */
   protected void downloadComplete(String result, int notification_id) {
      Log.i(TAG, "onPostExecute()");
      if (result != null) {
         installApk(result);
      }
      clearServiceSet(notification_id);
   }

   /**
    * Cancels the notification only when the id is still registered, then stops the service once no
    * download is left in the shared set.
    */
   private void clearServiceSet(int notification_id) {
      if (serviceSet.contains(notification_id)) {
         updateNotificationManager.cancel(notification_id);
         serviceSet.remove(notification_id);
      }
      if (serviceSet.size() == 0) {
         stopSelf();
      }
   }

   /**
    * Hands the file to the system installer via an ACTION_VIEW intent with the APK mime type;
    * NEW_TASK is needed because it is started from a service, not an activity.
    */
   public void installApk(String filePath) {
      if (!isSameSignedPackage(filePath)) {
         Log.e(TAG, "安装包签名不一致,取消安装: " + filePath);
         return;
      }
      Toast toast = Toast.makeText(LandaviaApplication.getInstance(), "开始安装!", Toast.LENGTH_LONG);
      toast.show();
      File updateFile = new File(filePath);
      Uri uri = Uri.fromFile(updateFile);
      Intent installIntent = new Intent(Intent.ACTION_VIEW);
      installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      installIntent.setDataAndType(uri,
            "application/vnd.android.package-archive");
      startActivity(installIntent);
   }

   /**
    * 是否下载过,避免重复下载
    */
   private boolean isDownLoadBefore(String downloadPath) {

      File file = new File(downloadPath);
      // Returns true for an existing file whose version code equals serverVersion, or for any
      // existing file when serverVersion is 0; a broken file reads as version 0 and so fails a
      // nonzero check.
      if (file.isFile()) {
         if (serverVersion != 0
               && serverVersion == getPackageVersion(downloadPath)) {
            downloadPath = file.getPath();
            return true;
         } else if (serverVersion == 0) {
            downloadPath = file.getPath();
            return true;
         }
      }
      return false;
   }

   /**
    * 安装包是否为本应用且签名一致
    */
   private boolean isSameSignedPackage(String filePath) {
      PackageManager pm = getPackageManager();
      // Fails when the archive cannot be parsed, carries no signatures or belongs to another
      // package.
      PackageInfo archive = pm.getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
      if (archive == null || archive.signatures == null || archive.signatures.length == 0
            || !getPackageName().equals(archive.packageName)) {
         return false;
      }
      try {
         PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
         if (own.signatures == null) {
            return false;
         }
         // Compares the two signature arrays as sets, so order does not matter but every signature
         // must match on both sides.
         return new HashSet<Signature>(Arrays.asList(own.signatures))
               .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
      } catch (PackageManager.NameNotFoundException e) {
         Log.e(TAG, TAG, e);
         return false;
      }
   }

   private int getPackageVersion(String filePath) {
      PackageInfo info = getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
      // A partial or broken file is no archive and has no version.
      return info == null ? 0 : info.versionCode;
   }
   
   
   private String getPackageVersionName(String filePath) {
      PackageInfo info = getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
      return info.versionName;
   }

   /**
    * @description 清除notice
    */
   public static void clearDownLoadNotice() {
      if (serviceSet.size() > 0) {
         Toast.makeText(LandaviaApplication.getInstance(), "任务后台下载中...",
               Toast.LENGTH_LONG).show();
      }

      NotificationManager updateNotificationManager = (NotificationManager) LandaviaApplication
            .getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
      for (Integer integer : serviceSet) {
         updateNotificationManager.cancel(integer.intValue());
      }
   }
   
   /**
    * 判断是否存在sd卡
    */
   public static boolean existSDcard(){
      return android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }
   
   
   /**
    * 保存标识状态
    */

   public void saveStatus() {
      // Writes only when the flag is currently true, saving a commit when there is nothing to
      // change.
      SharedPreferences sp = getSharedPreferences("DOCTOR_UPDATE_STATUS", Context.MODE_PRIVATE);
      if (sp.getBoolean("UPDATING", false)) {
         Editor editor = sp.edit();
         editor.putBoolean("UPDATING", false);
         editor.commit();
      }
   }
   
   @Override
   public void onDestroy() {
      // Pauses rather than deletes, so the downloader's saved progress for the URL is kept, then
      // releases this instance's id and notification.
      if (downloader != null) {
         downloader.pause();
      }
      clearServiceSet(serviceId);
      super.onDestroy();
   }
}
