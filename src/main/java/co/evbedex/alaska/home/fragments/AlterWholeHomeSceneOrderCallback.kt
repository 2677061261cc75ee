/*
 * Handles the server reply to a whole-home scene reorder request. On a response it writes the new
 * order into the local model through NoonModelService, then posts ReorderSuccessTask on the
 * fragment's handler to clear the reorder flag and confirm. On failure it only logs.
 */
package co.evbedex.alaska.home.fragments

import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonWholeHomeScene
import co.evbedex.alaska.model.NoonWholeHomeSceneRequest
import co.evbedex.alaska.utils.Logger
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class AlterWholeHomeSceneOrderCallback(val fragment: HomeControlFragment, private val newWholeHomeSceneOrder: List<String>) : Callback<NoonWholeHomeSceneRequest> {
    override fun onResponse(call: Call<NoonWholeHomeSceneRequest>, response: Response<NoonWholeHomeSceneRequest>) {
        Logger.d(HomeControlFragment.TAG, "onResponse: successfully changed wholeHomeSceneOrder")
        // Each scene guid becomes a quoted uuid tag inside one parenthesised list, e.g. [a, b]
        // gives (#uuid "a" #uuid "b").
        val homeSceneOrder = newWholeHomeSceneOrder.joinToString(separator = " ", prefix = "(", postfix = ")") { "#uuid \"$it\"" }
        // Throws NullPointerException if the fragment has no structure or adapter, so the success
        // task is not posted.
        NoonModelService.getInstance().alterStructureSceneOrder(fragment.mStructure?.guid
                ?: throw NullPointerException(),
                homeSceneOrder,
                (fragment.mAdapter ?: throw NullPointerException()).getSceneOrder() as ArrayList<NoonWholeHomeScene>)
        fragment.mHandler.post(ReorderSuccessTask(this))
    }

    override fun onFailure(call: Call<NoonWholeHomeSceneRequest>, t: Throwable) {
        Logger.e(HomeControlFragment.TAG, "onFailure: unable to change wholeHomeSceneOrder. " + t.message)
    }


}
