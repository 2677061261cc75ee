/*
 * Runs the versions request on the IO dispatcher, saves the body into versions and returns true
 * only when that body is non-null.
 */
package co.evbedex.alaska.kush

import co.evbedex.alaska.utils.Logger
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun KushHelper.retrieveVersionsAsync(): Boolean {
    return withContext(Dispatchers.IO) {

        val call = dexService.retrieveVersions()

        try {
            val response = call.execute()
            // Assigned even when null, so a failed response clears previously fetched versions.
            versions = response.body()

            if (versions != null) {
                true
            } else {
                false
            }
        } catch (e: IOException) {
            e.printStackTrace()
            Logger.d(KushHelper.TAG, "exception in retrieveVersionsSync")
            false
        } catch (e: IllegalThreadStateException) {
            e.printStackTrace()
            Logger.d(KushHelper.TAG, "exception in retrieveVersionsSync")
            false
        }
    }
}
