/*
 * Runnable that hides an optional TextView with GONE; a null view is ignored.
 */
package co.evbedex.alaska.home.fragments

import android.view.View
import android.widget.TextView

class FadeSpaceOutTextRunnable(private val view: TextView?): Runnable {
    override fun run() {
        view?.visibility = View.GONE
    }
}
