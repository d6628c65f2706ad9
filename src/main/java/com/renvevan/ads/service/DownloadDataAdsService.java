/*
 * Runs one ad-media sync cycle as a started Android service. On start it either replays a saved
 * retry model from DataLayerManager.dataAdsDownload or asks MachineDataPresenter for the ad list,
 * and either path leads to onResultListAdvertise. Slots are deduplicated by campaign id. Those
 * already stored with a URL are marked done, and the rest are downloaded one at a time on an
 * OkDownload serial queue whose onSuccess/onError callbacks count finished tasks. When all queued
 * tasks have reported, doCheckEndDownloadAds writes the slot list to the show table. EventBus
 * network events pause and resume the queue, and onDestroy saves a retry model if any error
 * occurred.
 */
package com.renvevan.ads.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.liulishuo.okdownload.DownloadSerialQueue;
import com.liulishuo.okdownload.DownloadTask;
import com.renvevan.ads.data.DataLayerManager;
import com.renvevan.ads.data.database.DBManager;
import com.renvevan.ads.data.model.AdvertiseModel;
import com.renvevan.ads.data.model.AdvertiseResponeModel;
import com.renvevan.ads.data.model.DataRespone;
import com.renvevan.ads.data.model.ResponeBase;
import com.renvevan.ads.data.presenter.MachineDataPresenter;
import com.renvevan.ads.data.presenter.MachineDataView;
import com.renvevan.ads.data.rest.RestAPI;
import com.renvevan.ads.data.rest.exception.NetworkUtil;
import com.renvevan.ads.service.enums.ActionMachine;
import com.renvevan.ads.service.enums.EventServiceEnum;
import com.renvevan.ads.service.enums.LogStepEnum;
import com.renvevan.ads.util.FileUtil;
import com.renvevan.ads.util.SharePreferencesManager;
import com.renvevan.ads.util.SystemUtils;
import com.renvevan.ads.util.dowloadFile.DownloadEngineListener;
import com.socks.library.KLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadDataAdsService extends Service implements MachineDataView, DownloadEngineListener.Listener {
    private static final String TAG = "DownloadDataAdsService";
    /**
     * Folder where downloaded ad files are written; doCheckStorage deletes it as a whole.
     */
    public static String URI_FILE_ADS = "storage/emulated/0/File Ads";
    /**
     * Delayed-stop timer created by stop() when a cycle ends within about 5 seconds of its start.
     * It is static because stop() is static.
     */
    private static Timer timerRunService;
    /**
     * Ten-minute cap on a cycle, armed by doTimeOutDownload and cancelled in doDestroyService.
     */
    private static Timer timeOutService;
    private MachineDataPresenter presenter;
    /**
     * Slot list of the current response, duplicates included. Entries are replaced in place as
     * downloads finish, and the list is what gets written to the show table and saved for retry.
     */
    private List<AdvertiseResponeModel.Slots> listAdsRespone;
    private DownloadSerialQueue serialQueue;
    /**
     * Model of the current response. Its isRetryDownload flag chooses between updating and
     * inserting show rows, and onDestroy serialises it into dataAdsDownload. It is static so
     * stop() can read it.
     */
    private static AdvertiseResponeModel adsDownloadRetry;
    /**
     * Set by any download error or network drop; doResetOfRetryDownload reads it to decide whether
     * the slot list is saved for retry.
     */
    private boolean isErrorDownload;
    /**
     * Set only by a task error and never cleared here, so a reconnect after a failed campaign
     * keeps isErrorDownload true.
     */
    private boolean isErrorCampaign;
    /**
     * Count of response.getItems() before deduplication; doCheckEndDownloadAds compares the
     * show-table count against it.
     */
    private int sizeAds;
    /**
     * 60-second timer started on disconnect. If the network stays down, it ends the cycle through
     * doCheckEndDownloadAds on the timer thread.
     */
    private Timer timeOutNetWork;
    /**
     * Makes onError count a task only once even if it reports several errors. It is cleared on
     * each onStart and onSuccess.
     */
    private boolean isDoubleError;
    /**
     * Transaction id shared by every LogService entry of one cycle. It is set to the current time
     * in milliseconds.
     */
    private String idLog = "";

    /**
     * Start time of the current cycle, used by stop() to decide whether to stop at once.
     */
    private static long time;
    /**
     * Counts queued tasks that ended in success or error; when it equals sizeAdsDownload, the
     * number of tasks enqueued, the end check runs.
     */
    private int countAdsDownloadDone = 0;
    private int sizeAdsDownload = 0;

    public static void start(Context context) {
        context.startService(new Intent(context, DownloadDataAdsService.class));
    }

    /**
     * Stops at once if more than 5 whole seconds have passed since time was set, or if this is a
     * retry run. Otherwise the stop is scheduled 5 s from this call, and that timer is created
     * only once. Integer division matters: after 5.9 s the elapsed value is 5, which is not above
     * 5, so the stop waits a further 5 s.
     */
    public static void stop(Context context) {
        Intent mIntent = new Intent(context, DownloadDataAdsService.class);
        long time_download = (System.currentTimeMillis() - time) / 1000;
        if (time_download > 5 || adsDownloadRetry.isRetryDownload) {
            context.stopService(mIntent);
        } else {
            Log.d(TAG, "time_download " + time_download);
            if (timerRunService == null) {
                timerRunService = new Timer();
                timerRunService.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        context.stopService(mIntent);
                    }
                }, 5000);
            }
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // The presenter is created here; doChooseTypeGetAds recreates it if it is null.
        presenter = new MachineDataPresenter(this);
        presenter.attachView(this);
        // Shared state read elsewhere: sets the download title and marks the device as updating
        // data until doDestroyService sets SHOW_ADS.
        DataLayerManager.getInstance().titleDownload = "Ứng dụng đang cập nhật dữ liệu vui lòng chờ !";
        DataLayerManager.getInstance().actionMachine = ActionMachine.UPDATE_DATA;
        // Empty model, so stop() and doResetOfRetryDownload have a model to read before any
        // response arrives.
        adsDownloadRetry = new AdvertiseResponeModel();

        // EventBus throws if a subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        time = System.currentTimeMillis();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, including a sticky restart.
        doChooseTypeGetAds();
        return START_STICKY; // Will auto restart service if killed
    }

    /**
     * Delivered on the main thread; only the two network events are acted on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventServiceEnum event) {
        Log.d(TAG, " " + event);
        switch (event) {
            case NETWORK_CONNECT:
                doConnectNetwork();
                break;
            case NETWORK_DISCONNECT:
                doDisConnectNetWork();
                break;
        }
    }

    /**
     * Cancels the pending 60 s give-up timer and clears the error flag unless a campaign failed, so
     * a finished run is not saved for retry. The queue is resumed only if tasks are still waiting.
     */
    private void doConnectNetwork() {
        if (timeOutNetWork != null) {
            timeOutNetWork.cancel();
            timeOutNetWork = null;
        }
        isErrorDownload = isErrorCampaign;
        if (serialQueue != null && serialQueue.getWaitingTaskCount() > 0) {
            Log.d(TAG, "serialQueue resume");
            serialQueue.resume();
        }

    }

    /**
     * Pauses the queue and marks the cycle as errored, so onDestroy saves it for retry. Only one
     * 60 s timer exists per outage, and doConnectNetwork cancels it.
     */
    private void doDisConnectNetWork() {
        if (serialQueue != null) {
            Log.d(TAG, "serialQueue pause");
            serialQueue.pause();
        }
        isErrorDownload = true;
        if (timeOutNetWork == null) {
            Log.d(TAG, "timeOutNetWork");
            timeOutNetWork = new Timer();
            timeOutNetWork.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d(TAG, "timeOutNetWork stop");
                    doCheckEndDownloadAds();
                }
            }, 60 * 1000);
        }
    }

    /**
     * An empty dataAdsDownload means a fresh cycle fetched from the server. Otherwise the saved
     * JSON, with isRetryDownload set, is parsed and handed straight to onResultListAdvertise. Any
     * exception is recorded and stops the service.
     */
    private void doChooseTypeGetAds() {
        try {
            String liststring = DataLayerManager.getInstance().dataAdsDownload;
            if (TextUtils.isEmpty(liststring)) {
                if (presenter == null) {
                    presenter = new MachineDataPresenter(this);
                    presenter.attachView(this);
                }
                presenter.onGetAds();
            } else {
                onResultListAdvertise(AdvertiseResponeModel.fromJson(liststring));
            }
            // Restarts the clock so stop()'s 5-second rule counts from this lookup.
            time = System.currentTimeMillis();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            DownloadDataAdsService.stop(this);
        }

    }

    /**
     * Example: 4 slots with 3 unique campaigns, 2 of them stored with a URL, give 1 task and
     * sizeAdsDownload 1. countIsDowload is then 2, not 3, so the end check waits for that task's
     * callback. When nothing needs downloading, the end check runs here because no callback will
     * follow.
     */
    private void doDownloadAds(List<AdvertiseResponeModel.Slots> items) {
        try {
            serialQueue = new DownloadSerialQueue(new DownloadEngineListener(DownloadDataAdsService.this));
            listAdsRespone = items;
            List<AdvertiseResponeModel.Slots> list = filterAdsDownload(items);
            int countIsDowload = 0;
            for (AdvertiseResponeModel.Slots item : list) {
                AdvertiseModel ads = DBManager.getInstance().getAdsByCampaignId(item.campaign_id);
                // A stored record is reused only if its campaign id matches and its url is
                // non-empty.
                if (ads.campaign_id.equalsIgnoreCase(item.campaign_id) && !TextUtils.isEmpty(ads.url)) {
                    item.url = ads.url;
                    doSetAdsDownloadDone(item, false);
                    countIsDowload = countIsDowload + 1;
                } else {
                    sizeAdsDownload = sizeAdsDownload + 1;
                    File folder = FileUtil.createFolder(URI_FILE_ADS);
                    // Single connection, progress callbacks at most every 300 ms, and a file the
                    // library already finished is passed without re-fetching. The slot is kept as
                    // the tag so callbacks can recover it.
                    DownloadTask task = new DownloadTask.Builder(item.url, folder)
                            .setMinIntervalMillisCallbackProcess(300)
                            .setConnectionCount(1)
                            .setPassIfAlreadyCompleted(true)
                            .build();
                    task.setTag(item);
                    serialQueue.enqueue(task);
                }
            }

            // Number of unique campaigns, shared through DataLayerManager.
            DataLayerManager.getInstance().sizeAdsDouble = list.size();
            if (countIsDowload == list.size()) {
                doCheckEndDownloadAds();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Keeps the first slot for each campaign id in input order. Ids are compared exactly, because
     * List.contains uses equals. Example: ids A, B, A, C give A, B, C.
     */
    public List<AdvertiseResponeModel.Slots> filterAdsDownload(List<AdvertiseResponeModel.Slots> items) {
        List<String> listId = new ArrayList<>();
        List<AdvertiseResponeModel.Slots> ads = new ArrayList<>();
        for (AdvertiseResponeModel.Slots item : items) {
            if (!listId.contains(item.campaign_id)) {
                listId.add(item.campaign_id);
                ads.add(item);
            }
        }
        return ads;
    }

    /**
     * Replaces every entry in listAdsRespone whose campaign id matches ignoring case, so
     * duplicates of a campaign all take the finished slot. When isInsert is true, the record is
     * inserted once per matching entry.
     */
    private void doSetAdsDownloadDone(AdvertiseResponeModel.Slots ad, boolean isInsert) {
        for (AdvertiseResponeModel.Slots item : listAdsRespone) {
            if (item.campaign_id.equalsIgnoreCase(ad.campaign_id)) {
                int index = listAdsRespone.indexOf(item);
                listAdsRespone.set(index, ad);
                if (isInsert)
                    DBManager.getInstance().insertData(ad);
            }
        }
    }

    /**
     * Clears stored ads and the ad folder when free storage is low (checkRemoverStorage) or on the
     * first run. The first-run flag is then set, so the first-run reset happens only once.
     */
    private void doCheckStorage() {
        boolean isFirst = SharePreferencesManager.getInstance().getFirstApp();
        if (SystemUtils.checkRemoverStorage(this) || !isFirst) {
            Log.d(TAG, "resetDB");
            if (!isFirst) {
                SharePreferencesManager.getInstance().setFirstApp(true);
            }
            DBManager.getInstance().deleteTable(DBManager.TABLE_ADVERTISE);
            FileUtil.deleteDirectory(URI_FILE_ADS);
        }
    }

    /**
     * Arms a 600000 ms (10 min) cap that calls stop(). It is created only if none is pending.
     */
    private void doTimeOutDownload() {
        if (timeOutService == null) {
            timeOutService = new Timer();
            timeOutService.schedule(new TimerTask() {
                @Override
                public void run() {
                    DownloadDataAdsService.stop(DownloadDataAdsService.this);
                }
            }, 600000L);
        }
    }

    /**
     * Writes every slot, duplicates included, to the show table: rows are updated on a retry run,
     * otherwise inserted with their time updated. The service stops, after removeFileOld, only
     * when the show-table count equals sizeAds. Otherwise it keeps running until the ten-minute
     * cap.
     */
    private void doCheckEndDownloadAds() {
        for (AdvertiseResponeModel.Slots item : listAdsRespone) {
            if (adsDownloadRetry.isRetryDownload) {
                DBManager.getInstance().updateDataShow(item);
            } else {
                DBManager.getInstance().insertDataShow(item);
                DBManager.getInstance().updateTime(item);
            }
        }

        int countAdsShow = DBManager.getInstance().countListAdsShow();
        if (countAdsShow == sizeAds) {
            DBManager.getInstance().removeFileOld();
            DownloadDataAdsService.stop(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        doDestroyService();
        Log.d(TAG, "onDestroy");
    }

    /**
     * Timers and the download queue are stopped first so none fires after teardown. Retry state is
     * saved before the slot list is cleared and the model is nulled, because the reset reads both.
     */
    private void doDestroyService() {
        presenter.detachView();
        if (timerRunService != null) {
            timerRunService.cancel();
            timerRunService = null;
        }

        if (timeOutService != null) {
            timeOutService.cancel();
            timeOutService = null;
        }

        if (timeOutNetWork != null) {
            timeOutNetWork.cancel();
            timeOutNetWork = null;
        }
        if (serialQueue != null) {
            serialQueue.shutdown();
        }
        countAdsDownloadDone=0;
        sizeAdsDownload=0;
        EventBus.getDefault().unregister(this);
        doResetOfRetryDownload();
        // Tells subscribers the cycle is over before the machine switches to showing ads.
        EventBus.getDefault().post(EventServiceEnum.END_DOWNLOAD_ADS);
        DataLayerManager.getInstance().actionMachine = ActionMachine.SHOW_ADS;

        if (listAdsRespone != null) {
            listAdsRespone.clear();
        }
        adsDownloadRetry = null;
        LogService.stop(this);
    }

    /**
     * With no error, the saved data is cleared so the next start fetches fresh. With an error, the
     * slot list is saved as JSON with isRetryDownload true, and doChooseTypeGetAds replays it. A
     * countRetryDownloadError of 3 or more discards the saved data and resets the counter.
     */
    private void doResetOfRetryDownload() {
        if (!isErrorDownload) {
            DataLayerManager.getInstance().dataAdsDownload = "";
        } else {
            adsDownloadRetry.isRetryDownload = true;
            adsDownloadRetry.slots = listAdsRespone;
            DataLayerManager.getInstance().dataAdsDownload = new Gson().toJson(adsDownloadRetry);
        }
        if (DataLayerManager.getInstance().countRetryDownloadError >= 3) {
            DataLayerManager.getInstance().dataAdsDownload = "";
            DataLayerManager.getInstance().countRetryDownloadError = 0;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onResultAds(ResponeBase respone) {

    }

    @Override
    public void onResultUpdateApk(DataRespone respone) {

    }

    @Override
    public void onResultListAdvertise(AdvertiseResponeModel response) {
        try {
            // This timestamp becomes idLog for the whole cycle.
            idLog = String.valueOf(Calendar.getInstance().getTimeInMillis());
            // A response without slots is logged as a failed GET_ADS and ends the cycle.
            if (response.slots == null) {
                LogService.start(this, idLog, LogStepEnum.GET_ADS, "false", new Gson().toJson(response));
                DownloadDataAdsService.stop(this);
                return;
            }
            LogService.start(this, idLog, LogStepEnum.GET_ADS, "success", new Gson().toJson(response));
            adsDownloadRetry = response;
            // Only a fresh run clears storage and the show table; a retry keeps the rows it will
            // update.
            if (!response.isRetryDownload) {
                EventBus.getDefault().post(EventServiceEnum.UI_ON_DOWNLOAD);
                doCheckStorage();
                DBManager.getInstance().deleteTable(DBManager.TABLE_ADVERTISE_SHOW);
            }
            // Counts all items, duplicates included, because the end check compares against
            // show-table rows.
            sizeAds = response.getItems().size();
            if (sizeAds > 0) {
                FileUtil.createOrExistsDir(new File(URI_FILE_ADS));
                doDownloadAds(response.getItems());
            } else {
                DownloadDataAdsService.stop(this);
                return;
            }
            // The cap is armed only after downloads start; the empty case has already returned.
            doTimeOutDownload();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            DownloadDataAdsService.stop(this);
        }

    }

    @Override
    public void onError(String msg) {
        KLog.e(TAG + " " + msg);
        LogService.start(this, "", LogStepEnum.API_GET_ADS_ERROR, "false", msg);
        // Drops the cached Retrofit instance before stopping.
        RestAPI.retrofit = null;
        DownloadDataAdsService.stop(this);
    }

    @Override
    public void onStart(DownloadTask task) {
        // A new task starts, so its first error will be counted.
        isDoubleError = false;
        AdvertiseResponeModel.Slots ad = (AdvertiseResponeModel.Slots) task.getTag();
        LogService.start(this, idLog, LogStepEnum.START_DOWNLOAD_CAMPAIGN, "success", ad.campaign_id);
        Log.d(TAG, "onStart " + ad.campaign_id);
    }

    @Override
    public void onProcessing(DownloadTask task, long offSet, long totalLength) {

    }

    @Override
    public void onError(DownloadTask task, Exception e) {
        // Every error marks the cycle for retry. Only the first error since the last start or
        // success pauses the queue when offline (doConnectNetwork resumes it), logs, keeps the
        // slot as it was, and counts the task as finished.
        isErrorDownload = true;
        isErrorCampaign = true;
        if (!isDoubleError) {
            isDoubleError = true;
            AdvertiseResponeModel.Slots ad = (AdvertiseResponeModel.Slots) task.getTag();

            if (!NetworkUtil.isOnline()) {
                Log.d(TAG, "onError serialQueue pause");
                serialQueue.pause();
            }
            LogService.start(this, idLog, LogStepEnum.DOWNLOAD_CAMPAIGN, "false", ad.campaign_id + " " + e.getMessage());
            doSetAdsDownloadDone(ad, false);
            countAdsDownloadDone = countAdsDownloadDone + 1;
            if (countAdsDownloadDone == sizeAdsDownload) {
                doCheckEndDownloadAds();
            }
            Log.e(TAG, "onError " + ad.campaign_id);
        }
        // Set on every error call, even a repeated one.
        DataLayerManager.getInstance().dowloaded = 1;
    }

    @Override
    public void onSuccess(DownloadTask task) {
        try {
            AdvertiseResponeModel.Slots ad = (AdvertiseResponeModel.Slots) task.getTag();
            // The slot's url becomes the local file path. It is then stored through
            // doSetAdsDownloadDone before the task counts as finished.
            ad.isDownloaded = true;
            ad.url = task.getFile().getPath();
            doSetAdsDownloadDone(ad, true);
            Log.d(TAG, "onSuccess " + ad.campaign_id + " " + countAdsDownloadDone + " " + sizeAdsDownload);
            countAdsDownloadDone = countAdsDownloadDone + 1;
            if (countAdsDownloadDone == sizeAdsDownload) {
                doCheckEndDownloadAds();
            }
            LogService.start(this, idLog, LogStepEnum.END_DOWNLOAD_CAMPAIGN, "success", ad.campaign_id);
            isDoubleError = false;
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
