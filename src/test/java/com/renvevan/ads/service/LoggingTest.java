/*
 * Checks the event log. LogService.start sends one step to the server as a tab-separated line of
 * id, step, status and body, and an ad-list body is reduced to its campaign ids. A step started
 * while no network is active is never sent, not even once the network returns. The second test
 * posts events to MainService, which records them in the DB log table and keeps only the newest
 * 100 rows.
 */
package com.renvevan.ads.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renvevan.ads.HostTestBase;
import com.renvevan.ads.data.database.DBManager;
import com.renvevan.ads.data.model.LogModel;
import com.renvevan.ads.service.enums.EventServiceEnum;
import com.renvevan.ads.service.enums.LogStepEnum;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.List;

public class LoggingTest extends HostTestBase {

    @Test
    public void stepsReachTheServerOnlineWithTheAdListReducedToCampaignIds() throws Exception {
        storeDeviceCode("1001");
        LogService.start(app, "42", LogStepEnum.GET_ADS, "success",
                "{\"slots\":[{\"campaign_id\":\"101\",\"url\":\"http://x/red.png\"},{\"campaign_id\":\"102\"}]}");
        host.step();
        // The url field of the first slot is gone; only campaign_id is kept in each entry.
        assertTrue(serverLogGets("1001", "\t42\tGET_ADS\tsuccess\t[{\"campaign_id\":\"101\"},{\"campaign_id\":\"102\"}]\n"));
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(manager);
        // A null active network makes the device count as offline for the next LogService start.
        connectivity.setActiveNetworkInfo(null);
        LogService.start(app, "43", LogStepEnum.START_APP, "success", "offline");
        host.step();
        connectivity.setActiveNetworkInfo(online);
        LogService.start(app, "44", LogStepEnum.START_APP, "success", "online again");
        host.step();
        assertTrue(serverLogGets("1001", "online again"));
        // The offline entry never reaches the server, even after the later online log is sent.
        assertFalse(serverLog("1001").contains("offline"));
    }

    @Test
    public void mainServiceKeepsTheNewest100EventsInTheLogTable() {
        storeDeviceCode("1001");
        host.launch();
        // 1 disconnect event plus 120 callbacks makes 121 entries. Keeping 100 drops the oldest
        // 21, the disconnect among them, so every row left is a callback.
        EventBus.getDefault().post(EventServiceEnum.TIMEOUT_NETWORK_DISCONNECT);
        for (int i = 0; i < 120; i++) {
            EventBus.getDefault().post(EventServiceEnum.CALLBACK_TO_ALARM_RECEIVER);
        }
        List<LogModel> log = DBManager.getInstance().getListLog();
        assertEquals(100, log.size());
        for (LogModel entry : log) {
            assertEquals("CALLBACK_TO_ALARM_RECEIVER", entry.action);
        }
        // The ids rise from the first row to the last, so the list is ordered from oldest to
        // newest.
        assertTrue(log.get(0).id < log.get(99).id);
    }
}
