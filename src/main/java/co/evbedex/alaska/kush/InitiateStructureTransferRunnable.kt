/*
 * Executes a Retrofit call synchronously on the thread running this Runnable and hands the
 * response to the callback.
 */
package co.evbedex.alaska.kush

import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.SimpleCallback
import java.io.IOException
import retrofit2.Call

internal class InitiateStructureTransferRunnable<T>(
    private val call: Call<T>,
    private val callback: SimpleCallback<T>
) : Runnable {

    override fun run() {
        try {
            callback.onCallback(call.execute())
        } catch (e: IOException) {
            // On IOException the failure is only logged and the callback receives nothing.
            Logger.e(KushHelper.TAG, "initiateStructureTransfer: " + e.message)
        }
    }
}
