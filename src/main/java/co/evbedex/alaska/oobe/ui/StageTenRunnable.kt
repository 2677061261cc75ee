/*
 * Moves the add-device setup flow from stage ten to stage eleven once the new device is on a line.
 * It refreshes the activity's current space and records the device's line in both the activity and
 * SetupModel. On a multiway line it waits three seconds before advancing. Otherwise it first names
 * the switch on the server and in the local model, and a failed call sends the flow back to stage
 * six with an error.
 */
package co.evbedex.alaska.oobe.ui

import co.evbedex.alaska.R
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonDeviceAttribute
import co.evbedex.alaska.model.NoonDeviceAttributeResponse
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.utils.ModelUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class StageTenRunnable(private val parent: SetCurrentStageRunnable) : Runnable {
    override fun run() {
        val activity = parent.activity
        // Looks the space up again by its guid, so the device search below runs against current
        // model data rather than the held object.
        activity.mCurrentSpace = ModelUtils.findSpace(activity.mCurrentSpace?.guid)
        activity.setCurrentStage(AddDevicesToRoomActivity.AddDeviceStage.STAGE_TEN, activity.mDeviceGuid)

        // If the device or its line is not found, the line guid and SetupModel's current line keep
        // their previous values.
        ModelUtils.findDevice(activity.mDeviceGuid, activity.mCurrentSpace)?.line?.let {
            activity.mLineGuid = it.guid
            SetupModel.getInstance().setCurrentLine(activity.mLineGuid)
            activity.addLineToSubspaceIfSubspaceExists(it)
        }

        // A null value is not equal to true, so it takes the renaming branch.
        if (SetupModel.getInstance().isMultiwayLine == true) {
            activity.mHandler?.postDelayed({
                activity.setCurrentStage(
                        AddDevicesToRoomActivity.AddDeviceStage.STAGE_ELEVEN,
                        activity.mDeviceGuid)
            }, 3000)
        } else {
            // Name the new switch as the next extension in the space before moving on
            val deviceName = activity.applicationContext.getString(R.string.switch_extension_count,
                    ModelUtils.getNextExtensionCount(activity.mCurrentSpace?.devices))
            val attr = NoonDeviceAttribute()
            attr.displayName = deviceName

            // The non-null assertion throws if the device guid is missing.
            KushHelper.getInstance().alterDevice(activity.mDeviceGuid!!, attr, object: Callback<NoonDeviceAttributeResponse> {
                override fun onResponse(call: Call<NoonDeviceAttributeResponse>, response: Response<NoonDeviceAttributeResponse>) {
                    // Copies the same name into the local model after the server replies, so both
                    // hold the name sent.
                    NoonModelService.getInstance().alterDeviceDisplayName(activity.mDeviceGuid!!, deviceName)

                    activity.mHandler?.postDelayed({
                        activity.setCurrentStage(
                                AddDevicesToRoomActivity.AddDeviceStage.STAGE_ELEVEN,
                                activity.mDeviceGuid)
                    }, 3000)
                }

                // Returns to stage six with no device guid when the rename request cannot
                // complete.
                override fun onFailure(call: Call<NoonDeviceAttributeResponse>, t: Throwable) {
                    activity.setCurrentStage(AddDevicesToRoomActivity.AddDeviceStage.STAGE_SIX, null)
                    activity.showUnableToAddSwitchError()
                }

            })
        }
    }

}
