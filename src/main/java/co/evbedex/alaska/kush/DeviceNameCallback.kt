/*
 * Retrofit callback for a device rename request: once a response arrives, it writes newDisplayName
 * for deviceGuid on line into the local model through NoonModelService. A failed call is only
 * logged.
 */
package co.evbedex.alaska.kush

import co.evbedex.alaska.model.NoonDeviceAttributeResponse
import co.evbedex.alaska.model.NoonLine
import co.evbedex.alaska.utils.loge
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Update a local device display name after a change server side.
 */
class DeviceNameCallback constructor(private val deviceGuid: String,
                                     private val line: NoonLine,
                                     private val newDisplayName: String) : Callback<NoonDeviceAttributeResponse> {

    override fun onResponse(call: Call<NoonDeviceAttributeResponse>,
                            response: Response<NoonDeviceAttributeResponse>) {
        // The response body is not read, and every other attribute argument is passed as null.
        NoonModelService.getInstance().alterDevice(deviceGuid, line, null, null,
                newDisplayName, null, null, null, null)
    }

    override fun onFailure(call: Call<NoonDeviceAttributeResponse>, t: Throwable) {
        loge(this, "onFailure: unable to update device display name ${t.message}")
    }
}
