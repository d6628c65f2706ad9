/*
 * Holds process-wide ad playback state in a lazily created singleton: the ad list loaded from
 * DBManager, the current index posView, retry and timeout counters, and the ActionMachine mode.
 * Constructing it starts an asynchronous Firebase Messaging token request. Once a non-empty token
 * arrives, it posts CHECK_UPDATE_ADS on the default EventBus. getDuration and getUrl both read the
 * ad at posView.
 */
package com.renvevan.ads.data;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.renvevan.ads.data.database.DBManager;
import com.renvevan.ads.data.model.AdvertiseModel;
import com.renvevan.ads.service.enums.ActionMachine;
import com.renvevan.ads.service.enums.EventServiceEnum;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DataLayerManager {
    private static DataLayerManager sInstance;
    public int posView = 0;
    public String titleDownload = "";
    public String dataAdsDownload = "";
    public int sizeAdsDouble;
    public ActionMachine actionMachine = ActionMachine.SHOW_ADS;
    public String waterMl = "1";
    private String tokenFirebase = "";
    public int dowloaded = 0;
    public int countRetryDownloadError = 0;
    public int countActionMachineUpdateData = 0;
    public int countTimeOutNetwork = 0;
    public List<AdvertiseModel> listAds = DBManager.getInstance().getListAdShow();
    public int countCheckApk;
    public boolean isStartApp;
    public boolean isRunningApp;

    /**
     * Synchronized lazy creation; the constructor is public, so code that calls it directly gets a
     * separate instance.
     */
    public synchronized static DataLayerManager getInstance() {
        if (sInstance == null) {
            sInstance = new DataLayerManager();
        }
        return sInstance;
    }

    public DataLayerManager() {
        getTokenFirebase();
        // Counts distinct campaigns: ads with campaign ids A, A, B give 2.
        sizeAdsDouble = filterAdsDownload(listAds).size();
    }

    public int getDuration() {
        // The duration string is read as seconds and converted to milliseconds, for example "15"
        // gives 15000. posView must index an existing ad, and duration must parse as an int.
        return Integer.parseInt(listAds.get(posView).duration) * 1000;
    }

    public String getUrl() {
        return listAds.get(posView).url;
    }

    /**
     * Returns the cached token immediately. While the token is empty, each call starts another
     * asynchronous request and still returns the empty value.
     */
    public String getTokenFirebase() {
        if (TextUtils.isEmpty(tokenFirebase)) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            Log.d("DataLayerManager", "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        tokenFirebase = task.getResult();
                        Log.d("TokenFirebase: ", " received");
                        if (!TextUtils.isEmpty(tokenFirebase)) {
                            EventBus.getDefault().post(EventServiceEnum.CHECK_UPDATE_ADS);
                        }
                    });
        }
        return tokenFirebase;
    }

    /**
     * Keeps the first ad for each campaign_id and preserves the input order; duplicates are
     * detected with equals() through a linear List.contains scan.
     */
    public List<AdvertiseModel> filterAdsDownload(List<AdvertiseModel> listAds) {
        List<Object> listId = new ArrayList<>();
        List<AdvertiseModel> listAdFilter = new ArrayList<>();
        for (AdvertiseModel ad : listAds) {
            if (!listId.contains(ad.campaign_id)) {
                listId.add(ad.campaign_id);
                listAdFilter.add(ad);
            }
        }
        return listAdFilter;
    }
}
