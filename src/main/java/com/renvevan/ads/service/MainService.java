/*
 * A long-running started service that receives EventServiceEnum events over EventBus and hands
 * each one to another service or to a command sent through CmdService. AlarmReceiver posts the
 * periodic CHECK_UPDATE_ADS and RESET_DEVICE_00H30 events, and this service answers with a
 * SERVICE_MAIN_CALLBACK broadcast. Counters and the current ActionMachine live in the
 * DataLayerManager singleton, which NetworkHearthBeatService also reads and resets. Its two timers
 * delay network re-enabling and alarm re-arming, and onDestroy cancels both of them.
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
import com.renvevan.ads.data.DataLayerManager;
import com.renvevan.ads.data.database.DBManager;
import com.renvevan.ads.data.model.LogModel;
import com.renvevan.ads.data.rest.exception.NetworkUtil;
import com.renvevan.ads.service.alarmmanager.AlarmReceiver;
import com.renvevan.ads.service.alarmmanager.Util;
import com.renvevan.ads.service.enums.ActionMachine;
import com.renvevan.ads.service.enums.CmdEnum;
import com.renvevan.ads.service.enums.EventServiceEnum;
import com.renvevan.ads.service.enums.LogStepEnum;
import com.renvevan.ads.util.SharePreferencesManager;
import com.renvevan.ads.util.SystemUtils;
import com.renvevan.ads.util.TimeUtils;
import com.renvevan.ads.util.custom.NetworkListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainService extends Service {

    public String TAG = "MainService";

    //PUBLIC STATIC COMMAND
    public static void start(final Context context) {
        // If startService throws, a stop is issued and the exception goes to Crashlytics, so
        // callers such as AlarmReceiver's timer never see it.
        try {
            context.startService(new Intent(context, MainService.class));
        } catch (Exception e) {
            MainService.stop(context);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static void stop(final Context context) {
        context.stopService(new Intent(context, MainService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        LogService.start(this, "", LogStepEnum.START_APP, "success", "");
        CmdService.start(this, CmdEnum.ON_NETWORK);
        // This guard keeps a single EventBus subscription if onCreate runs while still registered,
        // and a NetworkListener is created only together with a new registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            new NetworkListener(this);
        }
    }

    /**
     * Events are delivered on the main thread whichever thread posted them, including
     * AlarmReceiver's posts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final EventServiceEnum event) {
        try {
            Log.d(TAG, " " + event + " " + DataLayerManager.getInstance().actionMachine);
            // Each event is stored as a log row with the current online flag before it is handled,
            // and NETWORK_CONNECT later sends all these rows as JSON.
            DBManager.getInstance().insertLog(new LogModel(event.toString(), NetworkUtil.isOnline()));
            switch (event) {
                // The action-machine check may start a heartbeat whose response resets the timeout
                // counter. The callback stops AlarmReceiver's restart timer. The timeout counter
                // is then incremented once for this tick.
                case CHECK_UPDATE_ADS:
                    doCheckActionMachine();
                    callBackEventToAlarmReceiver();
                    doCheckNetworkTimeOut();
                    break;
                case START_DOWNLOAD_ADS:
                    DownloadDataAdsService.start(this);
                    break;
                case FIREBASE_FORCE_DOWNLOAD_APK:
                    DownloadApkService.start(this, 1);
                    break;
                case FIREBASE_RESET_DEVICE:
                    CmdService.start(this, CmdEnum.RESET_DEVICE);
                    break;
                case CHECK_UPDATE_APK:
                    DownloadApkService.start(this, SystemUtils.getVerCode(this));
                    break;
                case NETWORK_DISCONNECT:
                    // The network off/on cycle runs only once a device code is stored.
                    if (!TextUtils.isEmpty(SharePreferencesManager.getInstance().getDeviceCode())) {
                        doNetworkOnOff();
                    }
                    break;
                case NETWORK_CONNECT:
                    String url = DataLayerManager.getInstance().dataAdsDownload;
                    int count = DataLayerManager.getInstance().countRetryDownloadError;
                    // A pending ads download resumes on reconnect only in SHOW_ADS mode with a
                    // non-empty URL and a retry count of 0 to 3; a count of 4 skips it.
                    if (DataLayerManager.getInstance().actionMachine == ActionMachine.SHOW_ADS) {
                        if (!TextUtils.isEmpty(url) && count <= 3) {
                            DownloadDataAdsService.start(this);
                        }
                    }
                    LogService.start(this, "", LogStepEnum.SEND_FILE_LOG, "success", new Gson().toJson(DBManager.getInstance().getListLog()));
                    break;
                case RESET_DEVICE_00H30:
                    doRestartDevice();
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * The current time is split into hour, minute and second strings. Suppose checkTime accepts
     * hour H and the flag is false: at H:12 the flag is set and a reset is sent, and at H:20 the
     * set flag blocks a second reset. When checkTime later rejects the hour, the flag is cleared
     * so the next accepted window can reset again. Minutes 31–59 of an accepted hour never reset.
     */
    private void doRestartDevice() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        String[] time = simpleDateFormat.format(calendar.getTime()).split(":");
        boolean isReset = SharePreferencesManager.getInstance().getValueBool("isResetDevice00h30");
        if (TimeUtils.checkTime(this, time[0]) && Integer.parseInt(time[1]) <= 30 && !isReset) {
            SharePreferencesManager.getInstance().setValueBool("isResetDevice00h30", true);
            CmdService.start(this, CmdEnum.RESET_DEVICE);
        }
        if (!TimeUtils.checkTime(this, time[0])) {
            SharePreferencesManager.getInstance().setValueBool("isResetDevice00h30", false);
        }
    }

    /**
     * OFF_NETWORK is sent at once and ON_NETWORK 15000 ms later on the Timer's thread. Cancelling
     * the previous timer means that after repeated disconnects a single ON follows, 15 s after the
     * latest one.
     */
    private void doNetworkOnOff() {
        CmdService.start(this, CmdEnum.OFF_NETWORK);
        if (timerOnNetwork != null)
            timerOnNetwork.cancel();
        timerOnNetwork = new Timer();
        timerOnNetwork.schedule(new TimerTask() {
            @Override
            public void run() {
                CmdService.start(MainService.this, CmdEnum.ON_NETWORK);
            }
        }, 15000);
    }

    /**
     * NetworkHearthBeatService zeroes this counter on any response and on errors while online.
     * Fifteen CHECK_UPDATE_ADS ticks with no such zeroing send RESET_DEVICE and restart the count;
     * with Util's one-minute alarm that is about fifteen minutes.
     */
    private void doCheckNetworkTimeOut() {
        DataLayerManager.getInstance().countTimeOutNetwork++;
        if (DataLayerManager.getInstance().countTimeOutNetwork >= 15) {
            DataLayerManager.getInstance().countTimeOutNetwork = 0;
            CmdService.start(this, CmdEnum.RESET_DEVICE);
        }
    }

    /**
     * In SHOW_ADS mode each check sends GET_WATER and starts a heartbeat. In any other mode no
     * heartbeat runs: the 30th such check forces SHOW_ADS, so the heartbeat resumes on the
     * following check.
     */
    private void doCheckActionMachine() {
        if (DataLayerManager.getInstance().actionMachine == ActionMachine.SHOW_ADS) {
            CmdService.start(this, CmdEnum.GET_WATER);
            NetworkHearthBeatService.start(this);
        } else {
            DataLayerManager.getInstance().countActionMachineUpdateData++;
            if (DataLayerManager.getInstance().countActionMachineUpdateData >= 30) {
                DataLayerManager.getInstance().countActionMachineUpdateData = 0;
                DataLayerManager.getInstance().actionMachine = ActionMachine.SHOW_ADS;
            }
        }
    }


    private Timer timerOnNetwork;
    private Timer timerAlarmRun;

    /**
     * Only the latest call's timer survives, re-arming the alarm two minutes later. AlarmReceiver
     * also reschedules the alarm when it receives this broadcast, and the broadcast's action makes
     * it cancel its MainService restart timer.
     */
    private void callBackEventToAlarmReceiver() {
        if (timerAlarmRun != null) {
            timerAlarmRun.cancel();
        }
        timerAlarmRun = new Timer();
        timerAlarmRun.schedule(new TimerTask() {
            @Override
            public void run() {
                Util.scheduleAlarms(MainService.this);
            }
        }, 2 * 60 * 1000);
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.setAction(AlarmReceiver.SERVICE_MAIN_CALLBACK);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Cancelling both timers after unregistering keeps pending tasks from sending network
        // commands or re-arming alarms once the service is destroyed.
        EventBus.getDefault().unregister(this);
        if (timerOnNetwork != null) {
            timerOnNetwork.cancel();
        }
        if (timerAlarmRun != null) {
            timerAlarmRun.cancel();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // registers with EventBus again.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
