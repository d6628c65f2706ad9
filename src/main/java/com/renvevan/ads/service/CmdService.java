/*
 * Runs root shell commands on request. Each start carries a CmdEnum under "typeOfCmdAction", and
 * onStartCommand dispatches it: reboot the device, turn mobile data on or off through svc, or
 * write to and read back a sysfs gpio node into DataLayerManager.waterMl. Commands run through
 * Shell.SU inside onStartCommand, so each one finishes before the service stops itself. start()
 * builds the Intent; stop() ends the service.
 */
package com.renvevan.ads.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jaredrummler.android.shell.CommandResult;
import com.jaredrummler.android.shell.Shell;
import com.renvevan.ads.data.DataLayerManager;
import com.renvevan.ads.service.enums.CmdEnum;

public class CmdService extends Service
{
    private String TAG = "CmdService";

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null Intent, or one without the extra, gives a null action, so the switch is skipped
        // and the service simply stops.
        CmdEnum typeOfCmdAction  = intent == null ? null : (CmdEnum) intent.getSerializableExtra("typeOfCmdAction");
        if (typeOfCmdAction != null) switch (typeOfCmdAction){
            case RESET_DEVICE:
                Shell.SU.run("reboot");
                break;
            case ON_NETWORK:
                netWorkStatus(true);
                break;
            case OFF_NETWORK:
                netWorkStatus(false);
                break;
            case GET_WATER:
                DataLayerManager.getInstance().waterMl = getWaterMl();
                break;
        }
        // Reached after every case, so each start runs exactly one command and then ends the
        // service.
        stop(this);
        return START_STICKY;
    }


    public static void start(Context context,CmdEnum typeOfCmdAction)
    {
        Intent intent = new Intent(context, CmdService.class);
        // Stored as a Serializable extra and read back with getSerializableExtra under the same
        // key.
        intent.putExtra("typeOfCmdAction",typeOfCmdAction);
        context.startService(intent);
    }

    public static void stop(Context context)
    {
        Intent intent = new Intent(context, CmdService.class);
        context.stopService(intent);
    }

    /**
     * Returns "1" when the shell result is unsuccessful or an exception is thrown; otherwise it
     * returns the raw stdout of the cat. Both commands run in one root shell: the first writes to
     * the gpio node, and the second reads it back.
     */
    private String getWaterMl() {
        String waterMl = "1";
        try {
            CommandResult shellResult = Shell.SU.run("echo \"r5c00\" > sys/devices/virtual/ctf/demo_gpio/gpio","cat sys/devices/virtual/ctf/demo_gpio/gpio");
            if (shellResult.isSuccessful()) {
                waterMl = shellResult.getStdout();
            }

        }
        catch (Exception e){
            // The exception is reported to Crashlytics and the default value is kept.
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return waterMl;
    }

    private void netWorkStatus(boolean isON){
        // Runs "svc data enable" or "svc data disable" as root; stdout is logged only when the
        // command succeeds.
        CommandResult shellResult                  = Shell.SU.run("-c"," svc data " + (isON ? "enable" : "disable"));
        if (shellResult.isSuccessful()) {
            Log.e("netWorkStatus", " " + shellResult.getStdout());
        }
    }

    private void airplaneModeStatus(boolean isON){
        Shell.SU.run("-c", "settings put global airplane_mode_on "+(isON ? "0" : "1"),
                "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state true");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }


}
