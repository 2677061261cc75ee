/*
 * Bundles a Retrofit call with its callback and flags for token renewal, model update and
 * completion; renewToken starts true and updateModel false unless the three-argument constructor
 * sets it.
 */
package co.evbedex.alaska.kush.retrofit;

import retrofit2.Call;
import retrofit2.Callback;

public class NoonRequest {
    public boolean renewToken = true;
    public boolean updateModel = false;
    public boolean done;
    public Call call;
    public Callback callback;

    public NoonRequest(Call c, Callback cb, boolean update) {
        call = c; callback = cb; updateModel = update;
    }
    public NoonRequest(Call c, Callback cb) {
        call = c; callback = cb;
    }
}
