package com.renvevan.ads.util;

public class Constant {
    /**
     * Defaults of App.timeUpdate, timeCheckUpdate and activeSendLog while no remote value is set.
     */
    public static final String TIME_UPDATE = "60";
    public static final String TIME_CHECK_UPDATE = "60";
    public static final String SEND_LOG = "1";

    /**
     * The ad server; the system property ads.server overrides it.
     */
    public static final String BASE_URL = "http://localhost:8080/";
    public static final String API_GET_ADS = "api/ads";
    public static final String API_CHECK_UPDATE = "api/check-update";
    public static final String API_CHECK_APK = "api/apk";
    public static final String API_LOG = "api/log";
}
