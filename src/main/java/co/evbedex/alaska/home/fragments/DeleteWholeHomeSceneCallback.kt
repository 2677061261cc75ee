/*
 * Handles the reply to a whole-home scene delete request. On a response it removes the scene from
 * the local model by structure guid and scene guid. It then posts DeleteWholeHomeSceneUpdateTask
 * on the holder's handler. That task re-reads the current structure's scenes, so the model change
 * has to come first. On failure it only logs.
 */
package co.evbedex.alaska.home.fragments

import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.model.NoonWholeHomeSceneResponse
import co.evbedex.alaska.utils.Logger
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class DeleteWholeHomeSceneCallback(val holder: HomeControlFragment.HomeViewHolder,
                                            private val currentStructure: NoonStructure,
                                            private val sceneGuid: String) : Callback<NoonWholeHomeSceneResponse> {

    override fun onResponse(call: Call<NoonWholeHomeSceneResponse>, response: Response<NoonWholeHomeSceneResponse>) {
        Logger.d(HomeControlFragment.TAG, "onResponse: successfully deleted whole home scene")
        NoonModelService.getInstance().deleteWholeHomeScene(currentStructure.guid, sceneGuid)
        holder.mHandler.post(DeleteWholeHomeSceneUpdateTask(this))
    }

    override fun onFailure(call: Call<NoonWholeHomeSceneResponse>, t: Throwable) {
        Logger.e(HomeControlFragment.TAG, "onFailure: unable to delete WholeHomeScene. " + t.message)
    }
}
