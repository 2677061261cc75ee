/*
 * Runs three seconds after stage five is applied and moves the activity on to stage nine, passing
 * the parent's device UUID.
 */
package co.evbedex.alaska.oobe.ui

internal class SetCurrentStageDelayedRunnable(
    private val parent: SetCurrentStageRunnable
) : Runnable {
    override fun run() {
        // Hide success when we're done
        parent.activity.setCurrentStage(
            AddDevicesToRoomActivity.AddDeviceStage.STAGE_NINE,
           parent.deviceUuid)
    }
}
