package co.evbedex.alaska.home

import android.widget.TextView
import co.evbedex.alaska.R

/**
 * Needs a layout containing structure_name, because the lookup result is used without a null
 * check.
 */
internal class HideSelectedSpaceScenesRunnable(private val activity: GridViewActivity) : Runnable {

    // Tapping the structure name toggles the structure and space lists
    override fun run() {
        val nameText = activity.findViewById<TextView>(R.id.structure_name)
        nameText.setOnClickListener { activity.showHideStructuresAndSpaces() }
    }
}
