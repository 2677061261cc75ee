/*
 * Click listener with an empty body, used to swallow clicks on a view.
 */
package co.evbedex.alaska.home.fragments

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
