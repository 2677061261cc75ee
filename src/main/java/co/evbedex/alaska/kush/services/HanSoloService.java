package co.evbedex.alaska.kush.services;

import co.evbedex.alaska.model.NoonLifxBulb;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Both the Hue and LIFX lookups deserialize into NoonLifxBulb lists, so that type must fit either
 * response.
 */
public interface HanSoloService {
    /**
     *
     * to retrieve a list of discoverable HueBulbs
     *
     * API
     * GET /api/hue/lights
     *
     * @return
     */
    @GET("api/hue/lights")
    Call<List<NoonLifxBulb>> getHueBulbs();

    /**
     *
     * to retrieve a list of discoverable LifxBulbs
     *
     * API
     * GET /api/lifx/lights
     *
     * @return
     */
    @GET("api/lifx/lights")
    Call<List<NoonLifxBulb>> getLifxBulbs();
}
