/*
 * Step labels passed to LogService.start to tag log entries. The Firebase service tags each
 * received notification with FIREBASE_RESPONSE.
 */
package com.renvevan.ads.service.enums;

public enum LogStepEnum {
    START_DOWNLOAD_CAMPAIGN,
    END_DOWNLOAD_CAMPAIGN,
    DOWNLOAD_CAMPAIGN,
    APP_CARSH,
    START_APP,
    START_DOWNLOAD_APK,
    END_DOWNLOAD_APK,
    API_GET_ADS_ERROR,
    API_CHECK_ADS_ERROR,
    API_CHECK_APK_ERROR,
    FIREBASE_RESPONSE,
    SEND_FILE_LOG,
    GET_ADS,
    CHECK_HDMI
}
