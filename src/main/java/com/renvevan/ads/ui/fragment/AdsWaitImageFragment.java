/*
 * Decodes the current ad's file into the image view and schedules the done callback after
 * DataLayerManager's duration; the pending callback is removed along with the view.
 */
package com.renvevan.ads.ui.fragment;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.renvevan.ads.R;
import com.renvevan.ads.data.DataLayerManager;

/**
 * Shows the current ad's image file for its duration, then calls the callback.
 */
public class AdsWaitImageFragment extends AdsWaitFragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks matches the one that was posted.
     */
    private final Runnable done = this::onAdDone;

    public AdsWaitImageFragment() {
        super(R.layout.fragment_ads_wait_image);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView imageView = view.findViewById(R.id.ivAds);
        // decodeFile returns null for a file it cannot decode, which leaves the view empty while
        // the timer still runs.
        imageView.setImageBitmap(BitmapFactory.decodeFile(DataLayerManager.getInstance().getUrl()));
        // The duration is in milliseconds; a stored duration of "15" gives 15000, as DataRulesTest
        // shows.
        handler.postDelayed(done, DataLayerManager.getInstance().getDuration());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the pending runnable keeps onAdDone from firing after the view is gone.
        handler.removeCallbacks(done);
    }
}
