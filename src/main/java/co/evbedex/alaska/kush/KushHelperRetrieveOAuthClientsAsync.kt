/*
 * Loads OAuth clients and then resources from authorization on the IO dispatcher into fresh maps
 * keyed by id, replacing earlier maps even when a source list is null.
 */
package co.evbedex.alaska.kush

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun KushHelper.retrieveOAuthClientsAsync() = withContext(Dispatchers.IO) {
    // authorization must be set before this runs, otherwise the !! throws.
    val oAuthClients = authorization!!.oAuthClientsSync
    this@retrieveOAuthClientsAsync.oAuthClients = HashMap()
    if (this@retrieveOAuthClientsAsync.oAuthClients == null) {
        return@withContext false
    } else if (oAuthClients != null) {
        // Entries with a duplicate id keep the last one.
        for (client in oAuthClients) this@retrieveOAuthClientsAsync.oAuthClients!![client.getId()] = client
    }

    val oAuthResources = authorization!!.oAuthResourcesSync
    this@retrieveOAuthClientsAsync.oAuthResources = HashMap()
    if (this@retrieveOAuthClientsAsync.oAuthResources == null) {
        return@withContext false
    } else if (oAuthResources != null) {
        for (resource in oAuthResources) this@retrieveOAuthClientsAsync.oAuthResources!![resource.getId()] = resource
    }

    return@withContext true
}
