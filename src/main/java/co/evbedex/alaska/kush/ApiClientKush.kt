package co.evbedex.alaska.kush

import co.evbedex.alaska.kush.services.FinnService
import co.evbedex.alaska.model.NoonAlterLightRequest
import co.evbedex.alaska.model.NoonAlterLightResponse
import co.evbedex.alaska.model.NoonAlterSceneRequest
import co.evbedex.alaska.model.NoonAlterSceneResponse
import co.evbedex.alaska.model.NoonAlterSpaceRequest
import co.evbedex.alaska.model.NoonAlterStructureRequest
import co.evbedex.alaska.model.NoonBulbChange
import co.evbedex.alaska.model.NoonCreateDeviceResponse
import co.evbedex.alaska.model.NoonCreateLightRequest
import co.evbedex.alaska.model.NoonCreateLightResponse
import co.evbedex.alaska.model.NoonCreateLineRequest
import co.evbedex.alaska.model.NoonCreateLineResponse
import co.evbedex.alaska.model.NoonCreateSceneRequest
import co.evbedex.alaska.model.NoonCreateSceneResponse
import co.evbedex.alaska.model.NoonCreateSpaceRequest
import co.evbedex.alaska.model.NoonCreateSpaceResponse
import co.evbedex.alaska.model.NoonDeleteLineResponse
import co.evbedex.alaska.model.NoonDeleted
import co.evbedex.alaska.model.NoonDeviceAttribute
import co.evbedex.alaska.model.NoonDeviceAttributeResponse
import co.evbedex.alaska.model.NoonDeviceRequest
import co.evbedex.alaska.model.NoonLifxBulb
import co.evbedex.alaska.model.NoonLoginRequest
import co.evbedex.alaska.model.NoonLoginResponse
import co.evbedex.alaska.model.NoonMobileTelemetryRequest
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonOAuthClientResponse
import co.evbedex.alaska.model.NoonPreference
import co.evbedex.alaska.model.NoonPreferenceRequest
import co.evbedex.alaska.model.NoonProvisionedKeyHolder
import co.evbedex.alaska.model.NoonSceneScheduleRequest
import co.evbedex.alaska.model.NoonSceneScheduleResponse
import co.evbedex.alaska.model.NoonSetupEventRequest
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.model.NoonSystemEventRequest
import co.evbedex.alaska.model.NoonWiFiEventRequest
import okhttp3.ResponseBody
import retrofit2.Callback

/**
 * API client backed by [FinnService]; only login and token renewal are implemented.
 */
internal class ApiClientKush(private val finnService: FinnService): ApiClient {
    override fun fetchModel(callback: Callback<NoonModel>) {
        TODO("not implemented")
    }

    override fun fetchKey(deviceGuid: String, callback: Callback<NoonProvisionedKeyHolder>) {
        TODO("not implemented")
    }

    /**
     * Starts an asynchronous login and returns at once without a value. The caller gets no handle
     * to the call, so it cannot cancel it or check whether it is still running. Under Retrofit's
     * enqueue contract, each enqueued call ends in exactly one callback method. Any HTTP reply,
     * including 4xx and 5xx, goes to onResponse. Network errors and body-conversion failures go to
     * onFailure. The callback therefore has to check response.isSuccessful itself.
     */
    override fun login(request: NoonLoginRequest, callback: Callback<NoonLoginResponse>) {
        // Retrofit does not allow a Call to be enqueued twice. A new Call is created from
        // finnService on every invocation, so calling login repeatedly is allowed, and each call
        // sends its own request.
        finnService.login(request).enqueue(callback)
    }

    /**
     * The request body is a NoonLoginResponse rather than a dedicated request type, so whatever
     * login delivered can be passed back unchanged. The callback type matches login's, so one
     * handler can process both the first token and renewed ones.
     */
    override fun renewToken(request: NoonLoginResponse, callback: Callback<NoonLoginResponse>) {
        // Works the same way as login. A fresh Call is built from finnService and enqueued, the
        // method returns immediately, and the renewed NoonLoginResponse reaches the caller only
        // through the callback.
        finnService.renewToken(request).enqueue(callback)
    }

    override fun verifyEmail(token: String, callback: Callback<ResponseBody>) {
        TODO("not implemented")
    }

    override fun createUser(email: String, password: String, callback: Callback<ResponseBody>) {
        TODO("not implemented")
    }

    override fun forgotPassword(email: String, callback: Callback<ResponseBody>) {
        TODO("not implemented")
    }

    override fun resetPassword(token: String, password: String, confirmPassword: String, callback: Callback<ResponseBody>) {
        TODO("not implemented")
    }

    override fun changePassword(email: String, oldPassword: String, newPassword: String, callback: Callback<ResponseBody>) {
        TODO("not implemented")
    }

    override fun verifyRequest(email: String, callback: Callback<ResponseBody>) {
        TODO("not implemented")
    }

    override fun setUserName(firstName: String, lastName: String, callback: Callback<ResponseBody>) {
        TODO("not implemented")
    }

    override fun getOAuthClients(callback: Callback<MutableList<NoonOAuthClientResponse>>) {
        TODO("not implemented")
    }

    override fun deleteOAuthClient(oAuthClientId: String, callback: Callback<ResponseBody>) {
        TODO("not implemented")
    }

