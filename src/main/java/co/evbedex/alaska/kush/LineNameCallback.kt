/*
 * Retrofit callback for a line rename request: when a response arrives, it sets newDisplayName for
 * lineGuid in the local model. A failed call is only logged.
 */
package co.evbedex.alaska.kush

import co.evbedex.alaska.model.NoonAlterLineResponse
import co.evbedex.alaska.utils.loge
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Update the local line display name after a change server side.
 */
class LineNameCallback constructor(private val lineGuid: String,
                                   private val newDisplayName: String) : Callback<NoonAlterLineResponse> {

    override fun onResponse(call: Call<NoonAlterLineResponse>,
                            response: Response<NoonAlterLineResponse>) {
        // The response body is not read; only the values given at construction are used.
        NoonModelService.getInstance().alterLineDisplayName(lineGuid, newDisplayName)
    }

    override fun onFailure(call: Call<NoonAlterLineResponse>, t: Throwable) {
        loge(this, "onFaulure: unable to upate line display name ${t.message}")
    }
}
