/*
 * Handles the reply to the request that puts the master into app-timeout mode; both outcomes are
 * only logged, and only in debug builds.
 */
package co.evbedex.alaska.oobe.ui

import co.evbedex.alaska.utils.BuildUtils
import co.evbedex.alaska.utils.Logger
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class AddDevicesToRoomNoExtensionFoundCallback : Callback<ResponseBody> {
    override fun onResponse(
        call: Call<ResponseBody>,
        response: Response<ResponseBody>
    ) {
        // onResponse runs for any HTTP status, including errors, so this line does not confirm
        // that the server accepted the change.
        if (BuildUtils.isDebug()) Logger.d(AddDevicesToRoomActivity.TAG, "onResponse: Master successfully put in: appTimeout")
    }

    override fun onFailure(
        call: Call<ResponseBody>,
        t: Throwable
    ) {
        // In release builds a failure leaves no trace at all.
        if (BuildUtils.isDebug()) Logger.d(AddDevicesToRoomActivity.TAG, "onFailure: Failed to put Master in: appTimeout")
    }
}
