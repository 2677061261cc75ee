/*
 * Runs a Bluetooth LE setup handshake with a device, where each Android GATT callback issues the
 * next read or write. After connecting it negotiates the MTU and discovers services. It then picks
 * one of two accepted service UUIDs and reads a 16-byte device UUID. Next it writes a URL and the
 * Wi-Fi SSID, hands off to a key fetch, and then writes public key Y and the encrypted password,
 * each started from the completion of the write before it. Progress state lives on the shared
 * DirectorBLEHelper (service, device UUID, chunk counters, gatt), and setting
 * director.sLocoService to null is how a step stops the flow.
 */
package co.evbedex.alaska.kush

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile

import co.evbedex.alaska.kush.DirectorBLEHelper.Companion.TAG
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.utils.CryptoUtils
import co.evbedex.alaska.utils.LRCrypto
import co.evbedex.alaska.utils.Logger

import java.security.SecureRandom
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.util.UUID

/**
 * Holds this session's key material between computeKeysAndEncryptPassword and the write callbacks
 * that send it; every other piece of state is read from or written to director, which all
 * callbacks share.
 */
internal class GattCallback(internal val director: DirectorBLEHelper) : BluetoothGattCallback() {
    /**
     * Ciphertext from LRCrypto.encryptSecret, sent once the Y coordinate write completes; it stays
     * null if key computation failed before reaching that step.
     */
    private var encryptedPassword: ByteArray? = null
    /**
     * Local public key X coordinate, exactly 32 bytes after computeKeysAndEncryptPassword; it is
     * the only key field visible outside this class, and nothing in this class writes it to the
     * device.
     */
    var xPoint: ByteArray? = null
    /**
     * Local public key Y coordinate, exactly 32 bytes, written to the device when the X coordinate
     * write completes.
     */
    private var yPoint: ByteArray? = null
    /**
     * Derived from the local private key and the remote public point; used here only as the key
     * for encrypting the Wi-Fi password.
     */
    private var sharedKey: ByteArray? = null

    /**
     * Searches the discovered services for an accepted UUID and stores the first match on
     * director. Unless pairing was cancelled, it then reads the device UUID characteristic, whose
     * result drives the next step in onCharacteristicRead.
     */
    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        Logger.i(TAG, "onServicesDiscovered DeviceName: ${gatt?.device?.name}  STATUS: $status")
        // Give a reference to our Loco service.
        var service: BluetoothGattService? = null

        val services = gatt?.services
        Logger.i(TAG, "onServicesDiscovered -- $services")
        if (services != null) for (s in services) {
            Logger.i(TAG, "Service Discovered: " + s.uuid.toString())
            // UUID.toString() yields lowercase, so upper-casing is needed to compare against the
            // upper-case literals; the break keeps the first match in list order.
            val serviceUUID = s.uuid.toString().toUpperCase()
            if (serviceUUID == "B11A36BC-D151-4719-9C85-2F4BA5B286B6" ||
                    serviceUUID == "0A041F1D-8B6B-5FA0-FA4F-2C3BD6C02C88") {
                service = s
                break
            }
        }

