/*
 * Runs each CmdEnum through CmdService.start and checks the result in DataLayerManager or in the
 * printed su lines. It also starts CmdService with no command. It posts RESET_DEVICE_00H30 when
 * the clock is set so that the current hour is outside the window.
 */
package com.renvevan.ads.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.renvevan.ads.HostTestBase;
import com.renvevan.ads.data.DataLayerManager;
import com.renvevan.ads.service.enums.CmdEnum;
import com.renvevan.ads.service.enums.EventServiceEnum;
import com.renvevan.ads.util.SharePreferencesManager;
import com.renvevan.ads.util.TimeUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Device commands run through root's shell (the su stand-in), and the nightly reset. */
public class DeviceCommandsTest extends HostTestBase {

    /**
     * The single host.step() lets the started service handle the command before the caller
     * asserts.
     */
    private void run(CmdEnum command) {
        CmdService.start(app, command);
        host.step();
    }

    @Test
    public void commandsReachRootsShell() throws Exception {
        // GET_WATER reads the level from this gpio file. The test writes "375\n" and expects
        // waterMl to be "375", so the trailing newline is dropped.
        Path gpio = Paths.get(System.getenv("SU_STUB_DIR"), "gpio");
        Files.createDirectories(gpio.getParent());
        Files.write(gpio, "375\n".getBytes());
        run(CmdEnum.GET_WATER);
        assertEquals("375", DataLayerManager.getInstance().waterMl);
        run(CmdEnum.OFF_NETWORK);
        run(CmdEnum.ON_NETWORK);
        run(CmdEnum.RESET_DEVICE);
        // OFF_NETWORK, ON_NETWORK and RESET_DEVICE must print svc data disable, svc data enable
        // and reboot, each as a whole line.
        assertTrue(printed().contains("su (recorded, not run): svc data disable\n"));
        assertTrue(printed().contains("su (recorded, not run): svc data enable\n"));
        assertTrue(printed().contains("su (recorded, not run): reboot\n"));
    }

    @Test
    public void aStartWithoutACommandOnlyStops() {
        CmdService service = Robolectric.buildService(CmdService.class).create().get();
        // The first call passes a null intent and the second passes an intent with no command
        // extra. The next stopped service recorded must be CmdService.
        service.onStartCommand(null, 0, 1);
        service.onStartCommand(new Intent(app, CmdService.class), 0, 2);
        assertEquals(CmdService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void outsideTheNightlyWindowTheResetOnlyClearsItsFlag() {
        storeDeviceCode("1001");
        host.launch();
        // The window is hour 00 on a 24-hour clock and hour 12 on a 12-hour one: pick the one not now.
        boolean midnight = TimeUtils.getHoursNow().equals("00");
        // Example: if the hour now is "00", the clock is switched to 12-hour so the window becomes
        // hour 12; at any other hour it is set to 24-hour so the window stays at 00.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, midnight ? "12" : "24");
        SharePreferencesManager.getInstance().setValueBool("isResetDevice00h30", true);
        EventBus.getDefault().post(EventServiceEnum.RESET_DEVICE_00H30);
        host.step();
        // The flag is cleared even though no reboot command is printed.
        assertFalse(SharePreferencesManager.getInstance().getValueBool("isResetDevice00h30"));
        assertFalse(printed().contains("reboot"));
    }
}
