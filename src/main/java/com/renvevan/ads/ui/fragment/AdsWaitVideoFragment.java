/*
 * Plays the current ad's file once in NsVideoView and reports completion through the view's
 * listener.
 */
package com.renvevan.ads.ui.fragment;

import android.os.Bundle;
import android.view.View;

import com.renvevan.ads.R;
import com.renvevan.ads.data.DataLayerManager;
import com.renvevan.ads.util.custom.NsVideoView;

/**
 * Plays the current ad's video once, then calls the callback.
 */
public class AdsWaitVideoFragment extends AdsWaitFragment {

    public AdsWaitVideoFragment() {
        super(R.layout.fragment_ads_wait_video);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NsVideoView videoView = view.findViewById(R.id.nsVideoView);
        // Completion is forwarded to onAdDone, which does nothing once onDestroyView has cleared
        // the callback.
        videoView.setNsVideoViewListener(this::onAdDone);
        videoView.setVideoListUrl(DataLayerManager.getInstance().getUrl(), false);
    }
}
