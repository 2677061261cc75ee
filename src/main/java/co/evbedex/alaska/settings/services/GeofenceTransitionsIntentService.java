/*
 * Reacts to geofence enter and exit events delivered as intents to a JobIntentService. It makes
 * sure the shared model service exists and is loaded, starting the Kush services synchronously
 * when leases are missing. Then, for each triggering fence, it finds the matching structure. On
 * enter, it turns off vacation mode if it is on and reports the entry; on exit, it reports the
 * exit. The outcomes of the asynchronous callbacks are written to three SharedPreferences files:
 * DID_SEND_ENTER, DID_SEND_EXIT and KUSH_RESPONSE_FAILURE. The enter and exit flags are read at
 * the start of each event to skip reporting a transition that was already sent. Debug builds also
 * post a local notification for each transition.
 */
package co.evbedex.alaska.settings.services;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import co.evbedex.alaska.R;
import co.evbedex.alaska.home.HomeActivity;
import co.evbedex.alaska.kush.ApiClient;
import co.evbedex.alaska.kush.Environment;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.kush.ModelViperObserver;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonAlterStructureRequest;
import co.evbedex.alaska.model.NoonGeofenceEvent;
import co.evbedex.alaska.model.NoonModel;
import co.evbedex.alaska.model.NoonStructure;
import co.evbedex.alaska.utils.BuildUtils;
import co.evbedex.alaska.utils.ModelUtils;
import co.evbedex.alaska.utils.Tag;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GeofenceTransitionsIntentService extends JobIntentService {
    /**
     * Job id used by enqueueWork; every enqueue of this class must use the same id.
     */
    private static final int JOB_ID = 600;
    private static final String TAG = Tag.make(GeofenceTransitionsIntentService.class);
    /**
     * Refreshed from BuildUtils.isDebug on each onHandleWork call, and decides whether the debug
     * notification is posted.
     */
    private boolean isDebug;
    /**
     * Each of these names is used both as the SharedPreferences file name and as the key inside
     * that file.
     */
    private static final String DID_SEND_ENTER = "DID_SEND_ENTER";
    private static final String DID_SEND_EXIT = "DID_SEND_EXIT";
    private static final String HOME_LOCATION_LAT = "HOME_LOCATION_LAT";
    private static final String HOME_LOCATION_LON = "HOME_LOCATION_LON";
    private static final String KUSH_RESPONSE_FAILURE = "KUSH_RESPONSE_FAILURE";
    /**
     * Set only by initKushServices after a successful startup; onDestroy reads it.
     */
    private boolean observerStarted = false;

    /**
     * Filled in by GeofenceTransitionsIntentService_MembersInjector.
     */
    @Inject
    protected ApiClient apiClient;
    @Inject
    protected Environment environment;


    public static void enqueueWork(@NonNull Context ctx, @NonNull Intent geofenceEvent) {
        Log.d(TAG, "enqueueWork: ");
        // Similar to an Intent Service, except it's backed by a Job Scheduler
        enqueueWork(ctx, GeofenceTransitionsIntentService.class, JOB_ID, geofenceEvent);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onHandleWork(@NonNull Intent intent) {
        Log.d(TAG, "onHandleWork: ");

        // Any exception from getInstance is taken to mean the singleton has not been created yet,
        // so init creates it before it is used below.
        try {
            NoonModelService.getInstance();
        } catch (Exception e) {
            NoonModelService.init();
        }

        // Null leases mean the model has not been loaded, so the synchronous startup is attempted
        // before the event is handled.
        if (NoonModelService.getInstance().getModel().getLeases() == null) {
            Log.e(TAG, "onHandleWork: getCachedModel was null!!! Init kush");
            initKushServices();
        }


        isDebug = BuildUtils.isDebug();
        final NoonModel model = NoonModelService.getInstance().getModel();
        // Checked again after the startup attempt: if startup failed, the leases are still null
        // and the event is dropped without retrying.
        if (model.getLeases() == null) {
            Log.e(TAG, "onHandleWork: model was null for some reason. Will not be able to process the request at this time.");
            return;
        } else {
            // An empty lease list also drops the event, because no structure could match a fence.
            if (model.getLeases().size() == 0) {
                Log.e(TAG, "onHandleWork: Get leases returned null. Unable to process geofence event at this time.");
                return;
            } else {
                handleGeofenceEvent(intent);
            }

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: finished with work.");
        // Stops the observer only if initKushServices started it during this job. The observer is
        // a shared singleton, so stopping it stops it for every user of it.
        if (observerStarted) {
            ModelViperObserver.getInstance().stop();
        }
    }

    /**
     * On a response, sets the exit flag and clears the enter flag, so that the next enter is
     * reported again. On failure, only the exit flag is cleared, so a later exit is sent again.
     * The network call is not awaited here.
     */
    private void sendGeofenceExited(final String structureGuid) {
        Log.d(TAG, "sendGeofenceExited: ");
        final NoonGeofenceEvent event = new NoonGeofenceEvent();
        event.setEntered(false);
        event.setStructure(structureGuid);

        KushHelper.getInstance().sendGeofenceCrossedEvent(event, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d(TAG, "onResponse: geofence exited response successful ");
                SharedPreferences didSendExitSharedPref = getSharedPreferences(DID_SEND_EXIT, MODE_PRIVATE);
                SharedPreferences.Editor didSendExitEditor = didSendExitSharedPref.edit();
                // onResponse runs for any HTTP response Retrofit receives, so these flags are
                // written whatever the status code.
                didSendExitEditor.putBoolean(DID_SEND_EXIT, true).apply();

                SharedPreferences didSendEnterSharedPref = getSharedPreferences(DID_SEND_ENTER, MODE_PRIVATE);
                SharedPreferences.Editor didSendEnterEditor = didSendEnterSharedPref.edit();
                didSendEnterEditor.putBoolean(DID_SEND_ENTER, false).apply();

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d(TAG, "onFailure: geofence exited response failed " + t.getMessage());

                SharedPreferences didSendExitSharedPref = getSharedPreferences(DID_SEND_EXIT, MODE_PRIVATE);
                SharedPreferences.Editor didSendExitEditor = didSendExitSharedPref.edit();
                didSendExitEditor.putBoolean(DID_SEND_EXIT, false).apply();
            }
        });
    }

    /**
     * Mirror of sendGeofenceExited. On a response, sets the enter flag and clears the exit flag;
     * on failure, only the enter flag is cleared, so the next enter is reported again.
     */
    private void sendGeofenceEntered(final String structureGuid) {
        Log.d(TAG, "sendGeofenceEntered: ");
        final NoonGeofenceEvent event = new NoonGeofenceEvent();
        event.setEntered(true);
        event.setStructure(structureGuid);

        KushHelper.getInstance().sendGeofenceCrossedEvent(event, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d(TAG, "onResponse: geofence entered response successful");
                SharedPreferences didSendEnterSharedPref = getSharedPreferences(DID_SEND_ENTER, MODE_PRIVATE);
                SharedPreferences.Editor didSendEnterEditor = didSendEnterSharedPref.edit();
                didSendEnterEditor.putBoolean(DID_SEND_ENTER, true).apply();

                SharedPreferences didSendExitSharedPref = getSharedPreferences(DID_SEND_EXIT, MODE_PRIVATE);
                SharedPreferences.Editor didSendExitEditor = didSendExitSharedPref.edit();
                didSendExitEditor.putBoolean(DID_SEND_EXIT, false).apply();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d(TAG, "onFailure: geofence entered response failed " + t.getMessage());
                SharedPreferences didSendEnterSharedPref = getSharedPreferences(DID_SEND_ENTER, MODE_PRIVATE);
                SharedPreferences.Editor didSendEnterEditor = didSendEnterSharedPref.edit();
                didSendEnterEditor.putBoolean(DID_SEND_ENTER, false).apply();
            }
        });
    }

    /**
     * Asks the server to disable vacation mode for the structure, with "geofence" as the cause. On
     * a response, it updates the local model and clears the failure flag; on failure,
     * handleFailure sets that flag.
     */
    private void turnOffVacationMode(@NonNull final String structGuid) {
        Log.d(TAG, "turnOffVacationMode: ");
        final NoonAlterStructureRequest alterStructureRequest = new NoonAlterStructureRequest();
        alterStructureRequest.setVacationOn(false);
        alterStructureRequest.setVacationOffCause("geofence");
        // night light spaces are sent as null
        alterStructureRequest.setNightLightSpaces(null);
        KushHelper.getInstance().alterStructure(structGuid, alterStructureRequest, new Callback<NoonStructure>() {
            @Override
            public void onResponse(@NonNull Call<NoonStructure> call, @NonNull Response<NoonStructure> response) {

                // we got a structure, update the model with the vacation mode change
                Log.d(TAG, "vacation mode turned off/false ");
                // Keeps the local model in step with the server, so that the structure no longer
                // shows vacation mode on.
                NoonModelService.getInstance().alterVacationMode(structGuid, false, null);
                SharedPreferences kushResponseFailureSharedPref = getSharedPreferences(KUSH_RESPONSE_FAILURE, MODE_PRIVATE);
                SharedPreferences.Editor kushResponseFailureEditor = kushResponseFailureSharedPref.edit();
                kushResponseFailureEditor.putBoolean(KUSH_RESPONSE_FAILURE, false).apply();


            }

            @Override
            public void onFailure(@NonNull Call<NoonStructure> call, @NonNull Throwable t) {
                Log.d(TAG, "onFailure: unable to turn off vacation mode");
                handleFailure();

            }
        });

    }


    /**
     * Posts a local notification saying whether the geofence was entered or exited; tapping it
     * opens HomeActivity.
     */
    private void sendDebugNotification(boolean didEnter) {
        String geofenceStatus = "Geofence was just exited";
        if (didEnter) {
            geofenceStatus = "Geofence was just entered";
        }
        String messageBody = geofenceStatus;
        Intent intent = new Intent(this, HomeActivity.class);
        // With CLEAR_TOP, activities above an existing HomeActivity are removed instead of a
        // second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT makes the pending intent usable only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Noon")
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "vacation mode channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // Each call gets an id from createID, so notifications from different seconds stack
        // instead of replacing one another.
        notificationManager.notify(createID() /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Formats the current day of month, hour, minute and second as digits and parses them as an
     * int. For example, day 31 at 23:59:59 gives 31235959, which is well within int range. Two
     * calls in the same second return the same id, so the later notification replaces the earlier
     * one.
     */
    public int createID(){
        Date now = new Date();
        return Integer.parseInt(new SimpleDateFormat("ddHHmmss",  Locale.US).format(now));
    }


    /**
     * When startup fails, the observer is not started and observerStarted stays false, so
     * onDestroy does not stop it.
     */
    private void initKushServices() {
        Log.d(TAG, "initKushServices: ");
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
     * Runs the synchronous steps in order and stops at the first failure: endpoints, model, OAuth
     * clients, then the viper. The viper is created only when all three steps succeed.
     */
    private boolean startupTasks() {
        Log.d(TAG, "startupTasks: ");

        if (!KushHelper.getInstance().retrieveEndpointsSync()) {
            return false;
        }
        if (!KushHelper.getInstance().updateModelSync()) {
            return false;
        }
        if (!KushHelper.getInstance().retrieveOAuthClientsSync()) {
            return false;
        }
        KushHelper.getInstance().createViper();
        return true;
    }

    /**
     * Records a failed vacation-mode request in the KUSH_RESPONSE_FAILURE preference; a later
     * successful response resets it to false.
     */
    private void handleFailure() {
        SharedPreferences kushResponseFailureSharedPref = getSharedPreferences(KUSH_RESPONSE_FAILURE, MODE_PRIVATE);
        SharedPreferences.Editor kushResponseFailureEditor = kushResponseFailureSharedPref.edit();
        kushResponseFailureEditor.putBoolean(KUSH_RESPONSE_FAILURE, true).apply();

    }

    /**
     * Returns the stored failure flag, which defaults to false when nothing has been written yet.
     */
    private boolean checkForFailureEvent() {
        SharedPreferences kushResponseFailureSharedPref = getSharedPreferences(KUSH_RESPONSE_FAILURE, MODE_PRIVATE);
        return kushResponseFailureSharedPref.getBoolean(KUSH_RESPONSE_FAILURE, false);
    }

    private void handleGeofenceEvent(@NonNull final Intent intent) {


        // Processes one geofencing event. The handling of each triggering fence depends on the
        // transition type and on the enter and exit flags read below.
        final GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // geofence is entered but we havent sent kush a geofence entered event then its a new transition
        SharedPreferences didSendEnterSharedPref = getSharedPreferences(DID_SEND_ENTER, MODE_PRIVATE);
        // Both flags are read once, before the loop, so callbacks from this event do not change
        // how its other fences are handled. For example, two fences entered together with the flag
        // false both send an entered event.
        boolean alreadySentEnterEvent = didSendEnterSharedPref.getBoolean(DID_SEND_ENTER, false);

        SharedPreferences didSendExitSharedPref = getSharedPreferences(DID_SEND_EXIT, MODE_PRIVATE);
        boolean alreadySentExitEvent = didSendExitSharedPref.getBoolean(DID_SEND_EXIT, false);

        // An error is only logged; processing still continues with the transition and fences from
        // the same event.
        if (geofencingEvent.hasError()) {
            String errorMessage = intent.getStringExtra("ERROR_MESSAGE") ;
            Log.e(TAG, "handleGeofenceEvent: error - " + geofencingEvent.getErrorCode() + ": " + errorMessage);
        }

        // transition type (this could be a bit mask or an int)
        final int geofenceTransition = geofencingEvent.getGeofenceTransition();
        Log.d(TAG, "handleGeofenceEvent: geofence transition event = " + geofenceTransition);

        // With no triggering location, none of the fences are processed.
        if (geofencingEvent.getTriggeringLocation() != null) {
            double triggeringLat = geofencingEvent.getTriggeringLocation().getLatitude();
            double triggeringLon = geofencingEvent.getTriggeringLocation().getLongitude();

            Log.d(TAG, "handleGeofenceEvent: geofence event lat = " + triggeringLat + " lon = " + triggeringLon);

            // possibility that multiple fences were entered at once, so iterate over them
            List<Geofence> triggeredFences = geofencingEvent.getTriggeringGeofences();
            for (Geofence fence : triggeredFences) {
                // The fence's request id serves as the key that ModelUtils.findStructure uses to
                // look up the structure.
                String fenceGuid = fence.getRequestId();
                Log.d(TAG, "handleGeofenceEvent: fence that was crossed = " + fenceGuid);

                // Read again for each fence, so each lookup uses the model the service currently
                // holds.
                final NoonModel model = NoonModelService.getInstance().getModel();
                //noinspection ConstantConditions
                if (model.getLeases() == null || model.getLeases().isEmpty()) {
                    Log.d(TAG, "handleGeofenceEvent: model or leases were null. Unable to continue with geofence event.");
                    continue;
                }
                final NoonStructure structure = ModelUtils.findStructure(fenceGuid, model);
                if (structure == null || structure.getGuid() == null) {
                    Log.e(TAG, "handleGeofenceEvent: tried to check structure guid and found null.");
                    continue;
                }
                // Home coordinates are stored as strings, keyed by structure guid. They are parsed
                // only for logging, and a value that fails to parse is logged and otherwise
                // ignored.
                SharedPreferences homeLatitudeSharedPref = getSharedPreferences(HOME_LOCATION_LAT, MODE_PRIVATE);
                String homeLatString = homeLatitudeSharedPref.getString(structure.getGuid(), null);
                SharedPreferences homeLongitudeSharedPref = getSharedPreferences(HOME_LOCATION_LON, MODE_PRIVATE);
                String homeLonString = homeLongitudeSharedPref.getString(structure.getGuid(), null);

                if (homeLatString != null && homeLonString != null) {
                    try {
                        double homeLatDouble = Double.parseDouble(homeLatString);
                        double homeLonDouble = Double.parseDouble(homeLonString);
                        Log.d(TAG, "handleGeofenceEvent: stored latitude = " + homeLatDouble + " stored longitude" + homeLonDouble);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "handleGeofenceEvent: unable to parse stored lat lon prefererence for structure : " + structure.getName());
                    }

                }
                // On enter, vacation mode is turned off first, and only then is the entry
                // reported. The two requests run independently of each other.
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    Log.d(TAG, "handleGeofenceEvent: transition enter");
                    // if debug turn on local notification
                    if (isDebug) {
                        sendDebugNotification(true);
                    }
                    // turn off vacation mode of the crossed structure if it is on
                    if (structure.getVacationMode() != null && structure.getVacationMode().getEnabled() != null && structure.getVacationMode().getEnabled()) {
                        Log.d(TAG, "handleGeofenceEvent: vacation mode was on, now turning it off");
                        turnOffVacationMode(structure.getGuid());
                    }

                    // Skipped when an earlier entry was already reported successfully and no exit
                    // has cleared the flag since.
                    if (!alreadySentEnterEvent) {
                        sendGeofenceEntered(structure.getGuid()); // sends entered event to kush
                    }
                } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    Log.d(TAG, "handleGeofenceEvent: geofence transition exit");
                    // if debug turn on local notification
                    if (isDebug) {
                        sendDebugNotification(false);
                    }
                    // Skipped when an earlier exit was already reported and no later enter has
                    // cleared the flag.
                    if (!alreadySentExitEvent) {
                        sendGeofenceExited(structure.getGuid());
                    }

                } else {
                    // unknown transition type watched for
                    Log.d(TAG, "handleGeofenceEvent: transition was not in our watch list");
                }
            }
        }
    }
}
