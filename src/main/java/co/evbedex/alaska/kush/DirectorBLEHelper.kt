/*
 * Finds a switch over Bluetooth LE, connects to it and provisions it, or asks an already paired
 * master device to look for extensions, and then registers the new device, its line and its
 * subspace with the backend and the local model. For a director, scanForSativa starts an
 * unfiltered scan. mScanCallback picks a device from its manufacturer data or service UUIDs, and
 * connectToDevice opens a GATT connection. The status JSON and the device uuid that arrive on that
 * connection lead to createDevice, querySpace and addLineToSubspaceIfSubspaceExists, which ends in
 * onPairingComplete. For extensions, requestElvisScan puts the master into "scanning" mode over
 * the network, and enableElvisListener subscribes to pairing events. Only one write can be in
 * flight at a time, tracked in the s-prefixed fields, and the handler runs the search timeouts.
 * init must run before getInstance, and cleanup empties the instance without removing it.
 */
package co.evbedex.alaska.kush

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.ParcelUuid

import co.evbedex.alaska.R
import co.evbedex.alaska.kush.filters.ElvisPairingFilter
import co.evbedex.alaska.model.NoonAlterLineRequest
import co.evbedex.alaska.model.NoonAlterSpaceRequest
import co.evbedex.alaska.model.NoonCreateDeviceResponse
import co.evbedex.alaska.model.NoonDevice
import co.evbedex.alaska.model.NoonDeviceAttribute
import co.evbedex.alaska.model.NoonDeviceRequest
import co.evbedex.alaska.model.NoonLine
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.telemetry.SetupEvent
import co.evbedex.alaska.telemetry.TelemetryUtils
import co.evbedex.alaska.utils.BuildUtils
import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.Tag
import co.evbedex.alaska.utils.loge

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.UUID

import kotlin.jvm.JvmStatic
import kotlin.jvm.Synchronized

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Response

/**
 * The constructor is private, so instances come only from init, which passes the application
 * context.
 */
class DirectorBLEHelper private constructor(context: Context) {

