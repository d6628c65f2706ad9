/*
 * Shows text or a string resource in one shared, centered Toast with 40sp text. Both overloads use
 * the same static field, built once on the application context. Later calls replace the text of
 * that Toast instead of creating new ones.
 */
package com.renvevan.ads.util;

import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvevan.ads.App;

public class ToastUtil {
    private static Toast toast;

    public static void showToast(String content){
        if (!TextUtils.isEmpty(content)) {
            // The first call builds the Toast and enlarges its text. This assumes the default
            // toast view is a LinearLayout whose first child is the TextView.
            if (toast == null) {
                toast = Toast.makeText(App.getApp(), content, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER,0,0);
                LinearLayout toastLayout = (LinearLayout) toast.getView();
                TextView toastTV = (TextView) toastLayout.getChildAt(0);
                toastTV.setTextSize(40);

            } else {
                //setText
                toast.setText(content);
            }
            // The duration is set to long on every show, whatever was passed to makeText.
            toast.setDuration(Toast.LENGTH_LONG);
            toast.show();
        }
    }

    public static void showToast(int resId){
        // Resource ids below 1 are ignored.
        if (resId>=1) {
            if (toast == null) {
                toast = Toast.makeText(App.getApp(), App.getApp().getString(resId), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER,0,0);
                LinearLayout toastLayout = (LinearLayout) toast.getView();
                TextView toastTV = (TextView) toastLayout.getChildAt(0);
                toastTV.setTextSize(40);

            } else {
                //setText
                toast.setText(resId);
            }
            toast.setDuration(Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
