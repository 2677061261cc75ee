/*
 * Adapts the view model's output events onto the activity. Numeric stages map to the matching
 * stage enum, errors become dialogs plus a fallback stage, and telemetry and back navigation are
 * passed on. It holds no state of its own; each method calls straight into the activity or a
 * shared singleton.
 */
package co.evbedex.alaska.oobe.ui

import co.evbedex.alaska.R
import co.evbedex.alaska.kush.DirectorBLEHelper
import co.evbedex.alaska.oobe.ui.AddDevicesToRoomActivity.AddDeviceStage.*
import co.evbedex.alaska.oobe.viewmodels.AddDevicesToRoomViewModel
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.telemetry.SetupEvent
import co.evbedex.alaska.utils.DialogUtils

internal class AddDevicesToRoomOutputs(private val activity: AddDevicesToRoomActivity) : AddDevicesToRoomViewModel.Outputs {
    override fun setStage(stage: Int, deviceGuid: String?) {
        // Values 1 to 12 map to STAGE_ONE through STAGE_TWELVE; any other value, such as 0 or 13,
        // is ignored and the stage stays unchanged.
        when (stage) {
            1 -> activity.setCurrentStage(STAGE_ONE, deviceGuid)
            2 -> activity.setCurrentStage(STAGE_TWO, deviceGuid)
            3 -> activity.setCurrentStage(STAGE_THREE, deviceGuid)
            4 -> activity.setCurrentStage(STAGE_FOUR, deviceGuid)
            5 -> activity.setCurrentStage(STAGE_FIVE, deviceGuid)
            6 -> activity.setCurrentStage(STAGE_SIX, deviceGuid)
            7 -> activity.setCurrentStage(STAGE_SEVEN, deviceGuid)
            8 -> activity.setCurrentStage(STAGE_EIGHT, deviceGuid)
            9 -> activity.setCurrentStage(STAGE_NINE, deviceGuid)
            10 -> activity.setCurrentStage(STAGE_TEN, deviceGuid)
            11 -> activity.setCurrentStage(STAGE_ELEVEN, deviceGuid)
            12 -> activity.setCurrentStage(STAGE_TWELVE, deviceGuid)
        }
    }

    override fun onError(tError: String?, eError: String?, deviceGuid: String?) {
        activity.showWifiError(tError, eError, deviceGuid)
        // The scan stops before the stage resets. The fallback depends on the flow: adding a
        // director returns to stage one, anything else to stage six, and the device guid is
        // dropped either way.
        DirectorBLEHelper.getInstance().stopBluetoothScan()
        if (SetupModel.getInstance().isAddingDirector) {
            activity.setCurrentStage(STAGE_ONE, null)
        } else {
            activity.setCurrentStage(STAGE_SIX, null)
        }
    }

    override fun onBLENotSupportedError() {
        activity.showErrorDialog(R.string.ble_scan_failed_title, R.string.ble_scan_failed_unsupported_msg, R.drawable.add_device_error_connect)
        activity.setCurrentStage(STAGE_SIX, null)
    }

    override fun onBLERestartPhoneError() {
        activity.showErrorDialog(R.string.ble_scan_failed_title, R.string.ble_scan_failed_msg, R.drawable.add_device_error_connect)
        // Unlike the unsupported-BLE case, this records that a message was already shown before
        // moving to stage six.
        activity.mSucceededOrErrorAlreadyMessaged = true
        activity.setCurrentStage(STAGE_SIX, null)
    }

    override fun onServiceError() {
        DialogUtils.showServiceErrorDialog(activity)
    }

    override fun onDeviceGuid(deviceGuid: String) {
        // The device type is fixed to "sativa" here, whichever device supplied the guid.
        activity.sendSuccessPairingSetupEventTelemetryData("sativa", deviceGuid,
            SetupEvent.Operation.ConnectToSativa())
    }

    override fun onNoMasterFoundError() {
        // Dismissing this dialog runs the activity's back handling, so the user leaves the screen
        // instead of changing stage.
        DialogUtils.showMessageDialog(activity,
            R.string.switch_status_master_not_found_title,
            R.string.switch_status_master_not_found_msg,
            R.drawable.add_device_error_connect,
            Runnable {activity.onBackPressed()})
    }

    override fun onNoExtensionFound() {
        activity.noExtensionFound()
    }

    override fun onElvisPairingFailed(reason: String?) {
        activity.sendFailedElvisPairingSetupEventTelemetryData(reason)
    }
}
