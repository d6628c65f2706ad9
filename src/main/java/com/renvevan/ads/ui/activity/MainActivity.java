/*
 * Main ad-display screen. On creation it schedules alarms, starts MainService, installs a crash
 * handler, subscribes to the EventBus and asks for phone-state and storage permissions. Once they
 * are granted, a stored device code starts the ad rotation; a missing code shows the empty screen
 * and opens DeviceActivity. The rotation shows the ad at DataLayerManager.posView as a video or
 * image fragment, whose completion callback advances posView and shows the next ad, wrapping to
 * the start. Download events hide or show the update notice, and the end of a download reloads the
 * list from DBManager.
 */
package com.renvevan.ads.ui.activity;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.renvevan.ads.R;
import com.renvevan.ads.data.DataLayerManager;
import com.renvevan.ads.data.database.DBManager;
import com.renvevan.ads.data.model.AdvertiseModel;
import com.renvevan.ads.receiver.MyExceptionHandler;
import com.renvevan.ads.service.MainService;
import com.renvevan.ads.service.OnClearFromRecentService;
import com.renvevan.ads.service.alarmmanager.Util;
import com.renvevan.ads.service.enums.EventServiceEnum;
import com.renvevan.ads.ui.fragment.AdsEmptyFragment;
import com.renvevan.ads.ui.fragment.AdsWaitImageFragment;
import com.renvevan.ads.ui.fragment.AdsWaitVideoFragment;
import com.renvevan.ads.util.SharePreferencesManager;
import com.renvevan.ads.util.SystemUtils;
import com.socks.library.KLog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {
    private TextView tvId;
    private TextView tvNoticeUpdate;
    /**
     * True between onResume and onPause. While it is false, onRemoveAllFragment pops nothing.
     */
    private boolean mVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tvId = findViewById(R.id.tvId);
        tvNoticeUpdate = findViewById(R.id.tvNoticeUpdate);

        Util.scheduleAlarms(this);

        MainService.start(this);
        // Replaces the default uncaught-exception handler for every thread in the process.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));
        // The guard avoids the exception EventBus throws when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // OnClearFromRecentService is started here only below Android O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startService(new Intent(MainActivity.this, OnClearFromRecentService.class));
        }

        //check permission
        BaseActivity.requestRuntimePermission(new String[]{Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                new IPermissionListener() {
                    // Runs at once if all three permissions are already held. Otherwise it runs
                    // after the user grants every one.
                    @Override
                    public void onGranted() {
                        KLog.e("---------Permission onGranted----------");
                        Log.e("checkRemoverStorage", " " + SystemUtils.checkRemoverStorage(MainActivity.this));

                        //check show Device Activity
                        String deviceCodeOld = SharePreferencesManager.getInstance().getDeviceCode();
                        // With no stored code, the empty fragment stays up while DeviceActivity
                        // (request code 2) collects one, and onActivityResult continues from
                        // there. Otherwise firstApp is set and rotation starts from the loaded
                        // list.
                        if (TextUtils.isEmpty(deviceCodeOld)) {
                            onShowAdsEmpty();
                            startActivityForResult(new Intent(getApplicationContext(), DeviceActivity.class), 2);
                        } else {
                            SharePreferencesManager.getInstance().setFirstApp(true);
                            onShowAdsAll();
                        }

                        // An empty or null code shows as "ID: " or "ID: null" until
                        // onActivityResult rewrites the label.
                        tvId.setText("ID: " + deviceCodeOld + "    V:" + SystemUtils.getVerCode(MainActivity.this));

                    }

                    @Override
                    public void onDenied(List<String> deniedPermissionList) {
                        KLog.e("---------Permission onDenied----------");
                    }
                });

        createChannel();
        VideoView videoView = findViewById(R.id.videoViewZ);
        // Plays a bundled raw video, looped and muted once prepared. Errors are only logged, and
        // returning true marks them handled, so no default error dialog appears.
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.video_background));
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Log.e("err", "Video error. what=" + what + ", extra=" + extra);
                return true;
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
                mediaPlayer.setVolume(0, 0);
                videoView.start();
            }
        });


    }

    /**
     * Notification channels exist only from Android O, so older versions skip this. Calling it
     * again with the same id updates the existing channel rather than adding one.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_notification_channel_id);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "default", NotificationManager.IMPORTANCE_HIGH);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Delivered on the main thread whatever thread posted the event. Events other than the two
     * below are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventServiceEnum event) {
        Log.d("MainActivity", " " + event + " " + DataLayerManager.getInstance().actionMachine);
        switch (event) {
            case END_DOWNLOAD_ADS:
                tvNoticeUpdate.setVisibility(View.GONE);
                // A finished download reloads the list from the database and restarts rotation
                // from the first ad.
                DataLayerManager.getInstance().listAds = DBManager.getInstance().getListAdShow();
                DataLayerManager.getInstance().posView = 0;
                onShowAdsAll();
                break;
            case UI_ON_DOWNLOAD:
                // During a download, ad fragments are popped (only if ads were loaded), and the
                // empty screen shows with the download title.
                if (DataLayerManager.getInstance().listAds.size() > 0) onRemoveAllFragment();
                onShowAdsEmpty();
                tvNoticeUpdate.setVisibility(View.VISIBLE);
                tvNoticeUpdate.setText(DataLayerManager.getInstance().titleDownload);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mVisible = true;
        DataLayerManager.getInstance().isRunningApp = true;
    }


    @Override
    protected void onPause() {
        super.onPause();
        mVisible = false;
    }

    /**
     * Adds the empty fragment only when none with its tag exists, so repeated calls don't stack
     * copies on the back stack.
     */
    private void onShowAdsEmpty() {
        Fragment fragmentEmpty = getSupportFragmentManager().findFragmentByTag("AdsEmptyFragment");
        if (fragmentEmpty == null) {
            switchFragment(new AdsEmptyFragment(), "AdsEmptyFragment", true);
        }
    }

    /**
     * Shows the ad at posView, or the empty screen if the list is empty. Each fragment's
     * completion callback increments posView and calls this again, forming the loop. Example with
     * 3 ads: the third ad's callback sets posView to 3, which resets to 0, so the first ad shows
     * next.
     */
    private void onShowAdsAll() {
        try {
            List<AdvertiseModel> list = DataLayerManager.getInstance().listAds;
            if (list.size() == 0) {
                onShowAdsEmpty();
                return;
            }
            // Previous ad fragments are cleared first so the back stack holds one ad; while
            // paused, that pop is skipped.
            onRemoveAllFragment();
            if (DataLayerManager.getInstance().posView >= list.size())
                DataLayerManager.getInstance().posView = 0;
            AdvertiseModel model = list.get(DataLayerManager.getInstance().posView);
            String type = model.type;
            runOnUiThread(() -> {
                // Any type other than "video", compared case-insensitively, is shown as an image.
                if (type.equalsIgnoreCase("video")) {
                    AdsWaitVideoFragment fragment = new AdsWaitVideoFragment();
                    fragment.setCallbackAdsWaitFragment(() -> {
                        DataLayerManager.getInstance().posView++;
                        onShowAdsAll();
                    });
                    switchFragment(fragment, "AdsWaitVideoFragment", true);
                } else {
                    AdsWaitImageFragment fragment = new AdsWaitImageFragment();
                    fragment.setCallbackAdsWaitFragment(() -> {
                        DataLayerManager.getInstance().posView++;
                        onShowAdsAll();
                    });
                    switchFragment(fragment, "AdsWaitImageFragment", true);
                }
            });
        } catch (Exception e) {
            // Failures are recorded in Crashlytics as non-fatal, and the rotation stops until
            // something calls this again.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless the activity is resumed, since popBackStack throws once state has been
     * saved.
     */
    private void onRemoveAllFragment() {
        try {
            runOnUiThread(() -> {
                if (!mVisible) return;
                for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                    // A null name with POP_BACK_STACK_INCLUSIVE pops every entry down to the
                    // bottom of the stack.
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("onStart", " ");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("onStop", " ");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreate so onEvent is not called after destruction.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A missing device code opens the code entry screen, unless every permission was granted:
        // then onGranted has opened it.
        if (!isGranted(grantResults) && TextUtils.isEmpty(SharePreferencesManager.getInstance().getDeviceCode())) {
            startActivityForResult(new Intent(getApplicationContext(), DeviceActivity.class), 2);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reached when DeviceActivity finishes with RESULT_OK after saving the code. Its ad
        // response JSON is handed to DataLayerManager before START_DOWNLOAD_ADS is posted, so
        // subscribers find it there.
        if (resultCode == RESULT_OK && requestCode == 2) {
            String deviceCode = SharePreferencesManager.getInstance().getDeviceCode();
            tvId.setText("ID: " + deviceCode + "    V:" + SystemUtils.getVerCode(MainActivity.this));
            String dataAds = data.getStringExtra("dataAds");
            DataLayerManager.getInstance().dataAdsDownload = dataAds;
            EventBus.getDefault().post(EventServiceEnum.START_DOWNLOAD_ADS);
        }
    }
}
