/*
 * Handles the reply to the request that puts the master into app-cancel mode; the outcome is only
 * logged and no state changes.
 */
package co.evbedex.alaska.oobe.ui

import co.evbedex.alaska.utils.BuildUtils
import co.evbedex.alaska.utils.Logger
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class AddDevicesToRoomExitPairingCallback : Callback<ResponseBody> {
    override fun onResponse(
        call: Call<ResponseBody>,
        response: Response<ResponseBody>
    ) {
        // Retrofit calls onResponse for any HTTP status, so this debug message also appears when
        // the server rejected the request.
        if (BuildUtils.isDebug()) {
            Logger.d(AddDevicesToRoomActivity.TAG, "Master successfully put in: appCancel")
        }
    }

    override fun onFailure(
        call: Call<ResponseBody>,
        t: Throwable
    ) {
        // Failure is logged in every build, unlike success.
        Logger.e(AddDevicesToRoomActivity.TAG, "onFailure: Unable to set Master mode: appCancel")
    }
}
