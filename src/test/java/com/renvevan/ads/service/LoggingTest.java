package com.renvevan.ads.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.renvevan.ads.HostTestBase;
import com.renvevan.ads.data.database.DBManager;
import com.renvevan.ads.data.model.LogModel;
import com.renvevan.ads.service.enums.EventServiceEnum;
import com.renvevan.ads.service.enums.LogStepEnum;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

import java.util.List;

public class LoggingTest extends HostTestBase {

    private boolean serverLogHas(String text) {
        return host.runUntil(() -> {
            try {
                return serverLog("1001").contains(text);
            } catch (Exception e) {
                return false;
            }
        }, 5000);
    }

    @Test
    public void stepsReachTheServerOnlineWithTheAdListReducedToCampaignIds() throws Exception {
        storeDeviceCode("1001");
        LogService.start(app, "42", LogStepEnum.GET_ADS, "success",
                "{\"slots\":[{\"campaign_id\":\"101\",\"url\":\"http://x/red.png\"},{\"campaign_id\":\"102\"}]}");
        host.step();
        assertTrue(serverLogHas("\t42\tGET_ADS\tsuccess\t[{\"campaign_id\":\"101\"},{\"campaign_id\":\"102\"}]\n"));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LogService.start(app, "43", LogStepEnum.START_APP, "success", "offline");
        host.step();
        assertFalse(serverLogHas("offline"));
    }

    @Test
    public void mainServiceKeepsTheNewest100EventsInTheLogTable() {
        storeDeviceCode("1001");
        host.launch();
        EventBus.getDefault().post(EventServiceEnum.TIMEOUT_NETWORK_DISCONNECT);
        for (int i = 0; i < 120; i++) {
            EventBus.getDefault().post(EventServiceEnum.CALLBACK_TO_ALARM_RECEIVER);
        }
        List<LogModel> log = DBManager.getInstance().getListLog();
        assertEquals(100, log.size());
        for (LogModel entry : log) {
            assertEquals("CALLBACK_TO_ALARM_RECEIVER", entry.action);
        }
        assertTrue(log.get(0).id < log.get(99).id);
    }
}
