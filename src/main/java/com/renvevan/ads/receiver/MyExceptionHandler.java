/*
 * Builds a text crash report from an uncaught throwable and its direct cause, passes it to
 * LogService, then schedules MainActivity to start again one second later through AlarmManager and
 * ends the process. The Activity given to the constructor is the context for the log service and
 * the relaunch Intent, and it is finished before the exit. The running flag in DataLayerManager is
 * cleared first. If any step throws, both traces are printed and the process still exits with
 * status 2.
 */
package com.renvevan.ads.receiver;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.renvevan.ads.App;
import com.renvevan.ads.data.DataLayerManager;
import com.renvevan.ads.service.LogService;
import com.renvevan.ads.service.enums.LogStepEnum;
import com.renvevan.ads.ui.activity.MainActivity;
import com.socks.library.KLog;

import java.util.Calendar;

public class MyExceptionHandler implements Thread.UncaughtExceptionHandler
{
    /**
     * Held for the whole life of the handler; serves as the Context for LogService and the restart
     * Intent, and is finished just before exit.
     */
    Activity             activity;

    public MyExceptionHandler(Activity activity) {
        this.activity = activity;
    }

    public void uncaughtException(Thread t, Throwable e)
    {
        try
        {
            // Cleared before anything else, so the flag is already false even if a later step
            // throws and the catch block exits.
            DataLayerManager.getInstance().isRunningApp = false;
            final StackTraceElement[] stack = e.getStackTrace();
            final StringBuilder errorReport = new StringBuilder(e.toString() + "\n\n");
            errorReport.append("--------- Stack trace ---------\n\n");
            // Each frame goes on its own line, indented by four spaces, between the two dashed
            // rules.
            for (int i = 0; i < stack.length; i++)
            {
                errorReport.append("    ");
                errorReport.append(stack[i].toString());
                errorReport.append("\n");
            }
            errorReport.append("-------------------------------\n\n");

            // Nếu trong trường hợp nó có caused by...
            errorReport.append("--------- Cause ---------\n\n");
            final Throwable cause = e.getCause();
            // Only the direct cause is written; the cause's own cause is not walked. When there is
            // no cause, the Cause section stays empty between its header and footer.
            if (cause != null)
            {
                errorReport.append(cause.toString() + "\n\n");
                final StackTraceElement[] causeStack = cause.getStackTrace();
                for (int i = 0; i < causeStack.length; i++)
                {
                    errorReport.append("    ");
                    errorReport.append(causeStack[i].toString());
                    errorReport.append("\n");
                }
            }
            errorReport.append("-------------------------------\n\n");

            // Send the crash report to the log service
            Calendar calendar = Calendar.getInstance();
            // Epoch milliseconds as a decimal string, passed as the report's first argument.
            String timestamp = String.valueOf(calendar.getTimeInMillis());
            LogService.start(activity,timestamp,LogStepEnum.APP_CARSH,"false",errorReport.toString());
            // Blocks this thread for two seconds after LogService.start returns, before
            // System.exit ends the process.
            SystemClock.sleep(2000L);

            KLog.e( errorReport.toString());
            Intent         mStartActivity = new Intent(activity, MainActivity.class);
            mStartActivity.putExtra("crash",true);
            // NEW_TASK together with CLEAR_TASK clears any existing task for MainActivity when the
            // alarm launches it; the "crash" extra marks this launch as a restart after a crash.
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            int          mPendingIntentId = 0;
            // Request code 0 with FLAG_ONE_SHOT, so this PendingIntent can be sent only once.
            PendingIntent mPendingIntent  = PendingIntent.getActivity(App.getApp(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager mgr              = (AlarmManager) App.getApp().getSystemService(Context.ALARM_SERVICE);
            // The alarm is held by the system, so it still fires one second later on the RTC wall
            // clock after this process has exited.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
            activity.finish();
            System.exit(2);

        }catch (Exception ex)
        {
            // Reached when building the report or scheduling fails; a relaunch happens only if the
            // alarm was already set before the failure.
            e.printStackTrace();
            ex.printStackTrace();
            System.exit(2);
        }
    }
}
