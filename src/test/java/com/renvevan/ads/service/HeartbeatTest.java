/*
 * Covers the heartbeat service, its alarm and the CHECK_UPDATE_ADS tick counters. heartbeat()
 * waits until DownloadApkService is gone and counts the printed NetworkHearthBeatService stops. It
 * then fires the first scheduled alarm and waits for one more stop. The tests check that the alarm
 * is re-armed and check the server's report file. They check that START_DOWNLOAD_ADS follows only
 * a change to the device's file on the server. They also cover how onResultAds counts unchanged
 * replies, that SERVICE_MAIN_CALLBACK cancels the restart of MainService, and the thresholds of 15
 * and 30 ticks.
 */
package com.renvevan.ads.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.renvevan.ads.HostTestBase;
import com.renvevan.ads.data.DataLayerManager;
import com.renvevan.ads.data.model.ResponeBase;
import com.renvevan.ads.service.alarmmanager.AlarmReceiver;
import com.renvevan.ads.service.enums.ActionMachine;
import com.renvevan.ads.service.enums.CmdEnum;
import com.renvevan.ads.service.enums.EventServiceEnum;
import com.renvevan.ads.util.SharePreferencesManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;

public class HeartbeatTest extends HostTestBase {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private void heartbeat() {
        // While the APK check runs the machine is updating, and ticks send no heartbeat.
        assertTrue(host.runUntil(() -> host.service(DownloadApkService.class) == null, 10000));
        String answered = "service stop .service.NetworkHearthBeatService";
        // answers is the piece count before the alarm. Any new stop line adds a piece, so the wait
        // ends once the length grows past it.
        int answers = printed().split(answered, -1).length;
        // Index 0 is used because the test expects exactly one scheduled alarm at a time.
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        assertTrue(host.runUntil(() -> printed().split(answered, -1).length > answers, 10000));
    }

    @Test
    public void eachAlarmReArmsAndSendsTheHeartbeatWithTheWaterLevel() throws Exception {
        Path gpio = Paths.get(System.getenv("SU_STUB_DIR"), "gpio");
        Files.createDirectories(gpio.getParent());
        Files.write(gpio, "250\n".getBytes());
        storeDeviceCode("1001");
        // The stored version 53 is expected back in the report as version_code=53.
        SharePreferencesManager.getInstance().setVersionApk(53);
        host.launch();
        // The ads list for 1001 is fetched once directly before the first heartbeat. That
        // heartbeat must not post START_DOWNLOAD_ADS.
        try (InputStream fetch = new URL(System.getProperty("ads.server") + "api/ads?device_code=1001").openStream()) {
            fetch.readAllBytes();
        }
        heartbeat();
        // Still one alarm after firing: the fired alarm was re-armed, and no second alarm was
        // added.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertTrue(printed().contains("event RESET_DEVICE_00H30"));
        String report = new String(Files.readAllBytes(data.resolve("reports/1001.txt")));
        assertTrue(report, report.contains("water_ml=250\n") && report.contains("version_code=53\n"));
        assertFalse(report.contains("token=\n"));
        assertFalse(printed().contains("event START_DOWNLOAD_ADS"));
        assertTrue(printed().contains("event CHECK_UPDATE_APK"));

        // Giving devices/1001.csv a modification time 1000 ms in the future makes the next
        // heartbeat see a change, so it posts START_DOWNLOAD_ADS.
        Files.setLastModifiedTime(data.resolve("devices/1001.csv"), FileTime.fromMillis(System.currentTimeMillis() + 1000));
        heartbeat();
        assertTrue(printed().contains("event START_DOWNLOAD_ADS"));
    }

    @Test
    public void repliesRetryAPendingDownloadTwiceThenCheckTheApk() {
        DataLayerManager dataLayer = DataLayerManager.getInstance();
        dataLayer.isStartApp = true;
        // A pending retry list, even one with no slots, is what makes an unchanged reply restart
        // the download.
        dataLayer.dataAdsDownload = "{\"slots\":[]}";
        NetworkHearthBeatService service = Robolectric.buildService(NetworkHearthBeatService.class).create().get();
        ResponeBase unchanged = new ResponeBase();
        for (int reply = 1; reply <= 2; reply++) {
            // Each of the first two unchanged replies raises countRetryDownloadError, to 1 and
            // then 2, and starts DownloadDataAdsService again.
            service.onResultAds(unchanged);
            assertEquals(reply, dataLayer.countRetryDownloadError);
            assertEquals(DownloadDataAdsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
        // The third reply finds the counter at 2, so it posts CHECK_UPDATE_APK instead.
        // countRetryDownloadError stays 2 and countCheckApk is 0.
        service.onResultAds(unchanged);
        assertEquals(0, dataLayer.countCheckApk);
        assertEquals(2, dataLayer.countRetryDownloadError);
        assertTrue(printed().contains("event CHECK_UPDATE_APK"));
    }

    @Test
    public void mainServicesCallbackStopsTheRestartTimerOfTheAlarmBefore() throws Exception {
        storeDeviceCode("1001");
        // Android hands each broadcast to a new receiver.
        new AlarmReceiver().onReceive(app, new Intent(AlarmReceiver.SCHEDULE_ALARMS));
        new AlarmReceiver().onReceive(app, new Intent(AlarmReceiver.SERVICE_MAIN_CALLBACK));
        // This waits 6 s of real time, so a restart timer left running by SCHEDULE_ALARMS would
        // have had time to start MainService.
        Thread.sleep(6000);
        // Drains every recorded service start; none may be MainService.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(intent.getComponent().getClassName().equals(MainService.class.getName()));
        }
    }

    private void ticks(int count) {
        for (int tick = 0; tick < count; tick++) {
            EventBus.getDefault().post(EventServiceEnum.CHECK_UPDATE_ADS);
        }
    }

    @Test
    public void fifteenTicksWithoutAnAnswerResetTheDevice() {
        storeDeviceCode("1001");
        host.launch();
        ticks(14);
        // Fourteen ticks with no answer count up to 14 and do nothing more.
        assertEquals(14, DataLayerManager.getInstance().countTimeOutNetwork);
        ticks(1);
        // The fifteenth tick sets the counter back to 0 and starts a CmdService with RESET_DEVICE.
        assertEquals(0, DataLayerManager.getInstance().countTimeOutNetwork);
        boolean reset = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // The scan covers every started service, because RESET_DEVICE may not be the first
            // start recorded.
            reset |= intent.getSerializableExtra("typeOfCmdAction") == CmdEnum.RESET_DEVICE;
        }
        assertTrue(reset);
    }

    @Test
    public void thirtyTicksWhileUpdatingForceTheAdsBack() {
        storeDeviceCode("1001");
        host.launch();
        DataLayerManager.getInstance().actionMachine = ActionMachine.UPDATE_DATA;
        ticks(29);
        // Twenty-nine ticks leave the machine in UPDATE_DATA. The thirtieth forces it back to
        // SHOW_ADS.
        assertEquals(ActionMachine.UPDATE_DATA, DataLayerManager.getInstance().actionMachine);
        ticks(1);
        assertEquals(ActionMachine.SHOW_ADS, DataLayerManager.getInstance().actionMachine);
    }
}
