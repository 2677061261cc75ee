package co.evbedex.alaska.kush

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

interface ApiClientK {

    /**
     * Sends telemetry data of the user's phone
     * @param request Telemetry data of the mobile device and current running application
     */
    fun sendTelemetryData(request: NoonMobileTelemetryRequest)

    /**
     * Sends telemetry data related to setting up the Noon device
     * @param request data related to the setup event
     */
    fun sendTelemetryData(request: NoonSetupEventRequest)

    /**
     * Sends telemetry data related to setting up the Noon device
     * @param request data related to the signal strength and duration of the Wi-Fi connection
     */
    fun sendTelemetryData(request: NoonWiFiEventRequest)

    /**
     * Sends system event telemetry data
     * @param request data related to the system event
     */
    fun sendTelemetryData(request: NoonSystemEventRequest)

    /**
     * Creates a space from the request and delivers the server's answer as a
     * NoonCreateSpaceResponse. That is a different type from the NoonSpace that alterSpace
     * delivers, so the two results are handled separately. The request is only started here; the
     * created space is known only once the callback's onResponse runs.
     */
    fun createSpace(space: NoonCreateSpaceRequest,
              callback: Callback<NoonCreateSpaceResponse>)

    /**
     * Update a noon structure's properties.
     */
    fun alterStructure(structureGuid: String, request: NoonAlterStructureRequest,
              callback: Callback<ResponseBody>)

    /**
     * Create a line
     * @param request
     */
    fun createLine(request: NoonCreateLineRequest,
              callback: Callback<NoonCreateLineResponse>)

    /**
     * Set the status of a scene to on or off.
     */
    fun setScene(spaceGuid: String, sceneGuid: String, on: Boolean,
              callback: Callback<ResponseBody>)

    /**
     * Alter a scene
     */
    fun alterScene(sceneGuid: String, request: NoonAlterSceneRequest,
              callback: Callback<NoonAlterSceneResponse>)

    /**
     * Create a scene
     * @param request
     */
    fun createScene(request: NoonCreateSceneRequest,
              callback: Callback<NoonCreateSceneResponse>)

    /**
     * Retrieve the OAuth clients.
     */
    fun getOAuthClients( 
              callback: Callback<MutableList<NoonOAuthClientResponse>>)

    /**
     * Turn a space's lights on or off.
     */
    fun setSpaceLights(spaceGuid: String, on: Boolean,
              callback: Callback<ResponseBody>)

    /**
     * Verify a user's email address.
     */
    fun verifyEmail(token: String,
              callback: Callback<ResponseBody>)

    /**
     * Update a noon space's properties.
     */
    fun alterSpace(spaceGuid: String, request: NoonAlterSpaceRequest,
              callback: Callback<NoonSpace>)

    /**
     * Update a light's properties
     * @param request
     */
    fun alterLight(lightGuid: String, request: NoonAlterLightRequest,
              callback: Callback<NoonAlterLightResponse>)

    /**
     * Updates a device
     * @param request
     */
    fun alterDevice(deviceGuid: String, deviceAttribute: NoonDeviceAttribute,
              callback: Callback<NoonDeviceAttributeResponse>)

    /**
     * Create a structure with a name and timezone.
     */
    fun createStructure(name: String, timezone: String,
              callback: Callback<NoonStructure>)

    /**
     * Request verification of a user's email address.
     */
    fun verifyRequest(email: String,
              callback: Callback<ResponseBody>)

    /**
     * Delete a Noon structure.
     */
    fun deleteStructure(structureGuid: String,
              callback: Callback<ResponseBody>)

    /**
     * Delete a line.
     */
    fun deleteLine(lineGuid: String,
              callback: Callback<NoonDeleteLineResponse>)

    /**
     * Create the default Scenes for a given space.
     */
    fun createDefaultScenes(spaceGuid: String,
              callback: Callback<MutableList<NoonCreateSceneResponse>>)

