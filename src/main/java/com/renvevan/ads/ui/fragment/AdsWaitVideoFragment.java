package com.renvevan.ads.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvevan.ads.R;
import com.renvevan.ads.data.DataLayerManager;
import com.renvevan.ads.util.custom.NsVideoView;

/**
 * Plays the current ad's video once, then calls the callback.
 */
public class AdsWaitVideoFragment extends AdsWaitFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ads_wait_video, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NsVideoView videoView = view.findViewById(R.id.nsVideoView);
        videoView.setNsVideoViewLession(this::onAdDone);
        videoView.setVideoListUrl(DataLayerManager.getInstance().getUrl(), false);
    }
}
