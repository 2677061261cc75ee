/*
 * Handles broadcasts for the app. On device boot it registers the geofence again and queues beacon
 * work. Package-replaced and data-cleared actions are only logged. Every intent it receives,
 * whatever its action, is then handed to GeofenceTransitionsIntentService.
 */
package co.evbedex.alaska.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import co.evbedex.alaska.kush.beacons.BeaconIntentService;
import co.evbedex.alaska.settings.services.GeofenceTransitionsIntentService;
import co.evbedex.alaska.utils.LocationUtils;
import co.evbedex.alaska.utils.Tag;

public class GeofenceReceiver extends BroadcastReceiver {

    private static final String TAG = Tag.make(GeofenceReceiver.class);

    @Override
    public void onReceive(@NonNull Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceive: " + action);
        if (android.content.Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Log.d(TAG, "onReceive: on phone boot up completed");
            try {
                // Register the geofence again after boot.
                LocationUtils.getLocationUtilsInstance(context).setGeoFence();
            } catch (IllegalArgumentException e) {
                // If setGeoFence throws IllegalArgumentException, the error is only logged and
                // beacon work is still queued.
                Log.e(TAG, "onReceive: Unable to set geofence on boot up. Context was wrong." + e.getMessage());
            }
            // Beacon scanning runs in the background from boot on; the job schedules itself again.
            BeaconIntentService.enqueueWork(context, new Intent(context, BeaconIntentService.class));

        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            Log.d(TAG, "onReceive: Package was replaced");
        } else if (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(action)) {
            Log.d(TAG, "onReceive: Alaska package data was cleared");
        }
        // This runs for every action, including boot and unmatched ones, so the service receives
        // intents that are not geofence events.
        GeofenceTransitionsIntentService.enqueueWork(context, intent);
    }
}
