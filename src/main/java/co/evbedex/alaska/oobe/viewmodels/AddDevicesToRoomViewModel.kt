/*
 * Relays each DirectorBLEHelper callback to a matching Outputs call for the add-devices-to-room
 * screen. Connection progress becomes numbered setStage calls carrying the device guid last read,
 * and failures go to the error outputs. Assign inputs before calling setup, since the space guid
 * passed to the helper is read from inputs.
 */
package co.evbedex.alaska.oobe.viewmodels

import android.content.Context

import co.evbedex.alaska.kush.DirectorBLEHelper
import co.evbedex.alaska.mvvm.ActivityViewModel
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.utils.Tag

class AddDevicesToRoomViewModel(private var mContext: Context): ActivityViewModel(),
    DirectorBLEHelper.Callback {

    companion object {
        private val TAG = Tag.make(AddDevicesToRoomViewModel::class.java)
    }

    @JvmField
    var inputs: Inputs? = null
    @JvmField
    var outputs: Outputs? = null

    private var mDeviceGuid: String? = null
    /**
     * Lazy, so the value is captured on first read; if inputs is still null then, this stays null
     * for good.
     */
    private val spaceGuid by lazy { inputs?.spaceGuid }
    private var pairingComplete = false

    fun setup() {
        // The !! throws a NullPointerException unless inputs gave a non-null space guid by this
        // point.
        DirectorBLEHelper.init(mContext.applicationContext, this, spaceGuid!!)
    }

    /**
     * The guid is stored even when null, so later setStage calls pass whatever was read last.
     */
    override fun onDeviceGuidRead(deviceGuid: String?) {
        mDeviceGuid = deviceGuid
        deviceGuid?.let {
            outputs?.onDeviceGuid(it)
        }
    }

    /**
     * Both branches drop the guid, but stage 8 is reported only when SetupModel says a director is
     * not being added, and it is sent with a null guid.
     */
    override fun onDeviceDisconnected() {
        val setupModel = SetupModel.getInstance()
        if (setupModel.isAddingDirector) {
            mDeviceGuid = null
        } else {
            mDeviceGuid = null
            outputs?.setStage(8, mDeviceGuid)
        }
    }

    /**
     * Connect, Wi-Fi, cloud and pairing callbacks report stages 2, 3, 4 and 5 in that order, each
     * with the stored device guid.
     */
    override fun onDeviceConnected() {
        outputs?.setStage(2, mDeviceGuid)
    }

    override fun onConnectedToWifi() {
        outputs?.setStage(3, mDeviceGuid)
    }

    override fun onConnectedToCloud() {
        outputs?.setStage(4, mDeviceGuid)
    }

    override fun onPairingComplete() {
        pairingComplete = true
        outputs?.setStage(5, mDeviceGuid)
    }

    /**
     * Stage 9 carries the extension's guid rather than the stored device guid.
     */
    override fun onExtensionFound(extGuid: String?) {
        outputs?.setStage(9, extGuid)
    }

    override fun onWifiError(tError: String?, eError: String?, deviceGuid: String?) {
        outputs?.onError(tError, eError, deviceGuid)
    }

    override fun onBLENotSupportedError() {
        // Lack of BLE support is reported through the not-supported output.
        outputs?.onBLENotSupportedError()
    }

    override fun onBLERestartPhoneError() {
        outputs?.onBLERestartPhoneError()
    }

    /**
     * Both a failed key provision and an unavailable service end in the same onServiceError
     * output.
     */
    override fun onFailedProvisionKey() {
        outputs?.onServiceError()
    }

    override fun noMasterFound() {
        outputs?.onNoMasterFoundError()
    }

    override fun noExtensionFound() {
        outputs?.onNoExtensionFound()
    }

    override fun sendFailedElvisPairingSetupEventTelemetryData(reason: String?) {
        outputs?.onElvisPairingFailed(reason)
    }

    override fun onServiceUnavailable() {
        outputs?.onServiceError()
    }
    interface Inputs {
        val spaceGuid: String?
    }

    interface Outputs {
        fun onDeviceGuid(deviceGuid: String)
        fun setStage(stage: Int, deviceGuid: String?)
        fun onError(tError: String?, eError: String?, deviceGuid: String?)
        fun onElvisPairingFailed(reason: String?)
        fun onNoMasterFoundError()
        fun onNoExtensionFound()
        fun onServiceError()
        fun onBLERestartPhoneError()
        fun onBLENotSupportedError()
    }
}
