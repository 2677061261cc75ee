/*
 * Fetches the structure's outgoing invitations and then handles the invitation sync, one after the
 * other on the IO dispatcher.
 */
package co.evbedex.alaska.home

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GridViewActivity.getAllInvitations() {
    //-- get all invitations
    withContext(Dispatchers.IO) {
        getAllStructureOutgoingInvitations()
        handleInvitationsSync()
    }
}
