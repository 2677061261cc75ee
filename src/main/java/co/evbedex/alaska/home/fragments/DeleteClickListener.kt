/*
 * Click handler that opens the delete modal of the edit-mode task's view holder.
 */
package co.evbedex.alaska.home.fragments

import android.view.View

internal class DeleteClickListener(private val task: EnableEditModeTask) : View.OnClickListener {
    override fun onClick(view: View?) {
        task.holder.showDeleteModal()
    }
}
