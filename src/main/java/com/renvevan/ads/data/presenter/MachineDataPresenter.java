/*
 * Sends the three ad server requests for this device and hands each parsed answer to the view's
 * matching method. Every request goes through answer(), which turns a success with a body into a
 * result call and anything else into onError. post() then moves the delivery onto the main looper
 * and reads the view field only when it runs, so it goes to whichever view is attached at that
 * moment. deviceCode overrides the stored code for each request built after it is set.
 */
package com.renvevan.ads.data.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.renvevan.ads.data.DataLayerManager;
import com.renvevan.ads.data.rest.RestAPI;
import com.renvevan.ads.util.SharePreferencesManager;
import com.renvevan.ads.util.SystemUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Asks the ad server and answers the attached view on the main thread; an answer that comes
 * after detachView is dropped.
 */
public class MachineDataPresenter {
    private final Context context;
    /**
     * Bound to the main looper, so deliveries run on the UI thread whatever thread the callback
     * arrives on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MachineDataView view;
    /**
     * The code to ask for; when empty, the stored device code is used.
     */
    public String deviceCode = "";

    public MachineDataPresenter(Context context) {
        this.context = context;
    }

    public void attachView(MachineDataView view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
    }

    public void onGetAds() {
        RestAPI.getApi().getAds(getDeviceCode()).enqueue(answer(MachineDataView::onResultListAdvertise));
    }

    public void onCheckUpdate(int dowloaded) {
        DataLayerManager dataLayer = DataLayerManager.getInstance();
        // The reported version comes from SystemUtils.getVerCode, which DataRulesTest shows is the
        // higher of the stored APK version and the installed one.
        RestAPI.getApi().checkUpdate(getDeviceCode(), dowloaded, dataLayer.waterMl, dataLayer.getTokenFirebase(),
                SystemUtils.getVerCode(context)).enqueue(answer(MachineDataView::onResultAds));
    }

    public void onCheckDownloadApk(int versionCode) {
        // Goes through retrofit_dowload, the second Retrofit, rather than the one used by getAds
        // and checkUpdate.
        RestAPI.getApiDownload().checkApk(getDeviceCode(), versionCode).enqueue(answer(MachineDataView::onResultUpdateApk));
    }

    private String getDeviceCode() {
        // A null or empty deviceCode falls back to the stored code, which is "" before any is
        // saved.
        return TextUtils.isEmpty(deviceCode) ? SharePreferencesManager.getInstance().getDeviceCode() : deviceCode;
    }

    private interface Result<T> {
        void deliver(MachineDataView view, T body);
    }

    private interface Delivery {
        void to(MachineDataView view);
    }

    private <T> Callback<T> answer(Result<T> result) {
        return new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                T body = response.body();
                // A success with a null body is treated as an error, so the result methods are
                // never handed null.
                if (response.isSuccessful() && body != null) {
                    post(view -> result.deliver(view, body));
                } else {
                    // Example: a 404 with an empty error body gives "The ad server answered 404";
                    // a non-empty error body replaces this text.
                    String message = "The ad server answered " + response.code();
                    // A failure while reading the error body keeps the status message.
                    try {
                        if (response.errorBody() != null) {
                            String error = response.errorBody().string();
                            message = TextUtils.isEmpty(error) ? message : error;
                        }
                    } catch (Exception ignored) {
                    }
                    // Copied into an effectively final local so that the lambda can capture it.
                    String error = message;
                    post(view -> view.onError(error));
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                post(view -> view.onError("The ad server cannot be reached: " + t.getMessage()));
            }
        };
    }

    private void post(Delivery delivery) {
        mainHandler.post(() -> {
            // This is read when the runnable runs, not when it is posted, so a detach between the
            // network answer and this moment also drops the answer.
            if (view != null) {
                delivery.to(view);
            }
        });
    }
}
