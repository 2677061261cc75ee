/*
 * Callback of the Wi-Fi failure dialog: clears mErrorDialog, sets AddDevicesSummaryActivity as the
 * screen after Wi-Fi setup, clears pairing state, opens WiFiSelectionActivity and finishes this
 * activity.
 */
package co.evbedex.alaska.oobe.ui

import android.content.Intent

import co.evbedex.alaska.oobe.WiFiSelectionActivity
import co.evbedex.alaska.oobemodel.SetupModel

internal class ShowWifiErrorWifiRetryRunnable(
    private val parent: ShowWifiErrorWifiRunnable
) : Runnable {
    override fun run() {
        parent.activity.mErrorDialog = null
        SetupModel.getInstance()
            .setActivityAfterWifi(AddDevicesSummaryActivity::class.java)
        val wifiSelectionActivityIntent = Intent(
            parent.activity,
            WiFiSelectionActivity::class.java
        )
        // Unlike the SSID-not-found path, no FLAG_ACTIVITY_CLEAR_TOP is set; this extra marks the
        // launch as coming from a failed pairing.
        wifiSelectionActivityIntent.putExtra("EXTRA_FROM_ADD_DEVICES_TO_ROOM", "PAIRING_FAILED")
        parent.activity.clearAllPairingState()
        parent.activity.startActivity(wifiSelectionActivityIntent)
        parent.activity.finish()

    }
}
