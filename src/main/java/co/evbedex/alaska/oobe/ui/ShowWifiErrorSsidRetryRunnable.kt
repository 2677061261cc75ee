/*
 * Callback of the SSID-not-found dialog: clears mErrorDialog, tells SetupModel to go to
 * AddDevicesSummaryActivity after Wi-Fi setup, clears pairing state, then opens
 * WiFiSelectionActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes this activity.
 */
package co.evbedex.alaska.oobe.ui

import android.content.Intent

import co.evbedex.alaska.oobe.WiFiSelectionActivity
import co.evbedex.alaska.oobemodel.SetupModel

internal class ShowWifiErrorSsidRetryRunnable(
    private val parent: ShowWifiErrorSsidRunnable
) : Runnable {
    override fun run() {
        parent.activity.mErrorDialog = null
        SetupModel.getInstance()
            .setActivityAfterWifi(AddDevicesSummaryActivity::class.java)
        val wifiSelectionActivityIntent = Intent(
            parent.activity,
            WiFiSelectionActivity::class.java
        )
        wifiSelectionActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        parent.activity.clearAllPairingState()
        parent.activity.startActivity(wifiSelectionActivityIntent)
        parent.activity.finish()
    }
}
