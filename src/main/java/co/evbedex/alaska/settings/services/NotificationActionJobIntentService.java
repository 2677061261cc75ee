/*
 * Dismisses a notification whenever its work runs: onHandleWork ignores the intent's contents and
 * cancels the notification whose id is held in the static field id.
 */
package co.evbedex.alaska.settings.services;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import co.evbedex.alaska.utils.Tag;

public class NotificationActionJobIntentService extends JobIntentService {

    /**
     * Job id for enqueueWork; work for this class must always be enqueued under the same id.
     */
    private static final int JOB_ID = 10000;
    private static final String TAG = Tag.make(NotificationActionJobIntentService.class);
    /**
     * Private and never reassigned in this class, so each cancel targets id 0.
     */
    private static int id = 0;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, NotificationActionJobIntentService.class, JOB_ID, work);
    }

    @Override
    public void onHandleWork(@NonNull Intent intent) {
        Log.i(TAG, "Default Handle Behavior");
        removeNotifications();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "All work complete");
    }

    private void removeNotifications() {
        Log.i(TAG, "Dismiss Notification after interaction as default behavior");
        Log.i(TAG, "Canceling Notification with Id:" + id);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // getSystemService can return null, and in that case no cancel is attempted.
        if (notificationManager != null) {
            notificationManager.cancel(id);
        }
    }

}
