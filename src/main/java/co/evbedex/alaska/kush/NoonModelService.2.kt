package co.evbedex.alaska.kush

import android.content.Context
import co.evbedex.alaska.model.NoonIncomingInvitation
import co.evbedex.alaska.model.NoonLease
import co.evbedex.alaska.model.NoonLeaseAccessUser
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.model.NoonUserAccessListResponse
import co.evbedex.alaska.utils.ModelUtils
import javax.inject.Singleton
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Singleton
class NoonModelService {

    companion object {
        /**
         * Companion state is shared by every caller. Only getInstance is synchronized.
         */
        private var instance: NoonModelService? = null
        private var mLeaseAccessUsers: ArrayList<NoonLeaseAccessUser>? = null
        private var noonModel: NoonModel? = NoonModel()

        @JvmStatic
        @Synchronized
        fun getInstance(): NoonModelService {
            if (instance == null) instance = NoonModelService()
            return instance!!
        }
    }

    fun alterOutgoingInvitation(
        inviteGuid: String?,
        newState: String?,
        newType: String?
    ) {
        // An unknown invite guid makes this a no-op.
        ModelUtils.findOutgoingInvite(inviteGuid)?.let { invite ->
            var changed = false
            if (newState != null && newState != invite.state) {
                invite.state = newState
                changed = true
            }
            if (newType != null && newType != invite.type) {
                invite.type = newType
                changed = true
            }
            // This branches on the requested state, not the stored one, so a null newState does
            // nothing here. The type is read after any update above.
            when (newState) {
                "rejected", "cancelled" -> when (invite.type) {
                    "access" -> removeLeaseAccessUserByInviteGuid(inviteGuid)
                }
                "accepted" -> when (invite.type) {
                    "access" -> invite.structure?.guid?.let { structureGuid ->
                        val users = ArrayList<NoonLeaseAccessUser>()
                        KushHelper.getInstance().getUsersForStructure(
                            structureGuid,
                            object : Callback<NoonUserAccessListResponse> {
                                override fun onResponse(
                                    call: Call<NoonUserAccessListResponse>,
                                    response: Response<NoonUserAccessListResponse>
                                ) {
                                    response.body()?.users?.let { payload ->
                                        payload.forEach {
                                            val email: String? = it.email
                                            val status: String = when {
                                                // The status depends only on the current grants for
                                                // the structure, so every returned user gets the
                                                // same label.
                                                ModelUtils.hasGrant(structureGuid, "userManagement") -> "Owner"
                                                else -> "Pending acceptance"
                                            }
                                            users.add(NoonLeaseAccessUser().apply {
                                                this.status = status
                                                this.email = email
                                                this.guid = it.guid
                                                this.grants = it.permissions
                                                this.inviteGuid = null
                                            })
                                        }
                                    }
                                    // Keep known users that the server did not return
                                    mLeaseAccessUsers?.forEach {
                                        // Known users are matched to server users by email alone.
                                        // Any known user whose email the response lacks is kept,
                                        // and a null email matches another null email.
                                        val e = it?.email
                                        if (users.none { u ->
                                                u?.email == e
                                            }) {
                                            users.add(it)
                                        }
                                    }
                                    setLeaseAccessUsers(users)
                                }

                                override fun onFailure(
                                    call: Call<NoonUserAccessListResponse>,
                                    t: Throwable
                                ) {
                                }
                            })
                    }
                }
            }
            // Listeners are notified only for a state or type change. The user list from the
            // accepted branch is set later, when the response arrives.
            if (changed) {
                notifyChange()
                notifyLeaseAccessChange()
            }
        }
    }

    fun alterIncomingInvitation(
        invite: NoonIncomingInvitation,
        newState: String?,
        newType: String?
    ) {
        var changed = false
        // Throws if the model has no user or no incoming invitation list. Every invitation with
        // the same guid is updated.
        noonModel!!.user!!.incomingInvitations!!.filter { it.guid == invite.guid }.forEach { invitation ->
            if (newState != null && newState != invitation.state) {
                invitation.state = newState
                changed = true
            }
            if (newType != null && newType != invitation.type) {
                invitation.type = newType
                changed = true
            }
        }
        if (changed) notifyChange()
    }

    fun createLease(lease: NoonLease) {
        if (noonModel!!.leases == null) noonModel!!.leases = ArrayList()
        noonModel!!.leases!!.add(lease)
        notifyChange()
    }

    fun alterLeases(leases: ArrayList<NoonLease>?) {
        when {
            leases != null -> when {
                // The new list is taken only if the model already holds a lease list and the two
                // differ. If the model's list is null, the new leases are ignored.
                noonModel!!.leases != null && noonModel!!.leases != leases -> {
                    noonModel!!.leases = leases
                    leases.forEach { lease ->
                        lease?.structure?.let { structure ->
                            structure.spaces?.forEach {
                                // Only spaces without a lightsOn value are filled. The elvis binds
                                // tighter than &&, so a line with unknown remoteControllable
                                // counts as controllable. One line that is "on" and controllable,
                                // or unknown, makes the space lit.
                                if (it.lightsOn == null && it.lines != null) {
                                    it.lightsOn = it.lines.any { line ->
                                        line?.remoteControllable ?: true && line?.lineState == "on"
                                    }
                                }
                            }
                        }
                    }
                    notifyChange()
                }
            }
        }
    }

    fun alterLinesInStructure(structureGuid: String) {
        ModelUtils.findStructure(structureGuid, noonModel)?.let { structure ->
            structure.spaces?.takeIf { it.isNotEmpty() } ?: listOf()
        }?.let { spaces ->
            spaces.map { space ->
                { space.lightsOn = space.lines?.any { line -> line?.lineState == "on" } }
            }
        }
    }

    fun alterLinesInStructure(noonModel: NoonModel) {
        ModelUtils.updateDeviceLinesToSpaceLines(noonModel)
    }

    // Sorts the leases by the stored position of their structures
    fun orderLeases(ctx: Context) {
        (noonModel?.leases ?: emptyList<NoonLease>()).takeIf { it.size > 1 }?.map { it }?.withIndex()?.associate {
            // Runs only with two or more leases. Each lease must have a structure with a guid, or
            // this throws. Leases are sorted by ascending stored position.
            it.value to getInstance().getStructurePosition(it.value.structure!!.guid!!, ctx)
        }?.map { it }?.sortedBy { it.value }?.map { it.key }?.toList()?.let {
            noonModel?.leases = it as ArrayList<NoonLease>
        }
    }

    fun createStructure(structure: NoonStructure) {
        // A locally created structure gets all five grants.
        val grants = arrayListOf("userManagement", "structureManagement", "deviceConfig", "lightControl", "lightConfig")
        val lease = NoonLease()
        lease.structure = structure
        lease.grants = grants
        if (noonModel?.leases == null) noonModel?.leases = ArrayList()
        noonModel!!.leases!!.add(lease)
        notifyChange()
    }

    fun deleteStructure(structureGuid: String) {
        // Returning right after the removal ends the loop before it advances on the changed list,
        // which would otherwise throw ConcurrentModificationException. Only the first lease with a
        // matching structure guid is removed.
        for (lease in noonModel!!.leases!!) {
            lease.structure?.let { structure ->
                structure.guid?.takeIf { structure.guid == structureGuid }?.let {
                    noonModel!!.leases!!.remove(lease)
                    notifyChange()
                    return
                }
            }
        }
    }

}
