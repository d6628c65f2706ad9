package com.renvevan.ads.host;

import com.renvevan.ads.R;
import com.renvevan.ads.server.AdServer;
import com.renvevan.ads.ui.activity.DeviceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import android.widget.EditText;

/**
 * The start: runs the stub ad server and the real App and MainActivity on the device host.
 * Options (system properties, all optional):
 * start.code      what to type on DeviceActivity's keyboard when it asks: attempts separated
 *                 by commas, each digits and "<" for delete, then OK (an empty attempt presses OK alone)
 * start.minutes   minutes of device time to run (default 3)
 * start.data      the ad server's data folder (default stubs/server/data), copied to target/start-data
 * start.port      the ad server's port (default 8080)
 * start.push      MIN:TITLE:BODY;...  push messages at those minutes
 * start.net       MIN:off;MIN:on;...  network loss and return at those minutes
 * start.ads       MIN:CODE:FILE;...   the server's ad list of device CODE becomes FILE at that minute
 * start.screen    MIN:off;MIN:on;MIN:hdmi;...  screen off, screen on, HDMI plugged at those minutes
 * start.home      MIN;...             the Home key at those minutes
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class Start {

    @Test
    public void run() throws Exception {
        // Robolectric's own diagnostics (resource leaks, broadcast matching) go to a file.
        System.setErr(new PrintStream(new FileOutputStream("target/start-stderr.log"), true));
        // The app's log (android.util.Log, KLog) goes to a file.
        ShadowLog.stream = new PrintStream(new FileOutputStream("target/start-log.txt"), true);
        Path data = Paths.get("target/start-data");
        copy(Paths.get(System.getProperty("start.data", "stubs/server/data")), data);
        AdServer server = new AdServer(data, Integer.parseInt(System.getProperty("start.port", "8080")), System.out);
        int port = server.start();
        System.setProperty("ads.server", "http://localhost:" + port + "/");
        String codes = System.getProperty("start.code", "");
        long end = (long) (Double.parseDouble(System.getProperty("start.minutes", "3")) * 60000);
        List<String[]> actions = new ArrayList<>();
        for (String option : new String[]{"start.push", "start.net", "start.ads", "start.screen", "start.home"}) {
            for (String action : System.getProperty(option, "").split(";")) {
                if (!action.isEmpty()) {
                    actions.add((option + ":" + action).split(":", 4));
                }
            }
        }
        DeviceHost host = new DeviceHost(RuntimeEnvironment.getApplication(), System.out, new File("target/screens"));
        host.say("ad server on port " + port + " serving " + data);
        host.launch();
        List<String> attempts = new ArrayList<>(codes.isEmpty() ? List.of() : Arrays.asList(codes.split(",", -1)));
        long[] typedAt = {0};
        host.runUntil(() -> {
            if (!attempts.isEmpty() && host.top() instanceof DeviceActivity && host.deviceTime() > typedAt[0] + 2000
                    && ((EditText) host.top().findViewById(R.id.activity_device_et)).isEnabled()) {
                typedAt[0] = host.deviceTime();
                host.typeCode(attempts.remove(0));
            }
            for (String[] action : new ArrayList<>(actions)) {
                if (host.deviceTime() >= Double.parseDouble(action[1]) * 60000) {
                    actions.remove(action);
                    run(host, data, action);
                }
            }
            return host.deviceTime() >= end;
        }, end + 60000);
        host.say("end of the run");
        server.stop();
    }

    private static void run(DeviceHost host, Path data, String[] action) {
        switch (action[0]) {
            case "start.push":
                host.push(action[2], action[3]);
                break;
            case "start.net":
                host.network(action[2].equals("on"));
                break;
            case "start.screen":
                host.screen(action[2]);
                break;
            case "start.home":
                host.home();
                break;
            default:
                try {
                    host.say("ad server: device " + action[2] + " gets the ad list " + action[3]);
                    Files.copy(Paths.get(action[3]), data.resolve("devices").resolve(action[2] + ".csv"), StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    host.say("ad list not changed: " + e);
                }
        }
    }

    public static void copy(Path from, Path to) throws Exception {
        if (Files.exists(to)) {
            try (Stream<Path> old = Files.walk(to)) {
                old.sorted((a, b) -> b.compareTo(a)).forEach(path -> path.toFile().delete());
            }
        }
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
    }
}
