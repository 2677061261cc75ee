/*
 * Lets a ViewSwitcher build each of its child views by calling the supplied lambda.
 */
package co.evbedex.alaska.oobe.ui

import android.view.View
import android.widget.ViewSwitcher

internal class AddDevicesToRoomViewFactory(private val function: () -> (View)) : ViewSwitcher.ViewFactory {
    override fun makeView() = function.invoke()
}
