package com.renvevan.ads.ui.fragment;

import androidx.fragment.app.Fragment;

import com.renvevan.ads.R;

/**
 * The empty screen: no ads, a download running, or DeviceActivity on top.
 */
public class AdsEmptyFragment extends Fragment {

    public AdsEmptyFragment() {
        super(R.layout.fragment_ads_empty);
    }
}
