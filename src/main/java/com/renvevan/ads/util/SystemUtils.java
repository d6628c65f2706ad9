/*
 * Static helpers that ask the Android framework about the app's own package version, task and
 * process state, screen size, connection type, telephony identifiers, free internal storage and UI
 * locale, and that read a text asset. Each method fetches the system service it needs on every
 * call, so no state is kept between calls. getNetWorkType turns the private numeric class from
 * getNetworkType into a label. checkRemoverStorage parses the formatted text made by sizeStorage,
 * so the formats of these two methods must stay in step.
 */
package com.renvevan.ads.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.renvevan.ads.App;
import com.socks.library.KLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SystemUtils {
    /**
     * Returns the larger of the version stored in SharePreferencesManager and the installed
     * versionCode, with a stored 0 treated as unset. For example, stored 12 and installed 10 gives
     * 12, and stored 0 and installed 10 gives 10. If the package lookup throws, the stored value
     * is returned unchanged.
     */
    public static int getVerCode(Context context) {
        int verCode = SharePreferencesManager.getInstance().getVersionApk();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            verCode = (verCode == 0 || verCode < packageInfo.versionCode) ? packageInfo.versionCode : verCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verCode;
    }

    /**
     * Returns true only when the top activity of the most recent task belongs to this package,
     * compared without regard to case. getRunningTasks(1) limits the lookup to that one task. A
     * SecurityException is logged and the result is false.
     */
    public static boolean isAppRunningForeground(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(1);

            if (taskInfoList != null && taskInfoList.size() >= 1) {
                ActivityManager.RunningTaskInfo taskInfo = taskInfoList.get(0);
                ComponentName componentInfo = taskInfo != null ? taskInfo.topActivity : null;
                if (componentInfo != null) {
                    if (context.getPackageName().equalsIgnoreCase(componentInfo.getPackageName())) {
                        return true;
                    }
                }
            }
        } catch (SecurityException e) {
            KLog.e("Apk doesn't hold GET_TASKS permission");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Scans every task the framework returns and compares activityClass's canonical name with each
     * task's base (root) activity, not its top one. An activity that sits higher in a task's stack
     * therefore does not match.
     */
    public static Boolean isActivityRunning(Context context, Class activityClass) {
        ActivityManager activityManager = (ActivityManager) context.getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (activityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the first of up to 100 tasks whose top activity is in this package to the front, then
     * stops. Nothing happens when no task matches.
     */
    public static void moveAppToFront(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningTaskInfo task : activityManager.getRunningTasks(100)) {
            if (task.topActivity.getPackageName().equals(context.getPackageName())) {
                activityManager.moveTaskToFront(task.id, 0);
                return;
            }
        }
    }

    public static int getScreenWidthPixels(Context context) {
        // A fresh DisplayMetrics is filled from the default display on each call, so the width and
        // height follow the current rotation.
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int getScreenHeightPixels(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * judge is network connected
     *
     * @param mContext Context
     * @return network connected state
     */
    public static boolean hasConnectedNetwork(Context mContext) {
        // Only checks that an active NetworkInfo exists. Its connected state is not consulted.
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null
                && connectivity.getActiveNetworkInfo() != null
        ) {
            return true;
        }
        return false;
    }

    /**
     * get imsi
     */
    public static String getIMSI(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = telephonyManager.getSubscriberId();
        KLog.v("imsi:" + imsi);
        // A null or empty IMSI is reported as "-1" rather than null, so callers always get a
        // string.
        return TextUtils.isEmpty(imsi) ? "-1" : imsi;
    }

    /**
     * get imei
     */
    public static String getIMEI(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = telephonyManager.getDeviceId();
        KLog.v("imei:" + imei);
        // Same fallback as getIMSI: a null or empty IMEI becomes "-1".
        return TextUtils.isEmpty(imei) ? "-1" : imei;
    }

    /**
     * Internal codes for network classes. WIFI is 10 and NONE is 0, so neither overlaps the
     * generation numbers 2 to 4.
     */
    private static final int NETWORK_TYPE_NONE = 0;
    private static final int NETWORK_TYPE_WIFI = 10;
    private static final int NETWORK_TYPE_2G = 2;
    private static final int NETWORK_TYPE_3G = 3;
    private static final int NETWORK_TYPE_4G = 4;

    public static String getNetWorkType(Context context) {
        String netType = "";
        // Any code without a case here, NONE included, gives an empty string.
        switch (getNetworkType(context)) {
            case NETWORK_TYPE_WIFI:
                netType = "wifi";
                break;
            case NETWORK_TYPE_4G:
                netType = "4G";
                break;
            case NETWORK_TYPE_3G:
                netType = "3G";
                break;
            case NETWORK_TYPE_2G:
                netType = "2G";
                break;
            default:
                netType = "";
                break;
        }
        return netType;
    }

    private static int getNetworkType(Context context) {
        int netType = NETWORK_TYPE_NONE;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            // Mobile links are classed by radio subtype. For example, HSPAP gives 3G and LTE gives
            // 4G. Any subtype not listed leaves NETWORK_TYPE_NONE, so getNetWorkType returns "".
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                switch (activeNetwork.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        netType = NETWORK_TYPE_2G;
                        break;

                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        netType = NETWORK_TYPE_3G;
                        break;

                    case TelephonyManager.NETWORK_TYPE_LTE:
                        netType = NETWORK_TYPE_4G;
                        break;
                    default:

                        break;
                }
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                netType = NETWORK_TYPE_WIFI;
            }
        }
        return netType;
    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only when the package lookup fails.
        return "";
    }

    public static int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Falls back to 100 on lookup failure, whereas getVerCode falls back to the stored
            // preference value.
            return 100;
        }
    }

    public static String getAppProcessName(Context context) {
        // Finds the running-process entry whose pid equals this process's pid and returns its
        // name, or "" if no entry matches.
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return "";
    }

    public static String readAsset(Context context, String fileName) {
        BufferedReader bufferedReader = null;
        try {
            InputStream is = context.getAssets().open(fileName);
            bufferedReader = new BufferedReader(new InputStreamReader(is));
            String line = "";
            StringBuilder result = new StringBuilder();
            // readLine strips line terminators, so lines are joined with no separator. A file
            // containing "a\nb" gives "ab". Any exception while opening or reading leads to "".
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line);
            }
            return result.toString();
        } catch (Exception e) {
            e.getStackTrace();
        } finally {
            try {
                if (bufferedReader != null) bufferedReader.close();
            } catch (IOException e) {
                e.getStackTrace();
            }
        }
        return "";
    }

    /**
     * Maps codes 1 to 7 to locales (1 Chinese, 2 English, 3 Italian, 4 "el", 5 "es", 6 "vi", 7
     * France) and applies the result to the App singleton's resources. Any other code leaves the
     * locale as it is, but the configuration is still written back.
     */
    public static void setLanguage(int lang) {
        Configuration config = App.getApp().getResources().getConfiguration();
        switch (lang) {
            case 2:
                config.setLocale(Locale.ENGLISH);
                break;
            case 6:
                config.setLocale(new Locale("vi", "VI", "VI"));
                break;
            case 7:
                config.setLocale(Locale.FRANCE);
                break;
            case 5:
                config.setLocale(new Locale("es", "ES", "ES"));
                break;
            case 4:
                config.setLocale(new Locale("el", "EL", "EL"));
                break;
            case 3:
                config.setLocale(Locale.ITALIAN);
                break;
            case 1:
                config.setLocale(Locale.CHINESE);
                break;

        }
        App.getApp().getResources().updateConfiguration(config, App.getApp().getResources().getDisplayMetrics());
    }

    //================== Xử lý thẻ nhớ ngoài hoặc thẻ nhớ trong ====================
    public static List<String> getPrimaryStoragePath(Context context) {
        // Calls StorageManager.getVolumePaths by reflection. Each path is inserted at index 0, so
        // the list is reversed: ["/a","/b"] becomes ["/b","/a"]. Any failure, such as the method
        // not being found, returns null instead of a list.
        List<String> path = new ArrayList<>();
        try {
            StorageManager storage = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            Method getVolumePaths = StorageManager.class.getMethod("getVolumePaths");
            Object[] params = {};
            Object invoke = getVolumePaths.invoke(storage, params);
            for (String string : (String[]) invoke) {
                path.add(0, string);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("getPrimaryStoragePath", e.toString());
            return null;
        }
        return path;
    }

    public static boolean checkRemoverStorage(Context context) {
        try {
            // Parses the "<number> <unit>" text from sizeStorage and returns true only for the MB
            // unit with a value of 500 or less. For example, "350 MB" gives true, while "512 MB"
            // and "1.2 GB" give false. Commas are stripped before parsing, so a figure with a
            // decimal point fails Integer.parseInt and yields false. KB or byte values also give
            // false.
            String remainStorage = SystemUtils.sizeStorage(context);
            String[] remainSplitSpace = remainStorage.split(" ");
            boolean isCompactCapacity = false;
            if (remainStorage.contains("GB")) return false;
            int remainSize = Integer.parseInt(remainSplitSpace[0].replaceAll(",", ""));
            if (remainSplitSpace[1].equalsIgnoreCase("MB") && remainSize <= 500) {
                isCompactCapacity = true;
            }
            return isCompactCapacity;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String sizeStorage(Context context) {
        // Free bytes on the data partition are available blocks times block size. The product is
        // taken in long, so large partitions do not overflow int. For example, 1000 blocks of 4096
        // bytes gives 4,096,000 bytes, which is passed to Formatter.formatFileSize for localized
        // text.
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = statFs.getBlockSize();
        long numBlock = statFs.getAvailableBlocks();
        String sizeAvailable = Formatter.formatFileSize(context, numBlock * blockSize);
        Log.e("sizeStorage", " " + sizeAvailable);
        return sizeAvailable;
    }
}
