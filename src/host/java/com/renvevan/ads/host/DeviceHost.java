/*
 * Drives the app as a loop of passes. step() idles the main looper, turns queued service and
 * activity starts and stops into Robolectric controllers, fires due alarms, feeds players to video
 * views, refreshes the running-task list and prints what changed, repeating while anything was
 * busy. advance() and runUntil() call step() as time moves; the skipped milliseconds that
 * advance() adds are counted by both deviceTime() and fireAlarms(). The activities list is the
 * back stack with its last entry on top, and launcherInFront decides whether that top is stopped
 * behind the launcher. ShadowTaskActivityManager reaches moveTaskToFront through the static hook
 * the constructor sets.
 */
package com.renvevan.ads.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.liulishuo.okdownload.OkDownloadProvider;
import com.renvevan.ads.R;
import com.renvevan.ads.data.DataLayerManager;
import com.renvevan.ads.service.enums.EventServiceEnum;
import com.renvevan.ads.ui.activity.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, which records what the app asks of Android but does not
 * carry it out: this creates and starts the services the app starts and destroys the ones it
 * stops, creates the activities it starts and hands results back, fires due alarms, runs
 * main-looper work, lets media players finish, and delivers pushes, network changes, screen and
 * HDMI broadcasts and the Home key. ActivityManager lists the app's task and, while it is in
 * front, the box's launcher's. It prints each screen change and what it does; device time is real
 * time plus what advance() skips.
 */
public class DeviceHost {
    /** How long every video plays, in ms. */
    public static final int VIDEO_LENGTH_MS = 3000;
    /**
     * Task ids put into the RunningTaskInfo entries by listTasks; moveTaskToFront acts only on
     * APP_TASK.
     */
    private static final int APP_TASK = 1;
    private static final int LAUNCHER_TASK = 2;
    /**
     * Listed as both the base and the top activity of the launcher's task.
     */
    private static final ComponentName LAUNCHER = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
    public final Application app;
    private final PrintStream out;
    private final File screenshots;
    /**
     * Wall-clock instant of construction, which deviceTime() subtracts.
     */
    private final long startReal = System.currentTimeMillis();
    /**
     * Total ms added by advance(), never reset; counted by both deviceTime() and fireAlarms().
     */
    private long skipped;
    /**
     * Keyed by component, so a second start of a running service reuses its controller and only
     * delivers another onStartCommand; insertion order is start order.
     */
    private final Map<ComponentName, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * The back stack: index 0 is the first activity started, the task's base in listTasks, and the
     * last entry is the top.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Per view, the shadow's uri object last prepared, compared by reference, so a view is
     * prepared again only once its shadow holds a different uri object.
     */
    private final Map<VideoView, Object> preparedVideos = new IdentityHashMap<>();
    /**
     * Captured at construction so network(true) can restore what network(false) replaced with
     * null.
     */
    private final Network network;
    private final NetworkInfo networkInfo;
    /**
     * Count of broadcast intents already printed by report(); screen() counts its own broadcast
     * here because it has already printed it.
     */
    private int broadcastsSeen;
    /**
     * Count of toasts already reported; when several appear in one pass, only the latest text is
     * printed.
     */
    private int toastsSeen;
    /**
     * Byte offset into the su records file already printed; it starts at the file's size at
     * construction, so older records are not repeated.
     */
    private long suRecordsSeen;
    /**
     * Last describeScreen() line; a screen change is printed and a screenshot saved only when the
     * new line differs.
     */
    private String lastScreen = "";
    private int screenCount;
    /**
     * Cache for describeMain(): adFile is read from DataLayerManager only when the container's
     * fragment object changes.
     */
    private Fragment lastFragment;
    private String adFile = "";
    /**
     * Start ids for onStartCommand, rising across all services together.
     */
    private int startId;
    /**
     * Set by launch(); from then on, runActivities() relaunches the app whenever the stack
     * empties.
     */
    private boolean launched;
    /** The Home key put the box's launcher in front of the app. */
    private boolean launcherInFront;
    /**
     * Key of the last task list handed to ActivityManager; listTasks() skips the update when the
     * key is unchanged.
     */
    private String tasksListed = "";
    private final Thread.UncaughtExceptionHandler crashReporter = (thread, e) -> say("uncaught in " + thread.getName() + ": " + e);

