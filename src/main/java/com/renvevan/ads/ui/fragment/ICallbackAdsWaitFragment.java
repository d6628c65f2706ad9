package com.renvevan.ads.ui.fragment;

/**
 * Called when an ad fragment has shown its ad.
 */
public interface ICallbackAdsWaitFragment {
    void onDone();
}
