/*
 * Adapts a lambda to ViewSwitcher.ViewFactory, calling it on each makeView.
 */
package co.evbedex.alaska.oobe.wifiTransfer

import android.view.View
import android.widget.ViewSwitcher

internal class ViewFactoryWrapper(private val function: () -> View) : ViewSwitcher.ViewFactory {
    override fun makeView(): View = function()
}
