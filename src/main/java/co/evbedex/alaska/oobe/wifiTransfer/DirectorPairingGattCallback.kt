/*
 * Drives a Bluetooth LE GATT session that hands Wi-Fi credentials to a device during setup, as a
 * chain where the completion of one GATT operation starts the next. After connecting it negotiates
 * the MTU, discovers the service and reads the device UUID. It then writes the vaderUrl value, the
 * SSID, the two 32-byte public key coordinates and the encrypted password in turn, and finally
 * enables status notifications. Progress is shared through fields on the owning activity: a null
 * sLocoService marks the session as abandoned, and the chunk-tracking fields let one value span
 * several writes. Cancellation is checked at several steps so the device receives "cancel" on the
 * setup-done characteristic.
 */
package co.evbedex.alaska.oobe.wifiTransfer

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.util.Log
import co.evbedex.alaska.R
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.oobemodel.Room
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.telemetry.SetupEvent
import co.evbedex.alaska.utils.CryptoUtils
import co.evbedex.alaska.utils.LRCrypto
import co.evbedex.alaska.utils.ModelUtils
import java.security.SecureRandom
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.util.Arrays
import java.util.UUID

class DirectorPairingGattCallback(val activity: DirectorPairingActivity) : BluetoothGattCallback() {
    /**
     * Own public key X coordinate, always 32 bytes once computeKeysAndEncryptPassword succeeds;
     * unlike the other key fields it is readable from outside the class.
     */
    var xPoint: ByteArray? = null
    private var yPoint: ByteArray? = null
    /**
     * Shared key derived from this side's private key and the peer's public point; used only to
     * encrypt the Wi-Fi password.
     */
    private var sharedKey: ByteArray? = null
    /**
     * Encrypted Wi-Fi password, written to the device once the public key Y write completes.
     */
    private var encryptedPassword: ByteArray? = null

