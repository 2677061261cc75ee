/*
 * Stateless runnable that only logs a continue message when run.
 */
package co.evbedex.alaska.home.fragments

import co.evbedex.alaska.utils.Logger

internal object DevicesOfflineContinueTask : Runnable {
    override fun run() {
        Logger.d(HomeControlFragment.TAG, "continue")
    }
}
