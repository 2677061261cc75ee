/*
 * Runnable that hides an optional ImageView with GONE; null does nothing.
 */
package co.evbedex.alaska.home.fragments

import android.view.View
import android.widget.ImageView

class FadeSpaceOutImageRunnable(private val view: ImageView?): Runnable {
    override fun run() {
        view?.visibility = View.GONE
    }
}
