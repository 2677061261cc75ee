/*
 * Handles a structure response by passing its first space, with the current structure's guid, to
 * NoonModelService.alterSpace. On failure it logs, then posts to the activity's handler a pager
 * refresh and a hide of the selected space's scenes, so that UI work runs on the handler's thread.
 */
package co.evbedex.alaska.home

import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.utils.loge
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class GridViewActivityQuerySpaceCallback(private val activity: GridViewActivity) : Callback<NoonStructure> {

    override fun onResponse(call: Call<NoonStructure>, response: Response<NoonStructure>) {
        activity.apply {
            val structure: NoonStructure? = response.body()
            // A missing body, a null spaces list or an empty list skips the update; later spaces
            // are ignored.
            structure?.spaces?.firstOrNull()?.let {
                // Applied only when current and its guid are non-null.
                current?.guid?.let { guid -> NoonModelService.getInstance().alterSpace(guid, it) }
            }
        }
    }

    override fun onFailure(call: Call<NoonStructure>, t: Throwable) {
        loge("onFailure: Error checking space.")

        activity.apply {
            // A null handler means nothing is posted, so the pager is not refreshed.
            mHandler?.post {
                spacesPagerAdapter?.notifyDataSetChanged()
                hideSelectedSpaceScenes()
            }
        }
    }
}
