package com.renvevan.ads.host;

import android.app.ActivityManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.function.IntConsumer;

/**
 * Android brings a task to the front on ActivityManager.moveTaskToFront; Robolectric does not
 * shadow that call. This hands it to the device host on the main looper, as it may come from any
 * thread.
 */
@Implements(ActivityManager.class)
public class ShadowTaskActivityManager extends ShadowActivityManager {
    /** Carries the move out: the device host's. */
    static volatile IntConsumer taskMover = taskId -> { };

    @Implementation
    protected void moveTaskToFront(int taskId, int flags) {
        IntConsumer mover = taskMover;
        new Handler(Looper.getMainLooper()).post(() -> mover.accept(taskId));
    }
}
