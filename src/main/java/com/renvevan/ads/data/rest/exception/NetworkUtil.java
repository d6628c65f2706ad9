/*
 * Answers whether the device is connected, asking ConnectivityManager through the context stored
 * by initNetwork.
 */
package com.renvevan.ads.data.rest.exception;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    private static Context context;

    public static void initNetwork(Context appContext) {
        // Keeps the application context, so the static field holds no activity; isOnline needs
        // this to have run first.
        context = appContext.getApplicationContext();
    }

    /**
     * True while the active network is connected.
     */
    public static boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
