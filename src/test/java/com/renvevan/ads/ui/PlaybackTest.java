/*
 * Plays ads from a list placed in DataLayerManager.listAds before launch, while host.advance moves
 * the clock. Images show AdsWaitImageFragment for their duration, and videos show
 * AdsWaitVideoFragment until they end. posView follows the current index and wraps to 0 after the
 * last ad. Other tests cover a failing video, a return from the launcher, an empty list and the
 * download notice.
 */
package com.renvevan.ads.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renvevan.ads.HostTestBase;
import com.renvevan.ads.R;
import com.renvevan.ads.data.DataLayerManager;
import com.renvevan.ads.data.model.AdvertiseModel;
import com.renvevan.ads.service.enums.EventServiceEnum;
import com.renvevan.ads.ui.activity.MainActivity;
import com.renvevan.ads.ui.fragment.AdsEmptyFragment;
import com.renvevan.ads.ui.fragment.AdsWaitImageFragment;
import com.renvevan.ads.ui.fragment.AdsWaitVideoFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

public class PlaybackTest extends HostTestBase {

    /**
     * The file name doubles as campaign_id, and the duration is a string such as "2".
     */
    private static AdvertiseModel ad(String type, String file, String duration) {
        AdvertiseModel ad = new AdvertiseModel();
        ad.campaign_id = file;
        ad.type = type;
        ad.url = "stubs/server/data/media/" + file;
        ad.duration = duration;
        return ad;
    }

    private Fragment shown() {
        return ((MainActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private boolean advanceUntil(BooleanSupplier condition) {
        // Steps the clock 100 ms at a time for at most 10000 ms and returns whether the condition
        // finally holds.
        for (int ms = 0; ms < 10000 && !condition.getAsBoolean(); ms += 100) {
            host.advance(100);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void adsPlayInOrderEachImageForItsDurationEachVideoToItsEndThenLoop() {
        storeDeviceCode("1001");
        DataLayerManager.getInstance().listAds = Arrays.asList(ad("image", "red.png", "2"), ad("video", "blue-clip.mp4", "0"));
        host.launch();
        assertTrue(shown() instanceof AdsWaitImageFragment);
        // The fragment's 300 ms enter animation has already run when launch() returns.
        host.advance(1400);
        assertTrue(shown() instanceof AdsWaitImageFragment);
        // Example: 300 ms of animation plus 1400 ms is 1700 ms, still inside the 2 s image.
        // Another 400 ms reaches 2100 ms, so the video at index 1 is shown.
        host.advance(400);
        assertTrue(shown() instanceof AdsWaitVideoFragment);
        assertEquals(1, DataLayerManager.getInstance().posView);
        assertTrue(advanceUntil(() -> shown() instanceof AdsWaitImageFragment));
        // When the video ends, playback wraps back to the first ad.
        assertEquals(0, DataLayerManager.getInstance().posView);
    }

    @Test
    public void aVideoThatFailsIsTriedFiveTimesMoreThenTheNextAdPlays() {
        storeDeviceCode("1001");
        DataLayerManager.getInstance().listAds = Arrays.asList(ad("video", "missing.mp4", "0"), ad("image", "red.png", "2"));
        host.launch();
        assertTrue(advanceUntil(() -> shown() instanceof AdsWaitImageFragment));
        // Six failures are logged, the first attempt plus five retries, before the image after it
        // is shown.
        assertEquals(6, printed().split("missing.mp4 fails", -1).length - 1);
    }

    @Test
    public void playbackGoesOnAfterTheAppWasBehindTheLauncher() {
        storeDeviceCode("1001");
        DataLayerManager.getInstance().listAds = Arrays.asList(ad("image", "red.png", "1"), ad("image", "green.png", "1"));
        host.launch();
        host.home();
        host.advance(1500);
        ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).moveTaskToFront(1, 0);
        host.step();
        int shownAfterReturn = DataLayerManager.getInstance().posView;
        // posView must still move on after the return, so the ad timer keeps running.
        assertTrue(advanceUntil(() -> DataLayerManager.getInstance().posView != shownAfterReturn));
    }

    @Test
    public void noAdsShowTheEmptyScreen() {
        storeDeviceCode("1001");
        host.launch();
        assertTrue(shown() instanceof AdsEmptyFragment);
    }

    @Test
    public void aDownloadShowsTheEmptyScreenWithItsNotice() {
        storeDeviceCode("1001");
        DataLayerManager.getInstance().listAds = Arrays.asList(ad("image", "red.png", "5"));
        DataLayerManager.getInstance().titleDownload = "Updating";
        host.launch();
        // UI_ON_DOWNLOAD switches to the empty screen even though an ad is loaded, and shows
        // titleDownload in the notice.
        EventBus.getDefault().post(EventServiceEnum.UI_ON_DOWNLOAD);
        host.step();
        assertTrue(shown() instanceof AdsEmptyFragment);
        TextView notice = host.top().findViewById(R.id.tvNoticeUpdate);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals("Updating", notice.getText().toString());
    }
}
