/*
 * Fetches endpoint definitions with a blocking call on the IO dispatcher and stores them in
 * KushServices, reporting true only when a body arrived.
 */
package co.evbedex.alaska.kush

import co.evbedex.alaska.utils.Logger
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun KushHelper.retrieveEndpointsAsync() = withContext(Dispatchers.IO) {
    val call = dexService.retrieveEndpoints()
    try {
        val response = call.execute().body()
        // A null body, as Retrofit gives for an unsuccessful HTTP status, leaves the stored
        // endpoints untouched.
        if (response != null) {
            KushServices.setEndpoints(response.getEndpoints())
            return@withContext true
        } else {
            return@withContext false
        }
    } catch (e: IOException) {
        e.printStackTrace()
        Logger.d(KushHelper.TAG, "exception in retrieveEndpoints")
    } catch (e: IllegalThreadStateException) {
        e.printStackTrace()
        Logger.d(KushHelper.TAG, "exception in retrieveEndpoints")
    }
    // Reached only after a caught exception.
    return@withContext false
}