    /**
     * Generates a new EC key pair on every call and derives the shared key against the peer's
     * point. Any exception, including the NullPointerException from a null yodaPublicKey, is
     * caught and printed, leaving the fields at their earlier values (null on a first call).
     */
    fun computeKeysAndEncryptPassword(yodaPublicKey: ECPublicKey?) {
        try {
            val yodaECPow = yodaPublicKey!!.w
            val keypair = CryptoUtils.generateECDSAKeyPair()
            val ecPublicKey = keypair.first as ECPublicKey?
            val ecPrivateKey = keypair.second as ECPrivateKey?

            sharedKey = LRCrypto.computeSharedKey(ecPrivateKey!!, yodaECPow.affineX, yodaECPow.affineY)
            // toFixed32 keeps the last 32 bytes of the two's complement form, so both coordinates
            // are exactly 32 bytes before they are written to the device.
            xPoint = toFixed32(ecPublicKey!!.w.affineX.toByteArray())
            yPoint = toFixed32(ecPublicKey.w.affineY.toByteArray())
            // BigInteger.toByteArray is two's complement, so a 32-byte coordinate with its top bit
            // set gets a leading zero sign byte and comes out as 33 bytes. Dropping that byte
            // leaves the 32-byte value. Shorter arrays are zero-padded on the left to 32 bytes.
            if (xPoint!!.size == 33) {
                xPoint = Arrays.copyOfRange(xPoint!!, 1, xPoint!!.size)
            }
            if (yPoint!!.size == 33) {
                yPoint = Arrays.copyOfRange(yPoint!!, 1, yPoint!!.size)
            }
            // Password and SSID are read from SetupModel at call time, so later edits to the model
            // are not reflected in encryptedPassword until this runs again.
            val wifiPasswordBytes = SetupModel.getInstance().wiFiPassword.toByteArray(Charsets.UTF_8)
            val ssidBytes = SetupModel.getInstance().wiFiSsid.toByteArray(Charsets.UTF_8)

            // The SSID bytes are passed alongside the password, so the device needs the same SSID
            // to use the result; a fresh SecureRandom is supplied for each encryption.
            encryptedPassword = LRCrypto.encryptSecret(sharedKey, wifiPasswordBytes, ssidBytes, SecureRandom())
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Right-aligns a big-endian value into 32 bytes: longer input keeps its last 32 bytes, shorter
     * input is zero-padded on the left.
     */
    private fun toFixed32(value: ByteArray): ByteArray {
        val out = ByteArray(32)
        val len = minOf(value.size, 32)
        // Example: a 33-byte value with a leading sign byte gives len 32 and copies bytes 1..32 to
        // out 0..31; a 31-byte value gives len 31 and copies into out 1..31, leaving out[0] zero.
        System.arraycopy(value, value.size - len, out, 32 - len, len)
        return out
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        Log.i(DirectorPairingActivity.TAG, "onConnectionStateChange - Status: $status")

        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                Log.i(DirectorPairingActivity.TAG, "gattCallback - STATE_CONNECTED")
                // The MTU request is the first step after connecting; onMtuChanged starts service
                // discovery only once the size is settled.
                gatt.requestMtu(activity.sChunkSize)
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                Log.e(DirectorPairingActivity.TAG, "gattCallback - STATE_DISCONNECTED: STAGE:" + activity.mCurrentStage)
                // Closing releases the GATT client; nulling mGatt keeps the setup-done branch of
                // onCharacteristicWrite from disconnecting a closed connection.
                if (null != activity.mGatt) {
                    activity.mGatt!!.close()
                    activity.mGatt = null
                }
                activity.clearAllPairingState()
                // A drop during stage-two pairing returns silently to stage one; in any other
                // stage an error dialog is shown unless one was already shown.
                if(activity.mCurrentStage == DirectorPairingActivity.AddDeviceStage.STAGE_TWO_PAIRING)
                {
                    activity.setCurrentStage(DirectorPairingActivity.AddDeviceStage.STAGE_ONE)
                }
                else {
                    // This flag is set wherever an error dialog is shown, so one failure produces
                    // one dialog and not a second one on the disconnect that follows.
                    if(!activity.mSucceededOrErrorAlreadyMessaged) {
                        activity.showErrorDialog(R.string.switch_error_disconnect_title, R.string.switch_error_disconnect_msg, R.drawable.add_device_error_connect)
                    }
                }
            }
            else -> {
                Log.e(DirectorPairingActivity.TAG, "gattCallback - STATE_OTHER")
            }
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        Log.i(DirectorPairingActivity.TAG, "onServicesDiscovered DeviceName: " + gatt.device.name + " STATUS: " + status)
        val gattServices = gatt.services
        Log.i(DirectorPairingActivity.TAG, "onServicesDiscovered -- $gattServices")

        for (gattService in gattServices) {
            Log.i(DirectorPairingActivity.TAG, "Service Discovered: " + gattService.uuid)
        }
        // The first service UUID is tried, then the V2 UUID, so either firmware service layout is
        // accepted.
        var locoService: BluetoothGattService? = gatt.getService(UUID.fromString(DirectorPairingActivity.LOCO_SERVICE_UUID))
        if (null == locoService) {
            locoService = gatt.getService(UUID.fromString(DirectorPairingActivity.LOCO_SERVICE_UUID_V2))
        }
        if (null != locoService) {
            Log.i(DirectorPairingActivity.TAG, "onServicesDiscovered: $locoService")
            activity.sLocoService = locoService
            // When cancelled, the "cancel" write still goes out, and its completion in
            // onCharacteristicWrite disconnects the device.
            if (activity.btPairingCancelled) {
                Log.i(DirectorPairingActivity.TAG, "btPairingCancelled == true  Returning!")
                activity.writeBleCharacteristic(gatt, DirectorPairingActivity.LOCO_WRITE_SETUP_DONE_UUID, "cancel")
                return
            }
            // Setup starts with a read of the device UUID characteristic.
            if (!gatt.readCharacteristic(activity.sLocoService?.getCharacteristic(UUID.fromString(DirectorPairingActivity.LOCO_READ_DEVICE_UUID_UUID)))) {
                Log.e(DirectorPairingActivity.TAG, "Unable to read device UUID characteristic! Bailing...")
                // A null sLocoService marks the session as abandoned; a later
                // onCharacteristicWrite sees it and rediscovers services.
                activity.sLocoService = null
            }
        } else {
            Log.e(DirectorPairingActivity.TAG, "Unable to find the Loco service! Bailing...")
            activity.sLocoService = null
            activity.showErrorDialog(R.string.switch_error_communication_title, R.string.switch_error_communication_msg, R.drawable.add_device_error_connect)
            activity.mSucceededOrErrorAlreadyMessaged = true
        }
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        Log.i(DirectorPairingActivity.TAG, "onMtuChanged - STATUS: $status  MTU: $mtu")
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Usable payload is the MTU minus the 3-byte ATT header, e.g. 517 gives 514 bytes per
            // chunk.
            activity.sChunkSize = mtu
            activity.sUsableChunkSize = activity.sChunkSize - 3
            gatt.discoverServices()
        } else {
            // Each failed request retries 12 bytes smaller, e.g. 185, 173, 161 and so on, until
            // the size would drop to 20 or below, and then setup stops with an error.
            activity.sChunkSize = activity.sChunkSize - 12
            if (activity.sChunkSize > 20) {
                gatt.requestMtu(activity.sChunkSize)
            } else {
                Log.e(DirectorPairingActivity.TAG, "Unable to negotiate MTU! Bailing!")
                activity.showErrorDialog(R.string.switch_error_communication_title, R.string.phone_error_ble_support_unavailable, R.drawable.add_device_error_connect)
                activity.mSucceededOrErrorAlreadyMessaged = true
            }
        }
    }

    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        Log.i(DirectorPairingActivity.TAG, "onCharacteristicRead: " + characteristic.uuid.toString() + "  CurrentVal: " + characteristic.getStringValue(0))
        if (activity.btPairingCancelled) {
            Log.i(DirectorPairingActivity.TAG, "btPairingCancelled == true  Returning!")
            activity.writeBleCharacteristic(gatt, DirectorPairingActivity.LOCO_WRITE_SETUP_DONE_UUID, "cancel")
            return
        }
        // UUIDs are compared ignoring case because UUID.toString yields lowercase hex, whatever
        // case the constants use.
        if (characteristic.uuid.toString().compareTo(DirectorPairingActivity.LOCO_READ_DEVICE_UUID_UUID, ignoreCase = true) == 0) {
            val deviceUuidBytes = characteristic.value
            // A missing or short value ends handling here without starting another GATT operation,
            // so the chain stops at this step.
            if (deviceUuidBytes == null || deviceUuidBytes.size < 16) {
                Log.e(DirectorPairingActivity.TAG, "Unexpected Device UUID length returned by firmware: " + if (deviceUuidBytes == null) "null" else deviceUuidBytes.size)
                return
            }
            // The first 8 bytes form the high half of the UUID and the next 8 the low half; bytes
            // past 16 are ignored.
            activity.sDeviceUuid = UUID(activity.bytesToLong(Arrays.copyOfRange(deviceUuidBytes, 0, 8)), activity.bytesToLong(Arrays.copyOfRange(deviceUuidBytes, 8, 16))).toString()

            // FAIL if the found device is not in our structures
            if (ModelUtils.findDeviceInCurrentStructure(activity.sDeviceUuid) == null) {
                // GATT callbacks run on a Binder thread, so the not-found handling is posted to
                // the UI thread.
                activity.runOnUiThread(OnCharacteristicReadRunnable(this))
            } else {
                // If no space matches, the room is built with null guid and name but still carries
                // the device UUID.
                var space = if (activity.sDeviceUuid != null) ModelUtils.findSpaceFromDeviceGuid(activity.sDeviceUuid!!) else null
                activity.mCurrentRoomUuid = space?.guid
                val room = Room(space?.guid)
                room.name = space?.name
                room.uuid = activity.sDeviceUuid
                SetupModel.getInstance().setCurrentRoomById(space?.guid)
                SetupModel.getInstance().currentRoom = room

                Log.i(DirectorPairingActivity.TAG, "onCharacteristicRead - Device UUID: " + activity.sDeviceUuid)
                activity.sendSuccessPairingSetupEventTelemetryData("sativa", activity.sDeviceUuid, SetupEvent.Operation.ConnectToSativa())

                // A successful write continues in onCharacteristicWrite with the Vader step; a
                // write that cannot start abandons the session.
                if (!activity.writeBleCharacteristic(gatt, DirectorPairingActivity.LOCO_WRITE_VADER_CHARACTERISTIC_UUID, KushHelper.getInstance().vaderUrl)) {
                    Log.e(DirectorPairingActivity.TAG, "Unable to write Vader characteristic! Bailing...")
                    activity.sLocoService = null
                }
            }
            return
        }
        // Status is read here when notifications could not be enabled (see onDescriptorWrite) and
        // follows the same status handling as a notification.
        if (characteristic.uuid.toString().compareTo(DirectorPairingActivity.LOCO_READ_NOTIFY_STATUS_CHARACTERISTIC_UUID, ignoreCase = true) == 0) {
            val newDeviceStatus = characteristic.getStringValue(0)
            activity.handleUpdatedDeviceStatus(newDeviceStatus, activity.sDeviceUuid)
        }
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        Log.i(DirectorPairingActivity.TAG, "onCharacteristicChanged: " + characteristic.uuid + "  NewValue: " + characteristic.getStringValue(0))
        val newDeviceStatus = characteristic.getStringValue(0)
        // Notifications on the status characteristic arrive here after the encrypted password step
        // and go to the same handler as a direct read.
        activity.handleUpdatedDeviceStatus(newDeviceStatus, activity.sDeviceUuid)
    }

    /**
     * Acts only on failure; on success status updates come through onCharacteristicChanged.
     */
    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        Log.i(DirectorPairingActivity.TAG, "onDescriptorWrite: " + descriptor.uuid + "  STATUS: " + status)
        // If enabling notifications failed, read the status characteristic directly.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            gatt.readCharacteristic(activity.sLocoService?.getCharacteristic(UUID.fromString(DirectorPairingActivity.LOCO_READ_NOTIFY_STATUS_CHARACTERISTIC_UUID)))
        }
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        Log.i(DirectorPairingActivity.TAG, "onCharacteristicWrite - " + characteristic.uuid + "  STATUS: " + status)
        // A write completing after the session was abandoned clears chunk tracking and rediscovers
        // services, which restarts the chain from the device UUID read.
        if (activity.sLocoService == null) {
            Log.e(DirectorPairingActivity.TAG, "Yowz3r! onCharacteristicWrite called with null sLocoService!  Retrying...")
            activity.resetStaticChunkTrackingMembers()
            gatt.discoverServices()
            return
        }
        if (activity.sCurrentWriteCharacteristic != null) {
            // The value reported back must equal the chunk just sent; any mismatch abandons the
            // session and clears chunk tracking.
            if (!characteristic.value.contentEquals(activity.getBytesToSend())) {
                Log.e(DirectorPairingActivity.TAG, "Incorrect Vader characteristic write! Bailing...")
                activity.sLocoService = null
                activity.resetStaticChunkTrackingMembers()
                return
            }
            // Example with sChunkCount 3: completions of chunks 0 and 1 send the next chunk and
            // return; chunk 2 clears tracking and falls through to the per-characteristic step
            // below.
            if (activity.sCurrentChunkIndex < activity.sChunkCount - 1) {
                Log.i(DirectorPairingActivity.TAG, "Chunk successfully written, sending next chunk.")
                activity.sCurrentChunkIndex++
                activity.writeBleChunk(gatt)
                return
            } else {
                activity.resetStaticChunkTrackingMembers()
            }
        }

        // A failed write stops setup here; the setup-done or cancel write still ends the link below.
        if (status != BluetoothGatt.GATT_SUCCESS && characteristic.uuid.toString().compareTo(DirectorPairingActivity.LOCO_WRITE_SETUP_DONE_UUID, ignoreCase = true) != 0) {
            Log.e(DirectorPairingActivity.TAG, "Characteristic write failed with status $status! Bailing...")
            activity.sLocoService = null
            return
        }

        if (characteristic.uuid.toString().compareTo(DirectorPairingActivity.LOCO_WRITE_VADER_CHARACTERISTIC_UUID, ignoreCase = true) == 0) {
            //vaderData was successfully written, make the next call
            Log.i(DirectorPairingActivity.TAG, "onCharacteristicWrite - Vader callback")
            // Vader value done; the SSID is the next write in the chain.
            val succeeded = activity.writeBleCharacteristic(gatt, DirectorPairingActivity.LOCO_WRITE_SSID_CHARACTERISTIC_UUID, SetupModel.getInstance().wiFiSsid)
            if (!succeeded) {
                Log.e(DirectorPairingActivity.TAG, "Unable to write SSID characteristic! Bailing...")
            }
        }
        else if (characteristic.uuid.toString().compareTo(DirectorPairingActivity.LOCO_WRITE_SSID_CHARACTERISTIC_UUID, ignoreCase = true) == 0) {
            //ssid was successfully written to firmware, make the next call
            Log.i(DirectorPairingActivity.TAG, "onCharacteristicWrite - SSID callback")
            Log.i(DirectorPairingActivity.TAG, "sDeviceUuid: " + activity.sDeviceUuid)
            // After the SSID the device key is fetched asynchronously; the callback receives this
            // object and gatt so the chain can resume once the key arrives.
            KushHelper.getInstance().fetchKey(activity.sDeviceUuid, OnCharacteristicWriteCallback(this, gatt, "fetchKey"))
        }
        else if (characteristic.uuid.toString().compareTo(DirectorPairingActivity.LOCO_WRITE_PUBLIC_KEY_X_CHARACTERISTIC_UUID, ignoreCase = true) == 0) {
            Log.i(DirectorPairingActivity.TAG, "onCharacteristicWrite -  Public Key X callback")
            // X coordinate done; Y follows, using the 32-byte value from
            // computeKeysAndEncryptPassword.
            val succeeded = activity.writeBleCharacteristic(gatt, DirectorPairingActivity.LOCO_WRITE_PUBLIC_KEY_Y_CHARACTERISTIC_UUID, yPoint!!)
            if (!succeeded) {
                Log.e(DirectorPairingActivity.TAG, "Unable to write public key Y! Bailing...")
            }
        }
        else if (characteristic.uuid.toString().compareTo(DirectorPairingActivity.LOCO_WRITE_PUBLIC_KEY_Y_CHARACTERISTIC_UUID, ignoreCase = true) == 0) {
            Log.i(DirectorPairingActivity.TAG, "onCharacteristicWrite - Public Key Y callback")

            //Fire off the encrypted password.
            try {
                // The password is sent only after both coordinates, so the device has this side's
                // public key before the ciphertext.
                val succeeded = activity.writeBleCharacteristic(gatt, DirectorPairingActivity.LOCO_WRITE_PWD_ENCRYPTED_CHARACTERISTIC_UUID, encryptedPassword!!)
                if (!succeeded) {
                    Log.e(DirectorPairingActivity.TAG, "Unable to write encrypted WiFi password characteristic! Bailing...")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        else if (characteristic.uuid.toString().compareTo(DirectorPairingActivity.LOCO_WRITE_PWD_ENCRYPTED_CHARACTERISTIC_UUID, ignoreCase = true) == 0) {
            Log.i(DirectorPairingActivity.TAG, "onCharacteristicWrite - encrypted WiFi password callback")
            // Password written; enabling notifications is the final step, and its outcome is
            // handled in onDescriptorWrite.
            activity.enableStatusCharacteristicNotifications(true)
        } else if (characteristic.uuid.toString().compareTo(DirectorPairingActivity.LOCO_WRITE_SETUP_DONE_UUID, ignoreCase = true) == 0) {
            Log.i(DirectorPairingActivity.TAG, "Loco write complete - BLE advertisement on Sativa should be disabled...")
            // Disconnecting leads to onConnectionStateChange, which closes the GATT client and
            // clears pairing state.
            if (activity.mGatt != null) {
                activity.mGatt?.disconnect()
            }
        } else {
            // A write completion for any characteristic outside the chain abandons the session.
            Log.e(DirectorPairingActivity.TAG, "Unable to find status Characteristic! Bailing...")
            activity.sLocoService = null
        }
    }
}
