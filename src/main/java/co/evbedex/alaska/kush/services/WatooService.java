/*
 * Both methods post the same body to /invitation, and only verify forces a JSON Content-Type; the
 * leading slash resolves from the host root.
 */
package co.evbedex.alaska.kush.services;

import co.evbedex.alaska.model.NoonWatooInvitationRequest;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface WatooService {

    @Headers("Content-Type: application/json")
    @POST("/invitation")
    Call<ResponseBody> verify(
            @Body NoonWatooInvitationRequest noonWatooInvitationRequest);

    @POST("/invitation")
    Call<ResponseBody> verifyDev(
            @Body NoonWatooInvitationRequest noonWatooInvitationRequest);

}
