/*
 * Stateless runnable that only logs that the vacation flow continues.
 */
package co.evbedex.alaska.home.fragments

import co.evbedex.alaska.utils.Logger

internal object VacationContinueTask : Runnable {
    override fun run() {
        Logger.d(HomeControlFragment.TAG, "vacay continue")
    }
}
