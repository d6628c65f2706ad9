/*
 * Logs the broadcasts it receives: every action goes through KLog, and the HDMI plug action and
 * the screen off and on actions each get their own log line.
 */
package com.renvevan.ads.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.socks.library.KLog;

public class HDMIReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        KLog.e(intent.getAction());
        if ("android.intent.action.HDMI_PLUGGED".equals(intent.getAction())) {
            Log.e("HDMIReceiver", " ");
        }
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            Log.i("HDMIReceiver", "Screen went OFF");
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            Log.i("HDMIReceiver", "Screen went ON");
        }
    }
}
