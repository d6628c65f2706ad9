package com.renvevan.ads.data.model;

/**
 * One ad: a campaign's file (a server url, or a local path once downloaded), its type ("video",
 * else an image) and how many seconds an image shows. Fields start empty, so a model with no
 * matching row answers "".
 */
public class AdvertiseModel {
    public String campaign_id = "";
    public String url = "";
    public String type = "";
    public String duration = "";
    public String time = "";
}
