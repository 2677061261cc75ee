/*
 * Every method posts a caller-built query as a raw RequestBody to the same api/query endpoint with
 * a GraphQL content-type header. They differ only in the type the response is converted into. What
 * comes back is decided entirely by the query text, so the caller must pair each query with the
 * method whose return type matches that result's shape.
 */
package co.evbedex.alaska.kush.services;

import co.evbedex.alaska.model.NoonLease;
import co.evbedex.alaska.model.NoonModel;
import co.evbedex.alaska.model.NoonProvisionedKeyHolder;
import co.evbedex.alaska.model.NoonStructure;
import co.evbedex.alaska.model.NoonStructureInvitationsResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * Service class to fetch Home structure from Graph Ql API.
 */
public interface YodaService {

    @Headers("Content-Type: application/graphql")
    @POST("api/query")
    Call<NoonModel> query(
            @Body RequestBody query);

    @Headers("Content-Type: application/graphql")
    @POST("api/query")
    Call<NoonProvisionedKeyHolder> queryKey(
            @Body RequestBody query);

    @Headers("Content-Type: application/graphql")
    @POST("api/query")
    Call<NoonModel> queryLeases(
            @Body RequestBody query);

    @Headers("Content-Type: application/graphql")
    @POST("api/query")
    Call<NoonStructure> querySpace(
            @Body RequestBody query);

    @Headers("Content-Type: application/graphql")
    @POST("api/query")
    Call<NoonModel> queryUser(
            @Body RequestBody query);

    /**
     * The reply is parsed into NoonLease, the declared type, whatever the method name suggests.
     */
    @Headers("Content-Type: application/graphql")
    @POST("api/query")
    Call<NoonLease> queryStructure(
            @Body RequestBody query);

    @Headers("Content-Type: application/graphql")
    @POST("api/query")
    Call<NoonStructureInvitationsResponse> queryAllStructureInvitations(
            @Body RequestBody query
    );


}
