/*
 * Gates two actions of WifiTransferSSIDActivity behind fine location access. Each
 * WithPermissionCheck function runs its action at once if the permission is already held.
 * Otherwise it asks the system, tagging the request with its own code. The activity must forward
 * the outcome to onRequestPermissionsResult, which uses that code to resume the right action when
 * granted, or to pick a denial handler.
 */
package co.evbedex.alaska.oobe.wifiTransfer

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

/**
 * The two requests ask for the same permission but use separate codes, so the result handler knows
 * which action to resume.
 */
private const val REQUEST_STARTWIFIPASSWORDACTIVITY = 3

private val PERMISSION_STARTWIFIPASSWORDACTIVITY = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

private const val REQUEST_UPDATEUI = 4

private val PERMISSION_UPDATEUI = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

fun WifiTransferSSIDActivity.startWifiPasswordActivityWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_STARTWIFIPASSWORDACTIVITY)) {
        startWifiPasswordActivity()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_STARTWIFIPASSWORDACTIVITY, REQUEST_STARTWIFIPASSWORDACTIVITY)
    }
}

fun WifiTransferSSIDActivity.updateUiWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_UPDATEUI)) {
        updateUi()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_UPDATEUI, REQUEST_UPDATEUI)
    }
}

fun WifiTransferSSIDActivity.onRequestPermissionsResult(
    requestCode: Int,
    grantResults: IntArray) {
    // Request codes other than these two fall through and nothing happens.
    when (requestCode) {
        REQUEST_STARTWIFIPASSWORDACTIVITY -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                startWifiPasswordActivity()
            } else {
                // After a denial, the never-ask handler runs when the system reports that no
                // rationale should be shown; otherwise the plain denial handler runs.
                if (!PermissionUtils
                        .shouldShowRequestPermissionRationale(this,
                            *PERMISSION_STARTWIFIPASSWORDACTIVITY)) {
                    showNeverAskForLocation()
                } else {
                    showDeniedForLocation()
                }
            }
        }
        REQUEST_UPDATEUI -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                updateUi()
            } else {
                if (!PermissionUtils
                        .shouldShowRequestPermissionRationale(this,
                            *PERMISSION_UPDATEUI)) {
                    showNeverAskForLocation()
                } else {
                    showDeniedForLocation()
                }
            }
        }
    }
}
