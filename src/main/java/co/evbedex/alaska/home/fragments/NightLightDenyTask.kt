/*
 * Runnable that logs a refusal and sets the given switch to unchecked.
 */
package co.evbedex.alaska.home.fragments

import androidx.appcompat.widget.SwitchCompat
import co.evbedex.alaska.utils.Logger

internal class NightLightDenyTask(private val switchView: SwitchCompat) : Runnable {
    override fun run() {
        Logger.d(HomeControlFragment.TAG, "do not enable")
        switchView.isChecked = false
    }
}
