package co.evbedex.alaska.kush

import co.evbedex.alaska.model.NoonFetchInvitationInformationResponse
import co.evbedex.alaska.model.NoonIncomingInvitation
import co.evbedex.alaska.model.NoonLeaseAccessUser
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonOutgoingInvitation
import co.evbedex.alaska.model.NoonPreference
import co.evbedex.alaska.model.NoonUser
import co.evbedex.alaska.utils.Tag

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.util.ArrayList

import javax.inject.Singleton

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * All state sits in the companion object, so every instance shares the same model, subjects and
 * lists.
 */
@Singleton
class NoonModelService private constructor() {

    val userAccessObservable: Observable<ArrayList<NoonLeaseAccessUser>>
        get() {
            return noonLeaseAccessUsersDebounce
        }

    fun getInitCounter(): Int {
        return initCounter
    }

    // Push updates to the observables
    private fun notifyChange() {
        noonModelObservable.onNext(noonModel)
    }

    private fun notifyLeaseAccessChange() {
        // RxJava 2 rejects null in onNext, so a missing list is sent as an empty one and
        // subscribers never receive null.
        noonLeaseAccessUserObservable.onNext(mLeaseAccessUsers ?: ArrayList())
    }

    private fun notifyMatchingGuidsChange() {
        noonModelMatchingGuidsObservable.onNext(noonModel)
    }

    /**
     * After onComplete or onError, a PublishSubject ignores later onNext calls, so no more model
     * updates reach subscribers.
     */
    private fun notifyComplete() {
        noonModelObservable.onComplete()
    }

    private fun notifyError(err: Throwable) {
        noonModelObservable.onError(err)
    }

    // Retrieve Subscribable Observables
    fun getNoonModelObservable(): Observable<NoonModel> {
        return noonModelDebounce
    }

    fun getNoonModelMatchingGuidsObservable(): Observable<NoonModel> {
        return noonModelMatchingGuidsDebounce
    }

    /**
     * Alter the NoonModel
     */

    val model: NoonModel
        get() {
            // Reading this rebuilds an empty model after deleteModel, which the methods using
            // noonModel!! rely on.
            if (noonModel == null) {
                noonModel = NoonModel()
            }
            return noonModel!!
        }

    val user: NoonUser?
        get() {
            return noonModel?.user
        }

    /**
     * Until model is read again, createUser and the invitation methods throw on noonModel!!, and
     * the ?. methods do nothing.
     */
    fun deleteModel() {
        noonModel = null
    }

    fun alterPreferences(newPreferences: ArrayList<NoonPreference>?) {
        noonModel?.preferences = newPreferences
        notifyChange()
    }

    fun alterPreference(preferenceToUpdate: NoonPreference) {
        var prefToRemove: NoonPreference? = null
        // Find the old version
        noonModel?.preferences?.let {
            for (preference in it) {
                // Only the first preference with a matching key is replaced. The new one is
                // appended, so its position in the list can change.
                if (preference?.key == preferenceToUpdate.key) {
                    prefToRemove = preference
                    break
                }
            }
        }

        // If the model or its preference list is null, nothing is stored, but observers are still
        // notified.
        if (prefToRemove == null) {
            noonModel?.preferences?.add(preferenceToUpdate)
        } else {
            noonModel?.preferences?.remove(prefToRemove)
            // Adds new version
            noonModel?.preferences?.add(preferenceToUpdate)
        }
        // Alert the Observers
        notifyChange()
    }
    /**
     * User Methods
     */
    fun createUser(user: NoonUser) {
        noonModel!!.user = user
        notifyChange()
    }

    fun alterUser(user: NoonUser?, newGuid: String?, newName: String?, isEmailValid: Boolean?, incomingInvites: ArrayList<NoonIncomingInvitation>?, outgoingInvites: ArrayList<NoonOutgoingInvitation>?) {
        var hasChanged = false
        // A passed user is installed first, so the field updates below apply to that new user.
        user?.let {
            noonModel?.user = it
            hasChanged = true
        }
        newGuid?.let {
            noonModel!!.user.guid = it
            hasChanged = true
        }
        newName?.let {
            noonModel!!.user.name = it
            hasChanged = true
        }
        isEmailValid?.let {
            noonModel!!.user.emailValid = it
            hasChanged = true
        }
        incomingInvites?.let {
            noonModel!!.user.incomingInvitations = it
            hasChanged = true
        }
        outgoingInvites?.let {
            noonModel!!.user.outgoingInvitations = it
            hasChanged = true
        }
        // This fires a single notification however many fields changed, and none when every
        // argument is null.
        if (hasChanged) {
            notifyChange()
        }
    }

    fun alterUser(user: NoonUser?) {
        if (user != null) {
            noonModel?.user = user
            notifyChange()
        }
    }

    fun validateUser(isValid: Boolean) {
        noonModel?.user?.let {
            it.emailValid = isValid
            notifyChange()
        }
    }

