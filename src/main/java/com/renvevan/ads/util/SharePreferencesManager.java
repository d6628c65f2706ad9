/*
 * Stores the device code, the first-run flag, the saved APK version and free boolean keys in one
 * private preferences file. initializeInstance must run before getInstance. Later calls to
 * initializeInstance keep the first instance. Each setter uses apply, so the value can be read
 * back at once while the write to disk happens later.
 */
package com.renvevan.ads.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Singleton over one SharedPreferences file. Like DBManager, getInstance throws until
 * initializeInstance has run.
 */
public class SharePreferencesManager {
    private static final String PREF_NAME = "machineAds";
    private static final String DEVICE_CODE = "deviceCode";
    private static final String FIRST_APP = "firstApp";
    private static final String VERSION_APK = "versionApk";
    private static SharePreferencesManager instance;
    private final SharedPreferences preferences;

    private SharePreferencesManager(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A second call, even with another context, is ignored.
     */
    public static synchronized void initializeInstance(Context context) {
        if (instance == null) {
            instance = new SharePreferencesManager(context);
        }
    }

    public static synchronized SharePreferencesManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(SharePreferencesManager.class.getSimpleName() + " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    public String getDeviceCode() {
        // "" until a code is saved; MachineDataPresenter falls back to this value when its own
        // deviceCode is empty.
        return preferences.getString(DEVICE_CODE, "");
    }

    public void setDeviceCode(String deviceCode) {
        preferences.edit().putString(DEVICE_CODE, deviceCode).apply();
    }

    public boolean getFirstApp() {
        // false until it has been set.
        return preferences.getBoolean(FIRST_APP, false);
    }

    public void setFirstApp(boolean firstApp) {
        preferences.edit().putBoolean(FIRST_APP, firstApp).apply();
    }

    public boolean getValueBool(String key) {
        return preferences.getBoolean(key, false);
    }

    public void setValueBool(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * 0 until set, so SystemUtils.getVerCode reports the installed 52 in DataRulesTest when
     * nothing has been stored.
     */
    public int getVersionApk() {
        return preferences.getInt(VERSION_APK, 0);
    }

    public void setVersionApk(int versionApk) {
        preferences.edit().putInt(VERSION_APK, versionApk).apply();
    }
}
