/*
 * Fetches the URL list on the IO dispatcher, stores the response body in urls and returns whether
 * one arrived.
 */
package co.evbedex.alaska.kush

import co.evbedex.alaska.utils.Logger
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun KushHelper.retrieveUrlsAsync(): Boolean {
    return withContext(Dispatchers.IO) {

        val call = dexService.retrieveUrls()

        try {
            val response = call.execute()
            // A non-success response yields a null body, overwriting earlier urls and returning
            // false.
            urls = response.body()

            if (urls != null) {
                true
            } else {
                false
            }
        } catch (e: IOException) {
            e.printStackTrace()
            Logger.d(KushHelper.TAG, "exception in retrieveUrlsSync")
            false
        } catch (e: IllegalThreadStateException) {
            e.printStackTrace()
            Logger.d(KushHelper.TAG, "exception in retrieveUrlsSync")
            false
        }
    }
}
