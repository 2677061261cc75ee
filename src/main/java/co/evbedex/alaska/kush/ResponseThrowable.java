/*
 * Wraps a Retrofit Response in a Throwable so an HTTP result can travel through error paths;
 * setResponse can replace it later.
 */
package co.evbedex.alaska.kush;

import retrofit2.Response;

public class ResponseThrowable extends Throwable {
    Response mResponse;

    public ResponseThrowable(Response response) {
        mResponse = response;
    }

    public Response getResponse() {
        return mResponse;
    }

    public void setResponse(Response response) {
        mResponse = response;
    }
}
