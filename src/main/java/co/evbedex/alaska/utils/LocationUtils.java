package co.evbedex.alaska.utils;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonLease;
import co.evbedex.alaska.model.NoonModel;
import co.evbedex.alaska.model.NoonSetupEventRequest;
import co.evbedex.alaska.model.NoonStructure;
import co.evbedex.alaska.oobemodel.SetupModel;
import co.evbedex.alaska.settings.GeofenceReceiver;
import co.evbedex.alaska.telemetry.SetupEvent;
import co.evbedex.alaska.telemetry.TelemetryUtils;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import io.reactivex.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Single shared instance that registers the structure geofences and, separately, polls location to
 * switch vacation mode off when the user comes back within GEOFENCE_RADIUS_IN_METERS of a
 * structure.
 */
public class LocationUtils extends ActivityCompat {
    private static final String TAG = Tag.make(LocationUtils.class);
    private static LocationUtils locationUtilsInstance;
    /**
     * Used both as the geofence radius and as the distance threshold in handleLocationUpdate, so
     * changing it moves both boundaries together.
     */
    private static final float GEOFENCE_RADIUS_IN_METERS = 150;
    /**
     * These names are the preference files holding coordinates as strings, keyed by structure
     * guid; the values must match NoonExtraConstants.HOME_LOCATION_LAT/LON or stored coordinates
     * will not be found.
     */
    private static final String HOME_LOCATION_LAT = "HOME_LOCATION_LAT";
    private static final String HOME_LOCATION_LON = "HOME_LOCATION_LON";
    private GeofencingClient mGeofencingClient;
    private Context mContext;
    private PendingIntent mGeofencePendingIntent;
    /**
     * Read by the location callback on every delivery; clearing it unregisters the callback at the
     * next delivery, not at once.
     */
    private boolean shouldMonitor = false;
    private LocationCallback mLocationCallback;
    /**
     * mStatus, mStructuresLatLng and mStructures are parallel lists: entry i of each belongs to
     * the same structure, so they must always be appended together and keep equal length.
     */
    private ArrayList<String> mStatus = new ArrayList<String>();
    private ArrayList<Pair<String, String>> mStructuresLatLng = new ArrayList<Pair<String, String>>();
    private ArrayList<NoonStructure> mStructures = new ArrayList<NoonStructure>();

    private LocationUtils(@NonNull Context context) {
        this.mContext = context;
        mGeofencingClient = getGeoClient();
    }

    /**
     * The context given on the first call is kept for the life of the instance; contexts passed on
     * later calls are ignored.
     */
    public static LocationUtils getLocationUtilsInstance(@NonNull Context context) {
        if (LocationUtils.locationUtilsInstance == null) {
            LocationUtils.locationUtilsInstance = new LocationUtils(context);
        }

        return LocationUtils.locationUtilsInstance;
    }

    private GeofencingClient getGeoClient() {
        if (mGeofencingClient == null) {
            mGeofencingClient = LocationServices.getGeofencingClient(mContext);
        }

        return mGeofencingClient;
    }

