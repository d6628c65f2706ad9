package com.renvevan.ads.ui.fragment;

import androidx.fragment.app.Fragment;

/**
 * An ad fragment: it calls its callback once its ad has been shown. A callback due after the
 * fragment's view is gone is dropped.
 */
public abstract class AdsWaitFragment extends Fragment {
    private ICallbackAdsWaitFragment callback;

    protected AdsWaitFragment(int layoutId) {
        super(layoutId);
    }

    public void setCallbackAdsWaitFragment(ICallbackAdsWaitFragment callback) {
        this.callback = callback;
    }

    protected void onAdDone() {
        if (callback != null) {
            callback.onDone();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        callback = null;
    }
}
