/*
 * Runnable that sets an optional RoomButton to GONE, freeing its layout space.
 */
package co.evbedex.alaska.home.fragments

import android.view.View
import co.evbedex.alaska.home.RoomButton

class FadeSpaceOutRoomButtonRunnable(private val button: RoomButton?): Runnable {
    override fun run() {
        button?.visibility = View.GONE
    }
}
