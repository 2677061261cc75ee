/*
 * Shows the Wi-Fi failure confirmation dialog with an OK button and stores it in mErrorDialog;
 * ShowWifiErrorWifiRetryRunnable, its callback, clears that field.
 */
package co.evbedex.alaska.oobe.ui

import co.evbedex.alaska.R
import co.evbedex.alaska.utils.DialogUtils

internal class ShowWifiErrorWifiRunnable(
    val activity: AddDevicesToRoomActivity
) : Runnable {
    override fun run() {
        activity.mErrorDialog = DialogUtils.showConfirmationDialog(
            activity,
            R.string.switch_error_wifi_title,
            R.string.switch_status_failed_wifi,
            R.drawable.wifi_fail,
            R.string.ok,
            0,
            ShowWifiErrorWifiRetryRunnable(this)
        )
    }
}
