/*
 * Registers HDMIReceiver for HDMI plug and screen on/off broadcasts for the life of the service
 * and starts DaemonService when it is created; onDestroy removes that same receiver.
 */
package com.renvevan.ads.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

/**
 * Sticky service that watches the displays: HDMI plug and screen on/off reach HDMIReceiver only
 * through this run-time registration. It also starts DaemonService.
 */
public class MultiDisplayService extends Service {
    private final String TAG = "MultiDisplayService";
    private HDMIReceiver hdmiReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        hdmiReceiver = new HDMIReceiver();
        IntentFilter filter = new IntentFilter("android.intent.action.HDMI_PLUGGED");
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(hdmiReceiver, filter);
        // Started from onCreate, so this runs once per service instance and not on each
        // startService call.
        startService(new Intent(this, DaemonService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and registers the receiver again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Unregisters the receiver stored in onCreate; AppStartTest checks that no HDMIReceiver
        // stays registered afterwards.
        unregisterReceiver(hdmiReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
