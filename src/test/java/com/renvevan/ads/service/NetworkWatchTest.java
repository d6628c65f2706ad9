/*
 * Switches the network off and on and checks the reactions. With a stored code, a loss disables
 * mobile data through su, and the return restarts DownloadDataAdsService for a pending retry and
 * sends the event log, which includes NETWORK_DISCONNECT. Without a code, the disconnect event is
 * still posted but mobile data is left alone.
 */
package com.renvevan.ads.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvevan.ads.HostTestBase;
import com.renvevan.ads.data.DataLayerManager;

import org.junit.Test;

public class NetworkWatchTest extends HostTestBase {

    @Test
    public void lossTurnsDataOffAndReturnResumesAPendingDownloadAndSendsTheEventLog() throws Exception {
        storeDeviceCode("1001");
        host.launch();
        host.network(false);
        assertTrue(host.runUntil(() -> printed().contains("su (recorded, not run): svc data disable"), 10000));
        // The retry flag is set during the outage, so the return finds a download to resume.
        DataLayerManager.getInstance().dataAdsDownload = "{\"slots\":[],\"isRetryDownload\":true}";
        host.network(true);
        assertTrue(printed().contains("service start .service.DownloadDataAdsService"));
        assertTrue(serverLogGets("1001", "\tSEND_FILE_LOG\tsuccess\t"));
        assertTrue(serverLog("1001").contains("\"action\":\"NETWORK_DISCONNECT\",\"time\""));
    }

    @Test
    public void withoutAStoredCodeTheDataIsNotToggled() {
        host.launch();
        host.network(false);
        // The condition is never true, so this only runs the app for 1000 ms before checking.
        host.runUntil(() -> false, 1000);
        assertTrue(printed().contains("event NETWORK_DISCONNECT"));
        assertFalse(printed().contains("svc data disable"));
    }
}
