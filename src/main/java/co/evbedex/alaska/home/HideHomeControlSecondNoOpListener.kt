/*
 * Stateless click listener object; clicks reach it and nothing happens.
 */
package co.evbedex.alaska.home

import android.view.View

object HideHomeControlSecondNoOpListener : View.OnClickListener {
    override fun onClick(view: View?) {
    }
}
