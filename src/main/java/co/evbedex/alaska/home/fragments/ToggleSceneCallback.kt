/*
 * Retrofit callback that ignores both the response and any failure, so results of these calls are
 * not acted on.
 */
package co.evbedex.alaska.home.fragments

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ToggleSceneCallback : Callback<ResponseBody> {

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {}

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}
}
