/*
 * Applies one step of the add-device flow to the AddDevicesToRoomActivity screen: run switches on
 * the stage this object was built with and sets the status bar colour, the ready circles, the
 * type-picker header, progress bar and image, and the cancel button. Some stages also start a
 * Bluetooth scan through DirectorBLEHelper, send telemetry, or start matchingGuidsHelper
 * listening. Stage five chains onward by posting SetCurrentStageDelayedRunnable, which asks the
 * activity for stage nine after three seconds. Stage nine stores a SetCurrentStageMatchRunnable on
 * the activity. Both helper runnables read the activity, stage and UUID from this instance.
 */
package co.evbedex.alaska.oobe.ui

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageSwitcher
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextSwitcher
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import co.evbedex.alaska.R
import co.evbedex.alaska.kush.DirectorBLEHelper
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.telemetry.SetupEvent
import co.evbedex.alaska.utils.LocoColor

/**
 * The three properties are public so the delayed and match runnables built from this instance can
 * read them; deviceUuid may be null and is only used by stages three and nine.
 */
internal class SetCurrentStageRunnable(
    val activity: AddDevicesToRoomActivity,
    val stage: AddDevicesToRoomActivity.AddDeviceStage,
    val deviceUuid: String?
) : Runnable {
    /**
     * Each view lookup is cast straight to a non-null widget type, so a missing view or one of
     * another type throws at the cast instead of being skipped.
     */
    override fun run() {

            // Any stage value without a branch falls into the empty else and leaves the screen as
            // it is.
            when (stage) {
                // Stage one starts the scan, animates the director ready circle, shows the picker
                // with its progress bar GONE and the logo image, and makes the director tile
                // unclickable.
                AddDevicesToRoomActivity.AddDeviceStage.STAGE_ONE -> {
                    DirectorBLEHelper.getInstance()
                        .startBluetoothScan()
                    activity.window.statusBarColor = LocoColor.DEVICE_PICKER_BACKGROUND.getColor()
                    activity.animateReadyCirclesAndHidePlusViews(
                        activity.findViewById(
                            R.id.switch_director_circle_in
                        )
                    )
                    (activity.findViewById(R.id.type_picker) as FrameLayout)
                        .visibility = View.VISIBLE
                    (activity.findViewById(R.id.type_picker_progress) as ProgressBar)
                        .visibility = View.GONE
                    (activity.findViewById(R.id.type_picker_director_image) as ImageSwitcher)
                        .setImageResource(R.drawable.noon_logo)
                    (activity.findViewById(R.id.type_picker_director_image) as ImageSwitcher)
                        .visibility = View.VISIBLE
                    (activity.findViewById(R.id.type_picker_header_text) as TextSwitcher)
                        .setText(activity.getString(stage.headerText))
                    (activity.findViewById(R.id.add_type_director) as LinearLayout).isClickable =
                        false
                }
                // Stage two swaps the picker to its connecting state: progress visible, connecting
                // image, and the director circles hidden.
                AddDevicesToRoomActivity.AddDeviceStage.STAGE_TWO -> {
                    activity.window.statusBarColor = LocoColor.DEVICE_PICKER_BACKGROUND.getColor()
                    // Set typePicker layout and hide ready circles
                    activity.hideReadyCircles(
                        activity.findViewById(R.id.switch_director_circle_in),
                        activity.findViewById(R.id.switch_director_circle_out)
                    )
                    // Drops any queued ready-circle-out animation so it cannot run after the
                    // circles are hidden; when mHandler is null nothing is removed.
                    activity.mHandler?.removeCallbacks(activity.mAnimateReadyCircleOutRunnable)

                    (activity.findViewById(R.id.type_picker) as FrameLayout)
                        .visibility = View.VISIBLE
                    (activity.findViewById(R.id.type_picker_progress) as ProgressBar)
                        .visibility = View.VISIBLE
                    (activity.findViewById(R.id.type_picker_header_text) as TextSwitcher)
                        .setText(activity.getString(stage.headerText))
                    (activity.findViewById(R.id.type_picker_director_image) as ImageSwitcher)
                        .setImageResource(R.drawable.add_device_connecting)
                    (activity.findViewById(R.id.type_picker_director_image) as ImageSwitcher)
                        .visibility = View.VISIBLE
                }
                // Stage three shows the Wi-Fi provisioning image and reports telemetry; the header
                // is only replaced when it differs.
                AddDevicesToRoomActivity.AddDeviceStage.STAGE_THREE -> {
                    activity.window.statusBarColor = LocoColor.DEVICE_PICKER_BACKGROUND.getColor()
                    // Hide ready circles
                    activity.hideReadyCircles(
                        activity.findViewById(R.id.switch_director_circle_in),
                        activity.findViewById(R.id.switch_director_circle_out)
                    )
                    (activity.findViewById(R.id.type_picker) as FrameLayout)
                        .visibility = View.VISIBLE
                    (activity.findViewById(R.id.type_picker_progress) as ProgressBar)
                        .visibility = View.VISIBLE


                    // Compares the text currently shown, ignoring case, with this stage's string
                    // and calls setText only on a mismatch, because TextSwitcher.setText always
                    // advances to its other view and would replay the transition for an unchanged
                    // header. The currentView is cast to TextView, so the switcher's children must
                    // be TextViews.
                    if (!(activity.findViewById(R.id.type_picker_header_text) as TextSwitcher).currentView
                            .let { it as TextView }
                            .text
                            .toString()
                            .equals(activity.getString(stage.headerText), true)) {

                        (activity.findViewById(R.id.type_picker_header_text) as TextSwitcher)
                            .setText(activity.getString(stage.headerText))
                    }
                    (activity.findViewById(R.id.type_picker_director_image) as ImageSwitcher)
                        .setImageResource(R.drawable.add_device_wifi)
                    (activity.findViewById(R.id.type_picker_director_image) as ImageSwitcher)
                        .visibility = View.VISIBLE
                    // Sends a ProvisioningWifi success event for deviceUuid every time this stage
                    // is applied, so re-applying stage three sends it again.
                    activity.sendProvisioningSuccessSetupEventTelemetryData(
                        SetupEvent.Operation.ProvisioningWifi(),
                        deviceUuid
                    )
                }
                // Stage four shows the cloud image with the same guarded header update as stage
                // three, then hides and disables the exit-pairing control.
                AddDevicesToRoomActivity.AddDeviceStage.STAGE_FOUR -> {
                    activity.window.statusBarColor = LocoColor.DEVICE_PICKER_BACKGROUND.getColor()
                    // Hide ready circles
                    activity.hideReadyCircles(
                        activity.findViewById(R.id.switch_director_circle_in),
                        activity.findViewById(R.id.switch_director_circle_out)
                    )
                    (activity.findViewById(R.id.type_picker) as FrameLayout)
                        .visibility = View.VISIBLE
                    (activity.findViewById(R.id.type_picker_progress) as ProgressBar)
                        .visibility = View.VISIBLE

                    // Same case-insensitive check as stage three: setText runs only when the shown
                    // header differs from this stage's text.
                    if (!(activity.findViewById(R.id.type_picker_header_text) as TextSwitcher).currentView
                            .let { it as TextView }
                            .text
                            .toString()
                            .equals(activity.getString(stage.headerText), true)) {

                        (activity.findViewById(R.id.type_picker_header_text) as TextSwitcher)
                            .setText(activity.getString(stage.headerText))
                    }
                    (activity.findViewById(R.id.type_picker_director_image) as ImageSwitcher)
                        .setImageResource(R.drawable.add_device_cloud)
                    (activity.findViewById(R.id.type_picker_director_image) as ImageSwitcher)
                        .visibility = View.VISIBLE
                    (activity.findViewById(R.id.type_picker_exit_pairing) as AppCompatTextView)
                        .visibility = View.INVISIBLE
                    (activity.findViewById(R.id.type_picker_exit_pairing) as AppCompatTextView)
                        .isEnabled = false
                }
                // Stage five shows the success check and sets progress INVISIBLE rather than GONE,
                // which keeps its layout space.
                AddDevicesToRoomActivity.AddDeviceStage.STAGE_FIVE -> {
                    activity.window.statusBarColor = LocoColor.DEVICE_PICKER_BACKGROUND.getColor()
                    // Hide ready circles and set checkmark when everything is successful
                    activity.hideReadyCircles(
                        activity.findViewById(R.id.switch_director_circle_in),
                        activity.findViewById(R.id.switch_director_circle_out)
                    )
                    (activity.findViewById(R.id.type_picker) as FrameLayout)
                        .visibility = View.VISIBLE
                    (activity.findViewById(R.id.type_picker_progress) as ProgressBar)
                        .visibility = View.INVISIBLE
                    (activity.findViewById(R.id.type_picker_header_text) as TextSwitcher)
                        .setText(activity.getString(stage.headerText))
                    (activity.findViewById(R.id.type_picker_director_image) as ImageSwitcher)
                        .setImageResource(R.drawable.add_device_success_check)
                    (activity.findViewById(R.id.type_picker_director_image) as ImageSwitcher)
                        .visibility = View.VISIBLE

                    // Hides the cancel button once the success check is shown.
                    activity.showCancelButton(false)

                    // Falls back to an empty string when master is null, so mDeviceGuid is never
                    // null after this line.
                    activity.mDeviceGuid = activity.master?.guid ?: ""
                    // Takes the line guid from SetupModel's currentLine at the moment this stage
                    // is applied.
                    activity.mLineGuid = SetupModel.getInstance()
                        .currentLine

                    // Posts the stage-nine transition for 3000 ms later; if mHandler is null
                    // nothing is posted and the screen stays on stage five.
                    activity.mHandler?.postDelayed(SetCurrentStageDelayedRunnable(this), 3000L)

                }
                // Stage six sets the INACTIVE status bar colour and restarts the scan, touching no
                // picker views.
                AddDevicesToRoomActivity.AddDeviceStage.STAGE_SIX -> {
                    activity.window.statusBarColor = LocoColor.INACTIVE.getColor()
                    // Restart the BLE scan
                    DirectorBLEHelper.getInstance()
                        .startBluetoothScan()
                }
                // Stage seven only updates the status bar colour and the header text.
                AddDevicesToRoomActivity.AddDeviceStage.STAGE_SEVEN -> {
                    activity.window.statusBarColor = LocoColor.DEVICE_PICKER_BACKGROUND.getColor()
                    (activity.findViewById(R.id.type_picker_header_text) as TextSwitcher)
                        .setText(activity.getString(stage.headerText))
                }
                // Stage eight mirrors stage one for extensions: it animates the extension circle,
                // restarts the scan and makes the extension tile unclickable, without changing
                // picker visibility.
                AddDevicesToRoomActivity.AddDeviceStage.STAGE_EIGHT -> {
                    activity.window.statusBarColor = LocoColor.DEVICE_PICKER_BACKGROUND.getColor()
                    activity.animateReadyCirclesAndHidePlusViews(
                        activity.findViewById(R.id.switch_extension_circle_in)
                    )

                    DirectorBLEHelper.getInstance()
                        .startBluetoothScan()
                    (activity.findViewById(R.id.type_picker_header_text) as TextSwitcher)
                        .setText(activity.getString(stage.headerText))
                    (activity.findViewById(R.id.add_type_extension) as LinearLayout).isClickable =
                        false
                }
                // Stage nine hides the extension circles, hides cancel, and waits for a guid match
                // through matchingGuidsHelper.
                AddDevicesToRoomActivity.AddDeviceStage.STAGE_NINE -> {
                    // Overwrites mDeviceGuid with deviceUuid, which may be null; the match
                    // runnable reads this field when it runs, not when it is built.
                    activity.mDeviceGuid = deviceUuid
                    // The callback is assigned before startListening is called at the end of this
                    // branch.
                    activity.onLinesGuidsMatchSuccess = SetCurrentStageMatchRunnable(this)
                    activity.window.statusBarColor = LocoColor.DEVICE_PICKER_BACKGROUND.getColor()
                    activity.hideReadyCircles(
                        activity.findViewById(R.id.switch_extension_circle_in),
                        activity.findViewById(R.id.switch_extension_circle_out)
                    )
                    (activity.findViewById(R.id.type_picker_header_text) as TextSwitcher)
                        .setText(activity.getString(stage.headerText))
                    activity.showCancelButton(false)
                    // When matchingGuidsHelper is null no listening starts and the stored callback
                    // is never triggered from here.
                    activity.matchingGuidsHelper?.startListening()
                }
                // Stage ten updates only the colour and header and hides cancel.
                AddDevicesToRoomActivity.AddDeviceStage.STAGE_TEN -> {
                    activity.window.statusBarColor = LocoColor.DEVICE_PICKER_BACKGROUND.getColor()
                    (activity.findViewById(R.id.type_picker_header_text) as TextSwitcher)
                        .setText(activity.getString(stage.headerText))
                    activity.showCancelButton(false)
                }
                // Stage eleven does the same as stage ten, then proceeds at once with mDeviceGuid
                // instead of waiting for a guid match as stage nine does.
                AddDevicesToRoomActivity.AddDeviceStage.STAGE_ELEVEN -> {
                    activity.window.statusBarColor = LocoColor.DEVICE_PICKER_BACKGROUND.getColor()
                    (activity.findViewById(R.id.type_picker_header_text) as TextSwitcher)
                        .setText(activity.getString(stage.headerText))
                    activity.showCancelButton(false)
                    activity.cacheDeviceGuidAndProceedToMultiway(activity.mDeviceGuid)
                }
                else -> {
                }
            }
    }
}
