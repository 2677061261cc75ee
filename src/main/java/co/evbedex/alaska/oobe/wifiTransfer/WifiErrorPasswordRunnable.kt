/*
 * Shows the failed-Wi-Fi confirmation dialog and keeps it in activity.mErrorDialog. Its callback
 * clears that field, resets pairing state and starts WifiTransferPasswordActivity before finishing
 * this activity.
 */
package co.evbedex.alaska.oobe.wifiTransfer

import android.content.Intent
import co.evbedex.alaska.R
import co.evbedex.alaska.utils.DialogUtils

internal class WifiErrorPasswordRunnable(private val activity: DirectorPairingActivity) : Runnable {

    override fun run() {
        activity.mErrorDialog = DialogUtils.showConfirmationDialog(
            activity,
            R.string.switch_error_wifi_title,
            R.string.switch_status_failed_wifi,
            R.drawable.wifi_fail,
            R.string.ok,
            0
        ) {
            activity.mErrorDialog = null
            val intent = Intent(activity, WifiTransferPasswordActivity::class.java)
            // If the password screen is already in the task, CLEAR_TOP closes the activities above
            // it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.clearAllPairingState()
            activity.startActivity(intent)
            activity.finish()
        }
    }
}
