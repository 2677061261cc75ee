/*
 * Consumes the provisioned-key lookup: on success it builds an EC public key, has the pairing
 * callback derive keys and encrypt the password, then writes the X point over BLE; on failure it
 * shows a service error dialog.
 */
package co.evbedex.alaska.oobe.wifiTransfer

import android.bluetooth.BluetoothGatt
import android.util.Log

import co.evbedex.alaska.model.NoonProvisionedKeyHolder
import co.evbedex.alaska.utils.CryptoUtils
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.SimpleCallback

import java.security.interfaces.ECPublicKey

internal class OnCharacteristicWriteCallback(private val callback: DirectorPairingGattCallback,
                                             private val gatt: BluetoothGatt, errorMsg: String)
    : SimpleCallback<NoonProvisionedKeyHolder>(errorMsg) {
    override fun onCallback(success: Boolean, result: NoonProvisionedKeyHolder?) {
        if (success) {
            Log.d(DirectorPairingActivity.TAG, "ProvisionedKey: ${result?.provisionedKey?.key}")
            val ecPublicKey: ECPublicKey? = CryptoUtils.makeECPublicKey(result?.provisionedKey?.key)
            // xPoint is read right after this call and must be non-null by then, or the !! throws.
            callback.computeKeysAndEncryptPassword(ecPublicKey)
            // Public key X characteristic
            if (!callback.activity.writeBleCharacteristic(gatt,
                            DirectorPairingActivity.LOCO_WRITE_PUBLIC_KEY_X_CHARACTERISTIC_UUID, callback.xPoint!!)) {
                Log.e(DirectorPairingActivity.TAG, "Unable to write Public Key X! Bailing...")
            }
        } else {
            Log.e(DirectorPairingActivity.TAG, "Failed to fetch public key from Yoda!")
            // Dialogs must be shown on the UI thread, so the error dialog is posted there.
            callback.activity.runOnUiThread { DialogUtils.showServiceErrorDialog(callback.activity) }
        }
    }
}
