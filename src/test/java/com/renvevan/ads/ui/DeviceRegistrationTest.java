/*
 * Drives DeviceActivity's on-screen keypad and what follows the code check. press finds a key by
 * its view tag. A known code is saved, and MainActivity then shows the id line, the empty ads
 * screen and a started download. Other tests cover granting the permissions MainActivity asks for,
 * pressing OK on an empty field, and an unknown code that the server rejects.
 */
package com.renvevan.ads.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renvevan.ads.HostTestBase;
import com.renvevan.ads.R;
import com.renvevan.ads.service.DownloadDataAdsService;
import com.renvevan.ads.ui.activity.DeviceActivity;
import com.renvevan.ads.ui.activity.MainActivity;
import com.renvevan.ads.ui.fragment.AdsEmptyFragment;
import com.renvevan.ads.util.SharePreferencesManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class DeviceRegistrationTest extends HostTestBase {

    private EditText field() {
        return host.top().findViewById(R.id.activity_device_et);
    }

    private void press(String tag) {
        // Keys are found by the tag string set on each key view, searched from the window's decor
        // view.
        host.top().getWindow().getDecorView().findViewWithTag(tag).performClick();
    }

    @Test
    public void knownCodeIsTypedSavedAndStartsTheDownload() {
        host.launch();
        assertTrue(host.top() instanceof DeviceActivity);
        // This tag sequence must leave the field reading 1001, which is checked next.
        for (String key : new String[]{"49", "48", "48", "50", "-1", "49"}) {
            press(key);
        }
        assertEquals("1001", field().getText().toString());
        host.top().findViewById(R.id.view_number_keyboard_sureBt).performClick();
        // The code is checked with the server, so this waits up to 10 s for MainActivity to come
        // to the top.
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 10000));
        MainActivity main = (MainActivity) host.top();
        assertEquals("1001", SharePreferencesManager.getInstance().getDeviceCode());
        // The id line is the code, four spaces, then V: and the app's version, 52.
        assertEquals("ID: 1001    V:52", ((TextView) main.findViewById(R.id.tvId)).getText().toString());
        // Nothing has been downloaded yet, so the container shows AdsEmptyFragment.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AdsEmptyFragment);
        // The download service may already have stopped by now, so a printed start is accepted in
        // place of a running instance.
        assertTrue(host.service(DownloadDataAdsService.class) != null || printed().contains("service start .service.DownloadDataAdsService"));
    }

    @Test
    public void grantingTheAskedPermissionsSetsUpTheIdLineAndTheAds() {
        storeDeviceCode("1001");
        // Denying READ_PHONE_STATE makes MainActivity ask for permissions at launch.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        host.launch();
        MainActivity main = (MainActivity) host.top();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Every requested permission is granted, both in the app's state and in the result passed
        // back to the activity.
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        host.step();
        assertEquals("ID: 1001    V:52", ((TextView) main.findViewById(R.id.tvId)).getText().toString());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AdsEmptyFragment);
    }

    @Test
    public void okOnAnEmptyFieldOnlyAsksForTheCode() {
        host.launch();
        host.top().findViewById(R.id.view_number_keyboard_sureBt).performClick();
        host.step();
        // An empty field only shows the explanation toast. The field stays enabled and no /api/ads
        // request is made.
        assertEquals(host.top().getString(R.string.input_device_id_explain), ShadowToast.getTextOfLatestToast());
        assertTrue(field().isEnabled());
        assertFalse(printed().contains("/api/ads"));
    }

    @Test
    public void unknownCodeShowsTheServersErrorAndUnlocksTheField() {
        host.launch();
        host.typeCode("999");
        assertTrue(host.runUntil(() -> field().isEnabled(), 10000));
        // The toast shows the server's error text as it was sent.
        assertEquals("Unknown device code: 999", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, host.top().findViewById(R.id.progress_bar).getVisibility());
        assertTrue(host.top() instanceof DeviceActivity);
        // A rejected code is not saved.
        assertEquals("", SharePreferencesManager.getInstance().getDeviceCode());
    }
}
