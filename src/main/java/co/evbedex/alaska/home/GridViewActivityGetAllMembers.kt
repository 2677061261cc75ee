/*
 * Suspends while getAllUsersForStructure runs on the IO dispatcher with the current structure's
 * guid, which may be null.
 */
package co.evbedex.alaska.home

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GridViewActivity.getAllMembers() {
    //-- get all members
    Dispatchers.IO.let {
        withContext(it) {
            getAllUsersForStructure(current?.guid)
        }
    }
}
