/*
 * A short-lived service that runs one update check through MachineDataPresenter each time it is
 * started, acting as the presenter's view, and stops itself from both the result and the error
 * callback. MainService starts it on each CHECK_UPDATE_ADS tick in SHOW_ADS mode. Its callbacks
 * zero the DataLayerManager timeout counter that MainService increments, and they steer the next
 * step by posting events back to MainService or by starting DownloadDataAdsService directly.
 */
package com.renvevan.ads.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.renvevan.ads.data.DataLayerManager;
import com.renvevan.ads.data.model.AdvertiseResponeModel;
import com.renvevan.ads.data.model.DataRespone;
import com.renvevan.ads.data.model.ResponeBase;
import com.renvevan.ads.data.presenter.MachineDataPresenter;
import com.renvevan.ads.data.presenter.MachineDataView;
import com.renvevan.ads.data.rest.RestAPI;
import com.renvevan.ads.data.rest.exception.NetworkUtil;
import com.renvevan.ads.service.enums.EventServiceEnum;
import com.renvevan.ads.service.enums.LogStepEnum;

import org.greenrobot.eventbus.EventBus;

public class NetworkHearthBeatService extends Service implements MachineDataView {

    public static void start(final Context context) {
        context.startService(new Intent(context, NetworkHearthBeatService.class));
    }

    public static void stop(final Context context) {
        context.stopService(new Intent(context, NetworkHearthBeatService.class));
    }

    private String TAG = "NetworkHearthBeatService";
    private MachineDataPresenter presenter;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new presenter is created and attached on every start command before the check runs.
        presenter = new MachineDataPresenter(this);
        presenter.attachView(this);
        // The dowloaded value is passed to the check and then zeroed, so each value is reported
        // once.
        int dowloaded = DataLayerManager.getInstance().dowloaded;
        presenter.onCheckUpdate(dowloaded);
        DataLayerManager.getInstance().dowloaded = 0;
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        presenter.detachView();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onResultAds(ResponeBase modelRespone) {
        // Any response proves the server is reachable, so MainService's count toward a device
        // reset starts again from 0.
        DataLayerManager.getInstance().countTimeOutNetwork = 0;
        if (modelRespone.status == 1) {
            EventBus.getDefault().post(EventServiceEnum.START_DOWNLOAD_ADS);
        } else {
            //Check Update Apk 3times and When start app
            DataLayerManager.getInstance().countCheckApk++;
            if (DataLayerManager.getInstance().countCheckApk < 3 && DataLayerManager.getInstance().isStartApp) {
                String url = DataLayerManager.getInstance().dataAdsDownload;
                int count = DataLayerManager.getInstance().countRetryDownloadError;
                if (!TextUtils.isEmpty(url) && count <= 3) {
                    // The retry count is checked while 0 to 3, so this branch starts at most four
                    // downloads before the URL is skipped.
                    DataLayerManager.getInstance().countRetryDownloadError++;
                    DownloadDataAdsService.start(NetworkHearthBeatService.this);
                }
            } else {
                DataLayerManager.getInstance().countCheckApk = 0;
                DataLayerManager.getInstance().isStartApp = true;
                EventBus.getDefault().post(EventServiceEnum.CHECK_UPDATE_APK);
            }
        }
        stop(this);
    }

    @Override
    public void onResultUpdateApk(DataRespone modelRespone) {
    }

    @Override
    public void onResultListAdvertise(AdvertiseResponeModel modelRespone) {

    }

    @Override
    public void onError(String error) {
        // An error while offline leaves the counter running toward MainService's reset threshold;
        // only an online error clears it.
        if (NetworkUtil.isOnline()) {
            DataLayerManager.getInstance().countTimeOutNetwork = 0;
        }
        RestAPI.retrofit = null;
        LogService.start(this, "", LogStepEnum.API_CHECK_ADS_ERROR, "false", error);
        stop(this);
    }

}
