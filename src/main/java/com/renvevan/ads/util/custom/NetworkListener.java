/*
 * Registers a connectivity callback when constructed and republishes network gain and loss as
 * EventServiceEnum events on the default EventBus. The other callbacks only log. Subscribers
 * receive these events on the framework's callback thread, unless their EventBus thread mode moves
 * them elsewhere.
 */
package com.renvevan.ads.util.custom;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import com.renvevan.ads.service.enums.EventServiceEnum;

import org.greenrobot.eventbus.EventBus;

public class NetworkListener {
    String TAG = "NetworkListener";

    public NetworkListener(Context appContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // From API 24 the callback tracks the system default network. Below that it tracks every
        // network with INTERNET capability, so Wi-Fi and mobile being up together can post
        // NETWORK_CONNECT twice.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } else {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

            connectivityManager.registerNetworkCallback(
                    builder.build(),
                    networkCallback);
        }
    }

    /**
     * Java runs field initializers before the constructor body, so this callback is already set
     * when the constructor registers it, even though it is declared below.
     */
    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            Log.d(TAG, "onAvailable");
            EventBus.getDefault().post(EventServiceEnum.NETWORK_CONNECT);

        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            super.onLosing(network, maxMsToLive);
            Log.d(TAG, "onLosing " + maxMsToLive);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            Log.d(TAG, "onLost");
            // Posted when the tracked network goes away. onLosing and onUnavailable post nothing.
            EventBus.getDefault().post(EventServiceEnum.NETWORK_DISCONNECT);
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();
            Log.d(TAG, "onUnavailable");
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            // Logs the estimated downstream bandwidth in Kbps.
            Log.d(TAG, "onCapabilitiesChanged "+networkCapabilities.getLinkDownstreamBandwidthKbps());

        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties);
            Log.d(TAG, "onLinkPropertiesChanged");
        }

        @Override
        public void onBlockedStatusChanged(Network network, boolean blocked) {
            super.onBlockedStatusChanged(network, blocked);
            Log.d(TAG, "onBlockedStatusChanged" + " blocked: " + blocked);
        }
    };
}