    /**
     * @param screenshots folder for a PNG of each screen change, or null for none
     */
    public DeviceHost(Application app, PrintStream out, File screenshots) throws Exception {
        this.app = app;
        this.out = out;
        this.screenshots = screenshots;
        // Turns off CloseGuard, so resources left unclosed by the app log no warnings.
        dalvik.system.CloseGuard.setEnabled(false);
        // As a kiosk installer does: every permission the manifest asks for is granted.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // Android creates the manifest's content providers; okdownload gets its context from its own.
        Robolectric.setupContentProvider(OkDownloadProvider.class, app.getPackageName() + ".com.liulishuo.okdownload");
        // The box's storage: 8 GB free wherever the app writes.
        ShadowStatFs.registerStats("/", 2_000_000, 2_000_000, 2_000_000);
        // Every video file plays for the same length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(VIDEO_LENGTH_MS, 0));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        network = connectivity.getActiveNetwork();
        networkInfo = connectivity.getActiveNetworkInfo();
        File records = suRecords();
        // A missing records file counts as empty.
        suRecordsSeen = records.exists() ? records.length() : 0;
        // Registers onEvent, so every EventServiceEnum posted on the default bus is printed.
        EventBus.getDefault().register(this);
        // Moves posted by the shadow run on the main looper, so they take effect at the next idle
        // inside step().
        ShadowTaskActivityManager.taskMover = this::moveTaskToFront;
    }

    @Subscribe
    public void onEvent(EventServiceEnum event) {
        say("event " + event);
    }

    /**
     * Marks the app as launched before starting it, so an empty stack later leads to a relaunch;
     * then it starts the launch activity directly and runs a step.
     */
    public void launch() {
        launched = true;
        startActivity(launchIntent());
        step();
    }

    private Intent launchIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Device time since the host started, in ms. */
    public long deviceTime() {
        // Example: 5 s after construction, with advance(60000) done, this gives 65000.
        return System.currentTimeMillis() - startReal + skipped;
    }

    /** Moves device time on by ms at once, running what falls due on the way. */
    public void advance(long ms) {
        // Slices of at most 100 ms, so work falling due inside ms runs close to its time:
        // advance(250) skips 100, 100 and then 50, stepping after each slice. An ms of 0 or less
        // does nothing.
        for (long done = 0; done < ms; done += 100) {
            long slice = Math.min(100, ms - done);
            skipped += slice;
            // The looper clock moves by the same slice, so delayed main-thread messages come due
            // in step with skipped.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(slice));
            step();
        }
    }

    /** Runs in real time until condition holds or timeoutMs pass; true when it holds. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        // The deadline is in real time; device time passes at wall rate here, as skipped does not
        // change.
        long end = System.currentTimeMillis() + timeoutMs;
        long last = System.currentTimeMillis();
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The condition is checked before the deadline, so a condition that holds at the
            // deadline still gives true.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as though it had timed out.
                return false;
            }
            long now = System.currentTimeMillis();
            // The looper idles for the real time since the last idle, including the time spent in
            // step() and the condition, so delayed messages follow wall time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last));
            last = now;
        }
    }

    /** One pass over what Android would carry out now. */
    public void step() {
        // A pass is repeated while it did something, because one start or alarm often leads to
        // another; the cap of 20 bounds a chain of restarts.
        for (int pass = 0; pass < 20; pass++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The non-short-circuit | makes all three run on every pass, even after one of them
            // has reported busy.
            boolean busy = runServices() | runActivities() | fireAlarms();
            // MainActivity's crash handler ends the process with System.exit, which would end
            // this JVM: the host keeps its own, which only reports.
            Thread.setDefaultUncaughtExceptionHandler(crashReporter);
            // These run on every pass, busy or not.
            playMedia();
            listTasks();
            report();
            if (!busy) {
                break;
            }
        }
    }