    fun createOutgoingInvitation(invite: NoonOutgoingInvitation) {
        // Observers are not notified here.
        noonModel?.user?.outgoingInvitations?.add(invite)
    }

    fun deleteOutgoingInvitation(invitationGuid: String?) {
        // Removing while iterating is only safe because the loop breaks straight after, which
        // avoids a ConcurrentModificationException.
        for (invitation in noonModel!!.user.outgoingInvitations) {
            if (invitation.guid == invitationGuid) {
                noonModel!!.user.outgoingInvitations.remove(invitation)
                notifyChange()
                break
            }
        }
    }

    fun deleteIncomingInvitation(invitation: NoonIncomingInvitation) {
        for (invite in noonModel!!.user.incomingInvitations) {
            if (invite.guid == invitation.guid) {
                noonModel!!.user.incomingInvitations.remove(invite)
                notifyChange()
                break
            }
        }
    }

    fun alterOutgoingInvitation(invite: NoonOutgoingInvitation, newState: String?, newType: String?) {
        for (invitation in noonModel!!.user.outgoingInvitations) {
            if (invitation.guid == invite.guid) {

                newState?.let {
                    // Each changed field fires its own notification, so changing both state and
                    // type notifies twice.
                    if (it != invitation.state) {
                        invitation.state = it
                        notifyChange()
                    }

                }
                newType?.let {
                    if (it != invitation.type) {
                        invitation.type = it
                        notifyChange()
                    }
                }
                break
            }
        }

    }

    fun alterNewInvitation(invite: NoonOutgoingInvitation, newState: String?, newType: String?) {
        when (invite.type) {
            "access" -> {
                // The list reference is captured now. If it is null, the response adds no user but
                // is still passed to setLeaseAccessUsers.
                val users = mLeaseAccessUsers
                when (newState) {
                    "sent" -> {
                        // A request is made only for an "access" invite in state "sent" whose
                        // structure has a guid. Other combinations only notify.
                        if (invite.structure?.guid != null) {
                            KushHelper.getInstance().getUserAccessInvitationStatus(invite.guid, object : Callback<NoonFetchInvitationInformationResponse> {
                                override fun onResponse(call: Call<NoonFetchInvitationInformationResponse>, response: Response<NoonFetchInvitationInformationResponse>) {
                                    if (response.isSuccessful) {
                                        response.body()?.let {
                                            val userEmail = it.recipient
                                            // A response without a recipient adds no entry, and a
                                            // failed request leaves the list unchanged.
                                            if (userEmail != null) {
                                                var invitationExists: NoonLeaseAccessUser? = null
                                                val newUser = NoonLeaseAccessUser()
                                                newUser.email = userEmail
                                                newUser.status = "Pending acceptance"
                                                newUser.inviteGuid = invite.guid
                                                users?.let { currentUsers ->
                                                    for (user in currentUsers) {
                                                        // Users are deduplicated by email, so an existing
                                                        // entry keeps its old status and inviteGuid.
                                                        if (user?.email == userEmail) {
                                                            invitationExists = user
                                                            break
                                                        }
                                                    }

                                                    if (invitationExists == null) {
                                                        currentUsers.add(newUser)
                                                    }
                                                }
                                            }
                                        }
                                        setLeaseAccessUsers(users)
                                    }
                                }

                                override fun onFailure(call: Call<NoonFetchInvitationInformationResponse>, t: Throwable) {
                                }
                            }
                            )
                        }

                    }
                    else -> {
                    }
                }


            }
        }

        // These run as soon as the request is queued, before any response, so observers first see
        // the list without the new user.
        notifyChange()
        notifyLeaseAccessChange()

    }

    companion object {

        private val TAG = Tag.make(NoonModelService::class.java)
        private val ALASKA_PREFS = "ALASKA_PREFS"
        private val CURRENT_STRUCTURE = "CurrentStructure"
        private lateinit var noonModelObservable: PublishSubject<NoonModel>
        private lateinit var noonLeaseAccessUserObservable: PublishSubject<ArrayList<NoonLeaseAccessUser>>
        private lateinit var noonModelMatchingGuidsObservable: PublishSubject<NoonModel>
        private lateinit var noonModelDebounce: Observable<NoonModel>
        private lateinit var noonModelMatchingGuidsDebounce: Observable<NoonModel>
        private lateinit var noonLeaseAccessUsersDebounce: Observable<ArrayList<NoonLeaseAccessUser>>

        private var instance: NoonModelService? = null
        private var noonModel: NoonModel? = NoonModel()
        // Hold associated structure data
        private var mStructureOutgoingInvitations: ArrayList<NoonOutgoingInvitation>? = null
        private var mLeaseAccessUsers: ArrayList<NoonLeaseAccessUser>? = null
        private var currentStructureGuid: String? = null
        private var initCounter = 0
    }


}
