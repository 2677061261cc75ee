/*
 * Tracks whether any of the app's activities is in the foreground and tells KushHelper, waiting
 * before it switches to background. A counter of resumed activities, guarded by this object's
 * lock, goes up on each resume and down on each pause. Each resume cancels any pending background
 * switch and calls setForeground, and a resume from zero may also start the designer overlay. A
 * pause down to zero stops the overlay and schedules a task on a single thread that marks the app
 * as background ten seconds later, unless an activity has resumed by then. The other lifecycle
 * callbacks only log, and logging is off unless VERBOSE is true.
 */
package co.evbedex.alaska;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import co.evbedex.alaska.design.OverlayService;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.utils.Tag;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AlaskaResumePauseWatcher implements Application.ActivityLifecycleCallbacks {

    static final String TAG = Tag.make(AlaskaResumePauseWatcher.class);
    static final boolean VERBOSE = false;

    /**
     * Number of activities currently between resume and pause; the delayed task reads it under the
     * same lock.
     */
    private int mCounter = 0;

    private ScheduledThreadPoolExecutor mPool = new ScheduledThreadPoolExecutor(1);
    private ScheduledFuture mFuture;

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Log("onActivityCreated");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log("onActivityStarted");
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {

        if (mCounter == 0) {
            enableDesignOverlayService(activity, true);
        }

        mCounter++;

        Log("onActivityResumed: " + mCounter);

        if (mCounter > 0) {
            Log("Alaska Resumed: ");
            if (mFuture != null) {
                // Passing false lets a task that is already running finish; that task rechecks the
                // counter under the lock, so a late run does nothing while the counter is above
                // zero.
                mFuture.cancel(false);
                Log("future canceled");
                mFuture = null;
            }
            KushHelper.getInstance().setForeground();
        }

    }

    @Override
    public synchronized void onActivityPaused(Activity activity) {
        mCounter--;

        Log("onActivityPaused: " + mCounter);

        if (mCounter <= 0) {
            Log("Alaska Paused: ");

            if (mCounter == 0) {
                enableDesignOverlayService(activity, false);
            }

            Log("future created");
            // Example: a pause at counter 1 leaves 0 and schedules this task; a resume within ten
            // seconds raises it to 1 and cancels the task, so setBackground is never called.
            mFuture = mPool.schedule(new Runnable() {
                @Override
                public void run() {

                    synchronized (AlaskaResumePauseWatcher.this) {
                        if (mCounter > 0) {
                            return;
                        }
                        Log("future fired: ");
                        KushHelper.getInstance().setBackground();
                        mFuture = null;
                    }
                }
            }, 10, TimeUnit.SECONDS);

        }

    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log("onActivityStopped");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Log("onActivitySaveInstanceState");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log("onActivityDestroyed");
    }

    private void enableDesignOverlayService(Activity activity, boolean isEnabled) {
        final Intent intent = new Intent(activity, OverlayService.class);
        if (isEnabled) {
            SharedPreferences prefs;
            prefs = activity.getSharedPreferences("ALASKA_PREFS", Application.MODE_PRIVATE);
            Boolean logcatVisible = prefs.getBoolean("DESIGNER_OVERLAY_ENABLED", false);
            if (logcatVisible) {
                activity.startService(intent);
            }
        } else {
            activity.stopService(intent);
        }
    }

    private static void Log(String str) {
        if (VERBOSE) {
            android.util.Log.i(AlaskaResumePauseWatcher.TAG, str);
        }
    }
}
