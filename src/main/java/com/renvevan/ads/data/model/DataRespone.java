package com.renvevan.ads.data.model;

import java.util.List;

/**
 * The ad server's newest APK: its version code and where to download it.
 */
public class DataRespone {
    public int api_version;
    public List<UrlItem> urls;

    public static class UrlItem {
        public String url;
    }
}
