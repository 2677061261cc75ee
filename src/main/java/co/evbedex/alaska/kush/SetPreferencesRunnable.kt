/*
 * Executes a Retrofit call synchronously on whatever thread runs it and routes the outcome to the
 * supplied callback.
 */
package co.evbedex.alaska.kush

import java.io.IOException
import retrofit2.Call
import retrofit2.Callback

internal class SetPreferencesRunnable(
    private val call: Call<Any?>,
    private val callback: Callback<Any?>
) : Runnable {

    override fun run() {
        try {
            val response = call.execute()
            val isSuccessful = response.isSuccessful

            if (isSuccessful) {
                callback.onResponse(call, response)
            } else if (!isSuccessful) {
                // Non-2xx statuses are reported as failures carrying the response's status
                // message.
                callback.onFailure(call, Throwable(response.message()))
            }
        } catch (e: IOException) {
            callback.onFailure(call, Throwable(e.message))
        }
    }
}
