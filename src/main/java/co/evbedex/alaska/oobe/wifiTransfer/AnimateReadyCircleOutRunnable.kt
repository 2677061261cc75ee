/*
 * Loops a pulse on the director and extension outer circles by reposting itself on the activity's
 * handler every CIRCLE_ANIM_DURATION, until a stage change removes its callbacks.
 */
package co.evbedex.alaska.oobe.wifiTransfer

internal class AnimateReadyCircleOutRunnable(private val activity: DirectorPairingActivity) : Runnable {
    override fun run() {
        activity.mDirectorCircleOut.clearAnimation()
        // Each pass first requests a zero-duration reset to full alpha and 1x scale, then a timed
        // animation toward 2x scale and alpha 0.
        activity.mDirectorCircleOut.animate()?.setDuration(0)?.alpha(1.0f)?.scaleX(1.0f)?.scaleY(1.0f)?.start()
        activity.mDirectorCircleOut.animate()?.setDuration(DirectorPairingActivity.CIRCLE_ANIM_DURATION)?.scaleX(2.0f)?.scaleY(2.0f)?.alpha(0f)?.start()

        activity.mExtensionCircleOut.clearAnimation()
        activity.mExtensionCircleOut.animate()?.setDuration(0)?.alpha(1.0f)?.scaleX(1.0f)?.scaleY(1.0f)?.start()
        activity.mExtensionCircleOut.animate()?.setDuration(DirectorPairingActivity.CIRCLE_ANIM_DURATION)?.scaleX(2.0f)?.scaleY(2.0f)?.alpha(0f)?.start()

        // Removing before posting leaves at most one pending copy of this runnable on the handler.
        activity.mHandler?.removeCallbacks(this)
        activity.mHandler?.postDelayed(this, DirectorPairingActivity.CIRCLE_ANIM_DURATION)
    }
}
