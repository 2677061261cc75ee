/*
 * Switches a home's structure to its away whole-home scene from a background job. onHandleWork
 * first cancels a notification. It then runs init, which starts the Kush services synchronously
 * when the model has no leases, finds the away scene and sends a scene-change request. The worker
 * thread blocks on a latch until that request's callback runs, because a JobIntentService treats
 * the work as finished once onHandleWork returns. observerStarted records whether this instance
 * started the shared ModelViperObserver, so that onDestroy stops only an observer it started.
 */
package co.evbedex.alaska.settings.services;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import java.util.concurrent.CountDownLatch;

import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.kush.ModelViperObserver;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonChangeWholeHomeSceneRequest;
import co.evbedex.alaska.model.NoonModel;
import co.evbedex.alaska.model.NoonStructure;
import co.evbedex.alaska.model.NoonWholeHomeScene;
import co.evbedex.alaska.utils.ModelUtils;
import co.evbedex.alaska.utils.Tag;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AwaySceneJobIntentService extends JobIntentService {
    /**
     * Job id handed to JobIntentService.enqueueWork; work for this class must always be enqueued
     * under the same id.
     */
    private static final int JOB_ID = 1000;
    private static final String TAG = Tag.make(AwaySceneJobIntentService.class);
    /**
     * Id passed to NotificationManager.cancel; this class never reassigns it, so the cancel
     * targets id 0.
     */
    private static int NOTIFICATION_ID = 0;
    private static int AWAY_SCENE_NOTIFICATION_ID = 0;
    /**
     * Set to true only by initKushServices after a successful startup, and read by onDestroy.
     */
    private boolean observerStarted = false;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, AwaySceneJobIntentService.class, JOB_ID, work);
    }

    @Override
    public void onHandleWork(@NonNull Intent intent) {
        Log.i(TAG, "Executing work " + intent);

        // Runs before init, so the notification is dismissed even when the model never loads or
        // the scene request fails.
        cancelNotification();

        init();
    }

    @Override
    public void onDestroy() {
        // Stops the ModelViperObserver only if initKushServices started it in this service. The
        // observer is a shared singleton, so stopping it stops it for every user of it.
        if (observerStarted) {
            ModelViperObserver.getInstance().stop();
        }
        super.onDestroy();
        Log.i(TAG, "All work complete");
    }

    private void cancelNotification() {
        Log.d(TAG, "Canceling Notification with Id: " + NOTIFICATION_ID);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    private void init() {
        // Null leases are taken to mean the model has not been loaded, so the synchronous startup
        // runs before the scene lookup.
        if (NoonModelService.getInstance().getModel().getLeases() == null) {
            initKushServices();
        }

        // Read after the possible startup so that the lookup sees whatever model the service holds
        // at that point.
        final NoonModel model = NoonModelService.getInstance().getModel();
        //noinspection ConstantConditions
        NoonWholeHomeScene awayScene = ModelUtils.findAwayScene(model);

        // A null scene means no away scene was found, which is also the result when startup failed
        // and the model stayed empty.
        if (awayScene != null ){
            turnOnWholeHomeScene(model, awayScene);

        }
        else {
            Log.e(TAG, "Model did not load from Kush after wait time");
        }

    }


    private void turnOnWholeHomeScene(@NonNull final NoonModel model, @NonNull final NoonWholeHomeScene wholeHomeScene) {
        Log.d(TAG, "turnOnWholeHomeScene");
        final NoonChangeWholeHomeSceneRequest changeWholeHomeSceneRequest = new NoonChangeWholeHomeSceneRequest();
        final NoonStructure structure = ModelUtils.findStructureFromWholeHomeScene(model, wholeHomeScene);
        if (structure == null ) {
            Log.e(TAG, "turnOnWholeHomeScene: ERROR unable to find structure and apply away whole home scene.");
            return;
        }
        // The scene is set only when the structure's active scene differs from the away scene
        // guid, ignoring case. For example, active "abc" against guid "ABC" leaves the scene
        // unset, and only the structure guid is sent.
        if (structure.getActiveScene() == null || !structure.getActiveScene().equalsIgnoreCase(wholeHomeScene.getGuid()))   {
            changeWholeHomeSceneRequest.setScene(wholeHomeScene.getGuid());
        }
        changeWholeHomeSceneRequest.setStructure(structure.getGuid());
        // Count of one, lowered by whichever callback runs. The worker waits on it below so that
        // the job stays alive until the request completes.
        final CountDownLatch done = new CountDownLatch(1);
        //noinspection ConstantConditions
        KushHelper.getInstance().setWholeHomeScene(changeWholeHomeSceneRequest, new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                try {
                    NoonModelService.getInstance().applyWholeHomeScene(structure.getGuid(), wholeHomeScene.getGuid());
                } finally {
                    // Counting down in finally releases the waiting worker even if
                    // applyWholeHomeScene throws; otherwise await would block forever.
                    done.countDown();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.e(TAG, "onFailure: unable to turn on whs.");
                done.countDown();


            }
        });
        try {
            // Waits with no timeout, so the worker stays blocked until one of the two callbacks
            // has run.
            done.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that InterruptedException cleared, so code further up
            // still sees the interrupt.
            Thread.currentThread().interrupt();
        }


    }

    private void initKushServices() {
        Log.d(TAG, "initKushServices: ");
        // When startup fails, the observer is not started and observerStarted stays false, so
        // onDestroy leaves the observer alone.
        if (!startupTasks()) {
            Log.e(TAG, "initKushServices: unable to start kush");
        } else {
            ModelViperObserver.init(KushHelper.getInstance().getViperObservable());
            ModelViperObserver.getInstance().start();
            observerStarted = true;

            Log.d(TAG, "initKushServices: started kush!");
        }
    }
    /**
     * Stops at the first failing step: endpoints first, then the model, then the viper, then the
     * OAuth clients. The OAuth retrieval's result becomes the return value.
     */
    private boolean startupTasks() {
        Log.d(TAG, "startupTasks: ");

        if (!KushHelper.getInstance().retrieveEndpointsSync()) {
            return false;
        }
        if (!KushHelper.getInstance().updateModelSync()) {
            return false;
        }
        KushHelper.getInstance().createViper();
        return KushHelper.getInstance().retrieveOAuthClientsSync();
    }

}
