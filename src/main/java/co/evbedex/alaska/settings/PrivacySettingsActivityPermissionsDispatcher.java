/*
 * Routes the ACCESS_FINE_LOCATION check for PrivacySettingsActivity. If the permission is already
 * held, startGeoFenceActivity is called directly. Otherwise the permission is requested with a
 * fixed code, and when the activity forwards the result, the granted, denied or never-ask-again
 * method is called. The class is stateless and cannot be instantiated.
 */
package co.evbedex.alaska.settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class PrivacySettingsActivityPermissionsDispatcher {

    /**
     * The result switch matches only this request code, so results carrying any other code are
     * ignored.
     */
    private static final int REQUEST_STARTGEOFENCEACTIVITY = 0;
    private static final String[] PERMISSION_STARTGEOFENCEACTIVITY = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

    private PrivacySettingsActivityPermissionsDispatcher() {
    }

    static void startGeoFenceActivityWithPermissionCheck(@NonNull PrivacySettingsActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTGEOFENCEACTIVITY)) {
            target.startGeoFenceActivity();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_STARTGEOFENCEACTIVITY, REQUEST_STARTGEOFENCEACTIVITY);
        }
    }

    static void onRequestPermissionsResult(@NonNull PrivacySettingsActivity target, int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STARTGEOFENCEACTIVITY:
                // The permission counts as granted only if verifyPermissions accepts the returned
                // grant results.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.startGeoFenceActivity();
                } else {
                    // No rationale to show means "never ask again" was selected
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTGEOFENCEACTIVITY)) {
                        target.showNeverAskForLocation();
                    } else {
                        // A rationale is still allowed, so the user can be asked again later.
                        target.showDeniedForLocation();
                    }
                }
                break;
        }
    }
}
