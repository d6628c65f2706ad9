/*
 * Checks data and storage rules on the running app: the schema of a fresh install, the removal of
 * week-old ads that are not in the show table, how DataLayerManager builds its list and durations
 * from the show table, the 500 MB storage threshold and the reported version code.
 */
package com.renvevan.ads.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.renvevan.ads.HostTestBase;
import com.renvevan.ads.data.database.DBManager;
import com.renvevan.ads.data.model.AdvertiseModel;
import com.renvevan.ads.util.SharePreferencesManager;
import com.renvevan.ads.util.SystemUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DataRulesTest extends HostTestBase {

    /**
     * Sets only the fields these tests read; type and time stay "".
     */
    private static AdvertiseModel ad(String campaignId, String url, String duration) {
        AdvertiseModel ad = new AdvertiseModel();
        ad.campaign_id = campaignId;
        ad.url = url;
        ad.duration = duration;
        return ad;
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> columns = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(1));
            }
        }
        return columns;
    }

    @Test
    public void aFreshInstallHasTheTimeColumnAndTheLogTable() {
        SQLiteDatabase db = DBManager.getInstance().getWritableDatabase();
        assertTrue(columns(db, "Advertises").contains("time"));
        // time lives only in Advertises; the show table has no such column.
        assertFalse(columns(db, "Advertises_Show").contains("time"));
        // The comparison is a list, so the column order matters as well.
        assertEquals(List.of("id", "action_machine", "time", "network"), columns(db, "Log"));
    }

    @Test
    public void weekOldAdsThatAreNotShownLoseTheirRowAndFile() throws Exception {
        File folder = new File("storage/emulated/0/File Ads");
        folder.mkdirs();
        File old = new File(folder, "old.png");
        File shown = new File(folder, "shown.png");
        File recent = new File(folder, "recent.png");
        // Each row's url is the file's own path, so the test can check that the file goes away
        // together with its row.
        for (File file : new File[]{old, shown, recent}) {
            file.createNewFile();
            DBManager.getInstance().insertData(ad(file.getName(), file.getPath(), "5"));
        }
        DBManager.getInstance().insertDataShow(ad("shown.png", shown.getPath(), "5"));
        // Eight days back in epoch milliseconds: 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms
        // subtracted from now.
        String eightDaysAgo = String.valueOf(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000);
        DBManager.getInstance().getWritableDatabase().execSQL("UPDATE Advertises SET time = ? WHERE campaign_id IN (?, ?)",
                new Object[]{eightDaysAgo, "old.png", "shown.png"});
        // Only old.png is both over a week old and absent from Advertises_Show, so it alone loses
        // its row and file; shown.png stays because it is in the show table, and recent.png
        // because it is recent.
        DBManager.getInstance().removeFileOld();
        // A missing row yields a model whose fields keep their "" start values.
        assertEquals("", DBManager.getInstance().getAdsByCampaignId("old.png").campaign_id);
        assertFalse(old.exists());
        assertTrue(shown.exists() && recent.exists());
        // Two of the three rows remain.
        assertEquals(2, DBManager.getInstance().getListAd().size());
    }

    @Test
    public void theAdListComesFromTheShowTableWithDurationsInMilliseconds() {
        DBManager.getInstance().insertDataShow(ad("7", "a.png", "15"));
        // The repeated campaign 7 stays as two entries, so listAds has 3 while sizeAdsDouble comes
        // out as 2.
        DBManager.getInstance().insertDataShow(ad("7", "a.png", "15"));
        DBManager.getInstance().insertDataShow(ad("9", "b.png", "4"));
        // A new DataLayerManager reads the show table when it is constructed, so it sees the three
        // rows inserted above.
        DataLayerManager dataLayer = new DataLayerManager();
        assertEquals(3, dataLayer.listAds.size());
        assertEquals(2, dataLayer.sizeAdsDouble);
        assertEquals(15000, dataLayer.getDuration());
        // posView 2 is the third entry, campaign 9: its duration "4" gives 4000 ms and its url is
        // b.png.
        dataLayer.posView = 2;
        assertEquals(4000, dataLayer.getDuration());
        assertEquals("b.png", dataLayer.getUrl());
    }

    @Test
    public void storageUnder500MbCountsAsFull() {
        String data = Environment.getDataDirectory().getPath();
        // ShadowStatFs counts 4096-byte blocks: 100,000 available blocks are about 410 MB, under
        // 500 MB, so storage counts as full; 1,000,000 blocks are about 4.1 GB, so it does not.
        ShadowStatFs.registerStats(data, 100_000, 100_000, 100_000);
        assertTrue(SystemUtils.checkRemoverStorage(app));
        ShadowStatFs.registerStats(data, 1_000_000, 1_000_000, 1_000_000);
        assertFalse(SystemUtils.checkRemoverStorage(app));
    }

    @Test
    public void theVersionIsTheHigherOfTheStoredAndTheInstalledOne() {
        // 52 is the installed version code; a stored 60 wins over it, while a stored 40 loses to
        // it.
        assertEquals(52, SystemUtils.getVerCode(app));
        SharePreferencesManager.getInstance().setVersionApk(60);
        assertEquals(60, SystemUtils.getVerCode(app));
        SharePreferencesManager.getInstance().setVersionApk(40);
        assertEquals(52, SystemUtils.getVerCode(app));
    }
}
