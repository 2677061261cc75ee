package co.evbedex.alaska.home.fragments

import co.evbedex.alaska.utils.Logger

/**
 * A Logger runnable used by the devices offline modal
 *
 */
internal object DevicesOfflineLogRunnable : Runnable {

    /**
     * when run logs that this action is not enabled
     */
    public override fun run() {
        // Only logs; running it never changes any device state.
        Logger.d(HomeControlFragment.TAG, "do not enable")
    }
}
