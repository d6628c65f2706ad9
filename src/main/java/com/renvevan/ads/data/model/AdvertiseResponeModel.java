package com.renvevan.ads.data.model;

import com.google.gson.Gson;

import java.util.List;

/**
 * The ad server's answer for a device: its ad slots in play order. isRetryDownload marks a
 * saved list that a failed download left for the next run.
 */
public class AdvertiseResponeModel {
    public List<Slots> slots;
    public boolean isRetryDownload;

    public List<Slots> getItems() {
        return slots;
    }

    public static AdvertiseResponeModel fromJson(String json) {
        return new Gson().fromJson(json, AdvertiseResponeModel.class);
    }

    public static class Slots extends AdvertiseModel {
        public boolean isDownloaded;
    }
}
