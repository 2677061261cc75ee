package co.evbedex.alaska.kush.services;

import co.evbedex.alaska.model.NoonAcceptOrRejectStructureTransferRequest;
import co.evbedex.alaska.model.NoonFeatureFlag;
import co.evbedex.alaska.model.NoonFetchInvitationInformationResponse;
import co.evbedex.alaska.model.NoonHueUrl;
import co.evbedex.alaska.model.NoonInitiateStructureAccessRequest;
import co.evbedex.alaska.model.NoonInitiateStructureAccessResponse;
import co.evbedex.alaska.model.NoonInitiateStructureTransferRequest;
import co.evbedex.alaska.model.NoonInitiateStructureTransferResponse;
import co.evbedex.alaska.model.NoonLifxUrl;
import co.evbedex.alaska.model.NoonOAuthClientResponse;
import co.evbedex.alaska.model.NoonSetUserNameRequest;
import co.evbedex.alaska.model.NoonUserAccessListResponse;

import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Paths without a leading slash resolve under the base URL's path. From initiateStructureTransfer
 * on they start with a slash, resolve from the host root and drop any base path.
 */
public interface ObiWanService {
    /**
     *
     * to verify email of the user
     *
     * API
     * GET "verify/:hash"
     *
     * @param hash the token sent in the email
     * @return
     */
    @GET("verify/{token}")
    Call<ResponseBody> verifyEmail(@Path("token") String hash);

    /**
     *
     * to send a verification email
     *
     * API
     * POST /api/verify-request
     *
     * @param body Map body with the key and value of "email" and the email associated with the user
     * @return
     */
    @POST("api/verify-request")
    Call<ResponseBody> verifyRequest(@Body HashMap<String, String> body);

    /**
     *
     * to create a user
     *
     * API
     * POST /api/create-user
     *
     * @param body Map body with the key and value of "email", "password" and "name"
     * @return
     */
    @POST("api/create-user")
    Call<ResponseBody> createUser(@Body HashMap<String, String> body);

    /**
     *
     * to request a forgot password email
     *
     * API
     * POST /api/forgot-password
     *
     * @param body Map body with the key and value of "email" and the email associated with the user
     * @return
     */
    @POST("api/forgot-password")
    Call<ResponseBody> forgotPassword(@Body HashMap<String, String> body);

    /**
     *
     * to reset the password
     *
     * API
     * POST /api/reset-password
     *
     * @param body Map body with the key and values of "token", "password" and "check". The value of "token" is the token sent in the email, the value of "password" and "check" are a password and a password verification entered from the user
     * @return
     */
    @POST("api/reset-password")
    Call<ResponseBody> resetPassword(@Body HashMap<String, String> body);

    /**
     *
     * to change the password
     *
     * API
     * POST /api/change-password
     *
     * @param body Map body with the key and values of "oldPassword", "newPassword" and "check". The value of "oldPassword" is the current password the user has, the value of "newPassword" and "check" are a new password and a newPassword verification entered from the user
     * @return
     */
    @POST("api/change-password")
    Call<ResponseBody> changePassword(@Body HashMap<String, String> body);

    /**
     *
     * to change the userName
     *
     * API
     * POST /api/user/name
     *
     * @param noonSetUserNameRequest with a userName to change to
     * @return
     */
    @POST("api/user/name")
    Call<ResponseBody> setUserName(@Body NoonSetUserNameRequest noonSetUserNameRequest);

    /**
     *
     * Get OAuth client apps that can access Noon APIs for the current user
     *
     * API
     * GET /api/user/oauth-clients
     *
     * @return
     */
    @GET("api/user/oauth-clients")
    Call<List<NoonOAuthClientResponse>> getOAuthClients();

    /**
     *
     * Get OAuth resources the current user granted access to
     *
     * API
     * GET /api/user/oauth-resources
     *
     * @return
     */
    @GET("api/user/oauth-resources")
    Call<List<NoonOAuthClientResponse>> getOAuthResources();

    /**
     *
     * Revoke access for a given OAuth client id
     *
     * API
     * DELETE /api/user/oauth-clients/{id}
     *
     * @param revokeOAuthClientID
     * @return
     */
    @DELETE("api/user/oauth-clients/{id}")
    Call<ResponseBody> deleteOAuthClient(@Path("id") String revokeOAuthClientID);

    /**
     *
     * Delete OAuth resources for a given OAuth resource id
     *
     * API
     * DELETE /api/user/oauth-resources/{id}
     *
     * @param revokeOAuthResourceID
     * @return
     */
    @DELETE("api/user/oauth-resources/{id}")
    Call<ResponseBody> deleteOAuthResource(@Path("id") String revokeOAuthResourceID);

