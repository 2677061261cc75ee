/*
 * Declares a Retrofit interface in which each method describes one HTTP request against endpoints
 * for structures, spaces, lights, smart bulbs, scenes, schedules, lines, devices, preferences and
 * notification registration. A Retrofit instance generates the implementation. It fills each
 * {placeholder} from the matching @Path argument and turns @Body objects into the request body
 * with its configured converter. Nothing is sent until the caller runs execute() or enqueue() on
 * the returned Call, and each Call can run only once. Paths have no leading slash, so they resolve
 * beneath the base URL's own path.
 */
package co.evbedex.alaska.kush.services;

import co.evbedex.alaska.model.NoonAlterLightRequest;
import co.evbedex.alaska.model.NoonAlterLightResponse;
import co.evbedex.alaska.model.NoonAlterLineRequest;
import co.evbedex.alaska.model.NoonAlterLineResponse;
import co.evbedex.alaska.model.NoonAlterSceneRequest;
import co.evbedex.alaska.model.NoonAlterSceneResponse;
import co.evbedex.alaska.model.NoonAlterSpaceOrderRequest;
import co.evbedex.alaska.model.NoonAlterSpaceRequest;
import co.evbedex.alaska.model.NoonAlterStructureRequest;
import co.evbedex.alaska.model.NoonAlterWholeHomeSceneOrderRequest;
import co.evbedex.alaska.model.NoonAlterWholeHomeSceneRequest;
import co.evbedex.alaska.model.NoonBulbChange;
import co.evbedex.alaska.model.NoonCreateDeviceResponse;
import co.evbedex.alaska.model.NoonCreateLightRequest;
import co.evbedex.alaska.model.NoonCreateLightResponse;
import co.evbedex.alaska.model.NoonCreateLineRequest;
import co.evbedex.alaska.model.NoonCreateLineResponse;
import co.evbedex.alaska.model.NoonCreateNewStructureRequest;
import co.evbedex.alaska.model.NoonCreatePreference;
import co.evbedex.alaska.model.NoonCreateSceneRequest;
import co.evbedex.alaska.model.NoonCreateSceneResponse;
import co.evbedex.alaska.model.NoonCreateSceneScheduleResponse;
import co.evbedex.alaska.model.NoonCreateSpaceRequest;
import co.evbedex.alaska.model.NoonCreateSpaceResponse;
import co.evbedex.alaska.model.NoonDeleteLineResponse;
import co.evbedex.alaska.model.NoonDeleted;
import co.evbedex.alaska.model.NoonDeviceAttribute;
import co.evbedex.alaska.model.NoonDeviceAttributeResponse;
import co.evbedex.alaska.model.NoonDeviceNotificationRequest;
import co.evbedex.alaska.model.NoonDeviceNotificationResponse;
import co.evbedex.alaska.model.NoonDeviceRequest;
import co.evbedex.alaska.model.NoonGuid;
import co.evbedex.alaska.model.NoonPreference;
import co.evbedex.alaska.model.NoonPreferenceRequest;
import co.evbedex.alaska.model.NoonSceneScheduleRequest;
import co.evbedex.alaska.model.NoonSmartBulbRequest;
import co.evbedex.alaska.model.NoonSmartBulbResponse;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.model.NoonStructure;
import co.evbedex.alaska.model.NoonWholeHomeCreateDefaultScenesRequest;
import co.evbedex.alaska.model.NoonWholeHomeSceneRequest;
import co.evbedex.alaska.model.NoonWholeHomeSceneResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface ReyService {

    @PUT("api/scene/{id}")
    Call<NoonAlterSceneResponse> alterScene(
            @Path("id") String sceneGuid,
            @Body NoonAlterSceneRequest noonAlterSceneRequest);

    /**
     * Shares POST api/preferences with createPreference below; the two differ only in body and
     * response types, and this one sends a list and expects a list back.
     */
    @POST("api/preferences")
    Call<List<NoonPreferenceRequest>> assertPreference(
            @Body List<NoonPreferenceRequest> preferenceRequest);

    /**
     * The body is a plain string map, so the JSON object sent has whatever keys the caller put in
     * it; the created scenes come back as an ArrayList.
     */
    @POST("api/default-scenes")
    Call<ArrayList<NoonCreateSceneResponse>> createDefaultScenes(
            @Body HashMap<String, String> structureId);

    /**
     * The reply is left unparsed as a ResponseBody, which the caller must close after reading so
     * the connection is released.
     */
    @POST("api/structure/{structure}/default-scenes")
    Call<ResponseBody> createDefaultWholeHomeScenes(
            @Path("structure") String structure,
            @Body NoonWholeHomeCreateDefaultScenesRequest noonACreateDefaultWholeHomeScenesRequest);

    /**
     * Same verb and URL as the later createStructure overload; Java chooses between them at
     * compile time by argument type, a HashMap here and NoonCreateNewStructureRequest there.
     */
    @POST("api/structure")
    Call<NoonStructure> createStructure(
            @Body HashMap<String, String> structureId);



    @PUT("api/structure/{id}")
    Call<NoonStructure> alterStructure(
            @Path("id") String id,
            @Body NoonAlterStructureRequest noonAlterStructureRequest);

    /**
     * Reordering is a POST to a fixed path with no id in the URL, so the body alone identifies the
     * spaces; the updated structure is returned.
     */
    @POST("api/sort-order/space")
    Call<NoonStructure> alterStructureSpacesOrder(
            @Body NoonAlterSpaceOrderRequest noonAlterSpacesRequest);

    @POST("api/space")
    Call<NoonCreateSpaceResponse> createSpace(
            @Body NoonCreateSpaceRequest requests);

    @PUT("api/space/{id}")
    Call<NoonSpace> alterSpace(
            @Path("id") String id,
            @Body NoonAlterSpaceRequest noonAlterSpaceRequest);

    /**
     * Deletes that return ResponseBody give an unparsed reply, and callers that only check the
     * status code still need to close it.
     */
    @DELETE("api/space/{id}")
    Call<ResponseBody> deleteSpace(
            @Path("id") String spaceId);

    @DELETE("api/structure/{id}")
    Call<ResponseBody> deleteStructure(
            @Path("id") String structureId);



    /**
     * Single and batch endpoints come in pairs: smart-bulb takes one request, smart-bulbs takes a
     * list and answers with a list of responses.
     */
    @POST("api/smart-bulb")
    Call<NoonSmartBulbResponse> createSmartBulb(
            @Body NoonSmartBulbRequest noonSmartBulbRequest);

    @POST("api/smart-bulbs")
    Call<List<NoonSmartBulbResponse>> createSmartBulbs(
            @Body List<NoonSmartBulbRequest> noonSmartBulbListRequest);

    /**
     * Returns only a NoonGuid for the new light, while the batch createLights returns full
     * NoonCreateLightResponse items.
     */
    @POST("api/light")
    Call<NoonGuid> createLight(
            @Body NoonCreateLightRequest noonCreateDeviceRequest);

    @POST("api/lights")
    Call<List<NoonCreateLightResponse>> createLights(
            @Body List<NoonCreateLightRequest> noonCreateDeviceListRequest);

    @POST("api/scene")
    Call<NoonCreateSceneResponse> createScene(
            @Body NoonCreateSceneRequest noonCreateSceneRequest);

    @POST("api/scenes")
    Call<List<NoonCreateSceneResponse>> createScenes(
            @Body List<NoonCreateSceneRequest> noonCreateSceneListRequest);

    @DELETE("api/smart-bulb/{id}")
    Call<ResponseBody> deleteSmartBulb(
            @Path("id") String smartBulbGuid);

    @DELETE("api/light/{id}")
    Call<ResponseBody> deleteLight(
            @Path("id") String lightGuid);

    @DELETE("api/scene/{id}")
    Call<ResponseBody> deleteScene(
            @Path("id") String sceneGuid);

    @PUT("api/light/{id}")
    Call<NoonAlterLightResponse> alterLight(
            @Path("id") String lightGuid,
            @Body NoonAlterLightRequest noonAlterLightRequest);

    /**
     * Takes no body; the bulbType string in the path alone selects what is synced, and the reply
     * lists NoonBulbChange entries.
     */
    @PUT("api/external-lines/{bulbType}/sync")
    Call<List<NoonBulbChange>> syncExternalLines(
            @Path("bulbType") String bulbType);



    @POST("api/device")
    Call<NoonCreateDeviceResponse> createDevice(
            @Body NoonDeviceRequest deviceRequest);

    @DELETE("api/device/{id}")
    Call<ResponseBody> deleteDevice(
            @Path("id") String id);

    @PUT("api/device/{id}")
    Call<NoonDeviceAttributeResponse> alterDevice(
            @Path("id") String id,
            @Body NoonDeviceAttribute noonDeviceAttribute);


    /**
     * Create and alter both send NoonSceneScheduleRequest; alter adds the schedule guid to the
     * path and leaves its reply unparsed.
     */
    @POST("api/scene/schedule")
    Call<NoonCreateSceneScheduleResponse> createSceneSchedule(
            @Body NoonSceneScheduleRequest noonSceneScheduleRequest);

    @PUT("api/scene/schedule/{id}")
    Call<ResponseBody> alterSceneSchedule(
            @Path("id") String sceneScheduleGuid,
            @Body NoonSceneScheduleRequest noonSceneScheduleRequest);

    @DELETE("api/scene/schedule/{id}")
    Call<ResponseBody> deleteSceneSchedule(
            @Path("id") String sceneScheduleGuid);

    @POST("api/lines")
    Call<List<NoonCreateLineResponse>> createLines(
            @Body List<NoonCreateLineRequest> createLineRequests);

    @POST("api/line")
    Call<NoonCreateLineResponse> createLine(
            @Body NoonCreateLineRequest createLineRequest);

    @PUT("api/line/{id}")
    Call<NoonAlterLineResponse> alterLine(
            @Path("id") String id,
            @Body NoonAlterLineRequest noonAlterLineRequest);

    /**
     * Unlike the other deletes, this one parses the reply into NoonDeleteLineResponse rather than
     * returning a raw body.
     */
    @DELETE("api/line/{id}")
    Call<NoonDeleteLineResponse> deleteLine(
            @Path("id") String id);

    /**
     * Overload of createStructure that posts a typed request to the same URL as the HashMap
     * version.
     */
    @POST("api/structure")
    Call<NoonStructure> createStructure(
            @Body NoonCreateNewStructureRequest structureRequest);

    /**
     * Sends one NoonCreatePreference and expects the same type back, on the same URL as
     * assertPreference.
     */
    @POST("api/preferences")
    Call<NoonCreatePreference> createPreference(
            @Body NoonCreatePreference preferences);

    /**
     * Bulk removal is a POST carrying a list body to a /delete path, while deletePreference
     * removes a single entry by the key in its URL.
     */
    @POST("api/preferences/delete")
    Call<NoonDeleted> deletePreferences(
            @Body List<NoonPreference> preference);

    @DELETE("api/preferences/{key}")
    Call<NoonDeleted> deletePreference(
            @Path("key") String key);

    @POST("api/notification/register")
    Call<NoonDeviceNotificationResponse> registerDevice(
            @Body NoonDeviceNotificationRequest requestBody);

    /**
     * The notification token itself becomes a path segment, so Retrofit percent-encodes any
     * reserved characters in it.
     */
    @DELETE("api/notification/register/{notificationToken}")
    Call<NoonDeviceNotificationResponse> deRegisterDevice(
            @Path("notificationToken") String token);

    /**
     * Whole-home scene calls nest under the structure id; delete and alter need both the structure
     * and the scene id in the path.
     */
    @POST("api/structure/{structure}/scenes")
    Call<NoonWholeHomeSceneResponse> createWholeHomeScene(
            @Path("structure") String structure,
            @Body NoonWholeHomeSceneRequest wholeHomeSceneRequest);

    @DELETE("api/structure/{structure}/scene/{scene}")
    Call<NoonWholeHomeSceneResponse> deleteWholeHomeScene(
            @Path("structure") String structure,
            @Path("scene") String scene);

    @PUT("api/structure/{structure}/scene-order")
    Call<NoonWholeHomeSceneResponse> alterWholeHomeSceneOrder(
            @Path("structure") String structure,
            @Body NoonAlterWholeHomeSceneOrderRequest wholeHomeSceneRequest);

    @PUT("api/structure/{structure}/scene/{scene}")
    Call<NoonWholeHomeSceneResponse> alterWholeHomeScene(
            @Path("structure") String structure,
            @Path("scene") String scene,
            @Body NoonAlterWholeHomeSceneRequest wholeHomeSceneRequest);

}
