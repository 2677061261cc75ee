/*
 * Lets a thread wait for an asynchronous Retrofit call. It forwards the result to an optional
 * delegate callback, records whether the response was successful, then releases a one-shot latch
 * that await blocks on.
 */
package co.evbedex.alaska.kush;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SynchronousCallback<T> implements Callback<T> {
    private final boolean[] success = {false};
    private CountDownLatch mLatch = new CountDownLatch(1);
    private Callback<T> mCallback;

    public boolean isSuccess() {
        return success[0];
    }

    public SynchronousCallback(Callback<T> callback) {
        mCallback = callback;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        success[0] = response.isSuccessful();
        if (mCallback != null) {
            mCallback.onResponse(call, response);
        }
        // The latch is counted down only after the delegate runs, so the waiting thread resumes
        // once the delegate has finished.
        mLatch.countDown();
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        success[0] = false;
        if (mCallback != null) {
            mCallback.onFailure(call, t);
        }
        mLatch.countDown();
    }

    /**
     * Returns either after the result arrives or when the timeout expires, without telling which;
     * after a timeout, isSuccess still reports false.
     */
    public void await(int seconds) throws InterruptedException {
        mLatch.await(seconds, TimeUnit.SECONDS);
    }
}
