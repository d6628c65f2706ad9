/*
 * Keeps the app in front. onCreate starts a worker thread that checks every few seconds whether
 * the app is in the foreground; if it is not, the thread moves the app to the front, and if
 * MainActivity is still not running it relaunches the app through MyActivityManager.
 * onStartCommand only logs and returns START_STICKY. onDestroy sets isThreadClose, interrupts the
 * thread and exits the process.
 */
package com.renvevan.ads.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renvevan.ads.ui.activity.MainActivity;
import com.renvevan.ads.util.MyActivityManager;
import com.renvevan.ads.util.SystemUtils;
import com.socks.library.KLog;

public class DaemonService extends Service {
    private MyThread myThread;
    /**
     * Shared with MyThread, which checks it at the head of every loop pass; it is set only in
     * onDestroy.
     */
    public boolean isThreadClose;
    @Override
    public IBinder onBind(Intent intent) {
        KLog.e("--------------onBind");
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        KLog.e("--------------onStartCommand");
        return START_STICKY; // run until explicitly stopped.
    }

    @Override
    public void onCreate() {
        super.onCreate();
        KLog.e("--------------onCreate--isForeground:"+SystemUtils.isAppRunningForeground(getApplicationContext()));
        myThread = new MyThread();
        myThread.start();
    }

    @Override
    public void onDestroy() {
        KLog.e("--------------onDestroy");
        // Two stop signals: the flag is seen at the next loop check, and the interrupt wakes a
        // sleeping thread, which then breaks out in the catch.
        isThreadClose = true;
        myThread.interrupt();
        System.exit(0);
        super.onDestroy();
    }

    private class MyThread extends Thread {
        private final int LONG_TIME = 6000;
        private final int SHORT_TIME = 3000;


        /**
         * Alternates between the two intervals and starts at the long one; its value also selects
         * which branch runs.
         */
        int sleepTime = LONG_TIME;
        boolean isForeground;
        @Override
        public void run() {
            super.run();
            while (!isInterrupted() && !isThreadClose) {
                try {
                    Thread.sleep(sleepTime);
                    isForeground = SystemUtils.isAppRunningForeground(getApplicationContext());
                    KLog.e("--------------DaemonService.MyThread--isForeground: "+isForeground+" "+SystemUtils.isActivityRunning(getApplicationContext(), MainActivity.class));
                    // Example: at 6000 ms with the app in the background, the interval switches to
                    // 3000, the thread waits 600 ms (3000/5), checks again and moves the app to
                    // the front. On the next pass, 3000 ms later, the else branch restores 6000
                    // and launches the app if MainActivity is not running and the app was still in
                    // the background.
                    if (!isForeground && sleepTime == LONG_TIME) {
                        sleepTime = SHORT_TIME;
                        Thread.sleep(SHORT_TIME/5);
                        if (!SystemUtils.isAppRunningForeground(getApplicationContext())) {
                            SystemUtils.moveAppToFront(getApplicationContext());
                        }
                    } else if (sleepTime == SHORT_TIME){
                        sleepTime = LONG_TIME;
                        if (!SystemUtils.isActivityRunning(getApplicationContext(), MainActivity.class)){
                            if (!isForeground) {
                                MyActivityManager.getInstance().launcherApp(getApplicationContext());
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    KLog.e("--------------DaemonService.MyThread--InterruptedException:" + e.toString());
                    // Catching the exception clears the thread's interrupt status, so this break
                    // is what ends the loop.
                    break;
                }
            }
        }
    }

}