    /**
     * Holds the single instance and the protocol constants. The characteristic constants are
     * compared as strings against upper-cased UUIDs.
     */
    companion object {
        internal val TAG = Tag.make(DirectorBLEHelper::class.java)

        /**
         * init replaces this on every call. cleanup empties its fields but leaves it set, so
         * getInstance keeps returning the emptied object until init runs again.
         */
        private var instance: DirectorBLEHelper? = null

        /**
         * These are the two values setupType can hold. setSetupMode maps any value other than
         * BLE_SETUP to WIFI_SETUP.
         */
        private const val WIFI_SETUP = 1
        private const val BLE_SETUP = 2
        /**
         * 90000 ms is 90 s. The same delay is used for the director search timeout in
         * scanForSativa and for the extension search timeout in startBluetoothScan.
         */
        private const val SWITCH_SEARCH_TIMEOUT_DURATION = 90000L
        /**
         * 60000 ms is 60 s. After each descriptor write, status notifications are turned off
         * locally once this delay has passed.
         */
        private const val SWITCH_IS_ONLINE_TIMEOUT_DURATION = 60000L

        // Loco Service UUID value
        private const val LOCO_SERVICE_UUID = "0A041F1D-8B6B-5FA0-FA4F-2C3BD6C02C88"
        /**
         * onServicesDiscovered falls back to this service when the first-generation Loco service
         * is absent. The scan callback's service UUID branch checks only the first-generation
         * UUID.
         */
        private const val LOCO_SERVICE_VERSION_2_UUID = "B11A36BC-D151-4719-9C85-2F4BA5B286B6"

        // Loco Server GATT Characteristics
        private const val LOCO_WRITE_SETUP_DONE_UUID = "73464455-91F1-72BA-6644-54B9754EF46A"
        /**
         * onCharacteristicChanged and onCharacteristicRead upper-case
         * characteristic.uuid.toString() before matching. Keep these constants in upper case or no
         * branch will ever match.
         */
        private const val LOCO_WRITE_VADER_CHARACTERISTIC_UUID = "73464455-91F1-72BA-6644-54B9754EF46B"
        private const val LOCO_WRITE_SSID_CHARACTERISTIC_UUID = "3678D2EE-E679-8182-7240-AD24A39DA1F7"
        private const val LOCO_WRITE_PWD_ENCRYPTED_CHARACTERISTIC_UUID = "3678D2EE-E679-8182-7240-AD24A39DB1A8"
        /**
         * enableStatusCharacteristicNotifications subscribes to this characteristic. A raw payload
         * of "pk" reports a failed provision key, and any other payload is parsed as JSON by
         * handleUpdatedDeviceStatus.
         */
        private const val LOCO_READ_NOTIFY_STATUS_CHARACTERISTIC_UUID = "139D07B5-83EE-4EB7-4E4B-1B453CCDE308"
        private const val READ_BASE_SERIAL_NUMBER_UUID = "650D287F-A001-46E2-BA5E-6D00241C070D"
        private const val READ_SERIAL_NUMBER_UUID = "3571B81F-41D6-4EE5-915D-F5A994C05574"
        private const val READ_CURRENT_VERSION_UUID = "1A01234B-F84D-4E46-A8A0-8147931AFCB2"
        private const val READ_BASE_FIRMWARE_VERSION_UUID = "CE5A0722-1A12-4C1A-935C-D9C3F0F7C102"
        private const val WRITE_EXPECTED_VERSION_UUID = "540A9194-CE6C-436E-A22D-C7FFAE420956"
        private const val WRITE_SET_MODE_UUID = "02A5AF41-3095-4D06-9A90-1C82A6860B18"
        /**
         * onCharacteristicRead stores the value read from here in sDeviceUuid and immediately
         * calls createDevice for a "sativa" device.
         */
        private const val LOCO_READ_DEVICE_UUID_UUID = "73464455-91F1-72BA-6644-54B9754EF469"
        private const val LOCO_WRITE_PUBLIC_KEY_X_CHARACTERISTIC_UUID = "3678D2EE-E679-8182-7240-AD24A39DC101"
        private const val LOCO_WRITE_PUBLIC_KEY_Y_CHARACTERISTIC_UUID = "3678D2EE-E679-8182-7240-AD24A39DC102"

        /**
         * Used to extract manufacturer-specific data from scan records and to build one of the
         * scan filters.
         */
        private const val MANUFACTURER_ID = 0x0503

        //Connect and Receive Byte constants
        private const val PAIRING_STATE_BYTE = 2
        /**
         * These are byte offsets into the manufacturer data. parseAdvertisementData needs the
         * array to be larger than the biggest offset, 12, so at least 13 bytes are required.
         */
        private const val VERIFY_A_BYTE = 5
        private const val VERIFY_B_BYTE = 6
        private const val VERIFY_C_BYTE = 7
        private const val VERIFY_D_BYTE = 8
        private const val DEVICE_MODEL_A_BYTE = 11
        private const val DEVICE_MODEL_B_BYTE = 12

        //Connect and Receive Switch state constants
        private const val VERIFY_PART_ONE = 163
        /**
         * Bytes 5, 6, 7 and 8, masked to 0..255, must equal these four values in order. Only then
         * are the pairing-state bits in byte 2 inspected.
         */
        private const val VERIFY_PART_TWO = 180
        private const val VERIFY_PART_THREE = 197
        private const val VERIFY_PART_FOUR = 215


        //Connect and Receive Model Type constants
        private const val SATIVA_MODEL_NUMBER_PART_ONE = 77
        /**
         * Bytes 11 and 12 are compared against these pairs to pick the model.
         */
        private const val SATIVA_MODEL_NUMBER_PART_TWO = 65

        private const val ELVIS_MODEL_NUMBER_PART_ONE = 69
        /**
         * Elvis and Ernie share the same first value, so only byte 12 (88 or 51) tells them apart.
         */
        private const val ELVIS_MODEL_NUMBER_PART_TWO = 88

        private const val ERNIE_MODEL_NUMBER_PART_ONE = 69
        private const val ERNIE_MODEL_NUMBER_PART_TWO = 51

        /**
         * Drops the old reference before building a new instance, then sets the callback, sets
         * WIFI_SETUP mode, fetches the adapter and looks up the space by guid. mSpace is null when
         * no space matches, and then later getMaster finds nothing.
         */
        @JvmStatic
        fun init(context: Context, cb: Callback, spaceGuid: String) {
            instance = null
            val applicationContext = context.applicationContext
            instance = DirectorBLEHelper(applicationContext).also {
                it.setCallback(cb)
                it.setSetupMode(WIFI_SETUP)
                it.setupBluetoothAdapter()
                it.mSpace = ModelUtils.findSpace(spaceGuid)
            }
        }

        /**
         * Clears the state of the current instance. The context is kept.
         */
        @JvmStatic
        fun cleanup() {
            // Does nothing when init never ran. The scan is stopped only while the adapter reports
            // enabled, and the scanner, adapter and filters are dropped afterwards. Handler
            // timeouts that are still posted are not removed here.
            instance?.run {
                callback = null
                mGatt?.close()
                mGatt = null
                mSpace = null
                sLocoService = null
                sDeviceUuid = null
                sBytesToSend = null
                sCurrentWriteCharacteristic = null
                if (mBluetoothAdapter?.isEnabled == true) mLEScanner?.stopScan(mScanCallback)
                mLEScanner = null
                mBleScanSettings = null
                mBluetoothAdapter = null
                filters = null
                onLinesGuidsMatchSuccess = null

                mElvisListener?.dispose()
                mElvisListener = null
            }
        }

        /**
         * must first perform [DirectorBLEHelper.init]
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): DirectorBLEHelper {
            // Throws when init has never been called. It still returns the instance after cleanup,
            // because cleanup does not null it.
            return instance ?: throw RuntimeException("Error: DirectorBLEHelper instance is not started.")
        }
    }

    /**
     * Always the application context passed in by init.
     */
    internal var context: Context = context
    internal var mGatt: BluetoothGatt? = null
    internal var callback: Callback? = null
    internal var mSpace: NoonSpace? = null
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the instance, so init
     * must run on a thread with a Looper. Both search timeouts and the notification auto-disable
     * run on that thread.
     */
    internal var mHandler: Handler = Handler()

    /**
     * Stays at -1 only until init calls setSetupMode. connectToDevice uses it to choose between
     * GattCallback(this) and gattCallback.
     */
    private var setupType = -1 // Default

    /**
     * Set by onServicesDiscovered. While it is null, writeBleCharacteristic refuses to write and
     * enableStatusCharacteristicNotifications does nothing.
     */
    internal var sLocoService: BluetoothGattService? = null
    /**
     * The device uuid read over GATT. handleUpdatedDeviceStatus passes it into onWifiError.
     */
    internal var sDeviceUuid: String? = null
    internal var sChunkSize = 140
    /**
     * Non-null means a write is in flight. writeBleCharacteristic refuses new writes until
     * onCharacteristicWrite calls resetStaticChunkTrackingMembers.
     */
    private var sBytesToSend: ByteArray? = null
    internal var sCurrentWriteCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * -1 means no write is in progress. writeBleCharacteristic sets it to 0, and bytesToSend
     * multiplies it by sUsableChunkSize to find where the slice starts.
     */
    internal var sCurrentChunkIndex = -1
    internal var sChunkCount = 0
    /**
     * Chunk length used both to compute sChunkCount and to slice bytes in bytesToSend.
     */
    internal var sUsableChunkSize = 0
    internal var mElvisListener: Disposable? = null
    /**
     * The last mode asked of the master: true after a "scanning" request, false after a "ready"
     * request. It is set before the network reply arrives and restored if the request fails.
     */
    private var mElvisRequestedScanState: Boolean = false

    private var mLEScanner: BluetoothLeScanner? = null
    private var mBleScanSettings: ScanSettings? = null
    private var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * Built by scanForSativa and cleared by cleanup.
     */
    private var filters: ArrayList<ScanFilter>? = null

    /**
     * When set, removeCallbacksFromHandler also removes this from the handler.
     */
    private var onLinesGuidsMatchSuccess: Runnable? = null


    //booleans
    internal var btPairingCancelled = false


    /**
     * Implemented by the caller. Methods triggered from gattCallback run on the Bluetooth binder
     * thread, while those triggered from handler runnables and Retrofit callbacks run on their own
     * threads.
     */
    interface Callback {
        fun onWifiError(tError: String?, eError: String?, deviceGuid: String?)
        fun onBLERestartPhoneError()
        fun onBLENotSupportedError()
        fun onDeviceGuidRead(deviceGuid: String?)
        fun onConnectedToWifi()
        fun onConnectedToCloud()
        fun onFailedProvisionKey()
        fun onServiceUnavailable()
        fun onExtensionFound(extGuid: String?)
        fun onDeviceConnected()
        fun onDeviceDisconnected()
        fun noMasterFound()
        fun noExtensionFound()
        fun sendFailedElvisPairingSetupEventTelemetryData(reason: String?)
        fun onPairingComplete()
    }

    /**
     * Posted 90 s after scanForSativa starts, and posted at once when requestElvisScan(true) finds
     * no master. It stops the scan and reports that no master was found.
     */
    private var mNoMasterFoundRunnable: Runnable = object: Runnable {
        override fun run() {
            scanLeDevice(false)
            callback?.noMasterFound()
        }
    }

    /**
     * Posted by startBluetoothScan on the extension path. removeCallbacksFromHandler cancels it,
     * for example when the mode request fails.
     */
    internal var mNoExtensionFoundRunnable: Runnable = object: Runnable {
        override fun run() {
            scanLeDevice(false)
            callback?.noExtensionFound()
        }
    }

    /**
     * Used only when setupType is BLE_SETUP. Wi-Fi setup connects with GattCallback(this) instead.
     */
    private var gattCallback: BluetoothGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            Logger.i(TAG, "onConnectionStateChange status: $status  newState: $newState")
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Logger.i(TAG, "Connected to GATT server.")
                // Service discovery is asynchronous, and its result arrives in
                // onServicesDiscovered on this same callback.
                mGatt?.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.i(TAG, "Disconnected from GATT server.")
                // Clearing mGatt matters because both connect paths in the scan callback skip a
                // device while mGatt is non-null. A later scan can connect again only after this
                // runs.
                mGatt?.close()
                mGatt = null
                sLocoService = null
                callback?.onDeviceDisconnected()
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {

            // Prefers the first-generation service and falls back to version 2. If neither exists,
            // sLocoService stays null, so writes and notification changes are refused.
            var service: BluetoothGattService? =
                    gatt.getService(UUID.fromString(LOCO_SERVICE_UUID))
            if (service == null) {
                service = gatt.getService(UUID.fromString(LOCO_SERVICE_VERSION_2_UUID))
            }
            sLocoService = service

            if (sLocoService == null) {
                Logger.e(TAG, "Service not found!")
            } else {
                Logger.i(TAG, "Service found!")
                // Enabling notifications writes the status descriptors, and each completed
                // descriptor write schedules the 60 s auto-disable in onDescriptorWrite.
                enableStatusCharacteristicNotifications(true)
            }
        }

        override fun onCharacteristicWrite(
                gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // The bytes are decoded with the platform default charset for logging only.
            val what_we_sent = String(characteristic.value)
            // The status is only logged, so the slot is freed whether or not the write succeeded,
            // and nothing further is sent from here.
            Logger.i(TAG, "onCharacteristicWrite: $status ;; sent: $what_we_sent")
            // the write has completed, allow the next one
            resetStaticChunkTrackingMembers()
        }

        override fun onDescriptorWrite(
                gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            Logger.i(TAG, "Descriptor write status: $status")
            // Every descriptor write posts its own runnable. Nothing removes these runnables, so
            // notifications are turned off 60 s after the latest write and again after each
            // earlier one.
            val enableCharacteristicAutoDismissRunnable = Runnable {
                enableStatusCharacteristicNotifications(false)
            }
            mHandler.postDelayed(
                    enableCharacteristicAutoDismissRunnable, SWITCH_IS_ONLINE_TIMEOUT_DURATION)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            val characteristicData = String(characteristic.value)
            val uuid = characteristic.uuid.toString().toUpperCase()
            when (uuid) {
                LOCO_READ_NOTIFY_STATUS_CHARACTERISTIC_UUID -> {
                    // The literal "pk" is checked before any JSON parsing. Every other payload,
                    // including malformed JSON, goes to handleUpdatedDeviceStatus.
                    if (characteristicData == "pk") {
                        callback?.onFailedProvisionKey()
                    } else {
                        Logger.i(TAG, "onCharacteristicChanged - status")
                        handleUpdatedDeviceStatus(characteristicData, sDeviceUuid)
                    }
                }
                READ_CURRENT_VERSION_UUID -> {
                    Logger.d(TAG, "onCharacteristicChanged() : READ_CURRENT_VERSION_UUID --> current version : $characteristicData")
                    // Re-enabling rewrites the status descriptors, which in turn posts another 60
                    // s auto-disable through onDescriptorWrite.
                    enableStatusCharacteristicNotifications(true)
                }
                else -> Logger.e(TAG, "onCharacteristicChanged - Unexpected UUID received!")
            }

        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            Logger.i(TAG, "onCharacteristicRead: " + status)
            // The read status is ignored, so the value is used even when the read failed.
            val what_we_are_reading = String(characteristic.value)

            when (characteristic.uuid.toString().toUpperCase()) {
                LOCO_READ_DEVICE_UUID_UUID -> {
                    sDeviceUuid = what_we_are_reading
                    callback?.onDeviceGuidRead(sDeviceUuid)
                    // createDevice returns early when mSpace already contains this guid, so
                    // repeated reads do not create duplicates.
                    createDevice("sativa", what_we_are_reading)
                    Logger.i(TAG, "Read guid - $what_we_are_reading")
                }
                // These characteristics are only logged. No state changes when they are read.
                READ_BASE_SERIAL_NUMBER_UUID -> Logger.i(TAG, "Read base serial number - $what_we_are_reading")
                READ_SERIAL_NUMBER_UUID -> Logger.i(TAG, "Read serial number - $what_we_are_reading")
                READ_CURRENT_VERSION_UUID -> Logger.i(TAG, "Read current version - $what_we_are_reading")
                READ_BASE_FIRMWARE_VERSION_UUID -> Logger.i(TAG, "Read base firmware version - $what_we_are_reading")
            }
        }
    }

