/*
 * Keeps one shared SQLite helper for three tables: ad campaign records, the ads currently shown,
 * and a capped action log. Callers run initializeInstance once and then use getInstance. onCreate
 * hands off to onUpgrade, so fresh installs and upgrades go through the same column and table
 * additions, gated by a stored preference flag. Read and write methods convert models to
 * ContentValues and back by fixed column positions, and most of them close the database when done.
 * removeFileOld links the tables by purging week-old ads that are absent from the shown table,
 * together with their files.
 */
package com.renvevan.ads.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.renvevan.ads.data.model.AdvertiseModel;
import com.renvevan.ads.data.model.LogModel;
import com.renvevan.ads.util.FileUtil;
import com.renvevan.ads.util.SharePreferencesManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DBManager extends SQLiteOpenHelper {
    /**
     * Set only by initializeInstance; getInstance throws until then.
     */
    private static DBManager instance;
    private static final String DATABASE_NAME = "machineAds";
    /**
     * Raising this makes the framework call onUpgrade with the old and new numbers when the
     * database is next opened.
     */
    private static int VERSION = 4;
    public static final String TABLE_ADVERTISE_SHOW = "Advertises_Show";
    public static final String TABLE_ADVERTISE = "Advertises";
    public static final String TABLE_LOG = "Log";
    private final String TAG = "DBManager";
    /**
     * ID and TIME are shared by the Advertises and Log tables.
     */
    private static final String ID = "id";
    private static final String TIME = "time";
    private static final String NETWORK = "network";

    private static final String CAMPAIGN_ID = "campaign_id";
    private static final String URL = "url";
    private static final String TYPE = "type";
    private static final String DURATION = "duration";
    private static final String ACTION = "action_machine";
    /**
     * Column order matters: getAdvertiseModel reads campaign_id, url, type and duration at
     * positions 1 to 4.
     */
    private String SQLQuery_Advertise = "CREATE TABLE " + TABLE_ADVERTISE + " (" + ID + " integer primary key, " +
            CAMPAIGN_ID + " TEXT, " +
            URL + " TEXT, " +
            TYPE + " TEXT," +
            DURATION + " TEXT" +
            ")";
    private String SQLQuery_Advertise_Main = "CREATE TABLE " + TABLE_ADVERTISE_SHOW + " (" + ID + " integer primary key, " +
            CAMPAIGN_ID + " TEXT, " +
            URL + " TEXT, " +
            TYPE + " TEXT," +
            DURATION + " TEXT" +
            ")";
    /**
     * getLogModel reads these columns by position 0 to 3, so the order here must match it.
     */
    private String SQLQuery_Log = "CREATE TABLE " + TABLE_LOG + " (" + ID + " integer primary key, " +
            ACTION + " TEXT, " +
            TIME + " TEXT, " +
            NETWORK + " TEXT" +
            ")";


    private Context context;

    public DBManager(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
        this.context = context;
        Log.d(TAG, "DBManager: ");


    }

    /**
     * Throws IllegalStateException until initializeInstance has run. insertData also relies on
     * this, because it calls getInstance internally.
     */
    public static synchronized DBManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DBManager.class.getSimpleName() + " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    /**
     * Initialize database
     * <p>
     * this method is firstly executed before calling getInstance(...) method.
     *
     * @param context
     */
    public static synchronized void initializeInstance(Context context) {
        // Later calls are ignored, so the context from the first call is the one that is kept.
        if (instance == null) {
            instance = new DBManager(context);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQLQuery_Advertise);
        db.execSQL(SQLQuery_Advertise_Main);
        // Applies all upgrade steps on a fresh install. With VERSION 4 and the flag unset, this
        // adds the time column to Advertises and then creates Log.
        onUpgrade(db, 0, VERSION);
        Log.d(TAG, "onCreate: ");


    }

    /**
     * Copies the database file byte by byte, in 1024-byte chunks, to test.db at the root of
     * external storage; any exception is only logged.
     */
    private void copyDbToExternalStorage(Context context, String dbName) {

        try {
            File file = context.getDatabasePath(dbName);

            File externalStorage = Environment.getExternalStorageDirectory();
            File fileExternal = new File(externalStorage, "test.db");
            fileExternal.createNewFile();
            InputStream fis = new FileInputStream(file);
            OutputStream fos = new FileOutputStream(fileExternal);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, length);
            }

            fis.close();
            fos.flush();
            fos.close();
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade: oldVersion " + oldVersion + " newVersion " + newVersion);
        // Reads the flag through SharePreferencesManager, which must be initialized before the
        // database is first opened. Once the flag is true, the ALTER step is skipped.
        boolean isStart = SharePreferencesManager.getInstance().getValueBool("isStartDB");

        // For example, an upgrade from 3 to 4 with the flag already set skips this ALTER and only
        // creates Log below.
        if (newVersion == 3 || !isStart) {
            db.execSQL("ALTER TABLE " + TABLE_ADVERTISE + " ADD COLUMN " + TIME + " TEXT");
            SharePreferencesManager.getInstance().setValueBool("isStartDB", true);
        }

        if (newVersion == 4) {
            SharePreferencesManager.getInstance().setValueBool("isStartDB", true);

            db.execSQL(SQLQuery_Log);
        }
    }

    /**
     * Removes every Advertises row with the given campaign id and returns how many rows were
     * removed.
     */
    public int delete(String campaignId) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete(TABLE_ADVERTISE, CAMPAIGN_ID + "=?", new String[]{campaignId});
    }

    /**
     * Clears all rows of the named table; the table itself remains.
     */
    public void deleteTable(String table) {
        Log.e("deleteTable ", table);
        SQLiteDatabase db = getWritableDatabase();
        db.delete(table, null, null);
    }

    public Boolean insertLog(LogModel model) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT  * FROM " + TABLE_LOG, null);
        int count = cursor.getCount();
        // Once the log has 100 rows, the first row returned by the query is removed before the
        // insert, so the table stays at 100 rows.
        if (count >= 100) {
            if (cursor.moveToFirst()) {
                db.delete(TABLE_LOG, ID + "=?", new String[]{String.valueOf(cursor.getInt(cursor.getColumnIndex(ID)))});

            }
        }
        cursor.close();
        // putLog also writes model.id into the primary key column.
        long insert = db.insert(TABLE_LOG, null, putLog(model));
        db.close();
        Log.d(TAG, " Insert Log" + (insert != -1 ? " Successful" : " Failure"));
        return insert != -1;
    }

    public Boolean insertData(AdvertiseModel model) {
        ContentValues values = putAdvertise(model);
        values.put(TIME, String.valueOf(Calendar.getInstance().getTimeInMillis()));
        // Skips the insert when a row with this campaign id already exists in Advertises; an empty
        // campaign_id on the returned model means none was found.
        AdvertiseModel adsByCampaignId = DBManager.getInstance().getAdsByCampaignId(model.campaign_id);
        long insert = 0;
        SQLiteDatabase db = getWritableDatabase();
        if (TextUtils.isEmpty(adsByCampaignId.campaign_id)) {
            insert = db.insert(TABLE_ADVERTISE, null, values);
        }
        db.close();
        Log.d(TAG, " Insert Advertises" + (insert != -1 ? " Successful" : " Failure"));
        return insert != -1;
    }

    public Boolean insertDataShow(AdvertiseModel model) {
        SQLiteDatabase db = getWritableDatabase();
        long insert = db.insert(TABLE_ADVERTISE_SHOW, null, putAdvertise(model));
        db.close();
        Log.d(TAG, " Insert Advertises_Show" + (insert != -1 ? " Successful" : " Failure"));
        db.close();
        return insert != -1;
    }

    /**
     * Overwrites every Advertises_Show row that matches the campaign id; returns true if at least
     * one row changed.
     */
    public Boolean updateDataShow(AdvertiseModel model) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = putAdvertise(model);
        int update = db.update(TABLE_ADVERTISE_SHOW, values, CAMPAIGN_ID + "=?", new String[]{String.valueOf(model.campaign_id)});
        db.close();
        Log.d(TAG, " Insert Advertises_Show" + (update > 0 ? " Successful" : " Failure"));
        db.close();
        return update > 0;
    }

    private ContentValues putLog(LogModel model) {
        ContentValues values = new ContentValues();
        values.put(ID, model.id);
        values.put(ACTION, model.action);
        values.put(TIME, model.time);
        // Stored as the text "true" or "false"; getLogModel turns it back into a boolean with
        // Boolean.parseBoolean.
        values.put(NETWORK, String.valueOf(model.isNetwork));
        return values;
    }

    private LogModel getLogModel(Cursor cursor) {
        LogModel model = new LogModel();
        model.id = cursor.getInt(0);
        model.action = cursor.getString(1);
        model.time = cursor.getString(2);
        model.isNetwork = Boolean.parseBoolean(cursor.getString(3));
        return model;
    }

    private ContentValues putAdvertise(AdvertiseModel bean) {
        ContentValues values = new ContentValues();
        values.put(CAMPAIGN_ID, bean.campaign_id);
        values.put(URL, bean.url);
        values.put(TYPE, bean.type);
        values.put(DURATION, bean.duration);
        return values;
    }

    /**
     * Reads columns by position, not by name, and leaves time unset. getListAd fills time from
     * column 5, where the ALTER added it.
     */
    private AdvertiseModel getAdvertiseModel(Cursor cursor) {
        AdvertiseModel model = new AdvertiseModel();
        model.campaign_id = cursor.getString(1);
        model.url = cursor.getString(2);
        model.type = cursor.getString(3);
        model.duration = cursor.getString(4);
        return model;
    }

    /**
     * Returns true when a shown row exists for the campaign, judged by its id column (position 0)
     * being non-empty.
     */
    public boolean checkCampaignIdByDbShow(String campaignId) {
        String query = "SELECT * FROM " + TABLE_ADVERTISE_SHOW + " WHERE " + CAMPAIGN_ID + " = ?";
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(campaignId)});
        String id = "";
        if (cursor.moveToFirst()) {
            id = cursor.getString(0);
        }
        cursor.close();
        return !TextUtils.isEmpty(id);

    }

    /**
     * Returns 0 when the query yields no row.
     */
    public int countListAdsShow() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + "count(*)" + " FROM " + TABLE_ADVERTISE_SHOW, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return count;
    }

    public List<AdvertiseModel> getListAdShow() {
        List<AdvertiseModel> list = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_ADVERTISE_SHOW, null);
        if (cursor.moveToFirst()) {
            do {
                list.add(getAdvertiseModel(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }

    public List<AdvertiseModel> getListAd() {
        List<AdvertiseModel> list = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_ADVERTISE, null);
        if (cursor.moveToFirst()) {
            do {
                AdvertiseModel ad = getAdvertiseModel(cursor);
                ad.time = cursor.getString(5);
                list.add(ad);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }

    public List<LogModel> getListLog() {
        List<LogModel> list = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_LOG, null);
        if (cursor.moveToFirst()) {
            do {
                list.add(getLogModel(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Returns true when the campaign is not found in Advertises_Show, which is the reverse of
     * checkCampaignIdByDbShow.
     */
    public boolean checkCampaignIdDBShow(String campaignId) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_ADVERTISE_SHOW + " WHERE " + CAMPAIGN_ID + "=?", new String[]{String.valueOf(campaignId)});
        String id = "";
        if (cursor.moveToFirst()) {
            id = cursor.getString(cursor.getColumnIndex(CAMPAIGN_ID));
        }
        cursor.close();
        return TextUtils.isEmpty(id);


    }

    /**
     * Returns an empty model, with campaign_id unset, when there is no match; only the first
     * matching row is used.
     */
    public AdvertiseModel getAdsByCampaignId(String campaignId) {
        AdvertiseModel advertiseModel = new AdvertiseModel();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_ADVERTISE + " WHERE " + CAMPAIGN_ID + "=?", new String[]{String.valueOf(campaignId)});
        if (cursor.moveToFirst()) {
            advertiseModel = getAdvertiseModel(cursor);
        }
        cursor.close();
        db.close();
        return advertiseModel;

    }

    public void removeFileOld() {
        SQLiteDatabase db = getWritableDatabase();
        // The bare WHERE on time excludes rows whose time is NULL.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_ADVERTISE + " WHERE " + TIME, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                boolean idInDBShow = checkCampaignIdDBShow(cursor.getString(cursor.getColumnIndex(CAMPAIGN_ID)));
                // Only ads that are no longer in the shown table are candidates for removal.
                if (idInDBShow) {
                    String timeSave = cursor.getString(cursor.getColumnIndex(TIME));
                    long timeOld = Calendar.getInstance().getTimeInMillis() - Long.parseLong(timeSave);
                    Log.d("timeSave", " " + timeSave + " timeOld: " + timeOld);
                    // older than 7 days
                    if (timeOld >= 1000L * 60L * 60L * 24L * 7L) {
                        delete(cursor.getString(cursor.getColumnIndex(CAMPAIGN_ID)));
                        // The stored url is treated as a local path, and that file or directory is
                        // removed after its row is deleted.
                        File file = new File(cursor.getString(cursor.getColumnIndex(URL)));
                        FileUtil.deleteDir(file);
                    }
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
    }

    /**
     * Rewrites all ad columns and sets time to the current moment for every row with this campaign
     * id. This resets the 7-day age that removeFileOld checks.
     */
    public void updateTime(AdvertiseModel advertiseModel) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = putAdvertise(advertiseModel);
        values.put(TIME, String.valueOf(Calendar.getInstance().getTimeInMillis()));
        int update = db.update(TABLE_ADVERTISE, values, CAMPAIGN_ID + "=?", new String[]{String.valueOf(advertiseModel.campaign_id)});
        db.close();
        Log.d(TAG, (update > 0 ? TABLE_ADVERTISE + " Update Successful" : TABLE_ADVERTISE + " Update Failure"));
    }
}
