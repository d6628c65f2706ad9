/*
 * Adapts OkDownload's DownloadListener3 callbacks to the smaller Listener interface with start,
 * progress, success and error events. The started callback must run before progress, because it
 * creates the speed calculator that progress uses. The connected, retry, warn and canceled
 * callbacks do nothing, so a canceled download sends nothing to the Listener.
 */
package com.renvevan.ads.util.dowloadFile;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.DownloadListener3;

public class DownloadEngineListener extends DownloadListener3 {
    private String TAG = "DownloadEngine";
    private Listener listener;

    public DownloadEngineListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onStart(@NonNull DownloadTask task);

        void onSuccess(@NonNull DownloadTask task);

        void onError(@NonNull DownloadTask task, Exception error);

        void onProcessing(@NonNull DownloadTask task, long currentOffset, long totalLength);
    }

    private SpeedCalculator speedCalculator;

    @Override
    protected void started(@NonNull DownloadTask task) {
        // A new calculator on each start keeps speed from an earlier run of this listener out of
        // the new one.
        speedCalculator = new SpeedCalculator();
        //bắt đầu tải xuống
        Log.d(TAG, "started");
        listener.onStart(task);
    }

    @Override
    public void connected(@NonNull DownloadTask task, int blockCount, long currentOffset, long totalLength) {

    }

    @Override
    public void progress(@NonNull DownloadTask task, long currentOffset, long totalLength) {
        //tiến trình tải xuống
        speedCalculator.downloading(currentOffset);
        // Speed is only logged; the Listener gets just the byte offset and the total length.
        Log.d(TAG, "progress " + speedCalculator.speed());
        listener.onProcessing(task, currentOffset, totalLength);
    }

    @Override
    public void retry(@NonNull DownloadTask task, @NonNull ResumeFailedCause cause) {

    }

    @Override
    protected void warn(@NonNull DownloadTask task) {

    }

    @Override
    protected void completed(@NonNull DownloadTask task) {
        //tải xuống thành công
        try {
            Log.d(TAG, "completed " + task.getFile().getPath());
            listener.onSuccess(task);

        } catch (Exception e) {
            // An exception from reading the file path or from the Listener's onSuccess becomes
            // onError with a fixed message, so one task can get both onSuccess and onError.
            listener.onError(task, new Exception("lỗi lấy Url"));
            e.printStackTrace();
            // Thêm log lỗi
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    protected void canceled(@NonNull DownloadTask task) {

    }

    @Override
    protected void error(@NonNull DownloadTask task, @NonNull Exception e) {
        //bắt lỗi
        Log.e(TAG, "error " + e.getMessage());
        // Engine errors reach the Listener unchanged.
        listener.onError(task, e);
    }
}
