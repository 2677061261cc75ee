/*
 * Handles the reply to a night light change. On a response it posts NightLightSyncTask, which
 * stores the switch's current state in the local model. On failure it waits 3000 ms and then posts
 * NightLightRevertTask to flip the switch back.
 */
package co.evbedex.alaska.home.fragments

import androidx.appcompat.widget.SwitchCompat
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.utils.Logger
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class NightLightCallback(val fragment: HomeControlFragment, val switchView: SwitchCompat) : Callback<NoonStructure> {
    override fun onResponse(call: Call<NoonStructure>, response: Response<NoonStructure>) {
        Logger.d(HomeControlFragment.TAG, "night light success: ")
        fragment.mHandler.post(NightLightSyncTask(this))
    }

    override fun onFailure(call: Call<NoonStructure>, t: Throwable) {
        fragment.mHandler.postDelayed(NightLightRevertTask(this), 3000L)
    }
}
