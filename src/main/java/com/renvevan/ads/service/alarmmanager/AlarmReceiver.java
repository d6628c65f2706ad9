/*
 * A broadcast receiver woken by Util's alarm and by MainService's callback broadcast. Each receipt
 * re-arms the alarm first. With a device code stored, it posts RESET_DEVICE_00H30, launches the
 * app if it is not running, and starts a 5 s timer that calls MainService.start. A callback
 * cancels that timer, while an alarm posts CHECK_UPDATE_ADS, which MainService answers with the
 * callback. If no answer arrives within 5 s, MainService is started.
 */
package com.renvevan.ads.service.alarmmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.renvevan.ads.data.DataLayerManager;
import com.renvevan.ads.service.MainService;
import com.renvevan.ads.service.enums.EventServiceEnum;
import com.renvevan.ads.util.MyActivityManager;
import com.renvevan.ads.util.SharePreferencesManager;
import com.renvevan.ads.util.TimeUtils;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class AlarmReceiver extends BroadcastReceiver {
    public static String SCHEDULE_ALARMS = "scheduleAlarms";
    public static String SERVICE_MAIN_CALLBACK = "serviceMainCallback";
    private Context context;
    /**
     * The timer is static because each broadcast may reach a new receiver instance, and the
     * callback must cancel a timer set during an earlier one.
     */
    private static Timer timeOutServiceMain;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            this.context = context;
            Util.scheduleAlarms(context);
            doEventBroadcastReceiver(context, intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    private void doEventBroadcastReceiver(Context context, Intent intent) {
        if(TextUtils.isEmpty(SharePreferencesManager.getInstance().getDeviceCode())) return;
        EventBus.getDefault().post(EventServiceEnum.RESET_DEVICE_00H30);
        String eventString = intent.getAction();
        Log.d("AlarmReceiver", " " + eventString);
        if (!DataLayerManager.getInstance().isRunningApp) {
            MyActivityManager.getInstance().launcherApp(context);
        }
        doTimeOutServiceMainCallBack();
        // An intent with no action makes requireNonNull throw; onReceive catches and reports it.
        if (Objects.requireNonNull(eventString).equalsIgnoreCase(SERVICE_MAIN_CALLBACK)) {
            TimeUtils.stopTimer(timeOutServiceMain);
        } else {
            EventBus.getDefault().post(EventServiceEnum.CHECK_UPDATE_ADS);
        }
    }

    private void doTimeOutServiceMainCallBack() {
        try {
            TimeUtils.stopTimer(timeOutServiceMain);
            timeOutServiceMain = new Timer();
            timeOutServiceMain.schedule(new TimerTask() {
                @Override
                public void run() {
                    // This uses the context stored by the instance whose onReceive created the
                    // timer.
                    MainService.start(context);
                }
            }, 5000);
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

    }
}
