/*
 * Arms an alarm clock one minute ahead whose PendingIntent broadcasts SCHEDULE_ALARMS to
 * AlarmReceiver, with MainActivity as the alarm's show intent. The intents and request code are
 * the same on every call, so each call replaces the pending alarm rather than adding another.
 */
package com.renvevan.ads.service.alarmmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.renvevan.ads.ui.activity.MainActivity;

public class Util {

    private static final long time = 1 * 60;

    public static void scheduleAlarms(Context context) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(context, AlarmReceiver.class);
        notificationIntent.setAction(AlarmReceiver.SCHEDULE_ALARMS);
        PendingIntent alarmReceiver = PendingIntent.getBroadcast(context, 0 /*request code*/, notificationIntent, 0);
        Intent startActivityIntent = new Intent(context, MainActivity.class);
        PendingIntent alarmActivity = PendingIntent.getActivity(context, 0 /*request code*/, startActivityIntent, 0);
        // Milliseconds are truncated to whole seconds before adding 60: for example 1,000,750 ms
        // gives (1000 + 60) * 1000 = 1,060,000 ms, which is 59.25 s ahead.
        long alarmTimeAtUTC = (System.currentTimeMillis() / 1000L + time) * 1000L;
        AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(alarmTimeAtUTC, alarmActivity);
        mgr.setAlarmClock(alarmClockInfo, alarmReceiver);
    }

}
