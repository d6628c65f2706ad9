package com.renvevan.ads.data.model;

import com.renvevan.ads.util.TimeUtils;

/**
 * One event of the Log table. A new entry leaves id null, so that SQLite assigns the row id.
 */
public class LogModel {
    public Integer id;
    public String action;
    public String time;
    public boolean isNetwork;

    public LogModel() {
    }

    public LogModel(String action, boolean isNetwork) {
        this.action = action;
        this.isNetwork = isNetwork;
        this.time = TimeUtils.getDateNow();
    }
}
