/*
 * Runnable that stops the pulse ring on the listener's fragment, skipping a null ring.
 */
package co.evbedex.alaska.home.fragments

class PulseOffRunnable(private val listener: ScenesFragment.SceneChangeListener) : Runnable {

    override fun run() {
        listener.fragment.run {
            mPulseRing?.pulseOff()
        }
    }
}