        // If we found the service, create a reference to our characteristic and request a read.
        if (service != null) {
            Logger.i(TAG, "onServicesDiscovered: $service")
            // Stored before the cancel check so later lookups, including the one just below, find
            // characteristics through director.sLocoService.
            director.sLocoService = service

            if (director.btPairingCancelled) {
                Logger.i(TAG, "btPairingCancelled == true  Returning!")
                director.writeBleCharacteristic(gatt, "73464455-91F1-72BA-6644-54B9754EF46A", "cancel")
                return
            }

            // This loop only logs the service's characteristics.
            val chars = service.characteristics
            for (c in chars) {
                Logger.d(TAG, "available characteristics uuid: ${c.uuid}")
            }

            val character = director.sLocoService?.getCharacteristic(UUID.fromString("73464455-91F1-72BA-6644-54B9754EF469"))
            // The comparison uses == false because a null gatt makes the call null, which skips
            // the bail-out branch.
            if (gatt?.readCharacteristic(character) == false) {
                Logger.e(TAG, "Unable to read device UUID characteristic! Bailing...")
                director.sLocoService = null
            }
        } else {
            Logger.e(TAG, "Unable to find the Loco service! Bailing...")
            director.sLocoService = null
        }
    }

    /**
     * Dispatches on the UUID of the characteristic just read. The device UUID read starts the
     * write sequence, the status read feeds the director, and the other four reads only log. The
     * cancel check runs first, so a cancelled pairing writes "cancel" instead of acting on any
     * read.
     */
    override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
        Logger.i(TAG, "onCharacteristicRead: ${characteristic?.uuid}  CurrentVal: " + characteristic?.getStringValue(0))

        if (director.btPairingCancelled) {
            Logger.i(TAG, "btPairingCancelled == true  Returning!")
            director.writeBleCharacteristic(gatt, "73464455-91F1-72BA-6644-54B9754EF46A", "cancel")
            return
        }

        // A null characteristic gives the string "null", which matches no branch.
        val characteristicUuid = characteristic?.uuid.toString()
        when {
            characteristicUuid.equals("73464455-91F1-72BA-6644-54B9754EF469", ignoreCase = true) -> {
                val value = characteristic?.value
                // The expectation is that we get 16 bytes back from the characteristic read.
                if (value == null || value.size < 16) {
                    Logger.e(TAG, "Unexpected Device UUID length returned by firmware: " + if (value != null) value.size else "null")
                    return
                }
                // Marshal the 16 bytes into 2 longs to become our UUID.
                val high = director.bytesToLong(value.copyOfRange(0, 8))
                val low = director.bytesToLong(value.copyOfRange(8, 16))
                director.sDeviceUuid = UUID(high, low).toString()

                Logger.i(TAG, "onCharacteristicRead - Device UUID: " + director.sDeviceUuid)

                director.callback?.onDeviceGuidRead(director.sDeviceUuid)

                // Step 1:  Write the Vader URL
                val vaderURL = KushHelper.getInstance().vaderUrl
                // The completion of this write lands in the matching branch of
                // onCharacteristicWrite, which then writes the SSID.
                if (!director.writeBleCharacteristic(gatt, "73464455-91F1-72BA-6644-54B9754EF46B", vaderURL)) {
                    Logger.e(TAG, "Unable to write Vader characteristic! Bailing...")
                    director.sLocoService = null
                }

            }
            characteristicUuid.equals("139D07B5-83EE-4EB7-4E4B-1B453CCDE308", ignoreCase = true) -> {
                // This read comes either from normal dispatch or from the fallback in
                // onDescriptorWrite when enabling notifications fails.
                val status = characteristic?.getStringValue(0)
                director.handleUpdatedDeviceStatus(status, director.sDeviceUuid)
            }
            characteristicUuid.equals("3571B81F-41D6-4EE5-915D-F5A994C05574", ignoreCase = true) -> {
                // This branch and the three below handle the reads issued by onDescriptorWrite
                // after notifications are enabled.
                val serial = characteristic?.getStringValue(0)
                Logger.d(TAG, "Device serial number: " + serial)
            }
            characteristicUuid.equals("1A01234B-F84D-4E46-A8A0-8147931AFCB2", ignoreCase = true) -> {
                val version = characteristic?.getStringValue(0)
                Logger.d(TAG, "Device current version: " + version)
            }
            characteristicUuid.equals("650D287F-A001-46E2-BA5E-6D00241C070D", ignoreCase = true) -> {
                val baseSerial = characteristic?.getStringValue(0)
                Logger.d(TAG, "Device base serial number: " + baseSerial)
            }
            characteristicUuid.equals("CE5A0722-1A12-4C1A-935C-D9C3F0F7C102", ignoreCase = true) -> {
                val baseVersion = characteristic?.getStringValue(0)
                Logger.d(TAG, "Device base firmware version: " + baseVersion)
            }
        }
    }

    /**
     * Acts as the main state machine. It first finishes any chunked write, then branches on the
     * UUID of the write that completed to start the next step. The order is URL, SSID, key fetch,
     * Y coordinate, encrypted password, and then enabling notifications.
     */
    override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
        // A null characteristic becomes the empty string, which reaches the final else and clears
        // the service.
        val currentCharacteristic = characteristic?.uuid?.toString() ?: ""
        Logger.i(TAG, "onCharacteristicWrite - ${characteristic?.uuid}  STATUS: $status")
        // We require our Loco service to maintain a reference to our characteristic throughout onCharacteristicWrite.
        if (director.sLocoService == null) {
            Logger.e(TAG, "Yowz3r! onCharacteristicWrite called with null sLocoService!  Retrying...")
            // Chunk counters are cleared before rediscovery, so the flow restarts from
            // onServicesDiscovered with fresh tracking.
            director.resetStaticChunkTrackingMembers()
            gatt?.discoverServices()
            return
        }
        // If we're writing a chunk instead of a full payload from one of the callbacks below...
        if (director.sCurrentWriteCharacteristic != null) {
            // Verify the written value matches the chunk we sent.
            if (characteristic?.value.contentEquals(director.bytesToSend)) {
                // If we still have more chunks to write, write the next chunk and early return.
                if (director.sCurrentChunkIndex < director.sChunkCount - 1) {
                    Logger.i(TAG, "Chunk successfully written, sending next chunk.")
                    director.sCurrentChunkIndex++
                    director.writeBleChunk(gatt)
                    return
                }
            } else {
                Logger.e(TAG, "Incorrect Vader characteristic write! Bailing...")
                director.sLocoService = null
                director.resetStaticChunkTrackingMembers()
                return
            }
            // Tracking is reset before dispatch so the next write, chunked or not, starts clean.
            director.resetStaticChunkTrackingMembers()
        }
        // A failed write stops setup here; the setup-done or cancel write still ends the link below.
        if (status != BluetoothGatt.GATT_SUCCESS && !currentCharacteristic.equals("73464455-91F1-72BA-6644-54B9754EF46A", ignoreCase = true)) {
            Logger.e(TAG, "Characteristic write failed with status $status! Bailing...")
            director.sLocoService = null
            return
        }
        // BLE fun starts here.
        // Our first match is the Vader write callback, so now we will write our WiFi SSID.
        if (currentCharacteristic.equals("73464455-91F1-72BA-6644-54B9754EF46B", ignoreCase = true)) {
            Logger.i(TAG, "onCharacteristicWrite - Vader callback")
            if (!director.writeBleCharacteristic(gatt, "3678D2EE-E679-8182-7240-AD24A39DA1F7", SetupModel.getInstance().wiFiSsid)) {
                Logger.e(TAG, "Unable to write SSID characteristic! Bailing...")
            }
        } else if (currentCharacteristic.equals("3678D2EE-E679-8182-7240-AD24A39DA1F7", ignoreCase = true)) {
            // Our second hit is the SSID write callback; so, we will
            // fetch the device's public key.
            Logger.i(TAG, "onCharacteristicWrite - SSID callback")
            Logger.i(TAG, "sDeviceUuid: " + director.sDeviceUuid)

            // Throws if gatt is null. The next step continues asynchronously in KeyFetchCallback,
            // which receives this instance and the gatt.
            KushHelper.getInstance().fetchKey(director.sDeviceUuid, KeyFetchCallback(this, gatt!!, "fetchKey"))

        } else if (currentCharacteristic.equals("3678D2EE-E679-8182-7240-AD24A39DC101", ignoreCase = true)) {
            Logger.i(TAG, "onCharacteristicWrite -  Public Key X callback")
            if (!director.writeBleCharacteristic(gatt, "3678D2EE-E679-8182-7240-AD24A39DC102", yPoint!!)) {
                Logger.e(TAG, "Unable to write public key Y! Bailing...")
            }
        } else if (currentCharacteristic.equals("3678D2EE-E679-8182-7240-AD24A39DC102", ignoreCase = true)) {
            Logger.i(TAG, "onCharacteristicWrite - Public Key Y callback")
            // The try catches the NullPointerException from encryptedPassword!! when
            // computeKeysAndEncryptPassword did not finish.
            try {
                if (!director.writeBleCharacteristic(gatt, "3678D2EE-E679-8182-7240-AD24A39DB1A8", encryptedPassword!!)) {
                    Logger.e(TAG, "Unable to write encrypted WiFi password characteristic! Bailing...")
                }
            } catch (e: Exception) {
                Logger.e(TAG, "onCharacteristicWrite: Unable to write encrypted WiFi password.")
                e.printStackTrace()
            }

        } else if (currentCharacteristic.equals("3678D2EE-E679-8182-7240-AD24A39DB1A8", ignoreCase = true)) {
            Logger.i(TAG, "onCharacteristicWrite - encrypted WiFi password callback")
            // This is the last write-driven step. The descriptor write completes in
            // onDescriptorWrite, and later status values arrive through onCharacteristicChanged.
            director.enableStatusCharacteristicNotifications(true)
        } else if (currentCharacteristic.equals("73464455-91F1-72BA-6644-54B9754EF46A", ignoreCase = true)) {
            // This branch runs for the cancel or setup-done write even when its status reported
            // failure. It requires sDeviceUuid to have been read, otherwise the !! below throws.
            Logger.i(TAG, "Loco write complete - BLE advertisement on Sativa should be disabled...")
            if (director.mGatt != null) {
                director.mGatt?.disconnect()
                director.mGatt = null
            }
            director.createDevice("sativa", director.sDeviceUuid!!, false)

        } else if (currentCharacteristic.equals("02A5AF41-3095-4D06-9A90-1C82A6860B18", ignoreCase = true)) {
            Logger.d(TAG, "going to write setup mode to `Noon` ")
            val alpha = "Noon"
            if (!director.writeBleCharacteristic(gatt, "02A5AF41-3095-4D06-9A90-1C82A6860B18", alpha)) {
                Logger.e(TAG, "Error: Unable to write mode to switch v2")
            }
        } else if (currentCharacteristic.equals("540A9194-CE6C-436E-A22D-C7FFAE420956", ignoreCase = true)) {
            Logger.d(TAG, "going to write setup mode to `Noon` ")
            val firmware = "2.2.964"
            if (!director.writeBleCharacteristic(gatt, "02A5AF41-3095-4D06-9A90-1C82A6860B18", firmware)) {
                Logger.e(TAG, "Error: Unable to write mode to switch v2")
            }
        } else {
            // Any unrecognised UUID, including the empty string, stops the flow by clearing the
            // service.
            Logger.e(TAG, "Unable to find status Characteristic! Bailing...")
            director.sLocoService = null
        }
    }

    /**
     * The characteristic UUID is not checked here; every notified value is passed to the director
     * as a device status string.
     */
    override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
        Logger.i(TAG, "onCharacteristicChanged: " + characteristic?.uuid.toString() + "  NewValue: " + characteristic?.getStringValue(0))

        director.handleUpdatedDeviceStatus(characteristic?.getStringValue(0), director.sDeviceUuid)
    }

    /**
     * MTU negotiation is the first step after connecting, and service discovery is only started
     * from its success path.
     */
    override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
        Logger.i(TAG, "onMtuChanged - STATUS: $status  MTU: $mtu")
        // Status 0 (GATT_SUCCESS) is our happy path.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // For example, an MTU of 185 gives a chunk size of 185 and a usable size of 182.
            director.sChunkSize = mtu
            // Packets carry up to 3 bytes of control, so the usable buffer is 3 bytes smaller than the MTU.
            director.sUsableChunkSize = director.sChunkSize - 3
            gatt?.discoverServices()
        } else {
            // If we fail to negotiate MTU, retry with a smaller size until we reach the 20-byte floor.
            director.sChunkSize -= 12
            if (director.sChunkSize > 20) {
                gatt?.requestMtu(director.sChunkSize)
            } else {
                Logger.e(TAG, "Unable to negotiate MTU! Bailing!")
                director.callback?.onBLENotSupportedError()
            }
        }
    }

    /**
     * The status argument is only logged; newState alone decides the action. The connected path
     * begins the MTU, discovery and service chain, and the disconnected path releases and clears
     * director.mGatt.
     */
    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        Logger.i(TAG, "onConnectionStateChange - Status: $status")
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                Logger.i(TAG, "gattCallback - STATE_CONNECTED")
                // Our first callback after connecting is an attempt to negotiate a larger MTU.
                gatt?.requestMtu(director.sChunkSize)

                // This fires right after the MTU request is sent, before negotiation completes.
                director.callback?.onDeviceConnected()
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                if (director.mGatt != null) {
                    director.mGatt?.close()
                    director.mGatt = null
                }
                director.callback?.onDeviceDisconnected()
            }
            else -> Logger.e(TAG, "gattCallback - STATE_OTHER")
        }
    }

    /**
     * Reacts to the descriptor write from enabling status notifications. On failure it reads the
     * status characteristic once, so the status still reaches the director through
     * onCharacteristicRead. On success it issues four info reads and two writes, unless the
     * selected service is the second accepted UUID.
     */
    override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
        Logger.i(TAG, "onDescriptorWrite: ${descriptor?.uuid}  STATUS: $status")
        if (status != BluetoothGatt.GATT_SUCCESS) {
            val charac = director.sLocoService?.getCharacteristic(UUID.fromString("139D07B5-83EE-4EB7-4E4B-1B453CCDE308"))
            if (charac != null && gatt != null) {
                gatt.readCharacteristic(charac)
            }
        } else {
            // The UUID string is lowercase, so ignoreCase is needed. If sLocoService is null, the
            // comparison is false, every lookup below is null, and nothing is issued.
            val service = director.sLocoService?.uuid?.toString()
            if (service.equals("0A041F1D-8B6B-5FA0-FA4F-2C3BD6C02C88", ignoreCase = true)) {
                return
            }
            val serialNumberCharacteristic = director.sLocoService?.getCharacteristic(UUID.fromString("3571B81F-41D6-4EE5-915D-F5A994C05574"))
            val currentVersionCharacteristic = director.sLocoService?.getCharacteristic(UUID.fromString("1A01234B-F84D-4E46-A8A0-8147931AFCB2"))
            val baseSerialNumberCharacteristic = director.sLocoService?.getCharacteristic(UUID.fromString("650D287F-A001-46E2-BA5E-6D00241C070D"))
            val baseFirmwareVersionCharacteristic = director.sLocoService?.getCharacteristic(UUID.fromString("CE5A0722-1A12-4C1A-935C-D9C3F0F7C102"))

            // These two writes send whatever value the characteristic objects already hold; their
            // completions land in the last two matching branches of onCharacteristicWrite.
            val setModeCharacteristic = director.sLocoService?.getCharacteristic(UUID.fromString("02A5AF41-3095-4D06-9A90-1C82A6860B18"))
            val expectedVersionCharacteristic = director.sLocoService?.getCharacteristic(UUID.fromString("540A9194-CE6C-436E-A22D-C7FFAE420956"))

            if (serialNumberCharacteristic != null && gatt != null) {
                gatt.readCharacteristic(serialNumberCharacteristic)
            }
            if (currentVersionCharacteristic != null && gatt != null) {
                gatt.readCharacteristic(currentVersionCharacteristic)
            }
            if (baseSerialNumberCharacteristic != null && gatt != null) {
                gatt.readCharacteristic(baseSerialNumberCharacteristic)
            }
            if (baseFirmwareVersionCharacteristic != null && gatt != null) {
                gatt.readCharacteristic(baseFirmwareVersionCharacteristic)
            }
            if (setModeCharacteristic != null && gatt != null) {
                gatt.writeCharacteristic(setModeCharacteristic)
            }
            if (expectedVersionCharacteristic != null && gatt != null) {
                gatt.writeCharacteristic(expectedVersionCharacteristic)
            }

        }
    }

    /**
     * Generates a fresh key pair on every call and derives the shared key from the local private
     * key and the remote affine X and Y. It exports the local public point as two 32-byte
     * big-endian arrays, then encrypts the UTF-8 Wi-Fi password with the SSID bytes also passed
     * in. Any exception is only logged, and fields assigned before the failure keep their new
     * values. It must complete before the Y coordinate and password writes.
     */
    fun computeKeysAndEncryptPassword(yodaPublicKey: ECPublicKey) {
        try {
            // Extract the X and Y values from the Yoda public key.
            val yodaPublicKeyW = yodaPublicKey.w

            // Generate an ECDSA key pair for this BLE session.
            val keyPair = CryptoUtils.generateECDSAKeyPair()

            // These are nullable casts; a null element makes the !! below throw, and the catch
            // block handles it.
            val locoPublicKey = keyPair.first as ECPublicKey?
            val locoPrivateKey = keyPair.second as ECPrivateKey?

            // Compute the shared key, encrypt the WiFi password, and store.
            sharedKey = LRCrypto.computeSharedKey(
                    locoPrivateKey!!, yodaPublicKeyW.affineX, yodaPublicKeyW.affineY)

            // BigInteger.toByteArray gives a minimal big-endian two's-complement form. That is 33
            // bytes when the top bit of a 32-byte value is set, and fewer than 32 when the value
            // is small.
            xPoint = locoPublicKey!!.w.affineX.toByteArray()
            yPoint = locoPublicKey.w.affineY.toByteArray()

            // Drop the leading sign byte that BigInteger adds to 33-byte coordinates.
            if (xPoint != null && xPoint!!.size == 33) {
                xPoint = xPoint!!.copyOfRange(1, xPoint!!.size)
            }

            if (yPoint != null && yPoint!!.size == 33) {
                yPoint = yPoint!!.copyOfRange(1, yPoint!!.size)
            }

            // A coordinate below 2^248 comes out shorter; the switch takes 32 bytes, zero-padded.
            xPoint = ByteArray(32 - xPoint!!.size) + xPoint!!
            yPoint = ByteArray(32 - yPoint!!.size) + yPoint!!

            // The password and SSID are read at encryption time, so later changes to SetupModel do
            // not affect the ciphertext already stored.
            val password = SetupModel.getInstance().wiFiPassword.toByteArray(Charsets.UTF_8)
            val ssid = SetupModel.getInstance().wiFiSsid.toByteArray(Charsets.UTF_8)

            encryptedPassword = LRCrypto.encryptSecret(sharedKey, password, ssid, SecureRandom())
        } catch (e: Exception) {
            Logger.e(TAG, "unable to computeKeysAndEncryptPassword. " + e.message)
        }
    }

}
