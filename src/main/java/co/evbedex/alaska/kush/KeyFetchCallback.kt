/*
 * Handles the reply to a provisioned-key request during BLE setup. On success, it turns the key
 * into an EC public key, hands it to the GattCallback and writes outer.xPoint to a GATT
 * characteristic. Failures are only logged.
 */
package co.evbedex.alaska.kush

import android.bluetooth.BluetoothGatt
import co.evbedex.alaska.model.NoonProvisionedKeyHolder
import co.evbedex.alaska.utils.CryptoUtils
import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.SimpleCallback
import java.security.interfaces.ECPublicKey

internal class KeyFetchCallback(private val outer: GattCallback,
                       private val gatt: BluetoothGatt,
                       description: String)
    : SimpleCallback<NoonProvisionedKeyHolder>(description) {

    override fun onCallback(isSuccessful: Boolean, responseBody: NoonProvisionedKeyHolder?) {
        if (isSuccessful) {
            // The responseBody `!!` throws if a successful reply has no body.
            Logger.d(DirectorBLEHelper.TAG, "ProvisionedKey: ${responseBody!!.provisionedKey.key}")
            val publicKey: ECPublicKey = CryptoUtils.makeECPublicKey(responseBody.provisionedKey.key)
            // The write below reads outer.xPoint after this call, and the `!!` throws if it is
            // still null then.
            outer.computeKeysAndEncryptPassword(publicKey)

            if (!outer.director.writeBleCharacteristic(
                        gatt,
                        "3678D2EE-E679-8182-7240-AD24A39DC101",
                        outer.xPoint!!)) {
                Logger.e(DirectorBLEHelper.TAG, "Unable to write Public Key X! Bailing...")
            }
        } else {
            Logger.e(DirectorBLEHelper.TAG, "Failed to fetch public key from Yoda!")
        }
    }
}
