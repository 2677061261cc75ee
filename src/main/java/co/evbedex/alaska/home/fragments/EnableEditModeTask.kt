/*
 * Shows the holder's delete control, if it has one, and wires its clicks to open the delete modal.
 */
package co.evbedex.alaska.home.fragments

import android.view.View

internal class EnableEditModeTask(val holder: HomeControlFragment.HomeViewHolder) : Runnable {
    override fun run() {
        holder.mDelete?.visibility = View.VISIBLE
        holder.mDelete?.setOnClickListener(DeleteClickListener(this))
    }
}
