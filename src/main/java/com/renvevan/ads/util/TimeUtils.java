/*
 * Time helpers built on the device clock and default time zone: the current hour, a readable
 * timestamp, a check of an hour string against the device's 12/24-hour setting, and a Timer cancel
 * that tolerates null.
 */
package com.renvevan.ads.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;

public class TimeUtils {

    public static String getHoursNow() {
        Calendar cal = Calendar.getInstance();
        String hoursNow = new SimpleDateFormat("HH:mm:ss").format(cal.getTime());
        // HH is always 24-hour, and only the hour field is kept: "09:15:30" gives "09".
        return hoursNow.split(":")[0];
    }

    public static String getDateNow() {
        Calendar cal = Calendar.getInstance();
        return new SimpleDateFormat("HH:mm:ss dd-MM-yyyy").format(cal.getTime());
    }

    /**
     * Compares time with "00" on 24-hour devices and "12" otherwise. An hour of "12" matches only
     * on a 12-hour device.
     */
    public static boolean checkTime(Context mContext, String time) {//00 là chế độ 24h,; 12 là chế độ 12h hoặc khác tương ứng 24h và 12h
        String timeFormat = "00";
        if (DateFormat.is24HourFormat(mContext)) {//24 Hour
            timeFormat = "00";
        } else {//PM AM
            timeFormat = "12";
        }
        return (time.equalsIgnoreCase(timeFormat));
    }

    public static void stopTimer(Timer timer) {
        if (timer != null) {
            try {
                timer.cancel();
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }
}
