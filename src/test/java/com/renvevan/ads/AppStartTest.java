/*
 * Starts the app on the device host and checks its start path: the singletons and services App
 * sets up, the main screen's id line and theme, the remote config defaults, and the keep-alive
 * loop that brings the task back after Home. HostTestBase gives each test a fresh server and
 * resets the static state after it.
 */
package com.renvevan.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.renvevan.ads.data.DataLayerManager;
import com.renvevan.ads.data.database.DBManager;
import com.renvevan.ads.service.DaemonService;
import com.renvevan.ads.service.HDMIReceiver;
import com.renvevan.ads.service.MainService;
import com.renvevan.ads.service.MultiDisplayService;
import com.renvevan.ads.ui.activity.MainActivity;
import com.renvevan.ads.util.Constant;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AppStartTest extends HostTestBase {

    @Test
    public void appStartOpensMainActivityWithTheAppsResourcesAndTheme() {
        // Before the test body runs, App has already created the database, an empty ad list and
        // MultiDisplayService.
        assertNotNull(DBManager.getInstance());
        assertTrue(DataLayerManager.getInstance().listAds.isEmpty());
        assertNotNull(host.service(MultiDisplayService.class));
        storeDeviceCode("1001");
        host.launch();
        MainActivity activity = (MainActivity) host.top();
        assertEquals(R.style.AppTheme, (int) shadowOf(activity).callGetThemeResId());
        TextView id = activity.findViewById(R.id.tvId);
        // Shows the stored code 1001 and version 52, the installed version, because no higher
        // version has been stored.
        assertEquals("ID: 1001    V:52", id.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tvNoticeUpdate).getVisibility());
        assertNotNull(host.service(MainService.class));
    }

    @Test
    public void remoteConfigValuesFallBackToConstants() {
        assertEquals(Constant.TIME_UPDATE, app.timeUpdate());
        assertEquals(Constant.TIME_CHECK_UPDATE, app.timeCheckUpdate());
        assertEquals(Constant.SEND_LOG, app.activeSendLog());
    }

    @Test
    public void keepAliveBringsTheAppBackAfterHomeAndTheHdmiReceiverHearsPlugAndScreen() {
        assertNotNull(host.service(DaemonService.class));
        boolean registered = false;
        // Looks for an HDMIReceiver whose filter has screen off, which the run-time registration
        // in MultiDisplayService provides.
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            registered |= wrapper.broadcastReceiver instanceof HDMIReceiver
                    && wrapper.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF);
        }
        assertTrue(registered);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // step lets the host deliver the broadcast before the log is read.
        host.step();
        assertTrue(ShadowLog.getLogsForTag("HDMIReceiver").get(0).msg.contains("Screen went OFF"));
        storeDeviceCode("1001");
        host.launch();
        host.home();
        // After Home the activity is stopped but not destroyed, so its state is CREATED.
        assertEquals(Lifecycle.State.CREATED, ((MainActivity) host.top()).getLifecycle().getCurrentState());
        // DaemonService looks every 6 s and moves the app's task to the front when it is behind.
        assertTrue(host.runUntil(() -> printed().contains("moveTaskToFront: the app's task comes back in front"), 15000));
        assertEquals(Lifecycle.State.RESUMED, ((MainActivity) host.top()).getLifecycle().getCurrentState());
        // And again after a second Home.
        host.home();
        // split with limit -1 keeps trailing empty parts, so three parts means the message has
        // appeared exactly twice.
        assertTrue(host.runUntil(() -> printed().split("moveTaskToFront: the app's task comes back in front", -1).length == 3, 15000));
        // Calling onDestroy directly shows that the receiver is unregistered.
        host.service(MultiDisplayService.class).onDestroy();
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(wrapper.broadcastReceiver instanceof HDMIReceiver);
        }
    }
}
