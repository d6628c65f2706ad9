/*
 * Plays one URI, optionally looping, and tells a listener when playback ends or when errors
 * persist. setVideoListUrl stores the URI and loop flag, then calls initVideo to set the source
 * and listeners. On error, initVideo is retried after 500 ms, and after five retries completion is
 * reported instead. Detaching from the window clears the URL and stops playback.
 */
package com.renvevan.ads.util.custom;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;


public class NsVideoView extends VideoView {
    public String videoListUrl = "";
    private boolean isLooping;
    /**
     * Kept for the completion listener, which casts it to Activity, so the view must be created
     * with an Activity context.
     */
    private Context context;
    /**
     * Counts failures since the last give-up. Only the give-up branch resets it, not a successful
     * playback.
     */
    private int error = 0;
    private IcallBackDismis icallBackDismis;

    public interface IcallBackDismis {
        void onCompletion();
    }

    public NsVideoView(Context context) {
        super(context);
        this.context = context;
    }

    public NsVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public NsVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Only this constructor calls initVideo at construction, while videoListUrl is still
        // empty.
        initVideo(context);
    }

    public void setNsVideoViewListener(IcallBackDismis icallBackDismis) {
        this.icallBackDismis = icallBackDismis;
    }

    public void setVideoListUrl(String videoListUrl, boolean isLooping) {
        this.videoListUrl = videoListUrl;
        this.isLooping = isLooping;
        initVideo(context);
    }
    public void initVideo(Context context){
        Uri uri = Uri.parse(videoListUrl);
        this.setKeepScreenOn(true);
        setVideoURI(uri);
        requestFocus();
        // Once prepared, playback rewinds to 0, starts, and applies the loop flag. While looping,
        // MediaPlayer does not report completion.
        setOnPreparedListener(mp -> {
                    mp.seekTo(0);
                    mp.start();
                    mp.setLooping(isLooping);
                }
        );
        setOnCompletionListener(mp -> ((Activity) context).runOnUiThread(() -> {
            if (icallBackDismis != null) {
                icallBackDismis.onCompletion();
            }
        }));
        //设置播放异常时回调处理
        setOnErrorListener((mp, what, extra) -> {
            Log.e("NsVideoView","onError");
            mp.reset();
            error++;
            // Failures 1 to 5 each schedule a new initVideo after 500 ms. The sixth resets the
            // counter and calls onCompletion.
            if(error <= 5){
                Handler handler = new Handler();
                Runnable task = () -> initVideo(context);
                handler.postDelayed(task, 500);
            }else{
                error = 0;
                if (icallBackDismis != null) {
                    icallBackDismis.onCompletion();
                }
            }
            return true;
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        videoRelease();
    }

    /**
     * Clears the URL and stops playback.
     */
    public void videoRelease() {
        videoListUrl = "";
        this.stopPlayback();
    }

}
