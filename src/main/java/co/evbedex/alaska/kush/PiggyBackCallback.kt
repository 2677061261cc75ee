package co.evbedex.alaska.kush

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Passes each result on to the wrapped callback; subclasses add their own work after it.
 */
open class PiggyBackCallback<T>(private val callback: Callback<T>) : Callback<T> {

    override fun onResponse(call: Call<T>, response: Response<T>) {
        callback.onResponse(call, response)
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        callback.onFailure(call, t)
    }
}
