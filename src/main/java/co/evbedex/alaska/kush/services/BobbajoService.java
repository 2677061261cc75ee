/*
 * Declares Retrofit endpoints for device and lighting actions: telemetry upload, scene and light
 * changes for spaces, lines and structures, current sampling, bulb detection, device mode, line
 * pulse, firmware download and deploy, and geofence crossings. Each method returns a Call that
 * runs only when executed or enqueued. Every path starts with a slash, so Retrofit resolves it
 * against the host root, ignoring any path in the base URL.
 */
package co.evbedex.alaska.kush.services;

import co.evbedex.alaska.model.NoonBulbDetectionRequest;
import co.evbedex.alaska.model.NoonBulbDetectionResponse;
import co.evbedex.alaska.model.NoonChangeLightsOnRequest;
import co.evbedex.alaska.model.NoonChangeSceneRequest;
import co.evbedex.alaska.model.NoonChangeWholeHomeSceneRequest;
import co.evbedex.alaska.model.NoonCurrentSamplingRequest;
import co.evbedex.alaska.model.NoonGeofenceEvent;
import co.evbedex.alaska.model.NoonLightsOnStructureRequest;
import co.evbedex.alaska.model.NoonMobileTelemetryRequest;
import co.evbedex.alaska.model.NoonOtaRequest;
import co.evbedex.alaska.model.NoonPulseLineRequest;
import co.evbedex.alaska.model.NoonSetDeviceModeRequest;
import co.evbedex.alaska.model.NoonSetLineLightLevelRequest;
import co.evbedex.alaska.model.NoonSetLineLightsOnRequest;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public interface BobbajoService {
    /**
     * The reply comes back as a raw ResponseBody that the caller must read and close.
     */
    @POST("/api/mobileTelemetry")
    Call<ResponseBody> storeTelemetryData(@Body NoonMobileTelemetryRequest noonMobileTelemetryRequest);

    @POST("/api/action/space/scene")
    Call<ResponseBody> setScene(@Body NoonChangeSceneRequest message);

    @POST("/api/action/line/lightsOn")
    Call<ResponseBody> setLineLightsOn(@Body NoonSetLineLightsOnRequest message);

    @POST("/api/action/line/lightLevel")
    Call<ResponseBody> setLineLightLevel(@Body NoonSetLineLightLevelRequest message);

    @POST("/api/action/line/currentSampling")
    Call<ResponseBody> requestCurrentSampling(@Body NoonCurrentSamplingRequest noonCurrentSamplingRequest);

    /**
     * Unlike most endpoints here, the reply is converted into NoonBulbDetectionResponse by the
     * Retrofit instance's converter.
     */
    @POST("/api/action/line/bulbDetection")
    Call<NoonBulbDetectionResponse> requestBulbDetection(@Body NoonBulbDetectionRequest noonBulbDetectionRequest);

    @POST("/api/action/device/mode")
    Call<ResponseBody> setDeviceMode(@Body NoonSetDeviceModeRequest noonSetDeviceModeRequest);

    @POST("/api/action/space/light")
    Call<ResponseBody> changeLight(@Body NoonChangeLightsOnRequest noonChangeLightsOnRequest);

    /**
     * A Call of Void discards the response body, so only the status tells success from failure.
     */
    @POST("/api/action/structure/scene")
    Call<Void> setWholeHomeScene(@Body NoonChangeWholeHomeSceneRequest message);

    @POST("/api/action/line/pulse")
    Call<ResponseBody> pulseLineLight(@Body NoonPulseLineRequest message);

    /**
     * Both firmware endpoints use PUT rather than POST and take the same NoonOtaRequest body,
     * differing only in path.
     */
    @PUT("/api/action/device/firmware/download")
    Call<ResponseBody> forceOtaDownload(@Body NoonOtaRequest message);

    @PUT("/api/action/device/firmware/deploy")
    Call<ResponseBody> forceOtaDeploy(@Body NoonOtaRequest message);

    @POST("/api/action/structure/light")
    Call<ResponseBody> changeLightsStructure(@Body NoonLightsOnStructureRequest message);

    /**
     * The same NoonGeofenceEvent type serves as the request body and as the converted reply.
     */
    @POST("/api/action/structure/geofence")
    Call<NoonGeofenceEvent> geofenceCrossed(@Body NoonGeofenceEvent noonGeofenceEvent);
}
