/*
 * Turns Firebase Cloud Messaging notifications into device actions. The title names the target and
 * the body names the command. Every notification's body is logged first. The command then runs
 * only when the title is ALL or matches this device's stored code, and it either posts an event on
 * the default EventBus or restarts the app. When an incoming intent has extras, handleIntent
 * copies them into a message itself and calls onMessageReceived directly, so the library's
 * handling is skipped.
 */
package com.renvevan.ads.service.notification;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.renvevan.ads.data.DataLayerManager;
import com.renvevan.ads.service.LogService;
import com.renvevan.ads.service.enums.EventServiceEnum;
import com.renvevan.ads.service.enums.LogStepEnum;
import com.renvevan.ads.util.MyActivityManager;
import com.renvevan.ads.util.SharePreferencesManager;
import com.socks.library.KLog;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "onMessageReceived");
        Log.e(TAG, new Gson().toJson(remoteMessage.getNotification()));
        // A null title or body throws inside this try. The exception is only printed, so the
        // message is dropped.
        try {
            if (remoteMessage.getNotification() == null) return;
            String who = remoteMessage.getNotification().getTitle();
            String cmd = remoteMessage.getNotification().getBody();
            String deviceId = SharePreferencesManager.getInstance().getDeviceCode();
            KLog.d("ID: " + who + " cmd: " + cmd+" "+ deviceId);
            // A body of "data" (any case) logs the current ad list as JSON instead of the command
            // text.
            if (cmd.equalsIgnoreCase("data")) {
                LogService.start(this, "", LogStepEnum.FIREBASE_RESPONSE, "success", new Gson().toJson(DataLayerManager.getInstance().listAds));
            } else
                LogService.start(this, "", LogStepEnum.FIREBASE_RESPONSE, "success", cmd);
            // The logging above runs even for notifications addressed to another device. Only ALL,
            // or a case-insensitive match of the stored code, goes on to act.
            if (who.equalsIgnoreCase("ALL") || who.equalsIgnoreCase(deviceId)) {
                // Unlike the checks above, this match is case-sensitive. Unknown bodies, including
                // "data", do nothing more.
                switch (cmd) {
                    case "FIREBASE_FORCE_DOWNLOAD_APK":
                        EventBus.getDefault().post(EventServiceEnum.FIREBASE_FORCE_DOWNLOAD_APK);
                        break;
                    case "FIREBASE_RESET_DEVICE":
                        EventBus.getDefault().post(EventServiceEnum.FIREBASE_RESET_DEVICE);
                        break;
                    case "FIREBASE_RESET_APP":
                        // Restarts through MyActivityManager instead of the event bus, passing a
                        // delay value of 1000.
                        MyActivityManager.getInstance().doRestart(this, 1000);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleIntent(Intent intent) {

        Log.e(TAG, "handleIntent");
        try {
            if (intent.getExtras() != null) {
                // Each extra's value is turned into a string. A null value throws, and the catch
                // then drops the whole intent.
                RemoteMessage.Builder builder = new RemoteMessage.Builder(TAG);
                for (String key : intent.getExtras().keySet()) {
                    builder.addData(key, Objects.requireNonNull(intent.getExtras().get(key)).toString());
                }
                onMessageReceived(builder.build());
            } else {
                super.handleIntent(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
    }
}