    /**
     * Only ACCESS_FINE_LOCATION is checked; geofencing and location updates both depend on this
     * one result.
     */
    private boolean checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (mContext.checkSelfPermission(
                    android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED);
        }
        return (PermissionChecker.checkSelfPermission(mContext,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns true if Locations Services has been granted by user. Otherwise returns false.
     *
     * @return boolean indicating if geofence permissions have been granted.
     */
    public boolean isLocationEnabled() {
        //check if geofence permissions have been granted
        if (!checkPermissions()) {
            return false;
        }

        return true;
    }

    /**
     * Async call to remove the geofence for your location
     */
    public void removeFence() {
        Log.d(TAG, "removeFence: remove geofence");

        // Removal is keyed by the PendingIntent, so it only removes fences added with the same
        // cached intent from getGeofencePendingIntent.
        getGeoClient().removeGeofences(getGeofencePendingIntent())
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // Success telemetry is skipped when there is no KushHelper instance, and
                        // any exception while sending is logged so the completion listener never
                        // throws.
                        if (KushHelper.getInstance() != null) {
                            try {
                                Log.d(TAG, "onSuccess: geofence removed");
                                sendMobileTelemetryGeofenceEvent(
                                        new SetupEvent.Status.Success(),
                                        new SetupEvent.Operation.StopMonitor(),
                                        null,
                                        null
                                );
                            } catch (Throwable exception) {
                                Log.e(TAG, "onComplete: " + exception.getMessage());
                            }
                        }
                    } else {
                        Log.e(TAG, "onFailure: was unable to remove geofence");
                        sendMobileTelemetryGeofenceEvent(
                                new SetupEvent.Status.Failure(),
                                new SetupEvent.Operation.StopMonitor(),
                                null,
                                null
                        );
                    }
                });
    }

    /**
     * Async call to set the geofence for your location
     */
    @SuppressLint("MissingPermission")
    public void setGeoFence() {
        GeofencingRequest request = getGeofencingRequest();
        // A null request means no structure has stored coordinates, so there is nothing to
        // register and the permission check is not reached.
        if (request == null) {
            return;
        }

        //If the request is not null /there is at least one geofence to set, then we make sure
        //that we have permission to set the geofence. Then we set them
        if (!checkPermissions()) {
            return;
        }

        // The same cached PendingIntent must be used here and in removeFence, or later removal
        // will not find these fences.
        getGeoClient().addGeofences(request, getGeofencePendingIntent())
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Log.d(TAG, "onSuccess: set geofence");
                        if (KushHelper.getInstance() != null) {
                            try {
                                sendMobileTelemetryGeofenceEvent(
                                        new SetupEvent.Status.Success(),
                                        new SetupEvent.Operation.StartMonitor(),
                                        null,
                                        null
                                );
                            } catch (Throwable exception) {
                                Log.e(TAG, "onComplete: " + exception.getMessage());
                            }
                        }
                    } else {
                        Log.e(TAG, "onFailure: unable to set geofence ");
                        sendMobileTelemetryGeofenceEvent(
                                new SetupEvent.Status.Failure(),
                                new SetupEvent.Operation.StartMonitor(),
                                null,
                                null
                        );
                    }
                });
    }

    /**
     * Returns a list geofences to be set for all structures
     *
     * @return a list of geofences for the structures for this noon user
     */
    private List<Geofence> createGeofences() {
        List<Geofence> geofenceList = new ArrayList<>();

        NoonModel model = NoonModelService.getInstance().getModel();
        // With no leases an empty list is returned, which getGeofencingRequest turns into null.
        if (model.getLeases() == null || model.getLeases().isEmpty()) {
            return geofenceList;
        }

        for (NoonLease lease : model.getLeases()) {
            if (lease == null || lease.getStructure() == null) {
                continue;
            }

            NoonStructure structure = lease.getStructure();

            //create a geofence for every structure the user is associated with
            if (structure.getGuid() != null) {
                // A structure gets a fence only when both latitude and longitude are stored;
                // parseDouble throws NumberFormatException if a stored value is not a number.
                String latitude = mContext.getSharedPreferences(HOME_LOCATION_LAT, Context.MODE_PRIVATE)
                        .getString(structure.getGuid(), null);
                String longitude = mContext.getSharedPreferences(HOME_LOCATION_LON, Context.MODE_PRIVATE)
                        .getString(structure.getGuid(), null);
                // The request ID is the structure guid, which identifies which structure a
                // transition belongs to.
                String geofenceRequestID = structure.getGuid();

                if (latitude != null && longitude != null) {
                    final double geofenceLatitude = Double.parseDouble(latitude);
                    final double geofenceLongitude = Double.parseDouble(longitude);

                    //build the geofence for this one structure
                    Log.d(TAG, "createGeofences: stored latitude = " + geofenceLatitude + " stored longitude" + geofenceLongitude + " request ID = " + geofenceRequestID);
                    // Responsiveness is 5 * 60 * 1000 = 300000 ms, so transition alerts may be
                    // delayed by up to five minutes.
                    geofenceList.add(new Geofence.Builder()
                            .setNotificationResponsiveness(5 * 60 * 1000)
                            // Set the request ID of the geofence(user's structureGuid). This is a string
                            // to identify this geofence.
                            .setRequestId(geofenceRequestID)
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            // Set the circular region of this geofence.
                            .setCircularRegion(
                                    geofenceLatitude,
                                    geofenceLongitude,
                                    GEOFENCE_RADIUS_IN_METERS
                            )
                            // Set the transition types of interest. Alerts are only generated for these
                            // transition. We track geofence entry and exits
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER
                                    | Geofence.GEOFENCE_TRANSITION_EXIT)
                            // Create the geofence.
                            .build());
                }
            }
        }

        return geofenceList;
    }

    /**
     * This function creates a PendingIntent which is used to specify what broadcasts will be
     * received when a geofence event occurs (ie user enters a geofence location)
     *
     * @return the PendingIntent geofenceTransition set when a geofence event occurs
     */
    public PendingIntent getGeofencePendingIntent() {
        // The intent is created once and cached so that add and remove always pass the same
        // PendingIntent.
        Log.d(TAG, "getGeofencePendingIntent: ");

        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }

        Intent intent = new Intent(mContext, GeofenceReceiver.class);

        mGeofencePendingIntent = PendingIntent.getBroadcast(
                mContext,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return mGeofencePendingIntent;
    }

    /**
     * Returns a geofence request for all the structures of the NoonUser's active model
     *
     * @return The geofence request including the triggers, initial trigger, and geofence list
     */
    @Nullable
    private GeofencingRequest getGeofencingRequest() {
        Log.d(TAG, "getGeofencingRequest: ");
        List<Geofence> list = createGeofences();

        // Returns null rather than an empty request; setGeoFence relies on this to skip
        // registration.
        if (list == null || list.size() == 0) {
            return null;
        }

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // No initial trigger is requested when the geofences are added.
        builder.setInitialTrigger(0);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(list);

        // Return a GeofencingRequest.
        return builder.build();
    }

    /**
     * sends telemetry data with geofence information
     *
     * @param status  geofence’s state, when telemetry data is created
     * @param op      geofence operation, when telemetry data is created
     * @param guid    associated id param
     * @param message message with additional information
     */
    private void sendMobileTelemetryGeofenceEvent(
            @NonNull SetupEvent.Status status,
            @NonNull SetupEvent.Operation op,
            @Nullable String guid,
            @Nullable String message
    ) {
        Log.d(TAG, "sendMobileTelemetryGeofenceEvent: ");

        // update the model's transaction ID if is not already set
        if (SetupModel.getInstance().getTransactionId() == null) {
            SetupModel.getInstance().setTransactionId(UUID.randomUUID());
        }

        NoonSetupEventRequest request = TelemetryUtils.createSetupEventRequest(
                SetupModel.getInstance().getTransactionId(),
                op,
                status,
                new SetupEvent.EventType.Geofence(),
                guid,
                message
        );

        KushHelper.getInstance().sendTelemetryData(request);
    }

    /**
     * This function is responsible for getting location updates
     */
    @SuppressLint ("MissingPermission")
    public void startMonitoringLocation() {
        // Set before the permission check, so it is true even when no updates end up being
        // requested.
        shouldMonitor = true;
        mStatus.clear();
        mStructuresLatLng.clear();
        mStructures.clear();

        // The leases list must be an ArrayList or this cast throws ClassCastException.
        ArrayList<NoonLease> list = (ArrayList<NoonLease>) NoonModelService.getInstance().getModel().getLeases(); //get all structures

        if (list != null) {
            for (NoonLease lease : list) {

                if (lease.getStructure() != null && lease.getStructure().getGuid() != null) {
                    NoonStructure structure = lease.getStructure();

                    //get structures from user and set each structure to an enter state to avoid sending notifications on startup
                    if (mContext.getSharedPreferences(HOME_LOCATION_LAT, Context.MODE_PRIVATE)
                            .getString(structure.getGuid(), null) != null
                    ) {
                        Pair<String, String> latLng = new Pair<String, String>(mContext
                                .getSharedPreferences(HOME_LOCATION_LAT, Context.MODE_PRIVATE)
                                .getString(structure.getGuid(), null), mContext
                                .getSharedPreferences(HOME_LOCATION_LON, Context.MODE_PRIVATE)
                                .getString(structure.getGuid(), null));

                        mStructuresLatLng.add(latLng);
                        mStructures.add(structure);
                        // Each structure starts as ENTER so that the first update inside the
                        // radius does not count as a return; only an observed EXIT followed by a
                        // later in-range update turns vacation mode off.
                        mStatus.add("ENTER");

                    }
                }
            }
        }

        final FusedLocationProviderClient client =
                LocationServices.getFusedLocationProviderClient(mContext);

        final LocationRequest request = new LocationRequest();
        // 5 * 60 * 1000 = 300000 ms between requested updates.
        request.setInterval(5 * 60 * 1000); //update location every 5 minutes

        final LocationCallback callback = new LocationCallback() {
            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);
                Log.d(TAG, "onLocationAvailability.");

                if (!shouldMonitor) {
                    client.removeLocationUpdates(this);
                }
            }

            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                Log.d(TAG, "onLocationResult.");

                // After unregistering, the location already delivered is still handled once below.
                if (!shouldMonitor) {
                    client.removeLocationUpdates(this);
                }

                handleLocationUpdate(locationResult.getLastLocation());
            }
        };

        if (mLocationCallback != null) {
            client.removeLocationUpdates(mLocationCallback);
        }
        mLocationCallback = callback;

        if (isLocationEnabled()) {
            // Callbacks run on the main looper, so handleLocationUpdate and the status lists are
            // touched on the main thread.
            client.requestLocationUpdates(request, callback, mContext.getMainLooper());
        }
    }

    /**
     * Stops location updates from being requested
     */
    public void stopMonitoring() {
        shouldMonitor = false;
    }

    /**
     * Attached to onLocationResult for FusedLocationProviderClient this
     * will be called every time there is a location update, Currently we check to
     * see if the user's calculated distance is above a threshold to see if they have
     * exited and then toggle vacation mode locally
     *
     * @param lastLocation the user's last location
     */
    private void handleLocationUpdate(Location lastLocation) {

        // Example with a 150 m radius: a reading 200 m away sets EXIT; a later reading 100 m away
        // sees EXIT, turns vacation mode off and sets ENTER. A distance of exactly 150 m counts as
        // inside.
        for (int i = 0; i < mStructuresLatLng.size(); i++) {
            // The structure name is only used as the provider label of this temporary Location.
            Location structLocation = new Location(mStructures.get(i).getName());
            structLocation.setLatitude(Double.parseDouble(mStructuresLatLng.get(i).first));
            structLocation.setLongitude(Double.parseDouble(mStructuresLatLng.get(i).second));

            float distance = lastLocation.distanceTo(structLocation);

            Log.d(TAG, "handleLocationUpdate: distance away from house = " + distance);
            if (distance > GEOFENCE_RADIUS_IN_METERS) {
                mStatus.set(i, "EXIT");
            } else {
                if (mStatus.get(i).equalsIgnoreCase("exit")) {
                    //this is a transition toggle vacation mode
                    toggleVacationModeOff(mStructures.get(i).getGuid());
                }
                mStatus.set(i, "ENTER");
            }
        }
    }

    /**
     * calls into vacaction mode  to toggle off vacation mode for this noon user
     */
    private void toggleVacationModeOff(String structureGuid) {
        // "geofence" is passed as the origin of the change, with no extra argument.
        VacationModeUtils.setVacationMode(mContext, structureGuid, false, "geofence", null);
    }
}
