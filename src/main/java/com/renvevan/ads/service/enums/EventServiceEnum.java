/*
 * Event constants sent over the default EventBus. In the code here, the Firebase service and
 * MainActivity post them, and MainActivity handles two of them.
 */
package com.renvevan.ads.service.enums;

public enum EventServiceEnum {
    CHECK_UPDATE_ADS,
    CHECK_UPDATE_APK,

    START_DOWNLOAD_ADS,
    END_DOWNLOAD_ADS,

    NETWORK_CONNECT,
    NETWORK_DISCONNECT,
    TIMEOUT_NETWORK_DISCONNECT,

    FIREBASE_FORCE_DOWNLOAD_APK,
    FIREBASE_RESET_DEVICE,
    UI_ON_DOWNLOAD,
    CALLBACK_TO_ALARM_RECEIVER,

    RESET_DEVICE_00H30,
}