    /**
     * Looks up by the ComponentName built from type, so it finds only a service started under
     * exactly that class; it gives null once the service is stopped.
     */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(new ComponentName(app, type));
        return controller == null ? null : type.cast(controller.get());
    }

    /**
     * The top of the back stack, even while the launcher is in front; null when the stack is
     * empty.
     */
    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /**
     * Clears DeviceActivity's field and types keys on its number keyboard, digits and "<" for
     * delete, then presses OK.
     */
    public void typeCode(String keys) {
        // Precondition: the top activity is DeviceActivity with its number keyboard; otherwise the
        // lookups below fail.
        Activity device = top();
        View root = device.getWindow().getDecorView();
        say("typing \"" + keys + "\" and OK on DeviceActivity's keyboard");
        // One delete per character already in the field, counted once before the loop: a field
        // holding "123" gives three clicks on the "-1" tag.
        for (int i = ((EditText) device.findViewById(R.id.activity_device_et)).length(); i > 0; i--) {
            root.findViewWithTag("-1").performClick();
        }
        for (char key : keys.toCharArray()) {
            // Digit buttons are tagged with the character's code as a number: '7' looks up tag
            // "55", and '<' looks up the delete tag "-1".
            root.findViewWithTag(key == '<' ? "-1" : String.valueOf((int) key)).performClick();
        }
        // Work posted by the key clicks finishes before OK is pressed.
        step();
        device.findViewById(R.id.view_number_keyboard_sureBt).performClick();
        step();
    }

    /** Delivers a push message as Firebase Cloud Messaging does. */
    public void push(String title, String body) {
        say("push title=" + title + " body=" + body);
        // startService only queues the intent; runServices() in the following step creates the
        // service and delivers the intent to onStartCommand.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        intent.setComponent(new ComponentName(app, "com.renvevan.ads.service.notification.MyFirebaseMessagingService"));
        intent.putExtra("gcm.notification.title", title);
        intent.putExtra("gcm.notification.body", body);
        app.startService(intent);
        step();
    }

    /** Loses or gets back the network, as the connectivity service tells its callbacks. */
    public void network(boolean available) {
        say("network " + (available ? "back" : "lost"));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info makes code that polls getActiveNetworkInfo see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(available ? networkInfo : null);
        // Iterates over a copy, so callbacks that unregister themselves during the loop do not
        // disturb iteration.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            if (available) {
                callback.onAvailable(network);
            } else {
                callback.onLost(network);
            }
        }
        step();
    }

    /** Sends the broadcast Android sends when the screen goes off or on, or HDMI is plugged. */
    public void screen(String what) {
        // Any value other than "off" or "on", such as "hdmi", sends the HDMI plugged action.
        String action = what.equals("off") ? Intent.ACTION_SCREEN_OFF
                : what.equals("on") ? Intent.ACTION_SCREEN_ON : "android.intent.action.HDMI_PLUGGED";
        // Pending work is reported before the screen line, so output stays in order.
        step();
        say("screen " + what + ": Android broadcasts " + action);
        // state=true is put on every action, since the HDMI broadcast carries a plugged state.
        app.sendBroadcast(new Intent(action).putExtra("state", true));
        broadcastsSeen++;
        step();
    }

    /** The Home key: the box's launcher comes in front of the app, whose top activity stops. */
    public void home() {
        step();
        say("Home key: the box's launcher comes in front of the app");
        // Only the first Home press stops the top activity; a second press while the launcher is
        // in front leaves the stack as it is.
        if (!launcherInFront && !activities.isEmpty()) {
            activities.get(activities.size() - 1).pause().stop();
        }
        launcherInFront = true;
        step();
    }

    /** ActivityManager.moveTaskToFront, as Android carries it out. */
    private void moveTaskToFront(int taskId) {
        // Acts only on the app's task while the launcher is in front; in every other case the app
        // is already in front and nothing happens.
        if (taskId == APP_TASK && launcherInFront) {
            say("moveTaskToFront: the app's task comes back in front");
            appToFront();
        }
    }

    private void appToFront() {
        launcherInFront = false;
        if (!activities.isEmpty()) {
            // restart() then resume() runs onRestart, onStart and onResume, the order a stopped
            // activity goes through when it returns.
            activities.get(activities.size() - 1).restart().resume();
        }
    }

    /** Keeps ActivityManager's running tasks in step with the screen: the one in front first. */
    private void listTasks() {
        ComponentName base = activities.isEmpty() ? null : activities.get(0).get().getComponentName();
        ComponentName top = activities.isEmpty() ? null : top().getComponentName();
        // A key from the three values that shape the list; an unchanged key means ActivityManager
        // already lists the right tasks.
        String listed = launcherInFront + " " + base + " " + top;
        if (listed.equals(tasksListed)) {
            return;
        }
        tasksListed = listed;
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        // The launcher comes first, so the first running task is the one in front; with the app in
        // front only its own task is listed, and an empty stack lists no app task.
        if (launcherInFront) {
            tasks.add(task(LAUNCHER_TASK, LAUNCHER, LAUNCHER));
        }
        if (top != null) {
            tasks.add(task(APP_TASK, base, top));
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
    }

    private static ActivityManager.RunningTaskInfo task(int id, ComponentName base, ComponentName top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.id = id;
        task.taskId = id;
        task.baseActivity = base;
        task.topActivity = top;
        return task;
    }

    private boolean runServices() {
        boolean busy = false;
        Intent intent;
        // Drains every queued startService intent in order.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            busy = true;
            ComponentName component = intent.getComponent();
            ServiceController<? extends Service> controller = services.get(component);
            // A component's first start creates the service, running onCreate once; later starts
            // reuse it.
            if (controller == null) {
                say("service start " + component.getShortClassName());
                controller = Robolectric.buildService(serviceClass(component), intent).create();
                services.put(component, controller);
            }
            // Each start gets a fresh start id and its own intent, with flags 0.
            controller.withIntent(intent).startCommand(0, ++startId);
            // A service that called stopSelf during onStartCommand is destroyed at once.
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                stopService(component);
            }
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            busy = true;
            stopService(intent.getComponent());
        }
        return busy;
    }

    private void stopService(ComponentName component) {
        // Removed first, so service() gives null afterwards and a later start creates a new
        // instance; stopping an unknown component does nothing.
        ServiceController<? extends Service> controller = services.remove(component);
        if (controller != null) {
            say("service stop " + component.getShortClassName());
            controller.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Service> serviceClass(ComponentName component) {
        try {
            // A class that cannot be loaded becomes an unchecked exception that propagates out of
            // step().
            return (Class<? extends Service>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean runActivities() {
        boolean busy = false;
        Intent intent;
        // Starts every startActivity call the app queued, in order.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            busy = true;
            startActivity(intent);
        }
        Activity top = top();
        // Only the top is checked; a finishing activity lower down stays until it reaches the top.
        if (top != null && top.isFinishing()) {
            busy = true;
            finishTop();
        }
        // No relaunch while any alarm would start an activity, so a restart the app scheduled by
        // alarm is left to start the activity itself.
        if (activities.isEmpty() && launched && !activityAlarmPending()) {
            say("no activity on screen: the box's launcher starts the app");
            startActivity(launchIntent());
            busy = true;
        }
        return busy;
    }

    /** Whether an alarm will start an activity, as a scheduled restart does. */
    private boolean activityAlarmPending() {
        // Any scheduled alarm whose PendingIntent starts an activity counts, whatever its trigger
        // time.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).isActivityIntent()) {
                return true;
            }
        }
        return false;
    }

    private void startActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        // An intent with no explicit component, or one for another package such as a view intent
        // with a data URI, is only printed.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            say("activity outside the app: " + intent + (intent.getData() != null ? " " + intent.getData() : ""));
            return;
        }
        // MainActivity is kept single: while a live instance is anywhere in the stack, a new start
        // brings the app forward instead of stacking another, and activities above it stay.
        if (component.getClassName().equals(MainActivity.class.getName())) {
            for (ActivityController<? extends Activity> controller : activities) {
                if (controller.get() instanceof MainActivity && !controller.get().isFinishing()) {
                    say("MainActivity brought to the front");
                    if (launcherInFront) {
                        appToFront();
                    }
                    return;
                }
            }
        }
        ActivityController<? extends Activity> below = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        // When the launcher is in front, the top activity is already stopped, so it is not paused
        // or stopped a second time.
        if (below != null && !launcherInFront) {
            below.pause().stop();
        }
        launcherInFront = false;
        say("activity start " + component.getShortClassName());
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            // setup() takes the new activity through create, start, postCreate, resume and
            // visible.
            activities.add(Robolectric.buildActivity(type, intent).setup());
            // The task list is brought up to date at once instead of at the end of the pass.
            listTasks();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void finishTop() {
        // Removed before its lifecycle calls, so top() already gives the activity below.
        ActivityController<? extends Activity> finished = activities.remove(activities.size() - 1);
        say("activity finish " + finished.get().getLocalClassName());
        finished.pause();
        if (!activities.isEmpty()) {
            ActivityController<? extends Activity> below = activities.get(activities.size() - 1);
            // An activity below that is finishing as well gets no result and stays stopped; a
            // later pass finishes it in turn.
            if (!below.get().isFinishing()) {
                below.restart();
                try {
                    // receiveResult throws when the finished activity was not started for a result
                    // by the one below; the catch covers that case.
                    shadowOf(below.get()).receiveResult(finished.getIntent(), shadowOf(finished.get()).getResultCode(),
                            shadowOf(finished.get()).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // Started without a request code: no result to hand back.
                }
                below.resume();
            }
        }
        // Stop and destroy come after the activity below has resumed, the order Android uses for a
        // finishing activity.
        finished.stop().destroy();
    }

    private boolean fireAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Trigger times are compared with wall-clock ms plus skipped time: an alarm set for 60 s
        // ahead fires after advance(60000) even if no real time has passed.
        long now = System.currentTimeMillis() + skipped;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.triggerAtTime <= now) {
                say("alarm fires " + shadowOf(alarm.operation).getSavedIntent());
                alarms.fireAlarm(alarm);
                // Returns after the first due alarm; the busy result makes step() run another
                // pass, which picks up any further due alarm.
                return true;
            }
        }
        return false;
    }

    /**
     * Prepares each video view that has a video, once per setVideoURI, and lets its player run to
     * the end; a missing file goes to the view's error listener. Behind the launcher a video view
     * has no surface, so its video opens when the app comes back.
     */
    private void playMedia() {
        Activity top = top();
        if (top == null || launcherInFront) {
            return;
        }
        for (VideoView view : videoViews(top.getWindow().getDecorView(), new ArrayList<>())) {
            ShadowVideoView shadow = shadowOf(view);
            String uri = shadow.getVideoURIString();
            // The shadow's private uri field, read by reflection, is the object compared by
            // reference in preparedVideos.
            Object opened = ReflectionHelpers.getField(shadow, "uri");
            // Skips views with no video, with no prepared listener to tell, or already prepared
            // for this uri object.
            if (uri == null || uri.isEmpty() || shadow.getOnPreparedListener() == null || opened == preparedVideos.get(view)) {
                continue;
            }
            // Recorded before preparing, so a failing video is not retried on every pass.
            preparedVideos.put(view, opened);
            MediaPlayer player = new MediaPlayer();
            try {
                // A plain path with no scheme colon must exist: a missing "/data/ad.mp4" goes to
                // the error listener, while a URI with a scheme is handed to the player as it is.
                if (!uri.contains(":") && !new File(uri).exists()) {
                    throw new FileNotFoundException(uri);
                }
                player.setDataSource(uri);
                player.prepare();
                // The completion listener is set before onPrepared, so a player started there
                // reports completion after VIDEO_LENGTH_MS of looper time.
                player.setOnCompletionListener(shadow.getOnCompletionListener());
                shadow.getOnPreparedListener().onPrepared(player);
            } catch (Exception e) {
                say("video " + uri + " fails: " + e);
                if (shadow.getOnErrorListener() != null) {
                    // The error listener gets MEDIA_ERROR_UNKNOWN with extra 0, whatever the
                    // exception was.
                    shadow.getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            }
        }
    }

    /**
     * Depth-first in child order; the children of a VideoView are not searched.
     */
    private List<VideoView> videoViews(View view, List<VideoView> found) {
        if (view instanceof VideoView) {
            found.add((VideoView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                videoViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** Prints broadcasts, toasts, su records and screen changes since the last pass. */
    private void report() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Prints the new broadcasts in send order, starting from the index broadcastsSeen holds.
        for (; broadcastsSeen < broadcasts.size(); broadcastsSeen++) {
            say("broadcast " + broadcasts.get(broadcastsSeen));
        }
        List<android.widget.Toast> toasts = shadowOf(app).getShownToasts();
        if (toasts.size() > toastsSeen) {
            toastsSeen = toasts.size();
            say("toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        File records = suRecords();
        if (records.length() > suRecordsSeen) {
            try {
                byte[] all = Files.readAllBytes(records.toPath());
                // Decodes only the bytes after the printed offset and prints each line: with 40
                // bytes in the file and 25 seen, the last 15 bytes are printed.
                for (String line : new String(all, (int) suRecordsSeen, all.length - (int) suRecordsSeen).split("\n")) {
                    say("su (recorded, not run): " + line);
                }
                // Set to the bytes actually read, not to the length checked above, so data
                // appended in between is still counted.
                suRecordsSeen = all.length;
            } catch (Exception e) {
                say("su records unreadable: " + e);
            }
        }
        String screen = describeScreen();
        if (!screen.equals(lastScreen)) {
            lastScreen = screen;
            say("SCREEN " + screen);
            saveScreenshot();
        }
    }

    /** The screen as a line: activity, fragment, ID line, notice, the ad's file, input field. */
    private String describeScreen() {
        Activity top = top();
        if (top == null || launcherInFront) {
            return launcherInFront ? "the box's launcher" : "no activity";
        }
        if (top instanceof MainActivity) {
            return describeMain((MainActivity) top);
        }
        StringBuilder screen = new StringBuilder(top.getLocalClassName());
        EditText field = top.findViewById(R.id.activity_device_et);
        if (field != null) {
            screen.append(" | field \"").append(field.getText()).append("\"").append(field.isEnabled() ? "" : " locked");
            // The progress bar is looked up only on a screen that has the field.
            if (top.findViewById(R.id.progress_bar).getVisibility() == View.VISIBLE) {
                screen.append(" | progress");
            }
        }
        // The activity directly below the top; a MainActivity there is described as well.
        Activity below = activities.size() > 1 ? activities.get(activities.size() - 2).get() : null;
        if (below instanceof MainActivity) {
            screen.append(" || over ").append(describeMain((MainActivity) below));
        }
        return screen.toString();
    }

    private String describeMain(MainActivity main) {
        StringBuilder screen = new StringBuilder(main.getLocalClassName());
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // Compared by reference: DataLayerManager is queried only when the fragment changes, so
        // the file shown is the one current when that fragment appeared.
        if (fragment != lastFragment) {
            lastFragment = fragment;
            adFile = "";
            if (fragment != null && !fragment.getClass().getSimpleName().equals("AdsEmptyFragment")) {
                try {
                    adFile = DataLayerManager.getInstance().getUrl();
                } catch (RuntimeException e) {
                    // Any runtime exception from the lookup shows "?" instead of a file.
                    adFile = "?";
                }
            }
        }
        screen.append(" | ").append(fragment == null ? "no fragment" : fragment.getClass().getSimpleName());
        if (!adFile.isEmpty()) {
            // Only the file name is shown, without its folder.
            screen.append(" file=").append(new File(adFile).getName());
        }
        screen.append(" | \"").append(((TextView) main.findViewById(R.id.tvId)).getText()).append("\"");
        TextView notice = main.findViewById(R.id.tvNoticeUpdate);
        if (notice.getVisibility() == View.VISIBLE) {
            screen.append(" | notice \"").append(notice.getText()).append("\"");
        }
        return screen.toString();
    }

    private void saveScreenshot() {
        if (screenshots == null || top() == null || launcherInFront) {
            return;
        }
        // Without real graphics, drawing gives no useful image; this line is printed on every
        // screen change.
        if (!org.robolectric.shadows.ShadowView.useRealGraphics()) {
            say("no PNG: Robolectric's native graphics (Linux x86_64 here) are not in use");
            return;
        }
        View root = top().getWindow().getDecorView();
        try {
            screenshots.mkdirs();
            // At least 1x1, since createBitmap rejects a zero width or height before layout.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Example: the third screenshot on ui.activity.DeviceActivity is saved as
            // 003-DeviceActivity.png, as the regex drops everything up to the last dot.
            File file = new File(screenshots, String.format("%03d-%s.png", ++screenCount, top().getLocalClassName().replaceAll(".*\\.", "")));
            try (FileOutputStream stream = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
        } catch (Exception e) {
            say("screenshot not saved: " + e);
        }
    }

    private File suRecords() {
        // The folder comes from SU_STUB_DIR when it is set, otherwise the relative folder su-stub;
        // the constructor and report() both use this path.
        return new File(System.getenv().getOrDefault("SU_STUB_DIR", "su-stub"), "records.log");
    }

    public void say(String line) {
        // Whole seconds of device time: 125400 ms prints [02:05], and minutes are not wrapped, so
        // 6000 s prints [100:00].
        long time = deviceTime() / 1000;
        out.println(String.format("[%02d:%02d] %s", time / 60, time % 60, line));
    }
}
