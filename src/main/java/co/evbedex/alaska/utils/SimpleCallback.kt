package co.evbedex.alaska.utils

import android.util.Log

import kotlin.reflect.KFunction

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Logs every result with logMessage as the tag, then passes the outcome to onCallback.
 */
open class SimpleCallback<T>(private val logMessage: String) :
        Callback<T> {

    private var _block: ((Boolean, T?) -> Unit)? = null
    private var _responseBlock: ((Response<T>) -> Unit)? = null

    /**
     * The called function's name becomes the log tag.
     */
    constructor(kushFunction: KFunction<*>) : this(kushFunction.name)

    /**
     * Each constructor sets at most one block; the other stays null and its onCallback does
     * nothing.
     */
    constructor(kushFunction: KFunction<*>, block: (Boolean, T?) -> Unit) : this(kushFunction) {
        this._block = block
    }

    constructor(kushFunction: KFunction<*>, block: ((Response<T>) -> Unit)) : this(kushFunction) {
        this._responseBlock = block
    }

    /**
     * Invoked for a received HTTP response.
     *
     * Note: An HTTP response may still indicate an application-level failure such as a 404 or 500.
     * Call [Response.isSuccessful] to determine if the response indicates success.
     */
    override fun onResponse(call: Call<T>?, response: Response<T>) {
        onCallback(response)
        if (response.isSuccessful) {
            Log.d(logMessage, "Successful Kush call")
            onCallback(true, response.body())
        } else {
            // Non-2xx responses reuse onFailure with the marker message "onResponse", so the log
            // tells them apart from transport failures. The block receives (false, null).
            onFailure(call, Throwable("onResponse"))
        }
    }

    /**
     * Invoked when a network exception occurred talking to the server or when an unexpected
     * exception occurred creating the request or processing the response.
     */
    override fun onFailure(call: Call<T>?, t: Throwable?) {
        // A thrown exception whose message is exactly "onResponse" is logged the same way.
        val tMessage = if (t?.message == "onResponse") "onResponse" else "onFailure"
        Log.e(logMessage, "Failed Kush call - $tMessage")
        onCallback(false, null)
    }

    open fun onCallback(isSuccessful: Boolean, responseBody: T?) {
        _block?.invoke(isSuccessful, responseBody)
    }

    open fun onCallback(response: Response<T>) {
        _responseBlock?.invoke(response)
    }
}
