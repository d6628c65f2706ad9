package com.renvevan.ads.service.enums;

/**
 * Which of two phases the machine is in: refreshing ad data or playing ads.
 */
public enum ActionMachine {
    UPDATE_DATA, //cập nhật quảng cáo
    SHOW_ADS, //đang chạy ads
}