    /**
     * Runs on the Bluetooth scan thread for every advertisement, because scanLeDevice starts the
     * scan without filters.
     */
    private val mScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            Logger.i(TAG, "result: $result")

            // Ignore match-lost results
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && callbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
                return
            }

            // Null when the record is missing or holds no data for MANUFACTURER_ID, and then the
            // manufacturer path is skipped entirely.
            val recordData = result.scanRecord?.getManufacturerSpecificData(MANUFACTURER_ID)

            // WARNING: data shorter than the expected layout is ignored.
            // Be careful if you modify this
            recordData?.let {
                Logger.d(TAG, "record data length: ${recordData.size} data: $recordData")
                parseAdvertisementData(result, recordData)
            }

            // Runs after the manufacturer path. If parseAdvertisementData has already connected,
            // mGatt is set and the check below returns.
            result.scanRecord?.serviceUuids?.also { serviceUuids ->
                when {
                    // Only the first-generation service UUID is checked here. A device advertising
                    // only the version-2 service can connect only through the manufacturer data
                    // path.
                    serviceUuids.contains(ParcelUuid.fromString(LOCO_SERVICE_UUID)) -> {
                        if (mGatt != null) {
                            return
                        }
                        val device = result.device
                        // The scan stops before connecting. Because of the early return above,
                        // mGatt is null here, so the elvis branch that follows always calls
                        // connectToDevice.
                        scanLeDevice(false)
                        mGatt?.let {
                            // a connection already exists
                            Logger.d(TAG, "BLE scan callback fired but mGatt is already set!")
                        } ?: connectToDevice(device)
                    }
                }
            }
        }

        // Batch results arrive only when a report delay is set. The settings built in
        // scanForSativa set none, and these results are only logged anyway.
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            for (sr in results) {
                Logger.i(TAG, "ScanResult - Results: $sr")
            }
        }

        override fun onScanFailed(errorCode: Int) {
            Logger.e(TAG, "Scan Failed - Error Code: $errorCode")
            // Only these two codes reach the callback. Any other error code is only logged.
            when (errorCode) {
                ScanCallback.SCAN_FAILED_INTERNAL_ERROR -> callback?.onBLENotSupportedError()
                ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES -> callback?.onBLERestartPhoneError()
            }
        }
    }


    /**
     * Reads the manufacturer data and connects only to a director in pairing state. For example, a
     * 13-byte buffer whose bytes 5 to 8 match the four VERIFY values, whose byte 2 is 232 (bits 7,
     * 6, 5 and 3 set, bit 4 clear) and whose bytes 11 and 12 equal the Sativa pair leads to
     * connectToDevice. A buffer of 12 bytes or fewer returns at once.
     */
    private fun parseAdvertisementData(result: ScanResult, buf: ByteArray?) {
        buf?.run {
            if (size <= maxOf(DEVICE_MODEL_A_BYTE, DEVICE_MODEL_B_BYTE, VERIFY_D_BYTE, PAIRING_STATE_BYTE)) {
                return
            }

            val tmpByteValues = ArrayList<Int>(buf.size)

            // Copy out the unsigned values of the advertising data
            tmpByteValues.apply {
                for (i in buf.indices) {
                    // Uses the Byte.and(Int) extension defined below. Masking turns the signed
                    // byte into 0..255, so a byte of -93 becomes 163.
                    val value = buf[i] and 0xFF
                    // Each i equals the current list size, so add(i, value) appends in order.
                    add(i, value)

                    if (BuildUtils.isDebug()) {
                        Logger.d(TAG, "Byte$i: $value")
                    }
                }
            }
            // Get the switch model from the advertisement
            val switchModelOne = tmpByteValues[DEVICE_MODEL_A_BYTE]
            // Model detection at this point only logs. The model is checked again after the bit
            // checks to decide whether to connect.
            val switchModelTwo = tmpByteValues[DEVICE_MODEL_B_BYTE]
            if (switchModelOne == ELVIS_MODEL_NUMBER_PART_ONE && switchModelTwo == ELVIS_MODEL_NUMBER_PART_TWO) {
                Logger.d(TAG, "Dimmable Extension Discovered!")
            } else if (switchModelOne == ERNIE_MODEL_NUMBER_PART_ONE && switchModelTwo == ERNIE_MODEL_NUMBER_PART_TWO) {
                Logger.d(TAG, "Non-Dimmable Extension Discovered!")
            } else if (switchModelOne == SATIVA_MODEL_NUMBER_PART_ONE && switchModelTwo == SATIVA_MODEL_NUMBER_PART_TWO) {
                Logger.d(TAG, "Room Director Discovered!")
            }

            // Check the verification bytes
            val verifyByteOne = tmpByteValues[VERIFY_A_BYTE]
            val verifyByteTwo = tmpByteValues[VERIFY_B_BYTE]
            val verifyByteThree = tmpByteValues[VERIFY_C_BYTE]
            val verifyByteFour = tmpByteValues[VERIFY_D_BYTE]

            // All four bytes must match. Otherwise the method ends without logging why.
            val validatedForPairingComponents =
                verifyByteOne == VERIFY_PART_ONE && verifyByteTwo == VERIFY_PART_TWO && verifyByteThree == VERIFY_PART_THREE && verifyByteFour == VERIFY_PART_FOUR
            when (validatedForPairingComponents) {
                true -> {
                    Logger.d(TAG, "Verification bytes found and matched")
                }
                else -> {}
            }

            if (validatedForPairingComponents) {
                // Verify pairing fields on switch
                val pairingState = tmpByteValues[PAIRING_STATE_BYTE]
                // Infix shr and and have equal precedence and group left to right, so this reads
                // as (pairingState shr 6) and 1, which extracts a single bit.
                val sixthBit = pairingState shr 6 and 1
                val fifthBit = pairingState shr 5 and 1
                val fourthBit = pairingState shr 4 and 1
                val thirdBit = pairingState shr 3 and 1
                // == binds looser than the infix calls, so this tests whether bit 7 is 1. The let
                // block logs but returns the Boolean unchanged.
                val bitZeroIndicatesCredsAreNeeded = (pairingState shr 7 and 1 == 1).let{
                    if (!it) {
                        Logger.d(TAG, "Error: Pairing is not requried.")
                    }
                    it
                }
                val sixthBitConfigured = (sixthBit == 1).let{
                    if (!it) {
                        Logger.d(TAG, "Error: Switch should have 6 set to 1 and found 0.")
                    }
                    it
                }
                val fifthBitConfigured = (fifthBit == 1).let{
                    if (!it) {
                        Logger.d(TAG, "Error: Switch is not in a pairing mode.")
                    }
                    it
                }
                val fourthBitNotConfigured = (fourthBit == 0).let{
                    if (!it) {
                        Logger.d(TAG, "Error: Switch should be clear at bit 4.")
                    }
                    it
                }
                val thirdBitConfigured = (thirdBit == 1).let{
                    if (!it) {
                        Logger.d(TAG, "Error: Switch does not have credential Service Exposed.")
                    }
                    it
                }

                // All five bit conditions must hold at once. A byte value of 232 passes, while 248
                // fails because bit 4 is set.
                if (bitZeroIndicatesCredsAreNeeded && sixthBitConfigured && fifthBitConfigured && fourthBitNotConfigured && thirdBitConfigured) {

                    // Only the director model leads to a connection. Extension models that pass
                    // every check are only logged.
                    if (switchModelOne == SATIVA_MODEL_NUMBER_PART_ONE && switchModelTwo == SATIVA_MODEL_NUMBER_PART_TWO) {

                        Logger.d(TAG, "Sativa is in correct state to connect to.")
                        // The scan stops before the connection starts, and no connection is opened
                        // while mGatt already exists.
                        val device = result.device

                        scanLeDevice(false)
                        mGatt?.run {

                            Logger.d(TAG, "BLE scan callback fired but mGatt is already set!")
                        } ?: run {
                            connectToDevice(device)
                        }
                    } else if (switchModelOne == ELVIS_MODEL_NUMBER_PART_ONE && switchModelTwo == ELVIS_MODEL_NUMBER_PART_TWO) {

                        Logger.d(TAG, "Elvis is in correct state to connect to.")
                        Logger.e(TAG, "alaska should not pair with v2 extension devices")
                    } else if (switchModelOne == ERNIE_MODEL_NUMBER_PART_ONE && switchModelTwo == ERNIE_MODEL_NUMBER_PART_TWO) {

                        Logger.d(TAG, "Ernie is in correct state to connect to.")
                        Logger.e(TAG, "alaska should not pair with v2 extension devices")
                    }
                } else {
                    Logger.d(
                        TAG,
                        "Switch did not have the bits in the correct position to pair using version 2."
                    )
                }
            }
        }
    }

    /**
     * Kotlin's toByteArray encodes as UTF-8, so the bytes written match the string's UTF-8 form.
     */
    internal fun writeBleCharacteristic(gatt: BluetoothGatt?, uuid: String, value: String): Boolean {
        return value.toByteArray().let {
            writeBleCharacteristic(gatt, uuid, it)
        }
    }

    /**
     * Preconditions are a discovered service, no write in flight and an existing characteristic. A
     * missing characteristic also clears sLocoService, so later writes and notification changes
     * are refused until services are discovered again.
     */
    internal fun writeBleCharacteristic(gatt: BluetoothGatt?, uuid: String, data: ByteArray): Boolean {
        if (sLocoService == null) {
            Logger.e(TAG, "Unable to write characteristic, sLocoService is null!")
            return false
        }

        if (sBytesToSend != null) {
            Logger.e(TAG, "Unable to write characteristic, previous write has not completed!")
            return false
        }
        val gattCharacteristic = sLocoService?.getCharacteristic(UUID.fromString(uuid))

        gattCharacteristic?.run {
            Logger.i(TAG, "writeBleCharacteristic - $uuid" + "  Value:" + data)
            sCurrentWriteCharacteristic = this
            sBytesToSend = data
            sCurrentChunkIndex = 0
            // ceil(size / sUsableChunkSize). With a usable chunk size of 140, a 300-byte value
            // gives ceil(2.14) = 3 chunks.
            sChunkCount =
                Math.ceil(sBytesToSend!!.size.toDouble() / (sUsableChunkSize.toDouble())).toInt()

            if (sChunkCount > 1) {
                Logger.e(TAG, "writeBleCharacteristic is going to fail due to multiple chunk write required and not implemented properly")
            }

            // writeBleChunk always returns true once the chunk is handed to gatt, so true does not
            // mean the write succeeded.
            return writeBleChunk(gatt)
        } ?: run {
            Logger.e(TAG, "Unable to find Write characteristic: $uuid  Bailing...")
            sLocoService = null
            return false
        }
    }

    /**
     * Kotlin has no and for Byte. These extensions widen with sign extension first, which is why
     * 0xFF masks are applied: (-1).toByte() and 0xFF gives 255.
     */
    infix fun Byte.and(that: Byte): Int = this.toInt() and that.toInt()

    infix fun Byte.and(that: Int): Int = this.toInt() and that

    infix fun Int.and(that: Byte): Int = this and that.toInt()

    /**
     * Returns the slice for sCurrentChunkIndex and needs sBytesToSend to be non-null. With size
     * 140 and 300 bytes, index 1 gives bytes 140 to 280 as an intermediate slice, and index 2
     * gives 280 to 300 as the final, shorter slice.
     */
    internal val bytesToSend: ByteArray
        get() {
            val chunkRangeStart = sCurrentChunkIndex * sUsableChunkSize
            val chunkRangeEnd = chunkRangeStart + sUsableChunkSize

            if (chunkRangeEnd <= sBytesToSend!!.size) {
                Logger.i(TAG, "getBytesToSend() intermediate segment start: " + chunkRangeStart + "  end: " + (chunkRangeStart + sUsableChunkSize))
                return sBytesToSend!!.copyOfRange(chunkRangeStart, chunkRangeStart + sUsableChunkSize)
            } else {
                Logger.i(TAG, "getBytesToSend() final segment start: " + chunkRangeStart + "  end: " + sBytesToSend!!.size)
                return sBytesToSend!!.copyOfRange(chunkRangeStart, sBytesToSend!!.size)
            }
        }

    /**
     * Needs sCurrentWriteCharacteristic to be set, which writeBleCharacteristic does first. The
     * value is assigned before writeCharacteristic queues it. If gatt is null, nothing is sent,
     * but the slot stays taken.
     */
    internal fun writeBleChunk(gatt: BluetoothGatt?): Boolean {
        val bytes = bytesToSend
        Logger.i(TAG, "writeBleChunk: " + String(bytes))
        sCurrentWriteCharacteristic!!.value = bytes
        gatt?.writeCharacteristic(sCurrentWriteCharacteristic)

        return true
    }

    /**
     * Enabling sets local notification and writes every descriptor of the status characteristic,
     * preferring indication over notification. Disabling only turns local notification off and
     * writes no descriptor.
     */
    internal fun enableStatusCharacteristicNotifications(enable: Boolean) {
        if (sLocoService == null) {
            Logger.e(TAG, "Unable to updated enableStatusCharacteristicNotifications")
            return
        }

        val characteristic = sLocoService?.getCharacteristic(UUID.fromString(LOCO_READ_NOTIFY_STATUS_CHARACTERISTIC_UUID))
        characteristic?.let{
            if (enable) {
                mGatt?.setCharacteristicNotification(characteristic, true)
                for (descriptor in characteristic.descriptors) {
                    Logger.i(TAG, "onCharacteristicWrite - status characteristic descriptor: " + descriptor.uuid.toString())
                    if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) {
                        Logger.i(TAG, "Setting ENABLE_INDICATION_VALUE")
                        descriptor.value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    } else if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
                        Logger.i(TAG, "Setting ENABLE_NOTIFICATION_VALUE")
                        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    } else {
                        Logger.e(TAG, "Status characteristic properties are not set for notifications.")
                    }
                    mGatt?.writeDescriptor(descriptor)
                }
            } else {
                mGatt?.setCharacteristicNotification(characteristic, false)
            }
        }
    }

    /**
     * ByteBuffer is big-endian, so the first byte is the most significant. Input must be exactly 8
     * bytes: more overflows the put, fewer underflows getLong after flip. For example, seven 0x00
     * bytes followed by 0x01 give 1.
     */
    fun bytesToLong(bytes: ByteArray): Long {
        val buffer = ByteBuffer.allocate(java.lang.Long.BYTES)
        buffer.put(bytes)
        (buffer as Buffer).flip()//need flip
        return buffer.getLong()
    }

    /**
     * Frees the write slot. sChunkCount is left as it was and is recomputed by the next
     * writeBleCharacteristic.
     */
    internal fun resetStaticChunkTrackingMembers() {
        sCurrentWriteCharacteristic = null
        sBytesToSend = null
        sCurrentChunkIndex = -1
    }

    /**
     * Determines the current state of the device from its status and dispatches the
     * appropriate callback.
     * @param jsonStatus JSON status containing p, c, & optionally t & e fields
     */
    internal fun handleUpdatedDeviceStatus(jsonStatus: String?, deviceUuid: String?) {
        // For example, {"p":"s","c":"s"} writes "loco" to the setup-done characteristic.
        // {"p":"f","t":"x","e":"y"} has no c, so c becomes "" and onWifiError("x", "y", uuid) is
        // called from the "f" branch.
        var jsonObject: JSONObject? = null
        var p: String? = ""
        var c: String? = ""
        var t: String? = ""
        var e: String? = ""

        // success is true only when both p and c were read. If p parses but c is missing, c is
        // still reset to "".
        var success = false
        try {
            jsonObject = JSONObject(jsonStatus)
            p = jsonObject.getString("p")
            try {
                c = jsonObject.getString("c")
                success = true
            } catch (ex: JSONException) {

            }

        } catch (ex: JSONException) {

        }

        if (!success) {
            Logger.i(TAG, "onCharacteristicChanged - Unable to parse JSON.")
            c = ""
        }
        Logger.i(TAG, "onCharacteristicChanged STATUS: p-$p c-$c")

        // p starts as "" and getString never returns null, so p is "" after a parse failure and
        // falls into the else branch.
        when (p!!.toLowerCase()) {
            "n" -> Logger.d(TAG, "Sending Wi-Fi credentials to switch")
            "p" -> {
                // Inside "p", "pk" reports the cloud connection, and every other c, including "",
                // reports Wi-Fi.
                when (c!!.toLowerCase()) {
                    "pk" -> callback?.onConnectedToCloud()
                    "pw" -> callback?.onConnectedToWifi()
                    else -> {
                        Logger.d(TAG, "Switch connecting to Wi-Fi")
                        callback?.onConnectedToWifi()
                    }
                }
            }
            "f" -> {
                // t and e stay "" when the JSON could not be built or lacks them, and onWifiError
                // is called regardless.
                var failureFieldsRead = false
                if (jsonObject != null) {
                    try {
                        t = jsonObject.getString("t")
                        try {
                            e = jsonObject.getString("e")
                            failureFieldsRead = true
                        } catch (ex: JSONException) {

                        }

                    } catch (ex: JSONException) {

                    }

                    if (!failureFieldsRead) {
                        Logger.i(TAG, "onCharacteristicChanged - Unable to parse JSON.")
                    }
                }
                callback?.onWifiError(t, e, deviceUuid)
            }
            "s" -> {
                // The result of the setup-done write is ignored. It is refused when another write
                // is still in flight or the service is null.
                if (c!!.toLowerCase() == "s") {
                    writeBleCharacteristic(mGatt, LOCO_WRITE_SETUP_DONE_UUID, "loco")
                } else if (c.toLowerCase() == "n") {
                    callback?.onConnectedToWifi()
                } else if (c.toLowerCase() == "pk") {
                    callback?.onConnectedToCloud()
                } else if (c.toLowerCase() == "pw") {
                    callback?.onConnectedToWifi()
                } else {
                    Logger.e(TAG, "Unexpected state: p-$p c-$c")
                }
            }
            else -> Logger.e(TAG, "Unexpected state: p-$p c-$c")
        }
        // This runs whatever p was, so any status with c equal to "f" and valid JSON ends in
        // onWifiError.
        if (c!!.toLowerCase() == "f" && jsonObject != null) {
            var failureFieldsRead = false
            try {
                t = jsonObject.getString("t")
                try {
                    e = jsonObject.getString("e")
                    failureFieldsRead = true
                } catch (ex: JSONException) {

                }

            } catch (ex: JSONException) {

            }

            if (!failureFieldsRead) {
                Logger.i(TAG, "onCharacteristicChanged - Unable to parse JSON.")
            }
            callback?.onWifiError(t, e, deviceUuid)
        }
    }




    /**
     * A started scan uses no filters and the settings from scanForSativa. Stopping does nothing
     * when the scanner is null.
     */
    private fun scanLeDevice(enable: Boolean) {
        if (enable) {
            btPairingCancelled = false
            mLEScanner?.run {
                startScan(null, mBleScanSettings, mScanCallback)
            }?:
                    Logger.e(TAG, "Expected mLEScanner doesn't exist!")
        } else {
            mLEScanner?.run {
                stopScan(mScanCallback)
            }
        }

    }

    /**
     * Any previous connection is disconnected and closed first. autoConnect false makes this a
     * direct connection attempt.
     */
    private fun connectToDevice(device: BluetoothDevice) {
        Logger.i(TAG, "connectToDevice - " + device.name)
        mGatt?.run {
            disconnect()
            close()
        }
        // The application context keeps the GATT connection from holding on to an Activity.
        // Wi-Fi setup runs the full provisioning chain (MTU, device uuid, Vader URL, Wi-Fi keys).
        mGatt = device.connectGatt(context.applicationContext, false, if (setupType == WIFI_SETUP) GattCallback(this) else gattCallback)
        // Fires right after connectGatt returns, before onConnectionStateChange reports a
        // connected state.
        callback?.onDeviceConnected()
    }

    /**
     * Returns at once when a connection exists, so no timeout is posted in that case.
     */
    private fun scanForSativa() {
        mGatt?.let {
            // gatt is already setup
            return
        }

        Logger.i(TAG, "startBluetoothScan() - Setting up filter.")
        // Null when the adapter is missing or Bluetooth is off. scanLeDevice then logs an error
        // and no scan starts, though the 90 s timeout is still posted.
        mLEScanner = mBluetoothAdapter?.bluetoothLeScanner

        val scanSettingsbuilder = ScanSettings.Builder()
        scanSettingsbuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)

        mBleScanSettings = scanSettingsbuilder.build()

        filters = ArrayList()

        // Filters for the LOCO Service UUID, the second-generation service UUID
        // and the manufacturer data
        val locoServiceFilter =
                ScanFilter.Builder().setServiceUuid(ParcelUuid(UUID.fromString(LOCO_SERVICE_UUID))).build()

        val locoServiceVersion2Filter = ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(UUID.fromString(LOCO_SERVICE_VERSION_2_UUID))).build()

        val manufactureData = ScanFilter.Builder()
                .setManufacturerData(MANUFACTURER_ID, ByteArray(36)).build()

        filters!!.add(manufactureData)
        filters!!.add(locoServiceVersion2Filter)
        filters!!.add(locoServiceFilter)

        // After 90 s the scan stops and noMasterFound fires. The timeout is cancelled only by
        // removeCallbacksFromHandler and by a createDevice response.
        mHandler.postDelayed(mNoMasterFoundRunnable, SWITCH_SEARCH_TIMEOUT_DURATION)

        // the filters are not passed to the scan, it runs unfiltered
        scanLeDevice(true)
    }

    /**
     * Sends a request only when the wanted state differs from mElvisRequestedScanState, so a
     * second call with true in a row does nothing. The state is updated before the reply and
     * rolled back in onFailure.
     */
    private fun requestElvisScan(enable: Boolean) {
        val master = getMaster()
        if (master != null) {
            val previouslyRequestedScanState = mElvisRequestedScanState
            val isStillScanning = mElvisRequestedScanState == enable
            if (!isStillScanning) {
                mElvisRequestedScanState = enable
                val model = SetupModel.getInstance()
                val retrieveEditingExistingLine = model.isEditingExistingLine
                val retrieveEditingExistingRoom = model.isEditingExistingRoom
                var currentLine: String? = model.currentLine
                // Read only for the debug log. It does not change the mode request.
                val multiway = master.capabilities?.preconfiguredMultiway
                if (BuildUtils.isDebug()) {
                    Logger.i(TAG, "The preconfigured capabilites for device " + (multiway != null && multiway > 0))

                }

                var mode: String
                if (enable) {
                    // extension scanning mode
                    mode = "scanning"

                    // if pairing an extension to a line being used in an existing room, then include the line guid
                    if (!(retrieveEditingExistingRoom && retrieveEditingExistingLine && currentLine != null)) {
                        // The line guid is kept only when the user is editing an existing line in
                        // an existing room and a current line is set.
                        currentLine = null
                    }


                } else {
                    // ready mode (not scanning)
                    mode = "ready"
                    currentLine = null
                }

                // master.guid!! throws when the master device has no guid.
                KushHelper.getInstance().
                    setDeviceMode(master.guid!!, mode, currentLine, object : retrofit2.Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                        Logger.i(TAG, "Master successfully ${if (enable) "put in " else "removed from "}extension scanning mode ${if (currentLine != null) "Sending " else " NOT Sending "}line guid")
                    }

                    override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                        Logger.e(TAG, "onFailure: Unable to set Master mode: ${if (enable) "scanning" else "ready"}")
                        // Restores the old state so a later call can retry. All timeouts are
                        // removed before noExtensionFound is reported.
                        mElvisRequestedScanState = previouslyRequestedScanState
                        removeCallbacksFromHandler()
                        callback?.noExtensionFound()
                    }

                })
            }
        } else {
            // With no master in mSpace, a request to enable runs the no-master runnable on the
            // handler at once, and a request to disable does nothing.
            if (enable) {
                Logger.e(TAG, "No Master found!")
                mHandler.post(mNoMasterFoundRunnable)
            }
        }
    }

    /**
     * Listens for Elvis pairing events.
     */
    internal fun enableElvisListener(enable: Boolean) {
        // Enabling subscribes on the main thread to events that pass ElvisPairingFilter and hands
        // them to ElvisPairingObserver with this helper. Disabling disposes mElvisListener when it
        // is set.
        Logger.d(TAG, "enableElvisListener - $enable")

        if (enable) {
            val viperObservable = KushHelper.getInstance().viperObservable
            viperObservable.observeOn(AndroidSchedulers.mainThread())
                .filter(ElvisPairingFilter())
                .subscribe(ElvisPairingObserver(this))
        } else {
            Logger.d(TAG, "unsubscribe and clear mElvisListener")
            mElvisListener?.dispose()
            mElvisListener = null
        }
    }

    /**
     * Returns the first device in mSpace typed "sativa", or null when there is no space, no device
     * list or no match.
     */
    private fun getMaster() = mSpace?.devices?.firstOrNull {
        it?.type != null && it?.type == "sativa"
    }


    /**
     * Skips guids already in mSpace. Any deviceType other than "sativa" or "ernie" is sent as an
     * elvis. The response decides between the multiway path and the single-line path, and both end
     * by adding the line to the subspace.
     */
    internal fun createDevice(deviceType: String, deviceUuid: String, isSimulated: Boolean = false) {
        if (ModelUtils.findDevice(deviceUuid, mSpace) != null) {
            // no need for duplicates.
            return
        }

        val deviceRequest = NoonDeviceRequest()
        deviceRequest.guid = deviceUuid
        deviceRequest.isSimulated = isSimulated

        val master = getMaster()
        val sendingMasterInfo = master?.guid
        // The log prints true when no master was found, because it tests master == null.
        Logger.d(TAG, "createDevice: found master ? = ${master == null}")

        when (deviceType) {
            "sativa" -> {
                deviceRequest.name = "Sativa"
                deviceRequest.type = "sativa"

                deviceRequest.displayName = context.getString(R.string.switch_director)
                deviceRequest.space = mSpace?.guid

                deviceRequest.master = sendingMasterInfo
            }
            "ernie" -> {
                deviceRequest.name = "Ernie"
                deviceRequest.type = "ernie"

                deviceRequest.displayName = context.getString(R.string.switch_extension_without_dimmer) + " " + ModelUtils.getNextExtensionCount(mSpace?.devices)
                deviceRequest.space = mSpace?.guid

                //Extension needs to send token value of "11"
                deviceRequest.token = "11"
                deviceRequest.master = sendingMasterInfo

            }
            else -> { // elvis
                deviceRequest.name = "Elvis"
                deviceRequest.type = "elvis"

                deviceRequest.displayName = context.getString(R.string.switch_extension) + " " + ModelUtils.getNextExtensionCount(mSpace?.devices)
                deviceRequest.space = mSpace?.guid

                //Extension needs to send token value of "11"
                deviceRequest.token = "11"
                deviceRequest.master = sendingMasterInfo
            }
        }

        KushHelper.getInstance().createDevice(deviceRequest, object : retrofit2.Callback<NoonCreateDeviceResponse> {
            override fun onFailure(call: Call<NoonCreateDeviceResponse>?, t: Throwable?) {
                loge("createDevice onFailure " + t?.message)
                callback?.onServiceUnavailable()
            }

            override fun onResponse(call: Call<NoonCreateDeviceResponse>?, response: Response<NoonCreateDeviceResponse>?) {
                // A null body ends handling here without any callback, so the no-master timeout
                // stays posted.
                val body = response?.body() ?: run {
                    Logger.e(TAG, "onResponse: body was null")
                    return
                }
                val isMultiway = body.multiway
                val lineGuid = body.line

                // line object creation from guid
                val line = NoonLine()
                line.guid = lineGuid

                val device = NoonDevice()
                device.guid = body.guid
                device.type = deviceType
                device.line = line
                device.expectedLinesGuid = lineGuid
                device.expectedSoftwareVersion = body.expectedSoftwareVersion
                device.isMaster = deviceType.equals("sativa", true)
                device.isOnline = true

                // String.toBoolean is true only for "true" ignoring case, so a null or any other
                // value takes the single-line path.
                if (isMultiway?.toBoolean() == true) {
                    // success
                    SetupModel.getInstance().run {
                        currentLine = lineGuid
                        setIsMultiwayLine(true)
                    }

                    val setupMultiwayDisplayName = ModelUtils.getNextMultiwayDisplayName(context, mSpace?.guid)

                    // body.line!! throws when the response carries no line guid.
                    updateLineDisplayName(setupMultiwayDisplayName, body.line!!)
                    querySpace(mSpace?.guid!!, body.line)
                    mHandler.removeCallbacks(mNoMasterFoundRunnable)

                } else {
                    // Only the single-line path saves the device and line locally. It needs mSpace
                    // and its guid, and lineGuid!! throws on a missing line.
                    NoonModelService.getInstance()
                            .apply {
                                createDevice(device, mSpace?.guid!!)
                                createLine(line, mSpace?.guid!!) // save line
                            }
                    SetupModel.getInstance().run {
                        currentLine = lineGuid
                    }
                    querySpace(mSpace?.guid!!, body.line)
                    SetupModel.getInstance().setIsMultiwayLine(false)
                    // send telemetry line setup event
                    sendLineSetupEventTelemetryData(SetupEvent.Status.Success(), "sativa", device.guid, lineGuid!!)
                    mHandler.removeCallbacks(mNoMasterFoundRunnable)
                }
                // Runs on both paths and ends in onPairingComplete, either directly or after the
                // subspace update succeeds.
                addLineToSubspaceIfSubspaceExists(line)
            }
        })
    }

    /**
     * Fetches the structure and stores its first space locally. It then renames unnamed devices on
     * lineGuid, records dimming and multiway membership, and sends multiway telemetry when the
     * setup model flags a multiway line.
     */
    private fun querySpace(spaceGuid: String, lineGuid: String?) {
        KushHelper.getInstance().querySpace(spaceGuid, object : retrofit2.Callback<NoonStructure> {
            override fun onResponse(call: Call<NoonStructure>, response: Response<NoonStructure>) {
                Logger.d(TAG, "querySpace() : onResponse()")
                val structure = response.body()
                // Only the first space in the structure is used; an empty list gives none.
                val space: NoonSpace? = structure?.spaces?.firstOrNull()
                space?.run {
                    val line = NoonLine()
                    line.guid = lineGuid

                    // save the space in the current structure
                    NoonModelService.getInstance().alterSpace(NoonModelService.getInstance().currentStructure!!.guid!!, space)


                    var extensionCount = 0
                    // check the device information and capture the relevant stuff
                    devices?.run {
                        forEach {
                            // get the devices information for only this created line
                            if (it.line?.guid.equals(lineGuid, ignoreCase = false)) {

                                // set the device information on the model for this room
                                val device = NoonDevice()
                                device.guid = it.guid
                                device.type = it.type
                                device.line = it.line
                                device.expectedLinesGuid = lineGuid
                                device.softwareVersion = it.softwareVersion
                                device.expectedSoftwareVersion = it.expectedSoftwareVersion
                                device.isMaster = it.isMaster
                                device.isOnline = it.isOnline
                                device.displayName = it.displayName
                                device.base = it.base

                                // append the default extension name on extensions that don't have a displayName
                                // so the user can identify the device in the switch list
                                if (device.displayName == null || device.displayName.equals("null")) {
                                    // The count covers only unnamed devices on this line. Two
                                    // unnamed devices become "Extension 1" and "Extension 2".
                                    extensionCount++
                                    val extensionDisplayName = "Extension $extensionCount"
                                    val deviceUUID = device.guid!!
                                    updateDeviceDisplayName(extensionDisplayName, deviceUUID, line)
                                }

                                if (device.isMaster == true) {
                                     // Only a master whose base dimming is exactly "nonDimmable"
                                     // clears the flag. Nothing here sets it back to true.
                                     val rawValue = device.base?.capabilities?.dimming?.equals("nonDimmable") ?: false
                                     if (rawValue) {
                                         SetupModel.getInstance().setIsBaseDimmable(false)
                                     }
                                 }
                                SetupModel.getInstance().devicesInMultiway.add(device.guid)
                            }
                        }
                    }

                    // isMultiwayLine is set by createDevice before querySpace is called, so
                    // single-line setups send no multiway event.
                    val isMultiwayLine = SetupModel.getInstance().isMultiwayLine
                    if (isMultiwayLine) {
                        sendSetupEventTelemetryMultiway(SetupEvent.Status.Success(), lineGuid)
                    }
                }
            }

            override fun onFailure(call: Call<NoonStructure>?, t: Throwable?) {
                loge("onFailure: unable to query space")
            }

        })
    }

    /**
     * Sends an alterDevice request with only displayName set, handled by DeviceNameCallback.
     */
    internal fun updateDeviceDisplayName(newDisplayName: String, deviceGuid: String, line: NoonLine) {
        val deviceAttribute = NoonDeviceAttribute()
        deviceAttribute.displayName = newDisplayName

        KushHelper.getInstance().alterDevice(
                deviceGuid, deviceAttribute, DeviceNameCallback(deviceGuid, line, newDisplayName)
        )
    }

    /**
     * Sends an alterLine request with only displayName set, handled by LineNameCallback.
     */
    internal fun updateLineDisplayName(newDisplayName: String, lineGuid: String) {
        val request = NoonAlterLineRequest()
        request.displayName = newDisplayName


        KushHelper.getInstance().alterLine(lineGuid, request,
            LineNameCallback(lineGuid, newDisplayName)
        )
    }

    /**
     * With a current subspace, sends its existing line guids plus the new one, so lines [a, b]
     * become [a, b, new]. If the subspace is not found, onPairingComplete is never called. Without
     * a subspace, pairing completes at once.
     */
    private fun addLineToSubspaceIfSubspaceExists(line: NoonLine) {
        val subspaceGuid = SetupModel.getInstance().currentSubspace
        if (subspaceGuid != null) {
            val space = ModelUtils.findSpaceInCurrentStructure(mSpace?.guid)
            val subspace = ModelUtils.findSubspace(space, subspaceGuid)
            subspace?.run {
                // add line to subspace line list
                if (this.lines == null) {
                    this.lines = ArrayList()
                }

                val request = NoonAlterSpaceRequest()
                // lines was made non-null just above, so its size is read safely.
                request.lines = ArrayList<String>(lines.size).apply {
                    lines?.forEach {
                        add(it.guid)
                    }
                }
                request.lines.add(line.guid)

                KushHelper.getInstance().alterSpace(subspaceGuid, request, object: retrofit2.Callback<NoonSpace> {
                    override fun onResponse(call: Call<NoonSpace>?, response: Response<NoonSpace>?) {
                        // add the line to the subspace in the database
                        val structure = NoonModelService.getInstance().getCurrentStructure(context)
                        // Needs a current structure and mSpace with guids. The !! operators throw
                        // otherwise.
                        NoonModelService.getInstance().alterSubspaceAddLine(structure!!.guid!!, mSpace!!.guid!!, subspaceGuid, line)

                        // pairing done and database successfully modified
                        callback?.onPairingComplete()
                    }

                    override fun onFailure(call: Call<NoonSpace>?, t: Throwable?) {
                        // Failure only logs, so onPairingComplete is never reached.
                        Logger.e(TAG, "onFailure: Unable to alter subspace lines.")
                    }
                })
            }
        } else {
            // pairing done on a non-subspace
            callback?.onPairingComplete()
        }
    }

    private fun setCallback(cb: Callback?) {
        callback = cb
    }

    private fun setupBluetoothAdapter() {
        // The adapter stays null when the service is unavailable. isEnabled then returns false and
        // no scanner can be obtained.
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        mBluetoothAdapter = bluetoothManager?.adapter
    }

    private fun removeCallbacksFromHandler() {
        // Cancels both search timeouts and the optional line-match runnable, so none of them fires
        // later.
        mHandler.removeCallbacks(mNoMasterFoundRunnable)
        mHandler.removeCallbacks(mNoExtensionFoundRunnable)
        onLinesGuidsMatchSuccess?.let { mHandler.removeCallbacks(it) }
    }


    // PUBLIC API
    /////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////
    fun startBluetoothScan() {
        // The setup model decides the path: a director search over BLE, or an extension search
        // through the master.
        if (SetupModel.getInstance().isAddingDirector) {
            // scan for sativa
            scanForSativa()
        } else {
            // scan for elvis
            enableElvisListener(true)
            requestElvisScan(true)
            // Posted even when requestElvisScan has already reported no master, so
            // noExtensionFound can follow 90 s later unless it is removed.
            mHandler.postDelayed(mNoExtensionFoundRunnable, SWITCH_SEARCH_TIMEOUT_DURATION)
        }

    }

    fun stopBluetoothScan() {
        // Stops scanning and disconnects
        mLEScanner?.run {
            // Stops the scan whenever the scanner exists. The adapter check below stops it again
            // through scanLeDevice.
            stopScan(mScanCallback)
        }

        if (mBluetoothAdapter != null && mBluetoothAdapter!!.isEnabled) {
            scanLeDevice(false)
        }

        mElvisListener?.run {
            dispose()
        }
        enableElvisListener(false)

        // Handler timeouts are not removed here, so a pending no-master or no-extension runnable
        // can still fire after stopping.
        mGatt?.run {
            disconnect()
            close()
        }
        mGatt = null
    }

    fun setSetupMode(mode: Int) {
        // Any value other than BLE_SETUP becomes WIFI_SETUP, so setupType never returns to -1.
        setupType = when (mode) {
            BLE_SETUP -> BLE_SETUP
            else -> WIFI_SETUP
        }
    }

    /**
     * Reflects the mode last requested, not one confirmed by the server, until onFailure rolls it
     * back.
     */
    val isScanningForElvis: Boolean
        get() = mElvisRequestedScanState

    /**
     * Only acts while connected. The flag is set even when the "cancel" write is refused because
     * of a missing service or a write in flight.
     */
    fun cancelPairing() {
        mGatt?.run {
            btPairingCancelled = true
            writeBleCharacteristic(this, LOCO_WRITE_SETUP_DONE_UUID, "cancel")
        }
    }

    /**
     * False when there is no adapter.
     */
    fun isEnabled() = mBluetoothAdapter?.isEnabled ?: false

    /**
     * Sends line setup event telemetry data to the server.
     * @param [status] The current status of the line setup
     * @param [deviceType] The type of the device
     * @param [deviceGuid] The GUID of the device
     * @param [lineGuid] The GUID of the line:device combination in Noon server
     */
    private fun sendLineSetupEventTelemetryData(status: SetupEvent.Status, deviceType: String, deviceGuid: String?, lineGuid: String) {

        // Sends a Download operation with the Lines event type, tagged with the setup transaction
        // id.
        val transactionId = SetupModel.getInstance().transactionId
        val setupEvent = TelemetryUtils.createSetupEventRequest(
            transactionId,
            deviceType,
            deviceGuid,
            SetupEvent.Operation.Download(),
            status,
            SetupEvent.EventType.Lines(),
            null,
            lineGuid
        )

        KushHelper.getInstance().sendTelemetryData(setupEvent)
    }

    /**
     * Sends multiway group setup event telemetry data to the server.
     * @param [status] The current status of Multiway group download
     * @param [multiwayLineGuid] The GUID of the line that follows multiway logic in Noon server
     */
    private fun sendSetupEventTelemetryMultiway(status: SetupEvent.Status, multiwayLineGuid: String?) {

        val currentRoom = SetupModel.getInstance().currentRoom
        // currentRoom!! throws when no room is set. first throws when the space has devices but
        // none typed "sativa". A missing space gives a null master.
        val space = ModelUtils.findSpace(currentRoom!!.uuid)
        val master = space?.devices?.first { it.type == "sativa" }
        val transactionId = SetupModel.getInstance().transactionId
        val setupEvent = TelemetryUtils.createSetupEventRequest(
            transactionId,
            master,
            SetupEvent.Operation.MultiwayGroup(),
            status,
            SetupEvent.EventType.Lines(),
            null,
            multiwayLineGuid
        )
        KushHelper.getInstance().sendTelemetryData(setupEvent)
    }


    /**
     * Retrofit calls onResponse for HTTP error codes too, so the local name is changed whatever
     * the status code. Failures are ignored.
     */
    private inner class UpdateDeviceDisplayNameCallback internal constructor(
            private val deviceGuid: String,
            private val line: NoonLine,
            private val defaultDeviceDisplayName: String
    ) : retrofit2.Callback<NoonDevice> {
        override fun onResponse(call: Call<NoonDevice>?, response: Response<NoonDevice>?) {
            // update in database
            NoonModelService.getInstance().alterDeviceDisplayName(deviceGuid, defaultDeviceDisplayName)
        }

        override fun onFailure(call: Call<NoonDevice>?, t: Throwable?) {}
    }

    /**
     * Updates the local line name on any response, whatever its status code. Failures are ignored.
     */
    private inner class UpdateLineDisplayNameCallback internal constructor(private val lineGuid: String, private val defaultLineDisplayName: String) : retrofit2.Callback<NoonLine> {
        override fun onResponse(call: Call<NoonLine>?, response: Response<NoonLine>?) {
            // update in database
            NoonModelService.getInstance().alterLineDisplayName(lineGuid, defaultLineDisplayName)
        }

        override fun onFailure(call: Call<NoonLine>?, t: Throwable?) {}
    }

}
