/*
 * Each result method matches one presenter request; onError receives the server's error body, a
 * status message or a connection message.
 */
package com.renvevan.ads.data.presenter;

import com.renvevan.ads.data.model.AdvertiseResponeModel;
import com.renvevan.ads.data.model.DataRespone;
import com.renvevan.ads.data.model.ResponeBase;

/**
 * What MachineDataPresenter answers, on the main thread.
 */
public interface MachineDataView {
    void onError(String msg);

    void onResultListAdvertise(AdvertiseResponeModel respone);

    void onResultAds(ResponeBase respone);

    void onResultUpdateApk(DataRespone respone);
}
