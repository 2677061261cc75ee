package co.evbedex.alaska.oobe.wifiTransfer

import co.evbedex.alaska.R
import co.evbedex.alaska.utils.DialogUtils

/**
 * Show no connection error if we couldn't find the switch at all
 */
internal class NoMasterFoundRunnable(private val activity: DirectorPairingActivity) : Runnable {

    override fun run() {
        // This fires after a 90000 ms delay, so skip the dialog if the activity is already
        // closing.
        if (activity.isFinishing) return

        // Stops the scan before the error dialog appears.
        activity.scanLeDevice(false)
        DialogUtils.showMessageDialog(
            activity,
            R.string.switch_status_master_not_found_title,
            R.string.switch_status_master_not_found_msg,
            R.drawable.add_device_error_connect
        ) { activity.onBackPressed() }
    }
}
