/*
 * Runs a looping pulse on the activity's outer circle image. Each run snaps the image back to full
 * size and opacity, then grows and fades it over the activity's circle duration, and finally
 * reposts itself on the activity's handler after that same delay, so every pulse starts as the
 * last one ends.
 */
package co.evbedex.alaska.oobe.ui

import androidx.appcompat.widget.AppCompatImageView
import co.evbedex.alaska.R

/**
 * Pulses the outer "ready" circle of the director and reschedules itself
 */
internal class AddDevicesToRoomAnimateReadyCircleOutRunnable(private val activity: AddDevicesToRoomActivity) : Runnable {
    override fun run() {
        activity.findViewById<AppCompatImageView>(R.id.switch_director_circle_out).clearAnimation()
        // A zero-duration animation first puts alpha and scale back to 1, so each pulse starts
        // from the same state even if the last one was cut short.
        activity.findViewById<AppCompatImageView>(R.id.switch_director_circle_out).animate().setDuration(0).alpha(1.0f).scaleX(1f).scaleY(1f).start()
        // For example, scale goes from 1 to 2 while alpha falls from 1 to 0 across
        // CIRCLE_ANIM_DURATION milliseconds.
        activity.findViewById<AppCompatImageView>(R.id.switch_director_circle_out).animate().setDuration(AddDevicesToRoomActivity.CIRCLE_ANIM_DURATION).scaleX(2f).scaleY(2f).alpha(0.0f).start()

        activity.findViewById<AppCompatImageView>(R.id.switch_director_circle_out).clearAnimation()
        activity.findViewById<AppCompatImageView>(R.id.switch_director_circle_out).animate().setDuration(0).alpha(1.0f).scaleX(1f).scaleY(1f).start()
        activity.findViewById<AppCompatImageView>(R.id.switch_director_circle_out).animate().setDuration(AddDevicesToRoomActivity.CIRCLE_ANIM_DURATION).scaleX(2f).scaleY(2f).alpha(0.0f).start()


        // Removing any pending post first keeps only one copy of this runnable queued, so repeated
        // runs do not stack parallel loops; mHandler must be non-null or the !! throws.
        activity.mHandler!!.removeCallbacks(this)
        activity.mHandler!!.postDelayed(this, AddDevicesToRoomActivity.CIRCLE_ANIM_DURATION)
    }
}
