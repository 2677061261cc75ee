package co.evbedex.alaska.kush.services;

import co.evbedex.alaska.model.NoonLoginRequest;
import co.evbedex.alaska.model.NoonLoginResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Relative paths resolve under the base URL's path. renewToken posts a previous NoonLoginResponse
 * as the body and reads a new one back.
 */
public interface FinnService {
    /**
     *
     * API
     * POST /api/login
     *
     * @param loginRequest Login request object to send
     * @return
     */
    @POST("api/login")
    Call<NoonLoginResponse> login(@Body NoonLoginRequest loginRequest);

    /**
     *
     * API
     * POST /api/token/renew
     *
     * @param loginResponse the previous login response, sent as the request body
     * @return
     */
    @POST("api/token/renew")
    Call<NoonLoginResponse> renewToken(@Body NoonLoginResponse loginResponse);
}
