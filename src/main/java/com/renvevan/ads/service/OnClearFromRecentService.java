/*
 * Relaunches the app when its task is swiped away from the recent apps, then stops itself.
 */
package com.renvevan.ads.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.renvevan.ads.util.MyActivityManager;

/**
 * Brings the app back when its task is removed from the recent apps.
 */
public class OnClearFromRecentService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky, so once killed it stays stopped until it is started explicitly.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("OnClearFromRecentService", "onTaskRemoved");
        // launcherApp starts the package's launch intent in a new task; stopSelf follows because
        // nothing more is left to do.
        MyActivityManager.getInstance().launcherApp(this);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
