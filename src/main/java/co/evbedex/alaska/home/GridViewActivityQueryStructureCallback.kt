/*
 * Passes the structure from a lease response to NoonModelService.alterStructure, or null when the
 * body or its structure is missing; a failed call is only logged.
 */
package co.evbedex.alaska.home

import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonLease
import co.evbedex.alaska.utils.loge
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class GridViewActivityQueryStructureCallback : Callback<NoonLease> {

    override fun onResponse(call: Call<NoonLease>, response: Response<NoonLease>) {
        NoonModelService.getInstance().alterStructure(response.body()?.structure)
    }

    override fun onFailure(call: Call<NoonLease>, t: Throwable) {
        loge("onFailure: Error querying structure.")
    }
}
