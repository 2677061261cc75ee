/*
 * A single shared listener instance; assigning it makes a view's taps inert.
 */
package co.evbedex.alaska.home

import android.view.View

internal object HideSelectedSpaceScenesBackArrowNoOp : View.OnClickListener {

    // Ignores the click
    override fun onClick(v: View?) {}
}
