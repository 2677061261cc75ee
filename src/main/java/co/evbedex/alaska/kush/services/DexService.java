package co.evbedex.alaska.kush.services;

import co.evbedex.alaska.model.NoonDexResponse;
import co.evbedex.alaska.model.NoonDexUrls;
import co.evbedex.alaska.model.NoonVersions;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * These paths lack a leading slash, so they resolve under the base URL's path rather than its host
 * root.
 */
public interface DexService {
    /**
     *
     * API
     * GET /api/endpoints
     *
     * @return
     */
    @GET("api/endpoints")
    Call<NoonDexResponse> retrieveEndpoints();

    /**
     *
     * API
     * GET /api/urls
     *
     * @return Call NoonDexUrls
     */
    @GET("api/urls")
    Call<NoonDexUrls> retrieveUrls();

    /**
     *
     * API
     * GET /api/versions
     *
     * @return
     */
    @GET("api/versions")
    Call<NoonVersions> retrieveVersions();

}
