/*
 * Stored by stage nine as the activity's onLinesGuidsMatchSuccess callback; it resets the header
 * to the parent stage's text, shows cancel, and passes the activity's current mDeviceGuid to
 * cacheDeviceGuidAndProceedToMultiway.
 */
package co.evbedex.alaska.oobe.ui

import android.widget.TextSwitcher

import co.evbedex.alaska.R

internal class SetCurrentStageMatchRunnable(
    private val parent: SetCurrentStageRunnable
) : Runnable {
    override fun run() {
        parent.activity.findViewById<TextSwitcher>(R.id.type_picker_header_text).setText(
            parent.activity.getString(parent.stage.headerText))
        parent.activity.showCancelButton(true)
        parent.activity.cacheDeviceGuidAndProceedToMultiway(
            parent.activity.mDeviceGuid)
    }
}
