/*
 * Executes a scene call in the calling thread, passing codes below 400 to onResponse and anything
 * else to onFailure.
 */
package co.evbedex.alaska.kush

import co.evbedex.alaska.utils.Logger
import retrofit2.Call
import retrofit2.Callback

suspend fun setSceneAsync(
    call: Call<Any?>,
    callback: Callback<Any?>
) {
    try {
        val response = call.execute()
        // A missing response is treated as a server error
        val responseCode = response?.code() ?: 500

        // 3xx counts as success; a 404, 500 or thrown exception falls through to onFailure.
        if (responseCode < 400) {
            callback.onResponse(call, response)
            return
        }
    } catch (e: Exception) {
        Logger.e(KushHelper.TAG, "setSceneAsync: Error! Unable to make request to toggle scene.")
    }
    callback.onFailure(call, Throwable("Unable to process scene"))
}
