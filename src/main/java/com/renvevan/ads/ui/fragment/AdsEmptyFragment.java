package com.renvevan.ads.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.renvevan.ads.R;

/**
 * The empty screen: no ads, a download running, or DeviceActivity on top.
 */
public class AdsEmptyFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ads_empty, container, false);
    }
}
