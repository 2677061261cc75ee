/*
 * Handles the user-leases response by walking every non-null lease and passing its structure to
 * NoonModelService.alterStructure. The exception is a lease whose structure guid equals the
 * activity's current guid. A failed call is only logged.
 */
package co.evbedex.alaska.home

import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.utils.loge
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class GridViewActivityQueryBasicLeasesCallback(private val activity: GridViewActivity) : Callback<NoonModel> {

    override fun onResponse(call: Call<NoonModel>, response: Response<NoonModel>) {
        response.body()?.leases?.forEach { lease ->
            lease?.also {
                // Two null guids compare equal, so such a lease is skipped as well.
                if (lease.structure?.guid != activity.current?.guid) {
                    NoonModelService.getInstance().alterStructure(lease.structure)
                }
            }
        }
    }

    override fun onFailure(call: Call<NoonModel>, t: Throwable) {
        loge("onFailure: Error querying structure.")
    }
}
