/*
 * Runnable that starts the pulse ring's on-animation on the listener's fragment, doing nothing
 * when the ring is null.
 */
package co.evbedex.alaska.home.fragments

class PulseOnAnimateRunnable(private val listener: ScenesFragment.SceneChangeListener) : Runnable {

    override fun run() {
        listener.fragment.run {
            mPulseRing?.pulseOnAnimate()
        }
    }
}
