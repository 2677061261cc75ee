/*
 * Delayed scene switch for a pager selection. When run, it posts work to the fragment's handler.
 * That work acts only if no newer selection is pending and mState is 0: it sets the pulse ring
 * image from the scene icon, starts or stops the pulse by light state, and switches the space to
 * the scene.
 */
package co.evbedex.alaska.home.fragments

import co.evbedex.alaska.model.NoonScene
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.SceneIcon

class PageSelectedRunnable(
    private val listener: ScenesFragment.SceneChangeListener,
    private val position: Int,
    private val sceneIcon: SceneIcon?,
    private val space: NoonSpace?,
    private val scene: NoonScene
) : Runnable {

    override fun run() {
        Logger.d(listener.TAG, "future fired: $position")

        listener.fragment.run {
            mHandler?.post {
                // Only switch once no newer selection is pending and scrolling is idle
                if (mFuture == null &&
                    mState == 0
                ) {
                    Logger.d(listener.TAG, "pulse ring onPageSelected")
                    if (sceneIcon != null) {
                        context?.let {
                            mPulseRing?.setImageDrawable(sceneIcon.pulseRing.getDrawable(it))
                        }
                    }

                    if (mPulseRing?.isLightsOn == true) {
                        mPulseRing?.pulseOn()
                    } else {
                        mPulseRing?.pulseOff()
                    }

                    // space must be non-null once the switch is reached.
                    switchScene(space!!, scene)
                }
            }

            // This is cleared synchronously, before the posted block runs, so that block sees
            // mFuture as null unless a newer future was assigned in between.
            mFuture = null
        }
    }
}