    override fun deleteOAuthResource(oAuthResource: String, callback: Callback<ResponseBody>) {
        TODO("not implemented")
    }

    override fun setPreferences(requests: List<NoonPreferenceRequest>, callback: Callback<NoonPreferenceRequest>) {
        TODO("not implemented")
    }

    override fun deletePreferences(preferencesToDelete: List<NoonPreference>, callback: Callback<NoonPreferenceRequest>) {
        TODO("not implemented")
    }

    override fun deletePreference(key: String, callback: Callback<NoonDeleted>) {
        TODO("not implemented")
    }

    override fun createStructure(name: String, timezone: String, callback: Callback<NoonStructure>) {
        TODO("not implemented")
    }

    override fun deleteStructure(structureGuid: String, callback: Callback<ResponseBody>) {
        TODO("not implemented")
    }

    override fun alterStructure(structureGuid: String, request: NoonAlterStructureRequest, callback: Callback<ResponseBody>) {
        TODO("not implemented")
    }

    override fun createSpace(space: NoonCreateSpaceRequest, callback: Callback<NoonCreateSpaceResponse>) {
        TODO("not implemented")
    }

    override fun deleteSpace(spaceGuid: String, callback: Callback<ResponseBody>) {
        TODO("not implemented")
    }

    override fun alterSpace(spaceGuid: String, request: NoonAlterSpaceRequest, callback: Callback<NoonSpace>) {
        TODO("not implemented")
    }

    override fun createDevice(request: NoonDeviceRequest, callback: Callback<NoonCreateDeviceResponse>) {
        TODO("not implemented")
    }

    override fun deleteDevice(deviceGuid: String, callback: Callback<ResponseBody>) {
        TODO("not implemented")
    }

    override fun alterDevice(deviceGuid: String, deviceAttribute: NoonDeviceAttribute, callback: Callback<NoonDeviceAttributeResponse>) {
        TODO("not implemented")
    }

    override fun createLine(request: NoonCreateLineRequest, callback: Callback<NoonCreateLineResponse>) {
        TODO("not implemented")
    }

    override fun createLines(requests: List<NoonCreateLineRequest>, callback: Callback<MutableList<NoonCreateLineResponse>>) {
        TODO("not implemented")
    }

    override fun deleteLine(lineGuid: String, callback: Callback<NoonDeleteLineResponse>) {
        TODO("not implemented")
    }

    override fun syncExternalLines(bulbType: String, callback: Callback<MutableList<NoonBulbChange>>) {
        TODO("not implemented")
    }

    override fun createLights(requests: List<NoonCreateLightRequest>, callback: Callback<MutableList<NoonCreateLightResponse>>) {
        TODO("not implemented")
    }

    override fun deleteLight(lightGuid: String, callback: Callback<ResponseBody>) {
        TODO("not implemented")
    }

    override fun alterLight(lightGuid: String, request: NoonAlterLightRequest, callback: Callback<NoonAlterLightResponse>) {
        TODO("not implemented")
    }

    override fun createDefaultScenes(spaceGuid: String, callback: Callback<MutableList<NoonCreateSceneResponse>>) {
        TODO("not implemented")
    }

    override fun createScene(request: NoonCreateSceneRequest, callback: Callback<NoonCreateSceneResponse>) {
        TODO("not implemented")
    }

    override fun deleteScene(sceneGuid: String, callback: Callback<ResponseBody>) {
        TODO("not implemented")
    }

    override fun alterScene(sceneGuid: String, request: NoonAlterSceneRequest, callback: Callback<NoonAlterSceneResponse>) {
        TODO("not implemented")
    }

    override fun createSceneSchedule(request: NoonSceneScheduleRequest, callback: Callback<NoonSceneScheduleResponse>) {
        TODO("not implemented")
    }

    override fun deleteSceneSchedule(scheduleGuid: String, callback: Callback<ResponseBody>) {
        TODO("not implemented")
    }

    override fun alterSceneSchedule(scheduleGuid: String, request: NoonSceneScheduleRequest, callback: Callback<ResponseBody>) {
        TODO("not implemented")
    }

    override fun getLifxBulbs(callback: Callback<NoonLifxBulb>) {
        TODO("not implemented")
    }

    override fun getHueBulbs(callback: Callback<NoonLifxBulb>) {
        TODO("not implemented")
    }

    override fun setScene(spaceGuid: String, sceneGuid: String, on: Boolean, callback: Callback<ResponseBody>) {
        TODO("not implemented")
    }

    override fun setStructureLights(structureGuid: String, on: Boolean) {
        TODO("not implemented")
    }

    override fun setSpaceLights(spaceGuid: String, on: Boolean, callback: Callback<ResponseBody>) {
        TODO("not implemented")
    }

    override fun sendTelemetryData(request: NoonSystemEventRequest) {
        TODO("not implemented")
    }

    override fun sendTelemetryData(request: NoonSetupEventRequest) {
        TODO("not implemented")
    }

    override fun sendTelemetryData(request: NoonWiFiEventRequest) {
        TODO("not implemented")
    }

    override fun sendTelemetryData(request: NoonMobileTelemetryRequest) {
        TODO("not implemented")
    }
}
