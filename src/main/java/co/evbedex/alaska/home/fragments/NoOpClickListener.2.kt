/*
 * Click listener singleton whose onClick does nothing, for places that require a listener.
 */
package co.evbedex.alaska.home.fragments

import android.view.View

object NoOpClickListener2 : View.OnClickListener {
    override fun onClick(view: View) {}
}
