/*
 * Sends pushes through host.push(target, body). A "data" push is logged to the server with an
 * empty ad list. FIREBASE_RESET_APP finishes MainActivity and schedules an alarm that reopens it.
 * Device commands run only when the target is ALL or the stored code 1001.
 */
package com.renvevan.ads.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.renvevan.ads.HostTestBase;
import com.renvevan.ads.ui.activity.MainActivity;

import org.junit.Test;

public class PushTest extends HostTestBase {

    @Test
    public void pushesLogTheirBodyAndTheDataBodyLogsTheAdList() throws Exception {
        storeDeviceCode("1001");
        host.launch();
        // This data push is addressed to 1002, yet a FIREBASE_RESPONSE line with the list [] is
        // still expected in 1001's log.
        host.push("1002", "data");
        host.push("ALL", "FIREBASE_RESET_APP");
        assertTrue(serverLogGets("1001", "FIREBASE_RESET_APP"));
        assertTrue(serverLog("1001").contains("\tFIREBASE_RESPONSE\tsuccess\t[]\n"));
        assertTrue(printed().contains("activity finish ui.activity.MainActivity"));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        boolean restart = false;
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // The restart counts as scheduled if any alarm's saved intent targets MainActivity.
            restart |= MainActivity.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        assertTrue(restart);
    }

    @Test
    public void commandsRunOnlyForAllOrThisDevicesCode() {
        storeDeviceCode("1001");
        host.launch();
        host.push("1002", "FIREBASE_RESET_DEVICE");
        host.push("1002", "FIREBASE_FORCE_DOWNLOAD_APK");
        // Commands addressed to 1002 must post no event and start no service.
        assertFalse(printed().contains("event FIREBASE_RESET_DEVICE"));
        assertFalse(printed().contains("service start .service.DownloadApkService"));
        host.push("1001", "FIREBASE_RESET_DEVICE");
        assertTrue(host.runUntil(() -> printed().contains("su (recorded, not run): reboot"), 10000));
        host.push("ALL", "FIREBASE_FORCE_DOWNLOAD_APK");
        assertTrue(printed().contains("service start .service.DownloadApkService"));
    }
}
