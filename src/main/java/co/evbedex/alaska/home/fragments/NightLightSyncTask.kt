/*
 * Stores the switch's checked state as the night light value of the fragment's structure in the
 * local model. It throws NullPointerException if no structure is set.
 */
package co.evbedex.alaska.home.fragments

import co.evbedex.alaska.kush.NoonModelService

internal class NightLightSyncTask(private val callback: NightLightCallback) : Runnable {
    override fun run() {
        NoonModelService.getInstance().alterNightLight(callback.fragment.mStructure?.guid?: throw NullPointerException(), callback.switchView.isChecked, null)
    }
}
