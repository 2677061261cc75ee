/*
 * Runnable that, when run, shows the wrong-structure update error on the callback's activity.
 */
package co.evbedex.alaska.oobe.wifiTransfer

internal class OnCharacteristicReadRunnable(private val callback: DirectorPairingGattCallback)
    : Runnable {
    override fun run() {
        callback.activity.showUpdatingDeviceInWrongStructureError()
    }
}
