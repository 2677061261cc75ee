/*
 * Handles the server's reply to a device-creation request. On success it builds a local line and
 * device from the response, registers both with the model service under the activity's current
 * space, and records their guids on the activity and in SetupModel. It then adds the device to the
 * multiway list on the UI thread and posts the activity's line-match success step. At stage eleven
 * it also opens a multiway screen after a delay. On failure it sends the activity back to stage
 * six with an error.
 */
package co.evbedex.alaska.oobe.ui

import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonCreateDeviceResponse
import co.evbedex.alaska.model.NoonDevice
import co.evbedex.alaska.model.NoonLine
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.utils.Logger
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class AddDevicesToRoomCreateSimulatedDeviceCallback(
    private val activity: AddDevicesToRoomActivity,
    private val deviceType: String,
    private val stage: AddDevicesToRoomActivity.AddDeviceStage
) : Callback<NoonCreateDeviceResponse> {

    override fun onResponse(
        call: Call<NoonCreateDeviceResponse>,
        response: Response<NoonCreateDeviceResponse>
    ) {
        val body = response.body()

        // A null body, as Retrofit gives for a non-2xx status, is only logged, so the activity
        // stays at its current stage with nothing recorded.
        if (body == null) {
            Logger.e(AddDevicesToRoomActivity.TAG, "onResponse: body was null")
            return
        }

        val lineGuid = body.line

        val newLine = NoonLine().apply {
            this.guid = lineGuid
        }
        val newDevice = NoonDevice().apply {
            this.guid = response.body()?.guid
            type = deviceType
            this.line = newLine
            expectedLinesGuid = lineGuid
            expectedSoftwareVersion = response.body()?.expectedSoftwareVersion
            // Only a device whose type equals "sativa", ignoring case, is master; for example
            // "Sativa" counts but "elvis" does not.
            isMaster = deviceType.equals("sativa", true)
        }

        //Create model objects
        NoonModelService.getInstance().createDevice(newDevice, activity.mCurrentSpace!!.guid)
        NoonModelService.getInstance().createLine(newLine, activity.mCurrentSpace!!.guid)

        //Add this new line to the SetupModel
        activity.mDeviceGuid = newDevice.guid
        activity.mLineGuid = newLine.guid
        SetupModel.getInstance().currentLine = activity.mLineGuid
        // The subspace step is skipped when the response carried no line guid.
        if (activity.mLineGuid != null)
            activity.addLineToSubspaceIfSubspaceExists(newLine)

        activity.runOnUiThread {
            SetupModel.getInstance().devicesInMultiway.add(activity.mDeviceGuid)
            activity.mHandler?.post(activity.onLinesGuidsMatchSuccess)

            if (stage == AddDevicesToRoomActivity.AddDeviceStage.STAGE_ELEVEN) {
                activity.mHandler!!.postDelayed({
                    // For example, if this was the first device, the size is 1 and the intro
                    // opens; if a device was already listed, the size is 2 and the summary opens.
                    if (SetupModel.getInstance().devicesInMultiway.size > 1) {
                        activity.startMultiwaySummaryActivity()
                    } else {
                        activity.startMultiwayIntroActivity()
                    }
                }, 3000)
            }
        }
    }

    override fun onFailure(
        call: Call<NoonCreateDeviceResponse>,
        t: Throwable
    ) {
        Logger.e(AddDevicesToRoomActivity.TAG, "Failed to create device: $call")
        activity.runOnUiThread {
            // The stage is reset to six before the error appears, so the user returns to the step
            // that starts adding a switch.
            activity.setCurrentStage(AddDevicesToRoomActivity.AddDeviceStage.STAGE_SIX)
            activity.showUnableToAddSwitchError()
        }
    }
}
