/*
 * Starts the app process and wires up its shared services in a fixed order: network and preference
 * helpers first, then the database and Firebase analytics and remote config, then activity
 * lifecycle logging, the ad data singleton, and finally MultiDisplayService. A failure in the
 * database or Firebase step is printed and swallowed, so the later steps still run. The remote
 * config getters read string keys fetched by configBgFireBase, trim them, and fall back to
 * Constant defaults when the value is blank. The static fields expose the instance, a thread pool
 * and a run flag to the rest of the program.
 */
package com.renvevan.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.renvevan.ads.data.DataLayerManager;
import com.renvevan.ads.data.database.DBManager;
import com.renvevan.ads.data.rest.exception.NetworkUtil;
import com.renvevan.ads.service.MultiDisplayService;
import com.renvevan.ads.util.Constant;
import com.renvevan.ads.util.SharePreferencesManager;
import com.renvevan.ads.util.SystemUtils;
import com.socks.library.KLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class App extends MultiDexApplication {
    /**
     * One cached pool shared by the whole process; it creates threads on demand and reuses idle
     * ones, so there is no fixed upper bound on threads.
     */
    public static ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * Set at the start of onCreate; it stays null before the Application is created.
     */
    public static App app;
    /**
     * Becomes true the first time any activity is destroyed and is never reset in this class.
     */
    public static boolean isRunApp;
    public boolean isMainActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that anything reached from the later steps can call getApp() and get a
        // non-null instance.
        app = this;
        NetworkUtil.initNetwork(getApplicationContext());
        SharePreferencesManager.initializeInstance(getApplicationContext());
        // Only the database and Firebase setup sit inside this try block, so an exception here
        // skips the rest of that setup but not the lifecycle callbacks, the data layer or the
        // service start.
        try {
            DBManager.initializeInstance(getApplicationContext());
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.setUserProperty("allow_personalized_ads", "true");
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(/* enabled= */ true);
            configBgFireBase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        activityCall();
        // This must come after DBManager.initializeInstance, because DataLayerManager's field
        // initializer reads the ad list from DBManager.getInstance().
        DataLayerManager.getInstance();
        Intent intent = new Intent(this, MultiDisplayService.class);
        // The service is started on every process start, whatever the outcome of the try block
        // above.
        startService(intent);
    }

    private void configBgFireBase() {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // With a 3600-second minimum interval, fetches within the same hour are served from the
        // cached config instead of the network.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // The fetch runs asynchronously and the listener only logs, so the getters below return
        // the last activated values, or the Constant fallbacks, until activation completes.
        firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if (task.isSuccessful()) {
                    boolean updated = task.getResult();
                    Log.d("TAG", "Config params updated: " + updated);
                }
            }
        });
    }

    public String timeUpdate() {
        String time = FirebaseRemoteConfig.getInstance().getString("time_update");
        time = time.trim();
        // For example, "  30 " becomes "30", while an unset or all-space value becomes
        // Constant.TIME_UPDATE; the two methods below follow the same pattern.
        return TextUtils.isEmpty(time) ? Constant.TIME_UPDATE : time;
    }

    public String timeCheckUpdate() {
        String time = FirebaseRemoteConfig.getInstance().getString("time_check_update");
        time = time.trim();
        return TextUtils.isEmpty(time) ? Constant.TIME_CHECK_UPDATE : time;
    }

    public String activeSendLog() {
        String time = FirebaseRemoteConfig.getInstance().getString("active_send_log");
        time = time.trim();
        return TextUtils.isEmpty(time) ? Constant.SEND_LOG : time;
    }

    public static App getApp() {
        return app;
    }


    /**
     * Every callback logs the activity name and the foreground state, with onActivityStopped at
     * error level; only onActivityDestroyed changes state.
     */
    private void activityCall() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                KLog.d("--------------onActivityCreated------" + activity.getLocalClassName() + "--" + SystemUtils.isAppRunningForeground(activity));
            }

            @Override
            public void onActivityStarted(Activity activity) {
                KLog.d("--------------onActivityStarted------" + activity.getLocalClassName() + "--" + SystemUtils.isAppRunningForeground(activity));
            }

            @Override
            public void onActivityResumed(Activity activity) {
                KLog.d("--------------onActivityResumed------" + activity.getLocalClassName() + "--" + SystemUtils.isAppRunningForeground(activity));
            }

            @Override
            public void onActivityPaused(Activity activity) {
                KLog.d("--------------onActivityPaused------" + activity.getLocalClassName() + "--" + SystemUtils.isAppRunningForeground(activity));
            }

            @Override
            public void onActivityStopped(Activity activity) {
                KLog.e("--------------onActivityStopped------" + activity.getLocalClassName() + "--" + SystemUtils.isAppRunningForeground(activity));
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                KLog.d("--------------onActivitySaveInstanceState------" + activity.getLocalClassName() + "--" + SystemUtils.isAppRunningForeground(activity));
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                KLog.d("--------------onActivityDestroyed------" + activity.getLocalClassName() + "--" + SystemUtils.isAppRunningForeground(activity));
                isRunApp = true;
            }
        });
    }
}
