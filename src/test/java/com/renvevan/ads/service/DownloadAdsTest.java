/*
 * Drives the ad download. download() stores code 1001, launches the app and posts
 * START_DOWNLOAD_ADS. It then waits up to 30 s for DownloadDataAdsService to print its stop and
 * steps once more. The tests check the media files in URI_FILE_ADS, the ad and show lists in
 * DBManager, and the retry string dataAdsDownload. The cases are a full download, reuse of a file
 * already recorded for a campaign, a failed file kept for retry, and retry text that cannot be
 * parsed.
 */
package com.renvevan.ads.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renvevan.ads.HostTestBase;
import com.renvevan.ads.R;
import com.renvevan.ads.data.DataLayerManager;
import com.renvevan.ads.data.database.DBManager;
import com.renvevan.ads.data.model.AdvertiseModel;
import com.renvevan.ads.data.model.AdvertiseResponeModel;
import com.renvevan.ads.service.enums.EventServiceEnum;
import com.renvevan.ads.ui.activity.MainActivity;
import com.renvevan.ads.ui.fragment.AdsWaitImageFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class DownloadAdsTest extends HostTestBase {

    private void download() {
        storeDeviceCode("1001");
        host.launch();
        EventBus.getDefault().post(EventServiceEnum.START_DOWNLOAD_ADS);
        assertTrue(host.runUntil(() -> printed().contains("service stop .service.DownloadDataAdsService"), 30000));
        // The extra step lets work queued when the service stops, such as END_DOWNLOAD_ADS and the
        // fragment change, run before the caller asserts.
        host.step();
    }

    private int count(String text) {
        // With limit -1, split keeps trailing empty pieces, so the piece count minus one is the
        // number of matches even when the output ends with the text. For example, "aXbX" split on
        // "X" gives 3 pieces, so the count is 2.
        return printed().split(text, -1).length - 1;
    }

    @Test
    public void adsAreFetchedDownloadedOnceEachStoredAndPlayed() {
        download();
        File folder = new File(DownloadDataAdsService.URI_FILE_ADS);
        for (String file : new String[]{"red.png", "blue-clip.mp4", "green.png"}) {
            // length() is 0 for a missing file, so this checks both that each file exists and that
            // it is not empty.
            assertTrue(file, new File(folder, file).length() > 0);
        }
        // red.png is in two slots of one campaign: it is fetched as often as green.png, which is in one.
        assertEquals(count("GET /files/media/green.png"), count("GET /files/media/red.png"));
        // The table holds three distinct ads but the show list has four slots, because red.png
        // fills two slots of one campaign.
        assertEquals(3, DBManager.getInstance().getListAd().size());
        List<AdvertiseModel> shown = DBManager.getInstance().getListAdShow();
        assertEquals(4, shown.size());
        // Slot 2 must point at the local absolute path, so slot URLs are rewritten from server
        // links to downloaded files.
        assertEquals(new File(folder, "red.png").getAbsolutePath(), shown.get(2).url);
        // An empty dataAdsDownload means no retry is pending.
        assertEquals("", DataLayerManager.getInstance().dataAdsDownload);
        assertTrue(printed().contains("event END_DOWNLOAD_ADS"));
        assertTrue(((MainActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.container) instanceof AdsWaitImageFragment);
    }

    @Test
    public void aStoredFileIsReusedWithoutDownloading() throws Exception {
        // The file kept on disk has a name the server never uses, so reuse must come from the DB
        // row for campaign 102, not from matching the file name.
        File stored = new File(DownloadDataAdsService.URI_FILE_ADS, "clip-kept.mp4");
        stored.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/server/data/media/blue-clip.mp4"), stored.toPath());
        AdvertiseModel ad = new AdvertiseModel();
        ad.campaign_id = "102";
        ad.url = stored.getPath();
        DBManager.getInstance().insertData(ad);
        download();
        assertFalse(printed().contains("GET /files/media/blue-clip.mp4"));
        // Slot 1, campaign 102, must take the stored path as it is.
        assertEquals(stored.getPath(), DBManager.getInstance().getListAdShow().get(1).url);
    }

    @Test
    public void aFailedDownloadIsKeptForRetryThroughANetworkDropAndReturn() throws Exception {
        // Removing green.png from the server's media makes exactly that one fetch fail.
        Files.delete(data.resolve("media/green.png"));
        storeDeviceCode("1001");
        host.launch();
        EventBus.getDefault().post(EventServiceEnum.START_DOWNLOAD_ADS);
        // serverLogGets must find the DOWNLOAD_CAMPAIGN false entry for 1001 before the network is
        // touched.
        assertTrue(serverLogGets("1001", "\tDOWNLOAD_CAMPAIGN\tfalse\t"));
        // The service must still be running after the failure, so the drop and return below reach
        // it.
        assertNotNull(host.service(DownloadDataAdsService.class));
        host.network(false);
        host.network(true);
        assertTrue(host.runUntil(() -> printed().contains("service stop .service.DownloadDataAdsService"), 30000));
        AdvertiseResponeModel retry = AdvertiseResponeModel.fromJson(DataLayerManager.getInstance().dataAdsDownload);
        assertTrue(retry.isRetryDownload);
        assertEquals(4, retry.slots.size());
        assertTrue(retry.slots.get(3).url.startsWith("http://"));
        assertEquals(1, DataLayerManager.getInstance().dowloaded);
    }

    @Test
    public void anUnreadableRetryListStopsTheDownload() {
        // The JSON is cut off after the opening bracket, so it cannot be parsed.
        DataLayerManager.getInstance().dataAdsDownload = "{\"slots\":[";
        DownloadDataAdsService.start(app);
        assertTrue(host.runUntil(() -> printed().contains("service stop .service.DownloadDataAdsService"), 10000));
        // The unreadable retry text is cleared rather than kept for another attempt.
        assertEquals("", DataLayerManager.getInstance().dataAdsDownload);
    }
}
