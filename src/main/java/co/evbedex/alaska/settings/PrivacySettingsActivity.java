/*
 * Builds a privacy settings screen with two rows that show whether location and push notifications
 * are on. Tapping a row opens the system settings or, for notifications, a confirmation dialog.
 * Notification state combines a SharedPreferences flag "PUSH_NOTIFICATIONS_SENT_TO_KUSH" with the
 * system notification switch. When that switch is off, the flag is cleared and the token is
 * unregistered through MessagingServiceUtils. Both rows are rebuilt in onCreate and again in
 * onResume, so the labels update after the user returns from system settings. Location permission
 * results come back through the generated dispatcher, and a denial shows a dialog the user cannot
 * cancel.
 */
package co.evbedex.alaska.settings;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import co.evbedex.alaska.R;
import co.evbedex.alaska.oobe.SetupBaseActivity;
import co.evbedex.alaska.utils.DialogUtils;
import co.evbedex.alaska.utils.LocationUtils;
import co.evbedex.alaska.utils.MessagingServiceUtils;

import io.reactivex.annotations.Nullable;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

/**
 * A {@link SetupBaseActivity} for the Privacy Settings
 */

@RuntimePermissions
public class PrivacySettingsActivity extends SetupBaseActivity
{

    private final static String TAG = "PrivacySettingsActivity";

    SettingsItemView mLocationsEnabled;
    SettingsItemView mNotificationsEnabled;

    /**
     * The field is static, so it outlives a single activity instance. onCreate treats it being
     * null together with a saved bundle as a sign that static state was lost.
     */
    private static LocationUtils locationUtilsInstance;
    private boolean                        isLocationEnabled = false;
    /**
     * Holding the dialog lets repeated denials reuse one that is still on screen instead of
     * stacking a second.
     */
    private Dialog                         permissionRequiredDialog = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // The activity is being restored, but the static helper is gone. Instead of rebuilding, it
        // calls through to super as Android requires and then ends the whole task.
        if(savedInstanceState != null && locationUtilsInstance == null) {
            Log.e(TAG,"Permissions were revoked and our context has changed. Relaunch app.");

            super.onCreate(savedInstanceState);
            finishAffinity();
            return;
        }

        super.onCreate(null);

        Log.d(TAG, "onCreate: ");

        setContentView(R.layout.activity_privacy_settings);

        mLocationsEnabled = findViewById(R.id.location_status);
        mNotificationsEnabled = findViewById(R.id.notifications_status);

        setHeaderTitle(R.string.settings_privacy);
        subscribeToViperMsg();

        // This must be assigned before setupLocation, which reads from it.
        locationUtilsInstance = LocationUtils.getLocationUtilsInstance(this);

        // onResume also runs after onCreate, so on first launch both rows are set up twice. The
        // second pass just replaces the listeners and labels.
        setupLocation();
        setupNotifications();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");

