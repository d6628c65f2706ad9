/*
 * Shared base for the app's activities. Each one registers with MyActivityManager on creation,
 * swaps fragments into R.id.container and can run a one-shot runtime permission request.
 * requestRuntimePermission asks through the activity that MyActivityManager reports as current and
 * keeps the listener in a static field. That activity's onRequestPermissionsResult then delivers
 * the outcome, so the listener is reached only if the current activity runs this class's version.
 */
package com.renvevan.ads.ui.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.renvevan.ads.R;
import com.renvevan.ads.util.MyActivityManager;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity {
    /**
     * Static, so only the latest listener is kept; a later request replaces an earlier callback.
     * It is cleared once called.
     */
    private static IPermissionListener mListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyActivityManager.getInstance().addActivity(this);
    }

    /**
     * Replaces the content of R.id.container, using the same animations for enter, exit and back.
     * The tag names both the fragment and its back-stack entry.
     */
    public void switchFragment(Fragment fragment, String tagActivity, boolean addToBackStack) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.enter_anim, R.anim.exit_anim, R.anim.enter_anim, R.anim.exit_anim)
                    .replace(R.id.container, fragment, tagActivity);
            if (addToBackStack) ft.addToBackStack(tagActivity);
            // Unlike commit, this does not throw after state is saved, though the change may be
            // lost on restore. Any other exception is only printed.
            ft.commitAllowingStateLoss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With no current activity nothing happens, and the listener is never called. Only permissions
     * not yet held are requested, with code 3. An empty or fully granted list calls onGranted
     * synchronously and clears the listener.
     */
    public static void requestRuntimePermission(String[] permissions, IPermissionListener listener) {
        AppCompatActivity activity = MyActivityManager.getInstance().getCurrentActivity();
        if (activity != null) {
            mListener = listener;
            List<String> permissionList = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(permission);
                }
            }
            if (!permissionList.isEmpty()) {
                ActivityCompat.requestPermissions(activity, permissionList.toArray(new String[permissionList.size()]), 3);
            } else {
                mListener.onGranted();
                mListener = null;
            }
        }
    }

    /**
     * Hands the answer to request code 3 to the listener once: onGranted when every permission
     * was granted, else onDenied with the refused ones (none when the request was cancelled).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 3 && mListener != null) {
            // The listener is cleared before it is called, so it may start a new request that
            // installs its own listener.
            IPermissionListener listener = mListener;
            mListener = null;
            List<String> deniedPermissionList = new ArrayList<>();
            // Example: a request for A and B with results [GRANTED, DENIED] gives a denied list of
            // [B] and a call to onDenied.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissionList.add(permissions[i]);
                }
            }
            if (isGranted(grantResults)) {
                listener.onGranted();
            } else {
                listener.onDenied(deniedPermissionList);
            }
        }
    }

    /**
     * True when the answer grants every permission asked for; a cancelled request has no results.
     */
    protected static boolean isGranted(int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            // Each result is ANDed in, so [GRANTED, DENIED] ends false.
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        return granted;
    }

    /**
     * Callback for requestRuntimePermission. At most one of its methods is called per request.
     */
    interface IPermissionListener {

        void onGranted();

        void onDenied(List<String> deniedPermissionList);

    }
}
