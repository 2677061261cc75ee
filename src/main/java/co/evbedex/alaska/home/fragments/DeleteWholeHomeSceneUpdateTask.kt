/*
 * Refreshes the scene list after a delete. It reloads the adapter from the current structure's
 * scenes, clears the reorder flag, redraws, and runs the holder's scene transition.
 */
package co.evbedex.alaska.home.fragments

import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonWholeHomeScene

internal class DeleteWholeHomeSceneUpdateTask(private val callback: DeleteWholeHomeSceneCallback) : Runnable {
    override fun run() {
        callback.holder.mAdapter.updateScenes(NoonModelService.getInstance().getCurrentStructure(callback.holder.context)?.scenes as ArrayList<NoonWholeHomeScene>)
        callback.holder.mAdapter.didReorder = false
        callback.holder.mAdapter.notifyDataSetChanged()
        callback.holder.createSceneTransition()
    }
}
