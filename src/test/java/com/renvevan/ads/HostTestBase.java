package com.renvevan.ads;

import com.liulishuo.okdownload.OkDownload;
import com.renvevan.ads.host.DeviceHost;
import com.renvevan.ads.host.Start;
import com.renvevan.ads.server.AdServer;
import com.renvevan.ads.service.DaemonService;
import com.renvevan.ads.service.DownloadDataAdsService;
import com.renvevan.ads.util.FileUtil;
import com.renvevan.ads.util.SharePreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Runs the real App on the device host, with the stub ad server on a copy of the example data.
 * What the host and the server print is kept for the assertions.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    protected App app;
    protected DeviceHost host;
    protected AdServer server;
    protected Path data;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** A failed test shows what the host and the server printed. */
    @Rule
    public final TestWatcher showPrinted = new TestWatcher() {
        @Override
        protected void failed(Throwable e, Description description) {
            System.out.println(printed());
        }
    };

    @Before
    public void startHost() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        data = Files.createTempDirectory("ad-server");
        Start.copy(Paths.get("stubs/server/data"), data);
        PrintStream out = new PrintStream(printed, true);
        server = new AdServer(data, 0, out);
        System.setProperty("ads.server", "http://localhost:" + server.start() + "/");
        FileUtil.deleteDirectory(DownloadDataAdsService.URI_FILE_ADS);
        host = new DeviceHost(app, out, null);
        host.step();
    }

    @After
    public void resetStaticState() throws Exception {
        // DaemonService's thread would go on moving the app's task in the next test.
        DaemonService daemon = host.service(DaemonService.class);
        if (daemon != null) {
            daemon.isThreadClose = true;
            ((Thread) ReflectionHelpers.getField(daemon, "myThread")).interrupt();
        }
        // A download left running would fail on the stopped server and call back into the next test.
        OkDownload.with().downloadDispatcher().cancelAll();
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(null);
        for (String field : new String[]{"com.renvevan.ads.data.database.DBManager.instance",
                "com.renvevan.ads.util.SharePreferencesManager.instance", "com.renvevan.ads.data.DataLayerManager.sInstance",
                "com.renvevan.ads.util.MyActivityManager.instance", "com.renvevan.ads.util.ToastUtil.toast",
                "com.renvevan.ads.data.rest.RestAPI.retrofit", "com.renvevan.ads.data.rest.RestAPI.retrofit_dowload",
                "org.greenrobot.eventbus.EventBus.defaultInstance"}) {
            int dot = field.lastIndexOf('.');
            Field staticField = Class.forName(field.substring(0, dot)).getDeclaredField(field.substring(dot + 1));
            staticField.setAccessible(true);
            staticField.set(null, null);
        }
    }

    protected String printed() {
        return printed.toString();
    }

    protected void storeDeviceCode(String code) {
        SharePreferencesManager.getInstance().setDeviceCode(code);
    }

    /** The log lines the stub server keeps for a device. */
    protected String serverLog(String code) throws Exception {
        Path log = data.resolve("logs").resolve(code + ".log");
        return Files.exists(log) ? new String(Files.readAllBytes(log)) : "";
    }

    /** Whether the device's log at the stub server gets text within 10 s. */
    protected boolean serverLogGets(String code, String text) {
        return host.runUntil(() -> {
            try {
                return serverLog(code).contains(text);
            } catch (Exception e) {
                return false;
            }
        }, 10000);
    }
}
