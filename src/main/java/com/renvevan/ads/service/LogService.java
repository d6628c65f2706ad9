/*
 * Sends step log entries to the ad server. Callers use start(), which packs transaction id, step,
 * type and content into an intent. Each start command reads them back, shrinks GET_ADS content to
 * campaign ids, and posts the entry asynchronously through Retrofit. DownloadDataAdsService stops
 * this service during its own teardown.
 */
package com.renvevan.ads.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.renvevan.ads.data.model.AdvertiseResponeModel;
import com.renvevan.ads.data.rest.RestAPI;
import com.renvevan.ads.data.rest.exception.NetworkUtil;
import com.renvevan.ads.service.enums.LogStepEnum;
import com.renvevan.ads.util.SharePreferencesManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LogService extends Service {

    private final String TAG = "LogService";

    /**
     * Campaign ids from the last GET_ADS entry; cleared in onDestroy.
     */
    private List<Slot> slots;

    /**
     * The extra keys must match those read in onStartCommand; step travels as a Serializable enum.
     */
    public static void start(Context context, String id, LogStepEnum step, String type, String content) {
        Intent mIntent = new Intent(context, LogService.class);
        mIntent.putExtra("transaction_id", id);
        mIntent.putExtra("step", step);
        mIntent.putExtra("type", type);
        mIntent.putExtra("content", content);
        context.startService(mIntent);
    }

    public static void stop(Context context) {
        Intent mIntent = new Intent(context, LogService.class);
        context.stopService(mIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            LogStepEnum step = (LogStepEnum) intent.getSerializableExtra("step");
            String transaction_id = intent.getStringExtra("transaction_id");
            String type = intent.getStringExtra("type");
            String content = intent.getStringExtra("content");
            // Only GET_ADS content holds a full response as JSON, and it is replaced by its list
            // of ids.
            if (step == LogStepEnum.GET_ADS) {
                content = doParseResponseGetAds(content);
            }
            log(transaction_id, step, type, content);
        } catch (Exception e) {
            log("0", LogStepEnum.APP_CARSH, TAG, e.getMessage());

            FirebaseCrashlytics.getInstance().recordException(e);

            stop(this);
        }

        return START_STICKY; // Will auto restart service if killed
    }

    /**
     * Parses content as AdvertiseResponeModel. If it has items, the result is a JSON list of
     * objects holding only campaign_id, for example two slots A and B give
     * [{"campaign_id":"A"},{"campaign_id":"B"}]. Otherwise the input is returned unchanged.
     */
    private String doParseResponseGetAds(String content) {
        AdvertiseResponeModel response = AdvertiseResponeModel.fromJson(content);
        if (response.getItems() != null) {
            slots = new ArrayList<>();
            for (AdvertiseResponeModel.Slots slot : response.getItems()) {
                slots.add(new Slot(slot.campaign_id));
            }
            content = new Gson().toJson(slots);
        }
        return content;
    }

    /**
     * Sends the entry, with the device code, to the ad server. Returns early while offline.
     */
    private void log(String transaction_id, LogStepEnum step, String type, String content) {
        try {
            // Entries made while offline are dropped, not queued.
            if (!NetworkUtil.isOnline()) {
                return;
            }
            // The device code from preferences identifies the sender. The callback only logs the
            // HTTP code or failure, with no retry.
            RestAPI.getApi().log(SharePreferencesManager.getInstance().getDeviceCode(), transaction_id, String.valueOf(step), type, content)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            Log.d(TAG, "log " + step + " " + response.code());
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            Log.e(TAG, "log " + step + " " + t.getMessage());
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();

            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        if (slots != null) {
            slots.clear();
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Wrapper so each serialised entry carries just a campaign_id field.
     */
    class Slot {
        String campaign_id = "";

        public Slot(String campaign_id) {
            this.campaign_id = campaign_id;
        }
    }
}