    /**
     * Deletes an OAuth resource
     */
    fun deleteOAuthResource(oAuthResource: String,
              callback: Callback<ResponseBody>)

    /**
     * Reset a password using a reset token.
     */
    fun resetPassword(token: String, password: String, confirmPassword: String,
              callback: Callback<ResponseBody>)

    /**
     * Deletes a scene
     */
    fun deleteScene(sceneGuid: String,
              callback: Callback<ResponseBody>)

    /**
     * Send a change password request.
     */
    fun changePassword(email: String, oldPassword: String, newPassword: String,
              callback: Callback<ResponseBody>)

    /**
     * Create lights.
     */
    fun createLights(requests: List<NoonCreateLightRequest>,
              callback: Callback<MutableList<NoonCreateLightResponse>>)

    /**
     * Delete a light.
     */
    fun deleteLight(lightGuid: String,
              callback: Callback<ResponseBody>)

    /**
     * Create a device
     * @param request
     */
    fun createDevice(request: NoonDeviceRequest,
              callback: Callback<NoonCreateDeviceResponse>)

    /**
     * Fetch the model.
     */
    fun fetchModel( 
              callback: Callback<NoonModel>)

    /**
     * Updates a scene schedule
     */
    fun alterSceneSchedule(scheduleGuid: String, request: NoonSceneScheduleRequest,
              callback: Callback<ResponseBody>)

    /**
     * Update a username for a logged in user.
     */
    fun setUserName(firstName: String, lastName: String,
              callback: Callback<ResponseBody>)

    /**
     * Delete a space.
     */
    fun deleteSpace(spaceGuid: String,
              callback: Callback<ResponseBody>)

    /**
     * Create a scene schedule
     */
    fun createSceneSchedule(request: NoonSceneScheduleRequest,
              callback: Callback<NoonSceneScheduleResponse>)

    /**
     * Send a password reset request.
     */
    fun forgotPassword(email: String,
              callback: Callback<ResponseBody>)

    /**
     * Synchronize external lines.
     */
    fun syncExternalLines(bulbType: String,
              callback: Callback<MutableList<NoonBulbChange>>)

    /**
     * Deletes a scene schedule
     */
    fun deleteSceneSchedule(scheduleGuid: String,
              callback: Callback<ResponseBody>)

    /**
     * Fetches a security key
     */
    fun fetchKey(deviceGuid: String,
              callback: Callback<NoonProvisionedKeyHolder>)

    /**
     * Delete an OAuth client
     */
    fun deleteOAuthClient(oAuthClientId: String,
              callback: Callback<ResponseBody>)

    /**
     * Send a new user request
     */
    fun createUser(email: String, password: String,
              callback: Callback<ResponseBody>)

    /**
     * Turn a structure's lights on or off.
     */
    fun setStructureLights(structureGuid: String,
              on: Boolean)

    /**
     * Creates Preferences
     */
    fun setPreferences(requests: List<NoonPreferenceRequest>,
                                callback: Callback<NoonPreferenceRequest>)

    /**
     * Deletes an individual Preference
     */
    fun deletePreference(key: String,
              callback: Callback<NoonDeleted>)

    /**
     * Deletes Preferences
     */
    fun deletePreferences(preferencesToDelete: List<NoonPreference>,
              callback: Callback<NoonPreferenceRequest>)

    /**
     * Deletes a device
     */
    fun deleteDevice(deviceGuid: String,
              callback: Callback<ResponseBody>)

    /**
     * Create lines
     * @param requests
     */
    fun createLines(requests: List<NoonCreateLineRequest>,
              callback: Callback<MutableList<NoonCreateLineResponse>>)

    /**
     * Get a list of the user's LIFX bulbs
     */
    fun getLifxBulbs( 
              callback: Callback<NoonLifxBulb>)

    /**
     * Get a list of the user's Hue bulbs
     */
    fun getHueBulbs( 
              callback: Callback<NoonLifxBulb>)
}
