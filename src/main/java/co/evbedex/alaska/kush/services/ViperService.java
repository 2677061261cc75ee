/*
 * Fetches notifications as a raw body; the leading slash drops the base URL's path.
 */
package co.evbedex.alaska.kush.services;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ViperService {

    @GET("/api/notifications")
    Call<ResponseBody> getNotifications();
}
