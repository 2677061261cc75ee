/*
 * Refills features from featureFlagsSync on the IO dispatcher, returning false and leaving the map
 * empty when no flags exist.
 */
package co.evbedex.alaska.kush

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun KushHelper.fetchFeaturesAsync() = withContext(Dispatchers.IO) {
    features = HashMap()
    featureFlagsSync?.let {
        for (feature in it.features) {
            // Names differing only in case overwrite each other.
            features!![feature.getName().toLowerCase()] = feature.getStatus()!!
        }
        return@withContext true
    }
    return@withContext false
}
