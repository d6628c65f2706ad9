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
     */
    private static IPermissionListener mListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyActivityManager.getInstance().addActivity(this);
    }

    public void switchFragment(Fragment fragment, String tagActivity, boolean addToBackStack) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.enter_anim, R.anim.exit_anim, R.anim.enter_anim, R.anim.exit_anim)
                    .replace(R.id.container, fragment, tagActivity);
            // The fragment tag is also used as the back-stack entry name.
            if (addToBackStack) ft.addToBackStack(tagActivity);
            ft.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With no current activity, nothing is requested and the listener is never called.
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
            // Only permissions not yet granted are requested, with request code 3. If all are
            // already granted, onGranted runs at once.
            if (!permissionList.isEmpty()) {
                ActivityCompat.requestPermissions(activity, permissionList.toArray(new String[permissionList.size()]), 3);
            } else {
                mListener.onGranted();
            }
        }
    }

    interface IPermissionListener {

        void onGranted();

        void onDenied(List<String> deniedPermissionList);

    }
}
