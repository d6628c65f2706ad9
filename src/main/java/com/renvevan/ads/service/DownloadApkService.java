/*
 * Checks for and installs a newer APK. onStartCommand reads versionCode and asks
 * MachineDataPresenter for update data; onResultUpdateApk compares the server's api_version with
 * it and downloads the first URL with OkDownload into a freshly cleared folder. onSuccess stores
 * the new version, schedules AppExit one second later and opens the package installer on the file.
 * While the service runs, DataLayerManager.actionMachine is UPDATE_DATA; installApplication and
 * onDestroy set it back to SHOW_ADS. Each error path logs or reports the problem and stops the
 * service.
 */
package com.renvevan.ads.service;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.liulishuo.okdownload.DownloadTask;
import com.renvevan.ads.R;
import com.renvevan.ads.data.DataLayerManager;
import com.renvevan.ads.data.model.AdvertiseResponeModel;
import com.renvevan.ads.data.model.DataRespone;
import com.renvevan.ads.data.model.ResponeBase;
import com.renvevan.ads.data.presenter.MachineDataPresenter;
import com.renvevan.ads.data.presenter.MachineDataView;
import com.renvevan.ads.data.rest.RestAPI;
import com.renvevan.ads.service.enums.ActionMachine;
import com.renvevan.ads.service.enums.EventServiceEnum;
import com.renvevan.ads.service.enums.LogStepEnum;
import com.renvevan.ads.util.FileUtil;
import com.renvevan.ads.util.MyActivityManager;
import com.renvevan.ads.util.SharePreferencesManager;
import com.renvevan.ads.util.dowloadFile.DownloadEngineListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;

public class DownloadApkService extends Service implements MachineDataView, DownloadEngineListener.Listener {

    String TAG = "DownloadApkService";
    private MachineDataPresenter   presenter;
    /**
     * Starts as the version passed in and is replaced by the server's version when that is newer;
     * onSuccess saves this value to preferences.
     */
    private int versionCode = 0;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        //Update model application of APK
        DataLayerManager.getInstance().actionMachine = ActionMachine.UPDATE_DATA;
        presenter = new MachineDataPresenter(this);
        // Binds this service as the presenter's view for result callbacks; detachView in onDestroy
        // undoes it.
        presenter.attachView(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                // Defaults to 0 when the extra is missing, so any positive server version counts
                // as newer.
                versionCode = intent.getIntExtra("versionCode",0);
                presenter.onCheckDownloadApk(versionCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            stop(DownloadApkService.this);
        }
        return START_STICKY;
    }

    public static void start(Context context, int versionCode) {
        Intent intent = new Intent(context, DownloadApkService.class);
        intent.putExtra("versionCode",versionCode);
        context.startService(intent);
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, DownloadApkService.class);
        context.stopService(intent);
    }

    public static String getDateNow()
    {
        Calendar calendar = Calendar.getInstance();
        // Day-month-year joined by dashes; used in the APK file name, for example the app name, a
        // space, the date and ".apk".
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        return dateFormat.format(calendar.getTime());
    }


    /**
     * @param downloadUrl download Apk
     *                    Xóa tất cả file APK đưới ổ Cứng
     *                    Cập nhật
     *
     */
    private void doDownLoadApk(String downloadUrl) {
        try {
            EventBus.getDefault().post(EventServiceEnum.UI_ON_DOWNLOAD);
            // Deleting the folder first removes earlier APKs, and the builder then gets its parent
            // folder from FileUtil.createFolder.
            String pathApplication = "storage/emulated/0/File apk";
            FileUtil.deleteDirectory(pathApplication);
            DataLayerManager.getInstance().titleDownload = "Ứng dụng đang cập nhật phiên bản vui lòng chờ !";
            DownloadTask.Builder builder = new DownloadTask.Builder(downloadUrl, FileUtil.createFolder(pathApplication));
            // Progress callbacks arrive at most every 300 ms over a single connection, and an
            // already completed file with the same name finishes the task without downloading
            // again.
            DownloadTask         task    = builder.setFilename(getResources().getString(R.string.app_name) + " " + getDateNow() + ".apk")
                    .setMinIntervalMillisCallbackProcess(300)
                    .setConnectionCount(1)
                    .setPassIfAlreadyCompleted(true)
                    .build();
            // Download results come back through DownloadEngineListener to onStart, onProcessing,
            // onError and onSuccess below.
            task.enqueue(new DownloadEngineListener(this));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            stop(DownloadApkService.this);
        }
    }

    public void installApplication(Context context, String locationApk) {
        DataLayerManager.getInstance().actionMachine = ActionMachine.SHOW_ADS;
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(uriFromFile(context,new File(locationApk)), "application/vnd.android.package-archive");
        // NEW_TASK is needed because the installer is started from the application context, not
        // from an activity.
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // grant READ permission for this file
        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(target);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Log.e("TAG", "Error in opening the file!");
        }
    }

    private Uri uriFromFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(context, "com.renvevan.ads.provider", file);
        }else{
            return Uri.fromFile(file);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        presenter.detachView();
        DataLayerManager.getInstance().actionMachine = ActionMachine.SHOW_ADS;
    }

    @Override
    public void onResultAds(ResponeBase responeBase) {

    }

    @Override
    public void onResultListAdvertise(AdvertiseResponeModel advertisements) {

    }

    @Override
    public void onError(String err) {
        // An API failure is logged with an empty timestamp, the download Retrofit reference is
        // cleared, and the service stops.
        LogService.start(DownloadApkService.this,"",LogStepEnum.API_CHECK_APK_ERROR,"false",err);
        RestAPI.retrofit_dowload = null;
        stop(DownloadApkService.this);
    }

    @Override
    public void onResultUpdateApk(DataRespone dataRespone) {
        // Example: started with 5, a server version of 6 downloads the first URL and sets
        // versionCode to 6, while 5 or lower stops the service.
        if (dataRespone.api_version > versionCode) {
            versionCode = dataRespone.api_version;
            doDownLoadApk(dataRespone.urls.get(0).url);
        } else {
            stop(DownloadApkService.this);
        }
    }

    @Override
    public void onStart(DownloadTask task) {

    }

    @Override
    public void onProcessing(DownloadTask task, long downloaded, long allTotalBytes) {

    }

    @Override
    public void onError(DownloadTask task, Exception e) {
        // A failed download only stops the service; the version in preferences is left unchanged.
        stop(DownloadApkService.this);
    }

    @Override
    public void onSuccess(DownloadTask task) {
        String pathFileApk = task.getFile().getPath();
        // The order matters: the version is saved before the exit is scheduled. new Handler()
        // binds to the calling thread's Looper, and AppExit runs one second after the installer is
        // launched and the service is stopped.
        SharePreferencesManager.getInstance().setVersionApk(versionCode);
        new Handler().postDelayed(() -> MyActivityManager.getInstance().AppExit(),1000);
        installApplication(getApplicationContext(),pathFileApk);
        stop(DownloadApkService.this);
    }
}