        setupLocation();
        setupNotifications();
    }

    private void setupLocation() {

        Log.d(TAG, "setupLocation: ");

        // The label only reflects the current state. Tapping opens the top-level system settings,
        // not a location-specific page.
        isLocationEnabled = locationUtilsInstance.isLocationEnabled();

        mLocationsEnabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startSystemSettingsActivity();
            }
        });

        if(isLocationEnabled) {
            mLocationsEnabled.mTitle.setText(R.string.enabled);
        } else {
            mLocationsEnabled.mTitle.setText(R.string.disabled);
        }
    }

    @NeedsPermission(value = Manifest.permission.ACCESS_FINE_LOCATION)
    public void startGeoFenceActivity() {
    }

    private void setupNotifications() {

        Log.d(TAG, "setupNotifications: ");

        // Reading this can clear the stored flag and unregister the token as a side effect.
        final boolean isNotificationsEnabled = checkPermissionsForPushNotifications();

        mNotificationsEnabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableNotifications();
            }
        });

        if(isNotificationsEnabled) {
            mNotificationsEnabled.mTitle.setText(R.string.enabled);
        } else {
            mNotificationsEnabled.mTitle.setText(R.string.disabled);
        }
    }

    /**
     * Chooses between system settings and the confirmation dialog. The check below already clears
     * the flag when the system switch is off, so the flag read afterwards is true only when both
     * the flag and system notifications are on.
     */
    private void enableNotifications() {

        Log.d(TAG,"enableNotifications: ");

        final PrivacySettingsActivity activity = this;

        boolean isPushNotificationEnabled = checkPermissionsForPushNotifications();
        boolean pushNotificationsSentToKush = checkIfTokenHasBeenSentToKush();

        // notifications are not usable, reset the stored state
        if(!isPushNotificationEnabled) {

            // This resets the stored flags and unregisters the token. From here on the flag is
            // false, so the dialog branch runs.
            disableNotifications();
        }

        // if we've already asked
        if(pushNotificationsSentToKush) {
            startSystemSettingsActivity();

        } else {

            // On confirm, if the system still blocks notifications the user is sent to settings.
            // Otherwise the token is sent, the flag is recorded and the label changes to enabled.
            // On decline, system settings open as well.
            DialogUtils.showConfirmationDialog(activity,
                    R.string.privacy_settings_notifications_modal_header,
                    R.string.privacy_settings_notifications_modal_message,
                    R.drawable.enable_notification,
                    R.string.enable,
                    R.string.disable,
                    () -> {
                        if(!NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
                            activity.startSystemSettingsActivity();
                        } else {
                            MessagingServiceUtils.Companion.sendRegistrationTokenToKush(activity);

                            // we've asked, set this as true
                            SharedPreferences sp = activity.getSharedPreferences
                                    ("PUSH_NOTIFICATIONS_SENT_TO_KUSH",MODE_PRIVATE);
                            // Once set, this flag makes the row read enabled while the system
                            // allows notifications, and makes later taps go straight to system
                            // settings.
                            sp.edit().putBoolean("PUSH_NOTIFICATIONS_SENT_TO_KUSH",true).apply();

                            mNotificationsEnabled.mTitle.setText(R.string.enabled);
                        }
                    }, () -> {
                        activity.startSystemSettingsActivity();
                    });
        }
    }

    private boolean checkIfTokenHasBeenSentToKush() {
        // Uses the same file name and key as the writers above; the default is false, so a fresh
        // install counts as not sent.
        SharedPreferences sp = getSharedPreferences("PUSH_NOTIFICATIONS_SENT_TO_KUSH",MODE_PRIVATE);
        return sp.getBoolean("PUSH_NOTIFICATIONS_SENT_TO_KUSH",
                false);
    }

    private void startSystemSettingsActivity() {
        // ACTION_SETTINGS opens the top-level system settings screen.
        final Intent intent = new Intent(Settings.ACTION_SETTINGS);
        startActivity(intent);
    }

    private void disableNotifications() {

        // Clears two separate preference files. The token is then unregistered whether or not it
        // was ever sent.
        SharedPreferences sp = getSharedPreferences("PUSH_NOTIFICATIONS",MODE_PRIVATE);
        sp.edit().putBoolean("PUSH_NOTIFICATIONS",false).apply();

        sp = getSharedPreferences("PUSH_NOTIFICATIONS_SENT_TO_KUSH",MODE_PRIVATE);
        sp.edit().putBoolean("PUSH_NOTIFICATIONS_SENT_TO_KUSH",false).apply();

        MessagingServiceUtils.Companion.unregisterTokenToKush(this);
    }

    @Override
    @SuppressLint("NeedOnRequestPermissionsResult")
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The dispatcher turns the raw result into a call to startGeoFenceActivity,
        // showDeniedForLocation or showNeverAskForLocation.
        PrivacySettingsActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * A plain denial and a "never ask again" denial both end in the same dialog.
     */
    @OnPermissionDenied({ Manifest.permission.ACCESS_FINE_LOCATION })
    public void showDeniedForLocation() {
        showPermissionNeeded();
    }

    @OnNeverAskAgain({ Manifest.permission.ACCESS_FINE_LOCATION })
    public void showNeverAskForLocation() {
        showPermissionNeeded();
    }

    private void showPermissionNeeded()  {

        // A new dialog is created only when none exists yet or the previous one is no longer
        // showing.
        if(permissionRequiredDialog == null || !permissionRequiredDialog.isShowing()) {
            permissionRequiredDialog = DialogUtils.showMessageDialog(this,
                    R.string.ble_permissions_denied_title,
                    R.string.ble_permissions_denied_msg, null);

            // setCancelable(false) stops back-press and outside-tap dismissal.
            permissionRequiredDialog.setOnDismissListener(null);
            permissionRequiredDialog.setCancelable(false);
        }
    }
    /**
     * Returns true only when the flag is set and the system allows notifications. Every other case
     * returns false, and the flag-set-but-blocked case also resets the stored state.
     */
    private boolean checkPermissionsForPushNotifications() {

        SharedPreferences sp = getSharedPreferences("PUSH_NOTIFICATIONS_SENT_TO_KUSH",MODE_PRIVATE);
        boolean pushNotificationsSentToKush = sp.getBoolean("PUSH_NOTIFICATIONS_SENT_TO_KUSH",
                false);

        // already asked for notifications via custom dialog
        if(pushNotificationsSentToKush) {

            // The system switch was turned off after the flag was set, so the stored state and
            // token registration are reset to match.
            if(!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                disableNotifications();
            }

            return NotificationManagerCompat.from(this).areNotificationsEnabled();
        }

        return false;
    }

}
