/*
 * Applies one pairing stage to the activity's screen, switching the picker image, header text,
 * progress spinner and cancel button for that stage. It also manages the no-master-found timeout.
 * Stages one to five each remove the pending mNoMasterFoundRunnable, and the pairing, Wi-Fi and
 * cloud stages repost it with SWITCH_SEARCH_TIMEOUT_DURATION. So the timeout restarts at each of
 * those stages and fires only if no later stage arrives in time. The Wi-Fi and complete stages
 * also send telemetry, and the complete stage writes a setup-done characteristic to the switch
 * over BLE before scheduling the return to the summary.
 */
package co.evbedex.alaska.oobe.wifiTransfer

import android.util.Log
import android.view.View
import android.widget.TextView
import co.evbedex.alaska.R
import co.evbedex.alaska.telemetry.SetupEvent
import co.evbedex.alaska.utils.LocoColor

/**
 * deviceUuid may be null; it is passed unchanged to the telemetry calls in the Wi-Fi and complete
 * stages.
 */
internal class SetCurrentStageRunnable(
    private val activity: DirectorPairingActivity,
    private val stage: DirectorPairingActivity.AddDeviceStage,
    private val deviceUuid: String?
) : Runnable {
    override fun run() {
        when (stage) {
            DirectorPairingActivity.AddDeviceStage.STAGE_ONE -> {
                activity.window.statusBarColor = LocoColor.DEVICE_PICKER_BACKGROUND.color

                // Stage one starts or asks permission for the scan, so any timeout pending from an
                // earlier stage is cancelled and not restarted here.
                activity.mHandler?.removeCallbacks(activity.mNoMasterFoundRunnable)
                activity.askPermissionsIfNeededOrStartScan()
                activity.mTypePicker.visibility = View.VISIBLE
                activity.mTypePickerProgress.visibility = View.GONE
                activity.mTypePickerDirectorImage.setImageResource(R.drawable.director_pairing_tech_info)
                activity.mTypePickerDirectorImage.visibility = View.VISIBLE
                activity.mTypePickerHeaderText.setText(activity.getString(stage.headerText))
                // The director type entry is made unclickable, and the cancel button is
                // re-enabled, undoing the disable done in the cloud stage.
                activity.mAddTypeDirector.isClickable = false
                activity.mCancel.isEnabled = true
            }
            DirectorPairingActivity.AddDeviceStage.STAGE_TWO_PAIRING -> {
                activity.window.statusBarColor = LocoColor.DEVICE_PICKER_BACKGROUND.color
                activity.hideReadyCircles(activity.mDirectorCircleIn, activity.mDirectorCircleOut)

                activity.mHandler?.removeCallbacks(activity.mNoMasterFoundRunnable)
                // Pairing stops the ready-circle pulse, which would otherwise keep reposting
                // itself through AnimateReadyCircleOutRunnable.
                activity.mHandler?.removeCallbacks(activity.mAnimateReadyCircleOutRunnable)
                activity.mTypePicker.visibility = View.VISIBLE
                activity.mTypePickerProgress.visibility = View.VISIBLE
                activity.mTypePickerHeaderText.setText(activity.getString(stage.headerText))
                activity.mTypePickerDirectorImage.setImageResource(R.drawable.add_device_connecting)
                activity.mTypePickerDirectorImage.visibility = View.VISIBLE
                // Starts the timeout that shows the no-master dialog unless a later stage removes
                // it within SWITCH_SEARCH_TIMEOUT_DURATION.
                activity.mHandler?.postDelayed(activity.mNoMasterFoundRunnable, DirectorPairingActivity.SWITCH_SEARCH_TIMEOUT_DURATION)
            }
            DirectorPairingActivity.AddDeviceStage.STAGE_THREE_WIFI -> {
                activity.window.statusBarColor = LocoColor.DEVICE_PICKER_BACKGROUND.color
                activity.hideReadyCircles(activity.mDirectorCircleIn, activity.mDirectorCircleOut)

                activity.mHandler?.removeCallbacks(activity.mNoMasterFoundRunnable)

                activity.mTypePicker.visibility = View.VISIBLE
                activity.mTypePickerProgress.visibility = View.VISIBLE

                // The cast throws ClassCastException unless the header switcher's current view is
                // a TextView.
                val currView = activity.mTypePickerHeaderText.currentView as TextView
                // The header is set only when the shown text differs, ignoring case, so applying
                // this stage again does not swap the header views again.
                if (!currView.text.toString().equals(activity.getString(stage.headerText), ignoreCase = true)) {
                    activity.mTypePickerHeaderText.setText(activity.getString(stage.headerText))
                }
                activity.mTypePickerDirectorImage.setImageResource(R.drawable.add_device_wifi)
                activity.mTypePickerDirectorImage.visibility = View.VISIBLE
                activity.mHandler?.postDelayed(activity.mNoMasterFoundRunnable, DirectorPairingActivity.SWITCH_SEARCH_TIMEOUT_DURATION)
                // Reaching this stage is reported as a successful ProvisioningWifi step for the
                // given device.
                activity.sendProvisioningSuccessSetupEventTelemetryData(SetupEvent.Operation.ProvisioningWifi(), deviceUuid)
            }
            DirectorPairingActivity.AddDeviceStage.STAGE_FOUR_CLOUD -> {
                activity.window.statusBarColor = LocoColor.DEVICE_PICKER_BACKGROUND.color
                activity.hideReadyCircles(activity.mDirectorCircleIn, activity.mDirectorCircleOut)

                activity.mHandler?.removeCallbacks(activity.mNoMasterFoundRunnable)

                activity.mTypePicker.visibility = View.VISIBLE
                activity.mTypePickerProgress.visibility = View.VISIBLE

                val currView = activity.mTypePickerHeaderText.currentView as TextView
                if (!currView.text.toString().equals(activity.getString(stage.headerText), ignoreCase = true)) {
                    activity.mTypePickerHeaderText.setText(activity.getString(stage.headerText))
                }
                activity.mTypePickerDirectorImage.setImageResource(R.drawable.add_device_cloud)
                activity.mTypePickerDirectorImage.visibility = View.VISIBLE
                activity.mHandler?.postDelayed(activity.mNoMasterFoundRunnable, DirectorPairingActivity.SWITCH_SEARCH_TIMEOUT_DURATION)

                // From the cloud stage on, cancel is hidden and disabled; only stage one turns it
                // back on.
                activity.mCancel.visibility = View.INVISIBLE
                activity.mCancel.isEnabled = false
            }
            DirectorPairingActivity.AddDeviceStage.STAGE_FIVE_COMPLETE -> {
                Log.d(DirectorPairingActivity.TAG, "Switch successfully connected to service. Back to pairing summary.")

                // The ProvisioningCloud success is reported only here, once the switch has reached
                // the service.
                activity.sendProvisioningSuccessSetupEventTelemetryData(SetupEvent.Operation.ProvisioningCloud(), deviceUuid)

                //Send the switch a notification about setup being complete
                activity.mGatt?.let { gatt ->
                    activity.writeBleCharacteristic(
                        gatt,
                        DirectorPairingActivity.LOCO_WRITE_SETUP_DONE_UUID,
                        "loco"
                    )
                }

                activity.window.statusBarColor = LocoColor.DEVICE_PICKER_BACKGROUND.color
                activity.hideReadyCircles(activity.mDirectorCircleIn, activity.mDirectorCircleOut)

                activity.mHandler?.removeCallbacks(activity.mNoMasterFoundRunnable)

                activity.mTypePicker.visibility = View.VISIBLE
                activity.mTypePickerProgress.visibility = View.INVISIBLE
                activity.mTypePickerHeaderText.setText(activity.getString(stage.headerText))
                activity.mTypePickerDirectorImage.setImageResource(R.drawable.add_device_success_check)
                activity.mTypePickerDirectorImage.visibility = View.VISIBLE

                activity.showCancelButton(false)
                activity.mSucceededOrErrorAlreadyMessaged = true
                // Leaves the success screen up for 3000 ms before returning to the director
                // summary; this lambda is not one of the stored runnables, so the removeCallbacks
                // calls above never cancel it.
                activity.mHandler?.postDelayed({ activity.returnToDirectorSummary() }, 3000)
            }
            // STAGE_TWELVE only logs an error; it changes no views and leaves any pending timeout
            // in place, and any other stage does nothing.
            DirectorPairingActivity.AddDeviceStage.STAGE_TWELVE -> {
                Log.e(DirectorPairingActivity.TAG, "setCurrentStage: STAGE_TWELVE - something went wrong!")
            }
            else -> {
            }
        }
    }
}
