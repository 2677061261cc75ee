/*
 * Undoes a failed night light change by flipping the switch back to its previous state.
 */
package co.evbedex.alaska.home.fragments

internal class NightLightRevertTask(private val callback: NightLightCallback) : Runnable {
    override fun run() {
        // The listener is detached so the programmatic flip does not reach it, and it is
        // reattached afterwards.
        callback.fragment.mNightLightSwitch?.setOnCheckedChangeListener(null)
        callback.switchView.isChecked = !callback.switchView.isChecked
        callback.fragment.mNightLightSwitch?.setOnCheckedChangeListener(callback.fragment.enabledNightLightCheckChangedListener)
    }
}
