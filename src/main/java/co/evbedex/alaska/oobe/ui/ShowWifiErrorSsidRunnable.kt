/*
 * Shows the SSID-not-found confirmation dialog with an OK button and keeps it in mErrorDialog; its
 * callback, ShowWifiErrorSsidRetryRunnable, sets that field back to null.
 */
package co.evbedex.alaska.oobe.ui

import co.evbedex.alaska.R
import co.evbedex.alaska.utils.DialogUtils

internal class ShowWifiErrorSsidRunnable(
    val activity: AddDevicesToRoomActivity
) : Runnable {
    override fun run() {
        activity.mErrorDialog = DialogUtils.showConfirmationDialog(
            activity,
            R.string.switch_error_communication_title,
            R.string.switch_error_ssid_not_found,
            R.drawable.wifi_fail,
            R.string.ok,
            0,
            ShowWifiErrorSsidRetryRunnable(this)
        )
    }
}