    /**
     *
     * initiate a Hue OAuth flow
     *
     * API
     * POST /oauth/hue/authorize-info
     *
     * @return
     */
    @POST("oauth/hue/authorize-info")
    Call<NoonHueUrl> getHueUrl();

    /**
     *
     * initiate a LIFX OAuth flow
     *
     * API
     * POST /oauth-integration/lifx/authorize-info
     *
     * @return
     */
    @POST("oauth-integration/lifx/authorize-info")
    Call<NoonLifxUrl> getLifxUrl();

    /**
     *
     * Get the users feature-flags for a user
     *
     * @return NoonFeatureFlag
     */
    @GET("api/user/feature-flags")
    Call<NoonFeatureFlag> getFeatureFlags();

    /**
     *
     * Initiate a transfer of a structure from one user to another
     *
     * API
     * POST /api/structure/transfer
     *
     * @return noonInitiateStructureTransferResponse with a invitationGuid
     */
    @POST("/api/structure/transfer")
    Call<NoonInitiateStructureTransferResponse> initiateStructureTransfer(@Body NoonInitiateStructureTransferRequest noonInitiateStructureTransferRequest);

    /**
     *
     * Get a invitation status which is being used structure transfer
     *
     * API
     * GET/ api/invitation/{invitationGuid}
     *
     * @return noonFetchInvitationInformationResponse with a email, createdAt, updatedAt
     */
    @GET("/api/invitation/{invitationGuid}")
    Call<NoonFetchInvitationInformationResponse> getStructureTransferInvitationStatus(@Path("invitationGuid") String invitationGuid);

    /**
     *
     * Accept or reject a structure transfer request
     *
     * API
     * POST /api/invitation
     *
     * @return
     */
    @POST("/api/invitation")
    Call<ResponseBody> acceptOrRejectStructureTransferRequest(@Body NoonAcceptOrRejectStructureTransferRequest noonAcceptOrRejectStructureTransferRequest);

    /**
     *
     * to cancel a User invitation
     *
     * API
     * DELETE /api/invitation/{invitationGuid}
     *
     * @return
     */
    @DELETE("/api/invitation/{invitationGuid}")
    Call<ResponseBody> deleteStructureTransferInvitation(@Path("invitationGuid") String invitationGuid);

    /**
     *
     * Get the raw status of a grant invitation
     *
     * API
     * GET /api/invitation/{invitationGuid}
     *
     * @return
     */
    @GET("/api/invitation/{invitationGuid}")
    Call<ResponseBody> getGrantInvitationStatus(@Path("invitationGuid") String invitationGuid);

    /**
     *
     * Initiate a user access for a structure
     *
     * API
     * POST /api/structure/access
     *
     * @return
     */
    @POST("/api/structure/access")
    Call<NoonInitiateStructureAccessResponse> initiateUserAccess(@Body NoonInitiateStructureAccessRequest noonInitiateStructureAccessRequest);

    /**
     * Get a invitation status for accessing structure
     *
     * API
     * GET/ api/invitation/{invitationGuid}
     *
     * @return noonFetchInvitationInformationResponse with a email, createdAt, updatedAt
     */
    @GET("/api/invitation/{invitationGuid}")
    Call<NoonFetchInvitationInformationResponse> getStructureAccessInvitationStatus(@Path("invitationGuid") String invitationGuid);

    /**
     *
     * Get users for a structureID
     *
     * API
     * GET /api/structure/{structure-id}/access
     *
     * @param structureID
     * @return
     */
    @GET("/api/structure/{structure-id}/access")
    Call<NoonUserAccessListResponse> getUsersForStructure(@Path("structure-id") String structureID);

    /**
     *
     * Delete user access to a Structure
     *
     * API
     * DELETE /api/structure/{structure-id}/access/{user-id}
     *
     * @param structureID
     * @param userID
     * @return
     */
    @DELETE("/api/structure/{structure-id}/access/{user-id}")
    Call<ResponseBody> deleteUserAccessToStructure(@Path("structure-id") String structureID, @Path("user-id") String userID);

    /**
     *
     * to cancel a user access
     *
     * API
     * DELETE /api/invitation/{invitationGuid}
     *
     * @return
     */
    @DELETE("/api/invitation/{invitationGuid}")
    Call<ResponseBody> deleteInvitation(@Path("invitationGuid") String invitationGuid);
}
