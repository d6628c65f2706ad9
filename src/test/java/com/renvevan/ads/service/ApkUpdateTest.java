/*
 * Tests the APK update check. checkApk stores device code 1001, launches the app and posts
 * CHECK_UPDATE_APK. One test expects version 53 to be downloaded into one "Ad Player " file and
 * opened with an installer VIEW intent. The other stores 53 first and expects the service only to
 * stop.
 */
package com.renvevan.ads.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvevan.ads.HostTestBase;
import com.renvevan.ads.service.enums.EventServiceEnum;
import com.renvevan.ads.util.SharePreferencesManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

import java.io.File;

public class ApkUpdateTest extends HostTestBase {

    private void checkApk() {
        storeDeviceCode("1001");
        host.launch();
        EventBus.getDefault().post(EventServiceEnum.CHECK_UPDATE_APK);
    }

    @Test
    public void aNewerApkIsDownloadedSavedAndOpensTheInstaller() {
        File folder = new File("storage/emulated/0/File apk");
        checkApk();
        // The VIEW intent is awaited first, for up to 15000 ms, so the later checks read output
        // from a finished run.
        assertTrue(host.runUntil(() -> printed().contains("act=android.intent.action.VIEW"), 15000));
        assertTrue(printed().contains("content://com.renvevan.ads.provider/"));
        assertTrue(printed().contains("typ=application/vnd.android.package-archive"));
        assertEquals(53, SharePreferencesManager.getInstance().getVersionApk());
        // The folder must hold exactly one file after the download.
        assertEquals(1, folder.listFiles().length);
        assertTrue(folder.listFiles()[0].getName().startsWith("Ad Player "));
    }

    @Test
    public void theSameVersionOnlyStops() {
        // Storing 53 matches the api_version the server answers with, so the check finds nothing
        // newer.
        SharePreferencesManager.getInstance().setVersionApk(53);
        checkApk();
        assertTrue(host.runUntil(() -> printed().contains("service stop .service.DownloadApkService"), 15000));
        assertTrue(printed().contains("GET /api/apk -> 200 {\"api_version\":53"));
        // No request under /files/apk/ shows that the download itself was skipped, not only the
        // installer.
        assertFalse(printed().contains("GET /files/apk/"));
        assertFalse(printed().contains("act=android.intent.action.VIEW"));
    }
}
