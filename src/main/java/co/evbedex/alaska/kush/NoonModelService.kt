/*
 * Keeps one shared in-memory NoonModel (the user, leases with their structures, spaces, lines,
 * devices and scenes, and preferences) plus a list of lease access users, and applies edits to
 * them for the rest of the app. Most mutating methods find their target through ModelUtils, change
 * it in place and then call notifyChange, which pushes the model into a PublishSubject.
 * Subscribers read it through a view debounced by 250 ms, so a burst of edits reaches them as one
 * emission. All state sits in the companion object, and init must run before getInstance or any
 * observable is used; cleanup resets the model, the current structure guid and the instance. Some
 * methods call KushHelper and update the cache from its callbacks, and a few keep the chosen
 * structure and structure order in the ALASKA_PREFS shared preferences.
 */
package co.evbedex.alaska.kush

import android.annotation.SuppressLint
import android.content.Context

import co.evbedex.alaska.model.NoonActiveSceneSchedule
import co.evbedex.alaska.model.NoonAlterSceneResponse
import co.evbedex.alaska.model.NoonArea
import co.evbedex.alaska.model.NoonBulbChange
import co.evbedex.alaska.model.NoonCreateNewStructureRequest
import co.evbedex.alaska.model.NoonCreateSceneResponse
import co.evbedex.alaska.model.NoonDevice
import co.evbedex.alaska.model.NoonExternalDevice
import co.evbedex.alaska.model.NoonFetchInvitationInformationResponse
import co.evbedex.alaska.model.NoonIncomingInvitation
import co.evbedex.alaska.model.NoonLease
import co.evbedex.alaska.model.NoonLeaseAccessUser
import co.evbedex.alaska.model.NoonLight
import co.evbedex.alaska.model.NoonLightLevel
import co.evbedex.alaska.model.NoonLightLevelRequest
import co.evbedex.alaska.model.NoonLine
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonMultiwayMaster
import co.evbedex.alaska.model.NoonNightLightMode
import co.evbedex.alaska.model.NoonOtaState
import co.evbedex.alaska.model.NoonOutgoingInvitation
import co.evbedex.alaska.model.NoonPreference
import co.evbedex.alaska.model.NoonScene
import co.evbedex.alaska.model.NoonSceneSchedule
import co.evbedex.alaska.model.NoonSchedule
import co.evbedex.alaska.model.NoonScheduleOff
import co.evbedex.alaska.model.NoonScheduleOn
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.model.NoonUser
import co.evbedex.alaska.model.NoonUserAccessListResponse
import co.evbedex.alaska.model.NoonVacationMode
import co.evbedex.alaska.model.NoonWholeHomeScene
import co.evbedex.alaska.model.NoonWholeHomeSceneSpace
import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.Tag
import co.evbedex.alaska.utils.logd

import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import javax.inject.Singleton

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Singleton helper for managing the noonModel local cache.
 *
 * Changes to the model are broadcast to subscribers through debounced observables.
 *
 * All state sits in the companion object, so every instance shares the same model, subjects and
 * lists.
 */
@Singleton
class NoonModelService private constructor() {

    /**
     * Same debounced stream that subscribeMatchingLeaseAccessUsersChange subscribes to. It emits
     * the list 250 ms after the last notifyLeaseAccessChange call. Because the backing field is
     * lateinit, reading this before init throws UninitializedPropertyAccessException.
     */
    val userAccessObservable: Observable<ArrayList<NoonLeaseAccessUser?>>
        get() {
            return noonLeaseAccessUsersDebounce
        }

    /**
     * Counts the init calls since the last cleanup, including ignored repeat calls. A value above
     * 1 means init ran again while an instance already existed.
     */
    fun getInitCounter(): Int {
        return initCounter
    }

    // Push updates to the observables
    private fun notifyChange() {
        // Sends nothing while the model is null, for example after deleteModel or cleanup.
        // Otherwise it pushes the cached model object itself, so subscribers see later in-place
        // edits made to that same object.
        noonModel?.let { Companion.noonModelObservable.onNext(it) }
    }

    private fun notifyLeaseAccessChange() {
        // Sends an empty list when nothing is cached, so subscribers get a non-null value. That
        // empty list is not stored back into mLeaseAccessUsers.
        noonLeaseAccessUserObservable.onNext(mLeaseAccessUsers ?: ArrayList())
    }

    private fun notifyMatchingGuidsChange() {
        // Uses a separate subject from notifyChange. Device scene and line-guid changes go here
        // and reach only the subscribers added through subscribeMatchingStructureGuid.
        noonModel?.let { Companion.noonModelMatchingGuidsObservable.onNext(it) }
    }

    private fun notifyComplete() {
        // Completes the raw model subject. After that, RxJava's PublishSubject ignores further
        // onNext calls, so later notifyChange calls reach nobody. A repeat init does not help,
        // because init returns early while an instance exists.
        Companion.noonModelObservable.onComplete()
    }

    private fun notifyError(err: Throwable) {
        // Terminates the raw model subject with the error, in the same way notifyComplete ends it.
        // Later notifyChange calls then have no effect.
        Companion.noonModelObservable.onError(err)
    }

    // Retrieve Subscribable Observables
    val noonModelObservable: Observable<NoonModel>
        get() = noonModelDebounce

    /**
     * Debounced stream fed only by notifyMatchingGuidsChange, which is called for scene-allowed
     * and line or scene guid changes on devices.
     */
    val noonModelMatchingGuidsObservable: Observable<NoonModel>
        get() = noonModelMatchingGuidsDebounce

    // Kotlin callers use both forms; the JVM names keep them apart.
    @JvmName("noonModelObservableOf")
    fun getNoonModelObservable(): Observable<NoonModel> = noonModelObservable

    /**
     * Both the model property's getter and this function would compile to getModel() on the JVM,
     * so the rename keeps them from clashing. It goes through the lazily creating getter below.
     */
    @JvmName("modelOf")
    fun getModel(): NoonModel = model

    /**
     * The JvmName keeps this getter from clashing with getCurrentStructure() on the JVM. It
     * resolves only the in-memory guid and does not read shared preferences.
     */
    val currentStructure: NoonStructure?
        @JvmName("currentStructure") get() = getCurrentStructure()

    /**
     * Alter the NoonModel
     */

    val model: NoonModel
        get() {
            // Creates an empty model on demand, so this getter does not return null. Methods that
            // read noonModel directly still see null after deleteModel until something reads this
            // property.
            if (noonModel == null) {
                noonModel = NoonModel()
            }
            return noonModel!!
        }

    val user: NoonUser?
        get() {
            // Null while the model is null; this getter does not create a model.
            return noonModel?.user
        }

    fun deleteModel() {
        // After this call, methods that use noonModel?. do nothing quietly, and methods that use
        // noonModel!! (createUser, for example) throw a NullPointerException. notifyChange emits
        // nothing until a model exists again.
        noonModel = null
    }

    fun alterPreferences(newPreferences: ArrayList<NoonPreference>?) {
        // Replaces the whole list, or clears it with null, and notifies even when the new list
        // equals the old one.
        noonModel?.preferences = newPreferences
        notifyChange()
    }

    /**
     * Upserts a preference by key. The first entry with the same key is removed, and the new one
     * is appended at the end, so the order changes: updating b in [a, b, c] gives [a, c, b']. When
     * the list is null nothing is stored, but listeners are still notified.
     */
    fun alterPreference(preferenceToUpdate: NoonPreference) {
        var prefToRemove: NoonPreference? = null
        // Find the old version
        noonModel?.preferences?.let {
            for (preference in it) {
                if (preference?.key == preferenceToUpdate.key) {
                    prefToRemove = preference
                    break
                }
            }
        }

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
        // Throws when the model is null. Unlike alterUser, it does not check anything before
        // assigning.
        noonModel!!.user = user
        notifyChange()
    }

    /**
     * Applies the user replacement first, then each non-null field on top of the user now in the
     * model, and notifies once at the end only if at least one argument was given. Example: (null,
     * "g1", null, true, null, null) sets guid and emailValid on the current user and sends one
     * notification. Any non-null field argument throws when the model is null.
     */
    fun alterUser(user: NoonUser?, newGuid: String?, newName: String?, isEmailValid: Boolean?, incomingInvites: ArrayList<NoonIncomingInvitation>?, outgoingInvites: ArrayList<NoonOutgoingInvitation>?) {
        var hasChanged = false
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
        if (hasChanged) {
            notifyChange()
        }
    }

    /**
     * A null user does nothing and sends no notification.
     */
    fun alterUser(user: NoonUser?) {
        if (user != null) {
            noonModel?.user = user
            notifyChange()
        }
    }

    /**
     * Notifies whenever a user exists, even if emailValid already had this value.
     */
    fun validateUser(isValid: Boolean) {
        noonModel?.user?.let {
            it.emailValid = isValid
            notifyChange()
        }
    }

    /**
     * Appends without a duplicate check and without notifying. When the user or the list is null,
     * the invitation is dropped.
     */
    fun createOutgoingInvitation(invite: NoonOutgoingInvitation) {
        noonModel?.user?.outgoingInvitations?.add(invite)
    }

    /**
     * Matches by guid and removes only the first match. The break right after the removal stops
     * the for-each loop from continuing over a list it has just changed. Throws when the model is
     * null.
     */
    fun deleteOutgoingInvitation(invitationGuid: String?) {
        for (invitation in noonModel!!.user.outgoingInvitations) {
            if (invitation.guid == invitationGuid) {
                noonModel!!.user.outgoingInvitations.remove(invitation)
                notifyChange()
                break
            }
        }
    }

    /**
     * Matches by guid, not by object identity, so a different object with the same guid is enough
     * to remove the cached one.
     */
    fun deleteIncomingInvitation(invitation: NoonIncomingInvitation) {
        for (invite in noonModel!!.user.incomingInvitations) {
            if (invite.guid == invitation.guid) {
                noonModel!!.user.incomingInvitations.remove(invite)
                notifyChange()
                break
            }
        }
    }

    /**
     * Each changed field calls notifyChange on its own, so a call can notify twice; the 250 ms
     * debounce folds both into one emission. Nothing happens when no invitation has the guid.
     */
    fun alterOutgoingInvitation(invite: NoonOutgoingInvitation, newState: String?, newType: String?) {
        for (invitation in noonModel!!.user.outgoingInvitations) {
            if (invitation.guid == invite.guid) {

                newState?.let {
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

    /**
     * Only an "access" invitation moving to "sent" with a structure guid starts a server lookup.
     * All other combinations only notify. The two notifications at the end run right away, before
     * the lookup answers, so subscribers first see the list unchanged and then get a second update
     * from setLeaseAccessUsers in the callback.
     */
    fun alterNewInvitation(invite: NoonOutgoingInvitation, newState: String?, newType: String?) {
        when (invite.type) {
            "access" -> {
                // The callback works on this list reference, read when the method runs, and later
                // hands it to setLeaseAccessUsers. When it is null, nothing can be added and null
                // is stored again.
                val users = mLeaseAccessUsers
                when (newState) {
                    "sent" -> {
                        if (invite.structure?.guid != null) {
                            // Asks the server who the invitation went to. The recipient email
                            // becomes a pending row in the lease access list.
                            KushHelper.getInstance().getUserAccessInvitationStatus(invite.guid, object : Callback<NoonFetchInvitationInformationResponse> {
                                override fun onResponse(call: Call<NoonFetchInvitationInformationResponse>, response: Response<NoonFetchInvitationInformationResponse>) {
                                    if (response.isSuccessful) {
                                        response.body()?.let {
                                            val userEmail = it.recipient
                                            if (userEmail != null) {
                                                var invitationExists: NoonLeaseAccessUser? = null
                                                val newUser = NoonLeaseAccessUser()
                                                newUser.email = userEmail
                                                // This status text matches the one that
                                                // alterOutgoingInvitation gives to non-owner rows,
                                                // so both paths show the same label.
                                                newUser.status = "Pending acceptance"
                                                newUser.inviteGuid = invite.guid
                                                users?.let { currentUsers ->
                                                    for (user in currentUsers) {
                                                        // Duplicates are found by email only. An existing
                                                        // row with the same email keeps its own status and
                                                        // invite guid.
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
                                        // Runs for every successful response, even when the body
                                        // or recipient is null. It reorders the list to put the
                                        // current user first and notifies lease-access
                                        // subscribers.
                                        setLeaseAccessUsers(users)
                                    }
                                }

                                // Failures are ignored: the cached list and the notifications
                                // already sent stay as they are.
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

        notifyChange()
        notifyLeaseAccessChange()

    }

    /**
     * Looks up the invitation by guid across the model, updates state and type, and starts side
     * effects for access invitations. The side effects follow the requested state even when it
     * equals the stored one, so a repeated "accepted" fetches the users again. Notifications at
     * the end run only when a field actually changed.
     */
    fun alterOutgoingInvitation(
        inviteGuid: String?,
        newState: String?,
        newType: String?
    ) {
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
            // "rejected" or "cancelled" removes the row that carries this invite guid. "accepted"
            // reloads the structure's users from the server. Every other state has no side effect.
            when (newState) {
                "rejected", "cancelled" -> when (invite.type) {
                    "access" -> removeLeaseAccessUserByInviteGuid(inviteGuid)
                }
                "accepted" -> when (invite.type) {
                    "access" -> invite.structure?.guid?.let { structureGuid ->
                        val users = ArrayList<NoonLeaseAccessUser?>()
                        // The asynchronous fetch fills the local list. Rows built here replace the
                        // cached list only when the callback runs.
                        KushHelper.getInstance().getUsersForStructure(
                            structureGuid,
                            object : Callback<NoonUserAccessListResponse> {
                                override fun onResponse(
                                    call: Call<NoonUserAccessListResponse>,
                                    response: Response<NoonUserAccessListResponse>
                                ) {
                                    // With a null body no server rows are added, and the merge
                                    // below then keeps only the cached rows.
                                    response.body()?.users?.let { payload ->
                                        payload.forEach {
                                            val email: String? = it.email
                                            // The status comes from each user's own permissions:
                                            // ["userManagement"] gives "Owner", and
                                            // ["lightControl"] or no permissions gives "Pending
                                            // acceptance".
                                            val status: String = when {
                                                // The status comes from each returned user's own
                                                // permissions.
                                                it.permissions.orEmpty().any { p -> p == "admin" || p == "userManagement" } -> "Owner"
                                                else -> "Pending acceptance"
                                            }
                                            users.add(NoonLeaseAccessUser().apply {
                                                this.status = status
                                                this.email = email
                                                this.guid = it.guid
                                                this.grants = it.permissions
                                                // Rows built from the server carry no invite guid,
                                                // so removeLeaseAccessUserByInviteGuid can't match
                                                // them later.
                                                this.inviteGuid = null
                                            })
                                        }
                                    }
                                    // Keep known users that the server did not return
                                    mLeaseAccessUsers?.forEach {
                                        // Server rows win on email. Cached rows whose email is not
                                        // among them are appended after the server rows. Example:
                                        // the server returns a and the cache holds a and b, giving
                                        // [a from the server, b from the cache].
                                        val e = it?.email
                                        if (users.none { u ->
                                                u?.email == e
                                            }) {
                                            users.add(it)
                                        }
                                    }
                                    // Stores the merged list through setLeaseAccessUsers, which
                                    // moves the current user to the top and notifies.
                                    setLeaseAccessUsers(users)
                                }

                                // Failures are ignored; the cached list stays unchanged.
                                override fun onFailure(
                                    call: Call<NoonUserAccessListResponse>,
                                    t: Throwable
                                ) {
                                }
                            })
                    }
                }
            }
            // The notifications depend only on the state or type change. The asynchronous fetch
            // above notifies separately when it finishes.
            if (changed) {
                notifyChange()
                notifyLeaseAccessChange()
            }
        }
    }

    /**
     * Updates every incoming invitation with the guid, so duplicates stay consistent, and notifies
     * once if any field changed. Throws when the model, user or list is null.
     */
    fun alterIncomingInvitation(
        invite: NoonIncomingInvitation,
        newState: String?,
        newType: String?
    ) {
        var changed = false
        // The filter copies the matches into a new list, so nothing is removed from the
        // invitations list while it is traversed; it only changes the matching objects.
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

    /**
     * Creates the lease list on first use and appends without a duplicate check.
     */
    fun createLease(lease: NoonLease) {
        if (noonModel!!.leases == null) noonModel!!.leases = ArrayList()
        noonModel!!.leases!!.add(lease)
        notifyChange()
    }

    /**
     * Stores the given leases only when the cached list is non-null and not equal to them; with a
     * null cached list, or an equal one, nothing changes and no notification is sent. For each
     * stored space whose lightsOn is still null and that has lines, it derives lightsOn from those
     * lines.
     */
    fun alterLeases(leases: ArrayList<NoonLease>?) {
        when {
            leases != null -> when {
                noonModel!!.leases != null && noonModel!!.leases != leases -> {
                    noonModel!!.leases = leases
                    leases.forEach { lease ->
                        lease?.structure?.let { structure ->
                            structure.spaces?.forEach {
                                if (it.lightsOn == null && it.lines != null) {
                                    // The elvis operator binds tighter than &&, so a line counts
                                    // when its remoteControllable is true or unknown and its state
                                    // is "on". Example: lines [false/on, null/on] give true;
                                    // [false/on] alone gives false.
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

    /**
     * Recomputes lightsOn for every space in the structure as "any line is on". Unlike
     * alterLeases, it ignores remoteControllable and overwrites values that are already set. A
     * space with null lines gets null. No notification is sent, so callers must notify.
     */
    fun alterLinesInStructure(structureGuid: String) {
        ModelUtils.findStructure(structureGuid, noonModel)?.let { structure ->
            structure.spaces?.takeIf { it.isNotEmpty() } ?: listOf()
        }?.let { spaces ->
            spaces.forEach { space ->
                space.lightsOn = space.lines?.any { line -> line?.lineState == "on" }
            }
        }
    }

    fun alterLinesInStructure(noonModel: NoonModel) {
        // No notification is sent here. createScene(spaceGuid) calls this and then notifyChange.
        ModelUtils.updateDeviceLinesToSpaceLines(noonModel)
    }

    // Sorts the leases by the stored position of their structures
    fun orderLeases(ctx: Context) {
        (noonModel?.leases ?: emptyList<NoonLease>()).takeIf { it.size > 1 }?.map { it }?.withIndex()?.associate {
            // Maps each lease to its stored position, which is -1 when none is stored, so such
            // leases sort first, and sortedBy keeps their relative order. Example: A=1, B=0, C
            // unset gives [C, B, A]. A lease with a null structure or guid throws. Only runs with
            // two or more leases, needs init because of getInstance, and sends no notification.
            it.value to getInstance().getStructurePosition(it.value.structure!!.guid!!, ctx)
        }?.map { it }?.sortedBy { it.value }?.map { it.key }?.toList()?.let {
            // Replaces the list object itself, so callers holding the old list keep the old order.
            noonModel?.leases = it as ArrayList<NoonLease>
        }
    }

    fun createStructure(structure: NoonStructure) {
        // A new structure gets this fixed set of five grants in its lease.
        val grants = arrayListOf("userManagement", "structureManagement", "deviceConfig", "lightControl", "lightConfig")
        val lease = NoonLease()
        lease.structure = structure
        lease.grants = grants
        // With a null model the ?. assignment is skipped and the !! on the next line throws.
        if (noonModel?.leases == null) noonModel?.leases = ArrayList()
        noonModel!!.leases!!.add(lease)
        notifyChange()
    }

    fun deleteStructure(structureGuid: String) {
        // Removes the first lease whose structure has the guid. The return right after the removal
        // ends the loop before it iterates the changed list. The current structure guid is not
        // touched.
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

    /**
     * With two or more leases the guid of another lease becomes current. Otherwise the server is
     * asked to create a replacement before the last one is dropped. The chosen guid is only kept
     * in memory; shared preferences are not written here, so getCurrentStructure(context) can
     * still return the stored one.
     */
    fun deleteStructureAndUpdateCurrentStructure(structureGuid: String) {
        if ((noonModel?.leases?.size ?: 0) > 1) {
            // Starts with the first lease that has a different guid. This only matters when the
            // deleted lease comes first.
            currentStructureGuid = noonModel?.leases?.find { it.structure?.guid != structureGuid }?.structure?.guid
            val iter: MutableIterator<NoonLease>? = noonModel?.leases?.iterator()
            while (iter?.hasNext() == true) {
                val lease = iter.next()
                // Leases with no structure or guid are skipped by continue. For each earlier
                // non-matching lease the current guid moves to that lease, so the lease just
                // before the deleted one becomes current. Example: [A, B, C]: deleting B leaves A,
                // deleting A leaves B, deleting C leaves B.
                if ((lease.structure?.guid ?: continue) == structureGuid) {
                    if (currentStructureGuid == structureGuid) {
                        currentStructureGuid = null
                    }
                    iter.remove()
                    notifyChange()
                    break
                } else {
                    currentStructureGuid = lease.structure?.guid
                }
            }

            // Falls back to the first remaining lease when no lease with a different guid was
            // found.
            if (currentStructureGuid == null) {
                val anotherStructureGuid = noonModel?.leases?.firstOrNull()?.structure?.guid
                if (anotherStructureGuid != null) {
                    currentStructureGuid = anotherStructureGuid
                    notifyChange()
                }
            }

        } else {
            // The last structure is being deleted, so a default one is created to replace it
            val request = NoonCreateNewStructureRequest()
            // The replacement structure created on the server gets this fixed default name.
            request.name = "My House"
            KushHelper.getInstance().createStructure(request, object : Callback<NoonStructure> {
                override fun onResponse(call: Call<NoonStructure>, response: Response<NoonStructure>) {
                    Logger.d(TAG, "onResponse: Created new structure.")
                    // A successful body is added as a new lease with the default grants and made
                    // current. An error response has no body, so nothing is added, but the old
                    // lease is still removed below.
                    response.body()?.let { createStructure(it) }
                    response.body()?.guid?.let { currentStructureGuid = it }

                    val iter: MutableIterator<NoonLease>? = noonModel?.leases?.iterator()
                    while (iter?.hasNext() == true) {
                        val lease = iter.next()
                        if ((lease.structure?.guid ?: continue) == structureGuid) {
                            iter.remove()
                            notifyChange()
                            break
                        }
                    }
                }

                override fun onFailure(call: Call<NoonStructure>, t: Throwable) {
                    // On failure the old lease is still removed, which can leave no leases while
                    // the current structure guid still points at it.
                    val iter: MutableIterator<NoonLease>? = noonModel?.leases?.iterator()
                    while (iter?.hasNext() == true) {
                        val lease = iter.next()
                        if ((lease.structure?.guid ?: continue) == structureGuid) {
                            iter.remove()
                            notifyChange()
                            break
                        }
                    }
                }
            })

        }


    }

    fun getStructure(structureGuid: String): NoonStructure? {
        // Returns null when no lease holds a structure with this guid.
        return ModelUtils.findStructure(structureGuid, noonModel)
    }

    /**
     * The lint suppression is needed because commit writes synchronously. The in-memory guid is
     * set first, then the stored key is removed, and it is written again only when the guid is
     * non-empty. A null or empty guid therefore leaves no stored key.
     */
    @SuppressLint("ApplySharedPref")
    fun setCurrentStructure(structureGuid: String?, context: Context) {
        logd(this, "setCurrentStructure: $structureGuid")
        currentStructureGuid = structureGuid
        context.getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE).edit().remove("CurrentStructure").commit()
        if (structureGuid.orEmpty().isNotEmpty()) {
            context.getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE).edit().putString("CurrentStructure", structureGuid).commit()
        }
    }

    fun getStructurePosition(structureGuid: String, context: Context): Int {
        // Each structure guid is its own integer key in the ALASKA_PREFS file. -1 means no
        // position is stored.
        return context.getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE).getInt(structureGuid, -1)
    }

    fun setStructurePosition(structureGuid: String, context: Context, position: Int): Boolean {
        // Returns the result of the synchronous commit: false when the write did not reach disk.
        return context.getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE).edit().putInt(structureGuid, position).commit()
    }

    /**
     * Stores each structure's index in the current lease order: leases [A, B] give A=0, B=1. apply
     * writes in the background, so a read right after this sees the values in memory before they
     * are on disk.
     */
    fun updateStructurePositions(context: Context) {
        noonModel?.leases?.let {
            val structures = it.map { lease -> lease.structure }
            if (structures.isNotEmpty()) {
                for (i in 0..structures.size - 1) {
                    context.getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE).edit().putInt(structures[i].guid, i).apply()
                }
            }
        }
    }

    fun getCurrentStructureStoredGuid(context: Context): String? {
        // Returns null when no structure choice has been stored.
        return context.getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE).getString("CurrentStructure", null)
    }

    /**
     * Reads the stored guid, or "" when none is stored. If no guid is held in memory yet, it
     * copies the stored one in, which commits it again. It looks up the stored guid, not the
     * in-memory one, so the two can differ after deleteStructureAndUpdateCurrentStructure.
     */
    fun getCurrentStructure(context: Context): NoonStructure? {
        val storedCurrentStructure = context.getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE).getString("CurrentStructure", "")
        if (currentStructureGuid == null) {
            setCurrentStructure(storedCurrentStructure, context)
        }
        return ModelUtils.findStructure(storedCurrentStructure, noonModel)
    }

    /**
     * Uses only the in-memory guid and logs an error when none has been set, for example before
     * getCurrentStructure(context) or setCurrentStructure has run.
     */
    fun getCurrentStructure(): NoonStructure? {
        return if (currentStructureGuid == null) {
            Logger.e(TAG, "getCurrentStructure: guid is null!")
            null
        } else {
            ModelUtils.findStructure(currentStructureGuid, noonModel)
        }
    }

    /**
     * Swaps the structure into the lease with the same guid. When none matches, it wraps the
     * structure in a new lease with no grants. The second path notifies twice, once in createLease
     * and once here, and the debounce folds them together. A null structure or guid does nothing.
     */
    fun alterStructure(structure: NoonStructure?) {
        structure?.guid?.let {
            var didReplace = false
            noonModel?.leases?.let {
                if (it.isNotEmpty()) {
                    val lease = it.find { it.structure.guid == structure.guid }
                    if (lease != null) {
                        lease.structure = structure
                        notifyChange()
                        didReplace = true
                    }
                }
            }

            if (!didReplace) {
                val lease = NoonLease()
                lease.structure = structure
                createLease(lease)
                notifyChange()
            }
        }
    }

    fun createWholeHomeScene(structureGuid: String, whs: NoonWholeHomeScene) {
        // Appends without a duplicate check. The list is created on first use, and listeners are
        // notified even when the structure is not found.
        val structure = ModelUtils.findStructure(structureGuid, noonModel)
        structure?.let {
            if (it.scenes == null) {
                it.scenes = ArrayList()
            }
        }
        structure?.scenes?.add(whs)
        notifyChange()
    }

    /**
     * Same as the single version, for a batch: each scene is appended in order and one
     * notification follows.
     */
    fun createWholeHomeScenes(structureGuid: String, scenes: ArrayList<NoonWholeHomeScene>) {
        val structure = ModelUtils.findStructure(structureGuid, noonModel)
        structure?.let {
            if (it.scenes == null) {
                it.scenes = ArrayList()
            }
        }
        scenes.forEach { structure?.scenes?.add(it) }
        notifyChange()
    }

    /**
     * Replaces the scene with the same guid at the same index, so the order is kept. When no scene
     * matches, nothing changes, but listeners are still notified.
     */
    fun alterWholeHomeScene(structureGuid: String, scene: NoonWholeHomeScene) {
        val structure = ModelUtils.findStructure(structureGuid, noonModel)
        structure?.let {
            loop@ for (i in 0..it.scenes.size - 1) {
                if ((it.scenes!![i]).guid == scene.guid) {
                    it.scenes!!.removeAt(i)
                    it.scenes!!.add(i, scene)
                    break@loop
                }
            }
            notifyChange()
        }
    }

    /**
     * The scenes list is replaced every time, but listeners are notified only when the order
     * string changes. A call that changes only the scenes is seen by subscribers only with the
     * next notification.
     */
    fun alterStructureSceneOrder(structureGuid: String, sceneOrder: String, scenes: ArrayList<NoonWholeHomeScene>) {
        val structure = ModelUtils.findStructure(structureGuid, noonModel)
        structure?.scenes = scenes
        if (structure?.sceneOrder != sceneOrder) {
            structure?.sceneOrder = sceneOrder
            notifyChange()
        }
    }

    fun deleteWholeHomeScene(structureGuid: String, sceneGuid: String) {
        val structure = ModelUtils.findStructure(structureGuid, noonModel)
        val scene = ModelUtils.findWholeHomeSceneInCurrentStructure(structure, sceneGuid)
        // Removing a scene that was not found does nothing, but the order string below is still
        // edited and listeners are still notified.
        structure?.scenes?.remove(scene)
        // Drops this scene's `#uuid "<guid>" ` token. Deleting a from `#uuid "a" #uuid "b" `
        // leaves `#uuid "b" `. Only tokens followed by a space match. A null order, or one left
        // empty, is null: the scenes keep their list order.
        structure?.sceneOrder = structure?.sceneOrder?.split("#uuid \"" + sceneGuid + "\" ")?.joinToString("")
                ?.ifEmpty { null }
        notifyChange()
    }

    fun alterStructureZipcode(structureGuid: String, zipcode: String) {
        val structure = ModelUtils.findStructure(structureGuid, noonModel)
        // When the structure is not found, null differs from the new value, so notifyChange runs
        // even though the ?. assignment skipped. The name and icon setters below work the same
        // way.
        if (structure?.zipcode != zipcode) {
            structure?.zipcode = zipcode
            notifyChange()
        }
    }

    fun alterStructureName(structureGuid: String, name: String) {
        val structure = ModelUtils.findStructure(structureGuid, noonModel)
        if (structure?.name != name) {
            structure?.name = name
            notifyChange()
        }
    }

    fun alterStructureIcon(structureGuid: String, homeIconType: String) {
        val structure = ModelUtils.findStructure(structureGuid, noonModel)
        if (structure?.icon != homeIconType) {
            structure?.icon = homeIconType
            notifyChange()
        }
    }

    /**
     * Finds the schedule by guid in the structure and applies each non-null argument that differs,
     * then notifies once if anything changed. Nothing happens when the schedule is not found.
     */
    fun alterStructureSceneSchedule(structureGuid: String, scheduleGuid: String, isEnabled: Boolean?, scheduleName: String?, scene: NoonScene?, scheduleOff: NoonSchedule?, scheduleOn: NoonSchedule?, daysOfWeek: List<Long>?) {
        val structure: NoonStructure? = ModelUtils.findStructure(structureGuid, noonModel)
        var shouldNotify = false
        val structureSceneSchedule: NoonSceneSchedule? = ModelUtils.findSceneSchedule(scheduleGuid, structure)
        if(structureSceneSchedule != null) {
            if(isEnabled != null && structureSceneSchedule.enabled != isEnabled) {
                shouldNotify = true
                structureSceneSchedule.enabled = isEnabled
            }
            if(scheduleName != null && structureSceneSchedule.name != scheduleName) {
                shouldNotify = true
                structureSceneSchedule.name = scheduleName
            }
            if(scene != null)
                if(structureSceneSchedule.scene != scene) {
                    shouldNotify = true
                    structureSceneSchedule.scene = scene
                }
            if(scheduleOff != null) {
                if(structureSceneSchedule.offTime != scheduleOff) {
                    // Only fields that are already non-null on the stored time are overwritten.
                    // Example: stored off time {hour=null, minute=30} and new {hour=22, minute=0}
                    // gives minute 0 while hour stays null. The on time below follows the same
                    // rule.
                    if(structureSceneSchedule.offTime.hour != null && structureSceneSchedule.offTime.hour != scheduleOff.hour) {
                        shouldNotify = true
                        structureSceneSchedule.offTime.hour = scheduleOff.hour
                    }
                    if(structureSceneSchedule.offTime.minute != null && structureSceneSchedule.offTime.minute != scheduleOff.minute) {
                        shouldNotify = true
                        structureSceneSchedule.offTime.minute = scheduleOff.minute
                    }
                    if(structureSceneSchedule.offTime.relativeTo != null && structureSceneSchedule.offTime.relativeTo != scheduleOff.relativeTo) {
                        shouldNotify = true
                        structureSceneSchedule.offTime.relativeTo = scheduleOff.relativeTo
                    }
                    if(structureSceneSchedule.offTime.type != null && structureSceneSchedule.offTime.type != scheduleOff.type) {
                        shouldNotify = true
                        structureSceneSchedule.offTime.type = scheduleOff.type
                    }
                }
            }
            if(scheduleOn != null) {
                if(structureSceneSchedule.onTime != scheduleOn) {
                    if(structureSceneSchedule.onTime.hour != null && structureSceneSchedule.onTime.hour != scheduleOn.hour) {
                        shouldNotify = true
                        structureSceneSchedule.onTime.hour = scheduleOn.hour
                    }
                    if(structureSceneSchedule.onTime.minute != null && structureSceneSchedule.onTime.minute != scheduleOn.minute) {
                        shouldNotify = true
                        structureSceneSchedule.onTime.minute = scheduleOn.minute
                    }
                    if(structureSceneSchedule.onTime.relativeTo != null && structureSceneSchedule.onTime.relativeTo != scheduleOn.relativeTo) {
                        shouldNotify = true
                        structureSceneSchedule.onTime.relativeTo = scheduleOn.relativeTo
                    }
                    if(structureSceneSchedule.onTime.type != null && structureSceneSchedule.onTime.type != scheduleOn.type) {
                        shouldNotify = true
                        structureSceneSchedule.onTime.type = scheduleOn.type
                    }
                }
            }
            if(daysOfWeek != null)
                // daysOfWeek is compared with list equality, so the same days in a different order
                // count as a change.
                if(structureSceneSchedule.daysOfWeek != daysOfWeek) {
                    shouldNotify = true
                    structureSceneSchedule.daysOfWeek = daysOfWeek
                }
            if(shouldNotify) {
                notifyChange()
            }
        }
    }

    /**
     * Creates an empty vacation mode when none exists, without notifying for that alone. A
     * non-null isEnabled notifies even when the value is unchanged. The spaces list is replaced
     * only when it differs.
     */
    fun alterVacationMode(structureGuid: String, isEnabled: Boolean?, spaces: ArrayList<NoonSpace>?) {
        val structure: NoonStructure? = ModelUtils.findStructure(structureGuid, noonModel)
        var shouldNotify = false
        if(structure?.vacationMode == null) structure?.vacationMode = NoonVacationMode()
        if(isEnabled != null) {
            shouldNotify = true
            structure?.vacationMode?.enabled = isEnabled;
        }
        if(spaces != null)
            if(structure?.vacationMode?.spaces != spaces) {
                shouldNotify = true
                structure?.vacationMode?.spaces = spaces;
            }
        if(shouldNotify) {
            notifyChange()
        }
    }

    /**
     * Like alterVacationMode, but the enabled flag notifies only when it actually changes.
     */
    fun alterNightLight(structureGuid: String, isOn: Boolean?, spaces: ArrayList<NoonSpace>?) {
        val structure: NoonStructure? = ModelUtils.findStructure(structureGuid, noonModel)
        var shouldNotify = false
        if(structure?.nightLightMode == null) structure?.nightLightMode = NoonNightLightMode()
        if(isOn != null) {
            if(structure?.nightLightMode?.enabled != isOn) {
                shouldNotify = true
                structure?.nightLightMode?.enabled = isOn;
            }
        }
        if(spaces != null)
            if(structure?.nightLightMode?.spaces != spaces) {
                shouldNotify = true
                structure?.nightLightMode?.spaces = spaces;
            }
        if(shouldNotify) {
            notifyChange()
        }
    }

    /**
     * Replaces both night-light times and notifies, with no equality check. Nothing happens when
     * the structure is not found.
     */
    fun alterNightLightHours(structureGuid: String, scheduleOn: NoonScheduleOn, scheduleOff: NoonScheduleOff) {
        val structure: NoonStructure? = ModelUtils.findStructure(structureGuid, noonModel)
        if(structure != null) {
            structure.nightLightMode.scheduleOn = scheduleOn
            structure.nightLightMode.scheduleOff = scheduleOff
            notifyChange()
        }
    }

    //==================================================================================================================
    //		Whole-home scene control functions
    //==================================================================================================================
    fun applyWholeHomeScene(structureGuid: String, sceneGuid: String) {
        // Applies a whole-home scene entry by entry. An entry with allOff switches its space and
        // every line off. An entry with a scene guid copies that scene's level values and states
        // onto the matching lines, makes it the space's active scene and sets lightsOn to true.
        // Entries whose space or scene is not found are skipped. Listeners are notified once, even
        // when the scene itself is missing.
        val structure: NoonStructure? = ModelUtils.findStructure(structureGuid, noonModel)
        val wholeHomeScene: NoonWholeHomeScene? = ModelUtils.findWholeHomeSceneInCurrentStructure(structure, sceneGuid)
        if(wholeHomeScene != null)
            for(wholeHomeSceneSpace: NoonWholeHomeSceneSpace in wholeHomeScene.spaces) {
                val targetSpace: NoonSpace? = ModelUtils.findSpaceInStructure(structure, wholeHomeSceneSpace.spaceGuid)
                // The lookup is checked again by guid. When it found nothing, the null guid fails
                // this test and the entry is skipped.
                if(targetSpace?.guid == wholeHomeSceneSpace.spaceGuid) {
                    if(wholeHomeSceneSpace.allOff == true) {
                        targetSpace?.lightsOn = false
                        targetSpace?.lines?.forEach { it?.lineState = "off" }
                    }
                    else
                        if(wholeHomeSceneSpace.sceneGuid != null) {
                            val targetScene: NoonScene? = ModelUtils.findScene(wholeHomeSceneSpace.sceneGuid, targetSpace)
                            if(targetScene != null) {
                                if(targetScene.guid != null && targetScene.guid.equals(wholeHomeSceneSpace.sceneGuid)) {
                                    for(level: NoonLightLevel? in targetScene.lightLevels) {
                                        // Light levels whose line no longer exists in the space
                                        // are skipped. Unlike toggleScene, the state is copied as
                                        // is, with no isOn override.
                                        val targetLine: NoonLine? = ModelUtils.findLine(level?.line?.guid, targetSpace)
                                        if(targetLine != null) {
                                            targetLine.dimmingLevel =  level!!.value
                                            targetLine.lineState = level.lineState
                                        }
                                    }
                                    targetSpace?.activeScene = targetScene
                                    targetSpace?.lightsOn = true
                                }
                            }
                            else
                                continue
                        }
                }
                else
                    continue
            }
        notifyChange()
    }

    fun createSceneSchedule(structureGuid: String, schedule: NoonSceneSchedule) {
        val structure: NoonStructure? = ModelUtils.findStructure(structureGuid, noonModel)
        // Creates the schedule list on first use and appends without a duplicate check. Listeners
        // are notified even when the structure is missing.
        if (structure?.sceneSchedules == null) structure?.sceneSchedules = ArrayList<NoonSceneSchedule>()
        structure?.sceneSchedules?.add(schedule)
        notifyChange()
    }

    fun alterSceneScheduleOnOff(structureGuid: String, scheduleGuid: String) {
        val structure: NoonStructure? = ModelUtils.findStructure(structureGuid, noonModel)
        val schedule = ModelUtils.findSceneSchedule(scheduleGuid, structure)
        if(schedule != null) {
            // Flips the stored flag, so two calls restore the original value.
            schedule.enabled = !schedule.enabled
            notifyChange()
        }
    }

    fun deleteSceneSchedule(structureGuid: String, scheduleGuid: String) {
        val structure: NoonStructure? = ModelUtils.findStructure(structureGuid, noonModel)
        val schedule: NoonSceneSchedule? = ModelUtils.findSceneSchedule(scheduleGuid, structure)
        // Only a schedule that was found is removed and reported.
        if(schedule != null) {
            structure?.sceneSchedules?.remove(schedule)
            notifyChange()
        }
    }

    //region Spaces

    // Orders the structure's spaces by the "space-order" preference; spaces missing from it go last.
    fun orderSpaces(structureGuid: String?) {
        // Reads the "space-order" preference, which alterSpaceOrder writes as {#uuid "S1" (#uuid
        // "a" #uuid "b"), #uuid "S2" (...)}, and reorders this structure's spaces to match. No
        // notification is sent, so callers must notify.
        if (structureGuid == null) return

        ModelUtils.findStructure(structureGuid, noonModel)?.apply structure@{
            // This return leaves orderSpaces itself when there are zero or one spaces, since there
            // is nothing to reorder.
            if (spaces.isNullOrEmpty() || spaces.size <= 1) return

            noonModel?.preferences?.find { it.key == "space-order" }?.apply {

                val spaceOrder = value

                val regex = "{"
                var newSpaceOrder = spaceOrder.replace(regex, "")

                newSpaceOrder = newSpaceOrder.replace("}", "")

                // After the braces are removed, each comma-separated part is one structure's
                // entry.
                val orderParts = newSpaceOrder.split(",")
                // Drops trailing empty parts, for example the one left by a trailing comma.
                val validParts = orderParts.take(orderParts.indexOfLast { it.isNotEmpty() } + 1)
                // Picks the first entry that mentions the structure guid, ignoring case.
                val structureOrderPart = validParts.find { it.contains(structureGuid, true) }

                var structureOrder: List<String>? = null
                structureOrderPart?.apply {

                    // Removing the structure guid, brackets, spaces and quotes turns #uuid ""
                    // (#uuid "a" #uuid "b") into #uuid#uuida#uuidb, and splitting on #uuid and
                    // dropping empties gives [a, b].
                    structureOrder = replace(structureGuid, "")
                        .replace("(", "")
                        .replace(")", "")
                        .replace("[", "")
                        .replace("]", "")
                        .replace(" ", "")
                        .replace("\"", "")
                        .split("#uuid")
                        .filter { it.isNotEmpty() }
                }

                val newOrder = arrayListOf<NoonSpace>()
                // Guids that no longer match a space in the structure are skipped.
                structureOrder?.forEach { spaceGuid ->
                    if (spaceGuid.isNotEmpty()) {
                        ModelUtils.findSpaceInStructure(this@structure, spaceGuid)?.let {
                            newOrder.add(it)
                        }
                    }
                }

                // Spaces missing from the preference keep their current relative order and go
                // after the listed ones. Example: current [c, a, b] and preference [b] give [b, c,
                // a].
                if (newOrder.size != spaces.size) {
                    spaces.filterNot { newOrder.contains(it) }.let(newOrder::addAll)
                }

                // Assigns a new list, so references to the old spaces list keep the old order.
                spaces = newOrder

            }

        }

    }

    /**
     * Adds the space only when no space with that guid exists, and notifies either way.
     * filteredSpaces is a local de-duplicated copy used only for the lookup; the stored list is
     * not changed by it.
     */
    fun createSpace(structureGuid: String, space: NoonSpace) {

        ModelUtils.findStructure(structureGuid, noonModel)?.apply {

            if (spaces == null) {
                spaces = arrayListOf()
            }

            val spacesInStructure = spaces
            val spaceGuids: MutableSet<String?> = mutableSetOf()
            val filteredSpaces = arrayListOf<NoonSpace>()
            spacesInStructure.forEach { space ->
                if (spaceGuids.add(space.guid))
                    filteredSpaces.add(space)
            }
            val index = filteredSpaces.indexOfFirst { it.guid == space.guid }
            if (index == -1) {
                spaces.add(space)
            }

            notifyChange()

        }

    }

    /**
     * Removes the space only when it is found in the given structure, and notifies only then.
     */
    fun deleteSpace(structureGuid: String, spaceGuid: String) {

        val structure = ModelUtils.findStructure(structureGuid, noonModel)
        ModelUtils.findSpaceInStructure(structure, spaceGuid)?.apply {
            structure?.spaces?.remove(this)

            notifyChange()
        }

    }

    /**
     * Sets both fields when they differ, by equality, and the schedule can be cleared with null.
     * When the space is not found, its null flag differs from the argument, so listeners are
     * notified although nothing was stored.
     */
    fun alterSpace(spaceGuid: String, lightConfigModified: Boolean, activeSceneSchedule: NoonActiveSceneSchedule?) {
        var shouldNotifyChange = false
        val space = ModelUtils.findSpace(spaceGuid, noonModel)
        if (space?.lightingConfigModified != lightConfigModified) {
            space?.lightingConfigModified = lightConfigModified
            shouldNotifyChange = true
        }

        if (space?.activeSceneSchedule != activeSceneSchedule) {
            space?.activeSceneSchedule = activeSceneSchedule
            shouldNotifyChange = true
        }
        if (shouldNotifyChange) {
            notifyChange()
        }
    }

    /**
     * Replaces the space with the same guid at its index, so the order is kept. With no match
     * nothing is replaced, but listeners are still notified. A null or empty list is reset to a
     * new empty list, so the replacement then can't match.
     */
    fun alterSpace(structureGuid: String, space: NoonSpace) {

        ModelUtils.findStructure(structureGuid, noonModel)?.apply {

            if (spaces == null || spaces.isEmpty()) {
                spaces = arrayListOf()
            }
            for (index in 0 until spaces.size) {
                val s = spaces[index]
                if (s.guid == space.guid) {
                    spaces.removeAt(index)
                    spaces.add(index, space)
                    break
                }
            }

            notifyChange()

        }

    }

    /**
     * Writes this structure's entry in the "space-order" preference, listing the given spaces in
     * order, and notifies. When the model has no preferences at all, a seed entry is added first.
     * When preferences exist but none has this key, nothing is written and no notification is
     * sent.
     */
    fun alterSpaceOrder(structureGuid: String, spaces: ArrayList<NoonSpace>) {

        val preferences: MutableList<NoonPreference> = noonModel?.preferences ?: arrayListOf()

        if (preferences.size == 0) {
            preferences.add(NoonPreference().apply {
                key = "space-order"
                value = "{#uuid $structureGuid}"
            })
        }

        for (pref in preferences) {

            if (pref.key == "space-order") {

                val oldOrder = pref.value
                // Structure S with spaces a and b gives #uuid "S" (#uuid "a" #uuid "b"). With no
                // spaces the part in parentheses is empty: #uuid "S" ().
                val newSpaceOrder = "#uuid \"" + structureGuid + "\" " + spaces.map { s -> s.guid }.joinToString(transform = { guid -> "#uuid \"$guid\"" }, separator = " ", prefix = "(", postfix = ")")

                // Only this structure's entry is replaced; the entries of other structures are
                // kept.
                val newOrder = mergeSpaceOrder(oldOrder, structureGuid, newSpaceOrder)

                pref.value = newOrder

                notifyChange()

                break

            }

        }

    }

    /**
     * Replaces the entry that mentions the structure guid, ignoring case, by plain text
     * substitution. When the old value holds only braces, commas or spaces, the new entry alone is
     * returned, without braces. Otherwise the entry is appended before the closing brace: {X}
     * becomes {X, entry}, or X becomes X, entry when there is none.
     */
    private fun mergeSpaceOrder(oldOrder: String, structureGuid: String, entry: String): String {
        val entries = oldOrder.replace("{", "").replace("}", "").split(",").map { it.trim() }
        val oldEntry = entries.find { it.contains(structureGuid, true) }
        if (oldEntry != null) return oldOrder.replace(oldEntry, entry)
        if (entries.all { it.isEmpty() }) return entry
        val body = oldOrder.trimEnd()
        return if (body.endsWith("}")) body.removeSuffix("}") + ", " + entry + "}" else "$body, $entry"
    }

    fun alterSpaceName(structureGuid: String, spaceGuid: String, newName: String?) {

        ModelUtils.findSpaceInStructure(
            ModelUtils.findStructure(structureGuid, noonModel),
            spaceGuid
        )?.apply {
            // A null current name always counts as a change, so setting null over null still
            // notifies.
            if (name == null || name != newName) {
                name = newName
                notifyChange()
            }
        }
    }

    fun alterSpaceIcon(structureGuid: String, spaceGuid: String, newIcon: String?) {
        ModelUtils.findSpaceInStructure(ModelUtils.findStructure(structureGuid, noonModel), spaceGuid)?.apply {
            // Same rule as the name: a null current icon counts as changed.
            if (icon == null || icon != newIcon) {
                icon = newIcon
                notifyChange()
            }
        }
    }

    /**
     * Null arguments are left out. Type and name each count as a change when they differ or were
     * null, and listeners are notified once at the end.
     */
    fun alterSpaceType(structureGuid: String, spaceGuid: String, newType: String?, newName: String?) {
        ModelUtils.findSpaceInStructure(ModelUtils.findStructure(structureGuid, noonModel), spaceGuid)?.apply {

            var shouldNotify = false

            if (newType != null) {
                if (type == null || type != newType) {
                    type = newType
                    shouldNotify = true
                }
            }

            if (newName != null) {
                if (name == null || name != newName) {
                    name = newName
                    shouldNotify = true
                }
            }

            if (shouldNotify) {
                notifyChange()
            }
        }
    }

    fun alterSpaceSceneOrder(spaceGuid: String, scenes: ArrayList<NoonScene>) {
        // Replaces the scene list, usually with a reordered one, and notifies without comparing.
        ModelUtils.findSpace(spaceGuid, noonModel)?.apply {
            this.scenes = scenes
            notifyChange()
        }
    }

    //endregion

    //region Subspaces

    fun alterSubspace(structureGuid: String, spaceGuid: String, subspaceGuid: String, newName: String?, newType: String?, lines: ArrayList<NoonLine>?) {
        // Updates only a non-null name or type that differs, and notifies once if either changed.
        // Nothing happens when the space or subspace is not found.
        ModelUtils.findSpaceInStructure(ModelUtils.findStructure(structureGuid, noonModel), spaceGuid)?.let { space ->
            ModelUtils.findSubspace(space, subspaceGuid)?.let { subspace ->

                var shouldNotify = false

                if (newName != null) {
                    if (subspace.name == null || subspace.name != newName) {
                        subspace.name = newName
                        shouldNotify = true
                    }
                }

                if (newType != null) {
                    if (subspace.type == null || subspace.type != newType) {
                        subspace.type = newType
                        shouldNotify = true
                    }
                }

                if (shouldNotify) {
                    notifyChange()
                }

            }
        }
    }

    /**
     * Creates the subspace's line list on first use and appends without a duplicate check, then
     * notifies.
     */
    fun alterSubspaceAddLine(structureGuid: String, spaceGuid: String, subspaceGuid: String, line: NoonLine) {

        ModelUtils.findSpaceInStructure(ModelUtils.findStructure(structureGuid, noonModel), spaceGuid)?.let { space ->
            ModelUtils.findSubspace(space, subspaceGuid)?.let { subspace ->
                subspace.lines.let {
                    if (it == null) {
                        subspace.lines = arrayListOf()
                    }
                    subspace.lines.add(line)
                    notifyChange()
                }
            }
        }
    }

    /**
     * Creates the subspace list on first use and appends the area without a duplicate check. The
     * spaces-list check holds whenever the space was found in the structure.
     */
    fun createSubspace(structureGuid: String, spaceGuid: String, area: NoonArea) {

        val structure = ModelUtils.findStructure(structureGuid, noonModel)
        ModelUtils.findSpaceInStructure(structure, spaceGuid)?.apply {

            if (structure?.spaces != null) {
                if (subspaces == null) {
                    subspaces = arrayListOf()
                }
                subspaces.add(area)

                notifyChange()
            }
        }

    }

    //endregion

    //region Lighting

    // Turns all the lights for a space on or off.
    fun alterLightsOn(spaceGuid: String?, isOn: Boolean) {
        // A null lightsOn counts as a change. Only lightsOn is set; the line states are left as
        // they are.
        ModelUtils.findSpace(spaceGuid)?.apply {
            if (lightsOn == null || lightsOn != isOn) {
                lightsOn = isOn
                notifyChange()
            }
        }
    }

    //endregion

    //region Scenes

    // Turns all the lights for a space on or off.
    fun alterViperLightsOn(spaceGuid: String, isOn: Boolean) {
        // Same rule as alterLightsOn: a null or different value is stored and notified.
        ModelUtils.findSpace(spaceGuid)?.apply {
            if (lightsOn == null || lightsOn != isOn) {
                lightsOn = isOn
                notifyChange()
            }
        }
    }

    /**
     * Makes the scene active and copies its levels onto the space's lines, keeping the space's
     * current on/off state. When the space is off or its flag is null, every matched line is
     * switched off but still gets the scene's dimming value: a level {value=80, on} gives an off
     * line at 80. Nothing happens when the scene is not in the space.
     */
    fun alterSpaceActiveScene(spaceGuid: String?, activeSceneGuid: String?) {
        ModelUtils.findSpace(spaceGuid, noonModel)?.apply {
            val sceneExists = ModelUtils.findScene(activeSceneGuid, this)
            if (sceneExists != null) {

                val lightsOn = lightsOn ?: false
                activeScene = sceneExists

                sceneExists.lightLevels?.forEach {
                    ModelUtils.findLine(it.line?.guid,this)?.apply {
                        this.lineState = if (lightsOn) it.lineState else "off"
                        this.dimmingLevel = it.value
                    }
                }
                notifyChange()
            }
        }
    }

    //endregion

    /**
     * Set the given scene as the active scene of the given space and apply its light levels to all
     * matching lines in the space. When the space is not on, the lines are switched off instead.
     * @param spaceGuid The guid of the space having it's scene changed
     * @param sceneGuid The guid of the new scene for the space
     * @param isOn Whether or not the space is "on"; lines are switched off when it is not
     */
    fun toggleScene(spaceGuid: String?, sceneGuid: String?, isOn: Boolean, isModified: Boolean) {
        // Find the space
        val space: NoonSpace = ModelUtils.findSpace(spaceGuid) ?: return

        // Find the active scene
        val activeScene: NoonScene = ModelUtils.findScene(sceneGuid, space) ?: return

        // Update space values
        space.lightsOn = isOn
        // The scene object found in the space is stored, not a copy built from the guid.
        space.activeScene = activeScene
        // The modified flag comes straight from the caller, so choosing a scene can also mark the
        // space as modified.
        space.lightingConfigModified = isModified

        // Find and update each relevant line with the active scene
        if (activeScene.lightLevels != null) {
            for (lightLevel in activeScene.lightLevels!!) {
                // Find the matching line
                val line: NoonLine? = ModelUtils.findLine(lightLevel.line?.guid, space)
                if (line != null) {
                    // The isOn argument decides here, not the stored flag: with isOn false, a
                    // level {value=60, on} gives an off line at 60. Levels whose line is not in
                    // the space are skipped.
                    line.lineState = if (isOn) lightLevel.lineState else "off"
                    line.dimmingLevel = lightLevel.value
                }
            }
        }

        // Notify
        notifyChange()
    }

    /**
     * Alters viper space active scene
     */
    fun alterViperSpaceActiveScene(spaceGuid: String, activeSceneGuid: String) {
        // Get viper space
        val viperSpace: NoonSpace = spaceGuid.let { ModelUtils.findSpace(it, noonModel) } ?: return

        // Find the active scene
        val activeScene: NoonScene = ModelUtils.findScene(activeSceneGuid, viperSpace) ?: return

        // Update space values
        viperSpace.activeScene = activeScene

        // Notify
        notifyChange()
    }

    /**
     * Alter space active scene without update
     * This will only update the active scene on the model, without applying it to any lines
     */
    fun alterSpaceActiveSceneWithoutUpdate(spaceGuid: String, activeScene: NoonScene, lightsOn: Boolean) {
        // Sets the scene, clears the modified flag and the active schedule, and sends no
        // notification, so subscribers see the change only with the next notifyChange. The lights
        // and lines are not changed.
        val space: NoonSpace = spaceGuid.let { ModelUtils.findSpace(it, noonModel) } ?: return

        space.activeScene = activeScene
        space.lightingConfigModified = false
        space.activeSceneSchedule = null
    }

    /**
     * Alter whether or not space should display modified config or not
     * @param spaceGuid the space to update
     * @param isModified should this space be showing modified data or not
     */
    fun alterSpaceLightConfigModified(spaceGuid: String, isModified: Boolean) {
        // A null flag counts as a change, so the first call always notifies.
        val space: NoonSpace = ModelUtils.findSpace(spaceGuid) ?: return

        // Keep track of if we need to notify
        var shouldNotify = false

        if (space.lightingConfigModified == null || space.lightingConfigModified != isModified) {
            space.lightingConfigModified = isModified
            shouldNotify = true
        }

        // Notify
        if (shouldNotify) {
            notifyChange()
        }
    }

    /**
     * Alter a scene schedule
     */
    fun alterSpaceActiveSceneSchedule(spaceGuid: String, sceneSchedule: NoonActiveSceneSchedule?) {
        // Get viper space
        val viperSpace: NoonSpace = spaceGuid.let { ModelUtils.findSpace(it, noonModel) } ?: return

        // Update space values
        viperSpace.activeSceneSchedule = sceneSchedule

        // Notify
        notifyChange()
    }

    /**
     * Delete the smart bulb line from the space
     * @param spaceGuid The space guid to delete from
     * @param lineGuid The guid of the smart bulb's line to delete
     */
    fun deleteSmartBulbLine(structureGuid: String, spaceGuid: String, lineGuid: String) {
        // Get the structure
        val structure: NoonStructure = ModelUtils.findStructure(structureGuid, noonModel) ?: return

        // Get the space
        val space: NoonSpace = ModelUtils.findSpaceInStructure(structure, spaceGuid) ?: return

        // Get the line
        val line: NoonLine = ModelUtils.findLine(lineGuid, space) ?: return

        // Delete the line
        space.lines.remove(line)

        // Trigger
        notifyChange()
    }

    /**
     * Create a new device. If a device with this guid already exists, update instead
     * @param device The new device object to create
     * @param spaceGuid The space it should be added to
     */
    fun createDevice(device: NoonDevice, spaceGuid: String) {
        // Get the space
        val space: NoonSpace = spaceGuid.let { ModelUtils.findSpace(it, noonModel) } ?: return

        // Check if the device already exists
        val existingDevice: NoonDevice? = ModelUtils.findDevice(device.guid, noonModel)
        // The existing device is found anywhere in the model, not only in this space, and it stays
        // where it is. Its fields are merged through alterDevice, which skips null values, and the
        // OTA fields are updated below. The space lookup above still returns early for an unknown
        // space.
        if (existingDevice != null) {
            // Check all sparsely populated device properties and only update if new
            alterDevice(device, device.line, device.type, device.name, device.displayName, device.isOnline, device.scenesAllowed, device.currentSamplingState, device.dimmingAllowed)

            // Check ota related properties
            if (device.expectedLinesGuid != null && (existingDevice.expectedLinesGuid == null || device.expectedLinesGuid != existingDevice.expectedLinesGuid)) {
                existingDevice.expectedLinesGuid = device.expectedLinesGuid
            }
            if (device.actualLinesGuid != null && (existingDevice.actualLinesGuid == null || device.actualLinesGuid != existingDevice.actualLinesGuid)) {
                existingDevice.actualLinesGuid = device.actualLinesGuid
            }
            // The software version is replaced only when it is present and differs. The expected
            // version on the next check is copied whenever it is present.
            if (device.softwareVersion != null && (existingDevice.softwareVersion == null || device.softwareVersion != existingDevice.softwareVersion)) {
                existingDevice.softwareVersion = device.softwareVersion
            }
            if (device.expectedSoftwareVersion != null) {
                existingDevice.expectedSoftwareVersion = device.expectedSoftwareVersion
            }

            // Trigger
            notifyChange()
            // Listeners are notified on the update path even when no field changed.
            return
        }

        // Add the new device to the space
        space.devices.add(device)

        // If the device does not have a type and is the first device we're adding, assign a default type to it
        if (space.devices.size == 1 && device.type == null) {
            // Only the first device added to a space gets this default type, and only if it
            // arrived without one. It is set after the add, on the same object.
            device.type = "sativa"
        }

        // Trigger
        notifyChange()
    }

    /**
     * Removes the device and its line from the space, then recomputes lightsOn. Nothing happens
     * when the structure, space or device is not found.
     */
    fun deleteDevice(structureGuid: String, spaceGuid: String, deviceGuid: String?) {
        // Get the structure
        val structure: NoonStructure = ModelUtils.findStructure(structureGuid, noonModel) ?: return

        // Get the space
        val space: NoonSpace = ModelUtils.findSpaceInStructure(structure, spaceGuid) ?: return

        // Get the device
        val device: NoonDevice = ModelUtils.findDevice(deviceGuid, space) ?: return

        // Get the line associated with this device and delete it
        val lineGuid: String? = device.line?.guid
        if (lineGuid != null) {
            val line = ModelUtils.findLine(lineGuid, space)
            if (line != null) {
                // deleteLine finds the space by guid across the whole model and sends its own
                // notification before the one below.
                deleteLine(spaceGuid, line.guid!!)
            }
        }

        // Delete the device
        space.devices.remove(device)

        // Update the space: lights are on if any line that is not marked as not remote controllable is on
        space.lightsOn = false
        // Lights count as on when any line whose remoteControllable is null or true is "on".
        // Example: [false/on, true/off] gives false. return@forEach only skips to the next line
        // and does not end the loop.
        space.lines?.forEach { line ->
            if (line?.remoteControllable != false) {
                if (line?.lineState == "on") {
                    space.lightsOn = true
                    return@forEach
                }
            }
        }

        // Trigger
        notifyChange()
    }

    /**
     * Alter a device, only updating the properties that are passed.
     * The line is altered on the stored device with the same guid.
     * @param device the device to be updated
     * @param line the new line
     * @param type the new type
     * @param name the new name
     * @param displayName the new displayName
     * @param isOnLine whether the device is online or not
     * @param areScenesAllowed whether scenes are allowed on device
     * @param samplingState the current sampling state
     * @param isDimmingAllowed whether dimming is allowed
     */
    fun alterDevice(device: NoonDevice, line: NoonLine?, type: String?, name: String?, displayName: String?, isOnLine: Boolean?, areScenesAllowed: Boolean?, samplingState: String?, isDimmingAllowed: Boolean?) {
        // Get the device
        val foundDevice: NoonDevice = ModelUtils.findDevice(device.guid, noonModel) ?: return

        // Finds the stored device by the given device's guid and merges the non-null arguments
        // into it. Scene permission changes go to the matching-guids stream and all others go to
        // the main stream.
        var shouldNotify = false

        // Alter the line if passed
        if (line != null) {
            // A device without a line takes the passed line object as is. Otherwise six fields are
            // copied onto the existing line, so other references to it see the new values.
            if (foundDevice.line == null) {
                foundDevice.line = line
                shouldNotify = true
            } else {
                if (foundDevice.line?.guid != line.guid) {
                    foundDevice.line?.guid = line.guid
                    shouldNotify = true
                }
                if (foundDevice.line?.bulbType != line.bulbType) {
                    foundDevice.line?.bulbType = line.bulbType
                    shouldNotify = true
                }
                if (foundDevice.line?.remoteControllable != line.remoteControllable) {
                    foundDevice.line?.remoteControllable = line.remoteControllable
                    shouldNotify = true
                }
                if (foundDevice.line?.displayName != line.displayName) {
                    foundDevice.line?.displayName = line.displayName
                    shouldNotify = true
                }
                if (foundDevice.line?.lineState != line.lineState) {
                    foundDevice.line?.lineState = line.lineState
                    shouldNotify = true
                }
                if (foundDevice.line?.multiwayMaster != line.multiwayMaster) {
                    foundDevice.line?.multiwayMaster = line.multiwayMaster
                    shouldNotify = true
                }
            }
        }

        // Alter the type if passed
        if (type != null) {
            // Type and name are overwritten and reported even when unchanged.
            foundDevice.type = type
            shouldNotify = true
        }

        // Alter the name if passed
        if (name != null) {
            foundDevice.name = name
            shouldNotify = true
        }

        // Alter the display name if passed and not already set
        if (displayName != null) {
            // Fills only an empty display name, so an existing one is kept. alterDeviceDisplayName
            // renames unconditionally.
            if (foundDevice.displayName == null && foundDevice.displayName != displayName) {
                foundDevice.displayName = displayName
                shouldNotify = true
            }
        }

        // Alter the isOnLine if passed, or just update if it hasn't been set
        if (isOnLine != null) {
            // A non-null value that differs is stored, and a null stored value always differs from
            // it.
            if (foundDevice.isOnline != isOnLine) {
                foundDevice.isOnline = isOnLine
                shouldNotify = true
            } else if (foundDevice.isOnline == null) {
                foundDevice.isOnline = isOnLine
                shouldNotify = true
            }
        }

        // Alter the areScenesAllowed if passed
        if (areScenesAllowed != null && foundDevice.scenesAllowed != areScenesAllowed) {
            foundDevice.scenesAllowed = areScenesAllowed
            // Only matching-guids subscribers hear of this change, and it does not set
            // shouldNotify.
            notifyMatchingGuidsChange()
        }

        // Alter currentSamplingState if passed
        if (samplingState != null && (foundDevice.currentSamplingState == null || foundDevice.currentSamplingState != samplingState)) {
            foundDevice.currentSamplingState = samplingState
            shouldNotify = true
        }

        // Alter isDimmingAllowed if passed
        if (isDimmingAllowed != null && foundDevice.dimmingAllowed != isDimmingAllowed) {
            foundDevice.dimmingAllowed = isDimmingAllowed
            shouldNotify = true
        }

        if (shouldNotify) {
            notifyChange()
        }
    }

    /**
     * Alter the device with the given guid, only updating the properties that are passed
     * @param deviceGuid the device to be updated
     * @param line the new line
     * @param type the new type
     * @param name the new name
     * @param displayName the new displayName
     * @param isOnLine whether the device is online or not
     * @param areScenesAllowed whether scenes are allowed on device
     * @param samplingState the current sampling state
     * @param isDimmingAllowed whether dimming is allowed
     */
    fun alterDevice(deviceGuid: String, line: NoonLine?, type: String?, name: String?, displayName: String?, isOnLine: Boolean?, areScenesAllowed: Boolean?, samplingState: String?, isDimmingAllowed: Boolean?) {
        // Unlike the overload above, this one replaces the line object outright, and a
        // scenes-allowed change notifies the main stream instead of the matching-guids one.
        var shouldNotify = false

        // Get the device
        val foundDevice: NoonDevice = ModelUtils.findDevice(deviceGuid, noonModel) ?: return

        // Alter the line if passed
        if (line != null) {
            foundDevice.line = line
            shouldNotify = true
        }

        // Alter the type if passed
        if (type != null) {
            foundDevice.type = type
            shouldNotify = true
        }

        // Alter the name if passed
        if (name != null) {
            foundDevice.name = name
            shouldNotify = true
        }

        // Alter the display name if passed and not already set
        if (displayName != null) {
            if (foundDevice.displayName == null && foundDevice.displayName != displayName) {
                foundDevice.displayName = displayName
                shouldNotify = true
            }
        }

        // Alter the isOnLine if passed
        if (isOnLine != null && foundDevice.isOnline != isOnLine) {
            foundDevice.isOnline = isOnLine
            shouldNotify = true
        }

        // Alter the areScenesAllowed if passed
        if (areScenesAllowed != null && foundDevice.scenesAllowed != areScenesAllowed) {
            foundDevice.scenesAllowed = areScenesAllowed
            shouldNotify = true
        }

        // Alter currentSamplingState if passed
        if (samplingState != null && (foundDevice.currentSamplingState == null || foundDevice.currentSamplingState != samplingState)) {
            foundDevice.currentSamplingState = samplingState
            shouldNotify = true
        }

        // Alter isDimmingAllowed if passed
        if (isDimmingAllowed != null && foundDevice.dimmingAllowed != isDimmingAllowed) {
            foundDevice.dimmingAllowed = isDimmingAllowed
            shouldNotify = true
        }

        if (shouldNotify) {
            notifyChange()
        }
    }

    /**
     * Alter whether or not scenes are allowed for this device
     */
    fun alterDeviceScenesAllowed(structureGuid: String, spaceGuid: String, deviceGuid: String, areScenesAllowed: Boolean?) {
        // Get the structure
        val structure: NoonStructure? = ModelUtils.findStructure(structureGuid, noonModel)

        // Get the space
        val space: NoonSpace = ModelUtils.findSpaceInStructure(structure, spaceGuid) ?: return

        // Get the device
        val device: NoonDevice = ModelUtils.findDevice(deviceGuid, space) ?: return

        // Update as needed
        if (device.scenesAllowed == null || device.scenesAllowed != areScenesAllowed) {
            // A null stored value counts as a change, and null can be stored. Only matching-guids
            // subscribers are notified.
            device.scenesAllowed = areScenesAllowed

            notifyMatchingGuidsChange()
        }
    }

    /**
     * Alter a device with ota related properties
     * @param device the device to be updated
     * @param expectedLinesGuid the expected line guid
     * @param actualLinesGuid the actual line guid
     */
    fun alterDeviceLineGuids(device: NoonDevice, expectedLinesGuid: String?, actualLinesGuid: String?) {
        // Edits the passed object directly, without a model lookup, so the cache changes only if
        // that object is the one in the model. Any non-null argument notifies matching-guids
        // subscribers, even when the value was unchanged.
        var shouldNotify = false

        if (expectedLinesGuid != null) {
            device.expectedLinesGuid = expectedLinesGuid
            shouldNotify = true
        }

        if (actualLinesGuid != null) {
            device.actualLinesGuid = actualLinesGuid
            shouldNotify = true
        }

        if (shouldNotify) {
            notifyMatchingGuidsChange()
        }
    }

    /**
     * Alter a device with scene related properties
     * @param device the device to be updated
     * @param expectedScenesGuid the expected scenes guid
     * @param actualScenesGuid the actual scenes guid
     */
    fun alterDeviceSceneGuids(device: NoonDevice, expectedScenesGuid: String?, actualScenesGuid: String?) {
        // Same pattern as alterDeviceLineGuids, for the scenes guids.
        var shouldNotify = false

        if (expectedScenesGuid != null) {
            device.expectedScenesGuid = expectedScenesGuid
            shouldNotify = true
        }

        if (actualScenesGuid != null) {
            device.actualScenesGuid = actualScenesGuid
            shouldNotify = true
        }

        if (shouldNotify) {
            notifyMatchingGuidsChange()
        }
    }

    /**
     * Alter a device with OTA Percent Downloaded
     * @param device the device to be updated
     * @param percentDownloaded
     */
    fun alterDeviceOTAPercentDownloaded(device: NoonDevice, percentDownloaded: Double?) {
        // Only update the OTA state if it already exists
        if (device.otaState != null) {
            // Progress updates are stored silently; subscribers see them only with a later
            // notification.
            device.otaState?.percentDownloaded = percentDownloaded
        }
    }

    /**
     * Alter a devices OTA Install State
     * @param device the device to be updated
     * @param installState the new install state
     */
    fun alterDeviceOTAInstallState(device: NoonDevice, installState: String?) {
        var shouldNotify = false

        if (installState != null) {
            // If we don't have an existing OTA state yet create a new one
            if (device.otaState == null) {
                // An install state creates the OTA state when it is missing, unlike the progress
                // update above.
                device.otaState = NoonOtaState()
            }

            if (device.otaState?.installState == null || device.otaState?.installState != installState) {
                device.otaState?.installState = installState
                shouldNotify = true
            }
        }

        if (shouldNotify) {
            notifyChange()
        }
    }

    /**
     * Set a device as a master for it's space
     * @param device the device we want to set as a master
     * @param guid the guid of the designated master device for this space
     */
    fun alterDeviceMaster(device: NoonDevice, guid: String) {
        var shouldNotify = false
        // Sets the flag only when the device's own guid is the given one. Flags on other devices
        // are not cleared here.
        if (device.guid == guid && (device.isMaster == null || device.isMaster != true)) {
            device.isMaster = true
            shouldNotify = true
        }

        if (shouldNotify) {
            notifyChange()
        }
    }

    // Excerpt of NoonModelService: this part holds the methods that change the
    // device, line, light and scene data of the cached model and then notify listeners.
    // Members used here but declared elsewhere in the class:
    //   private fun notifyChange()
    //   fun alterLinesInStructure(noonModel: NoonModel)
    fun alterDeviceSofwareVersion(deviceGuid: String, fw: String?, expectedFW: String?) {

        // Each non-null version that differs from the stored one is written, and a single
        // notification follows.
        var device : NoonDevice = ModelUtils.findDevice(deviceGuid, noonModel) ?: return
        var dirty = false

        if (fw != null && ((device.softwareVersion == null) || (device.softwareVersion != fw))) {
            device.softwareVersion = fw
            dirty = true
        }

        if (expectedFW != null && ((device.expectedSoftwareVersion == null) || (device.expectedSoftwareVersion != expectedFW))) {
            device.expectedSoftwareVersion = expectedFW
            dirty = true
        }

        if (dirty) notifyChange()
    }

    fun alterDeviceHardwareVersion(deviceGuid: String, version: String?) {

        var device : NoonDevice = ModelUtils.findDevice(deviceGuid, noonModel) ?: return

        // A null version does nothing. A null stored revision counts as different.
        if (version != null && ((device.hardwareRevision == null) || (device.hardwareRevision != version))) {
            device.hardwareRevision = version
            notifyChange()
        }

    }

    fun alterDeviceDisplayName(deviceGuid: String, newName: String) {

        var device : NoonDevice = ModelUtils.findDevice(deviceGuid, noonModel) ?: return

        // Overwrites any existing display name, unlike alterDevice, which only fills an empty one.
        if (device.displayName == null || device.displayName != newName) {
            device.displayName = newName
            notifyChange()
        }
    }

    fun createLine(newLine: NoonLine, spaceGuid: String){

        // Creates the line list on first use and appends without a duplicate check.
        val space = ModelUtils.findSpace(spaceGuid, noonModel) ?: return

        if (space.lines == null) space.lines = ArrayList()
        space.lines.add(newLine)

        notifyChange()
    }

    /**
     * All arguments default to null, so callers pass only what changed, and one notification
     * covers them all. A line with remoteControllable=false ignores lineState, and that flag is
     * read before this call's isRemoteControllable is applied. Example: a non-controllable line
     * called with (lineState="on", isRemoteControllable=true) keeps its old state and then becomes
     * controllable.
     */
    fun alterLine(lineGuid: String, lineState: String? = null, isRemoteControllable: Boolean? = null, dimmingLevel: Long? = null, bulbType: String? = null, lights: ArrayList<NoonLight>? = null, externalDevices: ArrayList<NoonExternalDevice>? = null, multiwayMaster: NoonMultiwayMaster? = null) {
        val line: NoonLine = ModelUtils.findLine(lineGuid, noonModel) ?: return
        var dirty = false

        if (lineState != null && (line.remoteControllable == null || line.remoteControllable == true)) {

            line.lineState = lineState
            dirty = true
        }

        if (isRemoteControllable != null && (line.remoteControllable == null || line.remoteControllable != isRemoteControllable)) {

            line.remoteControllable = isRemoteControllable
            dirty = true
        }

        if (dimmingLevel != null) {

            // A dimming level is stored and reported even when it equals the current one.
            line.dimmingLevel = dimmingLevel
            dirty = true
        }

        if (bulbType != null && (line.bulbType == null || line.bulbType != bulbType)) {

            line.bulbType = bulbType
            dirty = true
        }

        if (lights != null && (line.lights == null || line.lights != lights)) {

            line.lights = lights
            dirty = true
        }

        if (externalDevices != null && (line.externalDevices == null || line.externalDevices != externalDevices)) {

            line.externalDevices = externalDevices
            dirty = true
        }

        if (multiwayMaster != null && (line.multiwayMaster == null || line.multiwayMaster != multiwayMaster)) {

            line.multiwayMaster = multiwayMaster
            dirty = true
        }

        if (dirty) notifyChange()
    }

    /**
     * No remote-controllable check here, unlike alterLine, so any line's state can be set.
     */
    fun alterViperLineState(lineGuid : String, lineState: String) {

        val line: NoonLine = ModelUtils.findLine(lineGuid, noonModel) ?: return

        if (line.lineState != lineState) {
            line.lineState = lineState
            notifyChange()
        }

    }

    /**
     * A null stored level counts as changed.
     */
    fun alterViperDimmingLevel(lineGuid: String, dimmingLevel: Long) {

        val line: NoonLine = ModelUtils.findLine(lineGuid, noonModel) ?: return

        if (line.dimmingLevel == null || line.dimmingLevel != dimmingLevel) {
            line.dimmingLevel = dimmingLevel
            notifyChange()
        }

    }

    fun alterLineDisplayName(lineGuid: String, newName: String?) {
        val line: NoonLine = ModelUtils.findLine(lineGuid, noonModel) ?: return
        // Stores the name, null included, and notifies without comparing.
        line.displayName = newName

        notifyChange()
    }

    fun alterSmartBulbLine(smartLine: NoonBulbChange) {

        // Only the display name is copied from the change.
        val line: NoonLine = ModelUtils.findLine(smartLine.guid, noonModel) ?: return

        line.displayName = smartLine.displayName

        notifyChange()

    }

    fun alterLineBulbType(lineGuid: String, newBulbType: String) {
        val line: NoonLine = ModelUtils.findLine(lineGuid, noonModel) ?: return

        // A null stored bulb type counts as changed.
        if (line.bulbType == null || line.bulbType != newBulbType) {
            line.bulbType = newBulbType
            notifyChange()
        }

    }

    /**
     * Removes the line from each subspace, removes its light level from each scene in the space,
     * then removes the line itself. Each inner loop breaks right after its removal, so it does not
     * iterate the list it just changed, and only the first matching entry per subspace or scene is
     * removed.
     */
    fun deleteLine(spaceGuid : String, lineGuid : String) {

        val space: NoonSpace = ModelUtils.findSpace(spaceGuid, noonModel) ?: return
        val line: NoonLine = ModelUtils.findLine(lineGuid, space) ?: return

        // Remove the line from the subspaces
        if (space.subspaces != null && space.subspaces.isNotEmpty()) {
            for (subspace in space.subspaces) {
                if (subspace.lines != null) {
                    for (subspaceLine in subspace.lines) {
                        if (subspaceLine.guid == line.guid) {
                            subspace.lines.remove(subspaceLine)
                            break
                        }
                    }
                }
            }
        }

        // Remove the line's light level from every scene
        if (space.scenes != null && space.scenes.isNotEmpty()) {
            for (scene in space.scenes) {
                if (scene.lightLevels != null && scene.lightLevels.isNotEmpty()) {
                    for (lightLevel in scene.lightLevels) {
                        if (lightLevel?.line?.guid == lineGuid) {
                            scene.lightLevels.remove(lightLevel)
                            break
                        }
                    }
                }
            }
        }

        space.lines.remove(line)

        notifyChange()
    }

    /**
     * Replaces the line's whole light list with the given one.
     */
    fun createLights(spaceGuid: String, lineGuid: String, lights: ArrayList<NoonLight>) {

        val space: NoonSpace = ModelUtils.findSpace(spaceGuid, noonModel) ?: return
        val line: NoonLine = ModelUtils.findLine(lineGuid, space) ?: return

        line.lights = lights

        notifyChange()
    }

    fun alterLight(lightGuid: String, fixtureType: String? = null, bulbBrand: String? = null, bulbType: String? = null, qty: Long? = null)
    {

        // Each non-null argument that differs from the stored value, or fills a null one, is
        // written, and one notification follows.
        val light: NoonLight = ModelUtils.findLight(lightGuid, noonModel) ?: return
        var dirty = false

        if (fixtureType != null && (light.fixtureType == null || light.fixtureType != fixtureType)) {
            light.fixtureType = fixtureType
            dirty = true
        }

        if (bulbBrand!= null && (light.bulbBrand == null || light.bulbBrand != bulbBrand)) {

            light.bulbBrand = bulbBrand
            dirty = true
        }

        if (bulbType!= null && (light.bulbType == null || light.bulbType != bulbType)) {

            light.bulbType = bulbType
            dirty = true
        }

        if (qty != null && (light.bulbQuantity == null || light.bulbQuantity != qty)) {

            light.bulbQuantity = qty
            dirty = true
        }

        if (dirty) notifyChange()

    }

    /**
     * Removes the light only when the space, line and light are all found.
     */
    fun deleteLight(spaceGuid: String, lineGuid: String, lightGuid: String) {

        val space: NoonSpace = ModelUtils.findSpace(spaceGuid, noonModel) ?: return
        val line: NoonLine = ModelUtils.findLine(lineGuid, space) ?: return
        val light: NoonLight = ModelUtils.findLight(lightGuid, line) ?: return

        line.lights.remove(light)

        notifyChange()
    }


    /**
     * Puts a new scene first and keeps the existing order after it: [x, y] plus z gives [z, x, y].
     * When a scene with the same guid already exists, the list stays the same and the passed
     * object is not stored. When the space is not found, nothing is added, but listeners are still
     * notified.
     */
    fun createScene(structureGuid: String, spaceGuid: String, scene: NoonScene) {

        val structure = ModelUtils.findStructure(structureGuid, noonModel)
        val space : NoonSpace? = ModelUtils.findSpaceInStructure(structure, spaceGuid)

        val targetedScene: NoonScene? = ModelUtils.findScene(scene.guid, space)

        // Create list
        if (space?.scenes == null){
            space?.scenes = ArrayList()
            // Create and add the new scene
            space?.scenes?.add(0, scene)
        } else {
            // Put the new scene first unless it is already there, then keep the existing ones
            val newScenes = ArrayList<NoonScene>()
            if (targetedScene == null) newScenes.add(scene)
            // map is used here only for its side effect of copying each scene into the new list.
            space.scenes?.map { newScenes.add(it) }
            space.scenes = newScenes
        }

        notifyChange()
    }


    /**
     * Fetches the model from Kush and takes over its leases, user and preferences.
     *
     */
    fun createScene(spaceGuid: String) {

        // Returns early when the space is unknown. Otherwise the whole model is fetched from the
        // server.
        ModelUtils.findSpace(spaceGuid, noonModel) ?: return

        val kush = KushHelper.getInstance()
        kush.fetchModel(object :
            Callback<NoonModel> {
            override fun onFailure(call: Call<NoonModel>, t: Throwable) {}

            override fun onResponse(call: Call<NoonModel>, response: Response<NoonModel>) {

                // Leases are taken over only when both the fetched and the cached lists exist and
                // differ. The user is taken when present, and the preferences are taken as they
                // come. Failures are ignored.
                val model = response.body()

                if (model?.leases != null) {
                    if (noonModel?.leases != null) {
                        if (noonModel?.leases != model.leases) {
                            noonModel?.leases = model.leases
                        }
                    }
                }

                if (model?.user != null) {
                    noonModel?.user = model.user
                }

                noonModel?.preferences = model?.preferences as ArrayList

                // Bring the lines in the structure in line with the fetched model
                alterLinesInStructure(model)

                // Runs after the line sync, so subscribers get the merged state in one emission.
                notifyChange()
            }
        })

    }

    /**
     * Builds the scenes of a space from the server's create-scene responses.
     *
     */
    fun createScenes(structureGuid: String, spaceGuid: String, scenes: ArrayList<NoonCreateSceneResponse>): ArrayList<NoonScene> {

        // Builds one scene per response, reusing the scene already in the space with the same guid
        // or creating a new one, and then replaces the space's scene list with them. Scenes
        // missing from the responses are dropped. The list is returned even when the space is not
        // found.
        val structure = ModelUtils.findStructure(structureGuid, noonModel)
        val space : NoonSpace? = ModelUtils.findSpaceInStructure(structure, spaceGuid)
        val result : ArrayList<NoonScene> = ArrayList()

        // alter existing scenes or create new ones
        for (s: NoonCreateSceneResponse in scenes) {
            val noonScene = ModelUtils.findScene(s.guid, space) ?: NoonScene()
            noonScene.name = s.name
            noonScene.guid = s.guid

            noonScene.icon = s.icon

            // Only the exact name "Night Light" gives the nightlight type. alterScene gives other
            // scenes the type "user", while this method uses "default".
            noonScene.type = if (s.name == "Night Light") {
                "nightlight"
            } else {
                "default"
            }

            val lightLevelsParsed = ArrayList<NoonLightLevel>()

            for (ll: NoonLightLevelRequest in s.lightLevels) {
                val nll = NoonLightLevel()
                nll.value = ll.value
                nll.lineState = ll.lineState
                nll.recommendedMax = ll.recommendedMax
                nll.recommendedMin = ll.recommendedMin

                // Each level gets a new line object that carries only the guid, not the space's
                // real line, so code looking at lines must look them up by guid.
                val line = NoonLine()
                line.guid = ll.line
                nll.line = line

                lightLevelsParsed.add(nll)
            }

            noonScene.lightLevels = lightLevelsParsed
            result.add(noonScene)

            // The 'everyday' scene becomes the active one
            if (s.name.equals("everyday", true) && space != null) {
                // A scene named everyday, in any letter case, becomes the active scene. With
                // several such responses, the last one wins.
                space.activeScene = noonScene
            }
        }

        // replace the space's scenes
        space?.scenes = result

        notifyChange()

        return result
    }

    private val noonModelServiceObservable: Observable<NoonModel>
        get() = noonModelDebounce

    private val noonLeaseAccessUsersServiceObservable: Observable<ArrayList<NoonLeaseAccessUser?>>
        get() = noonLeaseAccessUsersDebounce

    fun subscribe(subscription: Consumer<NoonModel>) {
        // Both the model and lease streams are debounced. The Disposable returned by subscribe is
        // not kept here, so this method gives callers no handle to unsubscribe.
        noonModelServiceObservable.subscribe(subscription)
    }

    fun subscribeMatchingStructureGuid(subscription: Consumer<NoonModel>) {
        // Receives only the emissions from notifyMatchingGuidsChange, such as device scene or
        // line-guid changes.
        noonModelMatchingGuidsDebounce.subscribe(subscription)
    }

    fun subscribeMatchingLeaseAccessUsersChange(subscription: Consumer<ArrayList<NoonLeaseAccessUser?>>) {
        // Receives the lease access list at most once per 250 ms quiet period.
        noonLeaseAccessUsersServiceObservable.subscribe(subscription)
    }

    /**
     * Overwrites the scene's fields from the server response and rebuilds its light levels with
     * guid-only line objects. A null response, an unknown space or an unknown scene does nothing
     * and sends no notification.
     */
    fun alterScene(spaceGuid: String, sceneGuid: String, responseBody: NoonAlterSceneResponse?) {
        val space = ModelUtils.findSpace(spaceGuid, noonModel)
        if (space != null) {
            val scene = ModelUtils.findScene(sceneGuid, space)
            if (scene != null) {
                if (null == responseBody) {
                    return
                }

                scene.name = responseBody.name
                scene.guid = responseBody.guid
                scene.icon = responseBody.icon

                if (responseBody.name == "Night Light") {
                    scene.type = "nightlight"
                } else {
                    scene.type = "user"
                }

                val noonLightLevels = ArrayList<NoonLightLevel>()
                responseBody.lightLevels.mapTo(noonLightLevels) {
                    val noonLightLevel = NoonLightLevel()
                    noonLightLevel.value = it.value
                    noonLightLevel.lineState = it.lineState
                    noonLightLevel.recommendedMax = it.recommendedMax
                    noonLightLevel.recommendedMin = it.recommendedMin
                    val noonLine = NoonLine()
                    noonLine.guid = it.line
                    noonLightLevel.line = noonLine
                    noonLightLevel
                }

                scene.lightLevels = noonLightLevels

                // replace the existing scene
                var i = 0
                val l = space.scenes.size
                while (i < l) {
                    val innerScene = space.scenes[i]
                    // The search uses the old sceneGuid, since the scene's guid may just have
                    // changed to the response's guid.
                    if (innerScene?.guid == sceneGuid) {
                        space.scenes.removeAt(i)
                        space.scenes.add(i,scene)
                        break
                    }
                    i++
                }

                notifyChange()
            }
        }
    }

    /**
     * Clears the space's active scene when it matches, even when the scene itself is not found,
     * and notifies whenever the space exists.
     */
    fun deleteScene(structureGuid: String, spaceGuid: String, sceneGuid: String) {
        val structure = ModelUtils.findStructure(structureGuid, noonModel)
        val space = ModelUtils.findSpaceInStructure(structure, spaceGuid)
        if (space != null) {
            val scene = ModelUtils.findScene(sceneGuid, space)

            if (space.activeScene?.guid == sceneGuid) {
                space.activeScene = null
            }
            if (scene != null) {
                space.scenes.remove(scene)
            }
            notifyChange()
        }
    }

    fun deleteUserAccessToStructure(userGuid: String) {
        // Same effect as removeLeaseAccessUser: the lease user is found by guid and removed, and
        // listeners are notified.
        val user = ModelUtils.findLeaseUser(userGuid)
        if (user != null) {
            mLeaseAccessUsers?.remove(user)
            notifyLeaseAccessChange()
        }
    }

    /**
     * get outgoing access invites that were sent or accepted for the given structure
     */
    fun getOutgoingAccessInvites(invites: ArrayList<NoonOutgoingInvitation>?, structureGuid: String?): ArrayList<NoonOutgoingInvitation>? {
        // Keeps access invitations that are "sent" or "accepted" for the given structure. It
        // returns an empty list, not null, when invites is null.
        val outgoingInvites = ArrayList<NoonOutgoingInvitation>()

        if (invites != null) {
            val acceptedInvites = invites.filter {
                    it.type == "access" && (it.state == "accepted"
                            || it.state == "sent")
                }

            val foundInvites = acceptedInvites.filter {
                        val structure = it.structure
                        structure != null && it.structure.guid == structureGuid
                    }

            foundInvites.toCollection(outgoingInvites)
        }

        return outgoingInvites
    }

    /**
     * Tracking Outgoing TransferRequests
     */
    fun getOutgoingTransferInvites(invites: List<NoonOutgoingInvitation>?, structureGuid: String?): ArrayList<NoonOutgoingInvitation>? {
        // Keeps "transfer" invitations that are "sent" or "accepted" and whose structure guid is
        // the model structure's guid, skipping equal duplicates. The result is empty when the
        // structure is not in the model.
        val modelStructure = ModelUtils.findStructure(structureGuid, noonModel)
        val outgoingInvites = ArrayList<NoonOutgoingInvitation>()

        if (invites != null && modelStructure != null) {
            val l = invites.size
            for (i in 0 until l) {
                if (invites[i].type == "transfer"
                        && !outgoingInvites.contains(invites[i])
                        && (invites[i].state == "sent" || invites[i].state == "accepted")) {
                    val structure = invites[i].structure

                    if (structure?.guid != modelStructure.guid) {
                        continue
                    }

                    outgoingInvites.add(invites[i])
                }
            }
        }

        return outgoingInvites
    }

    fun setLeaseAccessUsers(users: ArrayList<NoonLeaseAccessUser?>?) {
        // The given list object is reordered in place and stored, so the caller's reference sees
        // the new order.
        mLeaseAccessUsers = bubbleUpCurrentUser(users)
        notifyLeaseAccessChange()
    }

    /*
     * Moves the logged in user to the top of the lease access list.
     */
    private fun bubbleUpCurrentUser(users: ArrayList<NoonLeaseAccessUser?>?): ArrayList<NoonLeaseAccessUser?>? {
        // Moves every row whose email equals the logged-in user's email ahead of the other rows,
        // keeping the relative order within each group. Example: [a, b, me] becomes [a, me, b]
        // after the first pass and [me, a, b] after the second; a third pass finds no swap and
        // stops. A null user email matches rows whose email is null.
        val userEmail = KushHelper.getInstance().userEmail
        if (users != null && !users.isEmpty()) {
            /*
             * Bubble sort that moves the current user to the top.
             */
            var swapped = true

            while (swapped) {
                swapped = false
                // Using the last index as the exclusive bound keeps i + 1 in range. A
                // single-element list runs no comparisons.
                val end = users.indices.last
                for (i in 0 until end) {
                    if (users[i + 1]?.email == userEmail && users[i]?.email != userEmail) {
                        val a = users[i]
                        val b = users[i + 1]

                        users[i] = b
                        users[i + 1] = a

                        swapped = true
                    }
                }
            }
        }
        return users
    }

    val leaseAccessUsers: ArrayList<NoonLeaseAccessUser?>?
        get() = mLeaseAccessUsers

    fun removeLeaseAccessUser(userGuid: String?) {
        // Removes the row found by user guid and notifies only when one was found.
        val user = ModelUtils.findLeaseUser(userGuid)
        if (user != null) {
            mLeaseAccessUsers?.remove(user)
            notifyLeaseAccessChange()
        }
    }

    fun removeLeaseAccessUserByEmail(email: String?) {
        // Finds the row by email instead of guid, for rows that don't have a user guid.
        val user = ModelUtils.findLeaseUserByEmail(email)
        if (user != null) {
            mLeaseAccessUsers?.remove(user)
            notifyLeaseAccessChange()
        }
    }

    fun removeLeaseAccessUserByInviteGuid(inviteGuid: String?) {
        // Finds the row by invite guid, which only the pending rows added in alterNewInvitation
        // carry.
        val user = ModelUtils.findLeaseUserByInviteGuid(inviteGuid)
        if (user != null) {
            mLeaseAccessUsers?.remove(user)
            notifyLeaseAccessChange()
        }
    }

    fun alterLeaseAccessUserGrants(userGuid: String?, grants: ArrayList<String>) {
        val user = ModelUtils.findLeaseUser(userGuid)
        // Replaces the grants list and notifies lease-access subscribers; the model stream is not
        // notified.
        if (user != null) {
            user.grants = grants
            notifyLeaseAccessChange()
        }
    }

    /**
     * Add the invited users to the model cache
     * so as the UI appears correctly
     *
     * @param invitedUsers User who were recently invited to a space structure lease
     */
    fun alterLeaseAccessUsersAddInvited(invitedUsers: ArrayList<NoonLeaseAccessUser?>?) {
        // Adds invited users in three ways. A non-empty cache gets only the users whose email is
        // new and notifies only if any were added. An empty cache gets them all, is de-duplicated
        // by email keeping the first, and always notifies. A null cache becomes a new list holding
        // them all, without de-duplication, and notifies.
        if (mLeaseAccessUsers != null) {
            if (!mLeaseAccessUsers!!.isEmpty()) {
                var changedCache = false
                if (invitedUsers != null) {
                    for (user in invitedUsers) {
                        if (mLeaseAccessUsers!!.none { user?.email == it?.email }) {
                            mLeaseAccessUsers!!.add(user)
                            changedCache = true
                        }
                    }
                }
                // Make sure the change will be distributed to the UI
                if (changedCache) {
                    notifyLeaseAccessChange()
                }
            } else {
                if (invitedUsers != null) {
                    for (user in invitedUsers) {
                        mLeaseAccessUsers!!.add(user)
                    }
                }
                // drop users with a duplicate email
                mLeaseAccessUsers = mLeaseAccessUsers?.distinctBy { it?.email }?.toMutableList() as ArrayList<NoonLeaseAccessUser?>
                notifyLeaseAccessChange()
            }
        } else {
            mLeaseAccessUsers = ArrayList()
            if (invitedUsers != null) {
                for (user in invitedUsers) {
                    mLeaseAccessUsers!!.add(user)
                }
            }
            notifyLeaseAccessChange()
        }
    }

    var structureOutgoingInvitations: ArrayList<NoonOutgoingInvitation>?
        get() = mStructureOutgoingInvitations
        /**
         * Renamed on the JVM because the setter would otherwise clash with
         * setStructureOutgoingInvitations below, which has the same signature.
         */
        @JvmName("assignStructureOutgoingInvitations") set(value) { mStructureOutgoingInvitations = value }

    fun setStructureOutgoingInvitations(structureOutgoingInvitations: ArrayList<NoonOutgoingInvitation>?) {
        mStructureOutgoingInvitations = structureOutgoingInvitations
    }

    companion object {

        /**
         * Log tag used by init, deleteStructureAndUpdateCurrentStructure and getCurrentStructure.
         */
        private val TAG = Tag.make(NoonModelService::class.java)
        private val ALASKA_PREFS = "ALASKA_PREFS"
        private val CURRENT_STRUCTURE = "CurrentStructure"
        /**
         * Counts init calls and is reset by cleanup.
         */
        private var initCounter: Int = 0

        /**
         * Held in memory only; setCurrentStructure also writes it to shared preferences.
         */
        private var currentStructureGuid: String? = null
        // Hold associated structure data
        private var mLeaseAccessUsers: ArrayList<NoonLeaseAccessUser?>? = null
        /**
         * Stored and returned for callers through the property; the methods here do not use it.
         */
        private var mStructureOutgoingInvitations: ArrayList<NoonOutgoingInvitation>? = null

        /**
         * The model and caches live in the companion object, so every caller shares the same
         * state. This is the single model every method here reads and mutates.
         */
        private var noonModel: NoonModel? = NoonModel()

        /*
         * Observer Business
         */
        private lateinit var noonModelObservable: PublishSubject<NoonModel>
        /**
         * Set by init. These lateinit subjects and streams throw when accessed before the first
         * init.
         */
        private lateinit var noonModelDebounce: Observable<NoonModel>

        /*
         * Updates sent to subscribers matching structure guids.
         */
        private lateinit var noonModelMatchingGuidsObservable: PublishSubject<NoonModel>
        /**
         * A second subject and stream, so device guid changes can be delivered without a full
         * model update.
         */
        private lateinit var noonModelMatchingGuidsDebounce: Observable<NoonModel>

        /*
         * Lease access user changes.
         */
        private lateinit var noonLeaseAccessUserObservable: PublishSubject<ArrayList<NoonLeaseAccessUser?>>
        /**
         * Lease access changes have their own subject, separate from the model, and a 250 ms
         * debounce.
         */
        private lateinit var noonLeaseAccessUsersDebounce: Observable<ArrayList<NoonLeaseAccessUser?>>

        /*
         * Singleton Business
         */

        private var mInstance: NoonModelService? = null

        /** Kotlin reads this as NoonModelService.instance; Java calls getInstance(). */
        val instance: NoonModelService
            @JvmName("instance") get() = getInstance()

        @Synchronized
        @JvmStatic
        fun getInstance(): NoonModelService {
            // A plain Exception is thrown when init has not run yet or cleanup has cleared the
            // instance.
            if (mInstance == null) {
                throw Exception("ERROR: NoonModelService not initialized.")
            }
            return mInstance!!
        }

        @JvmStatic
        fun init() {
            // The counter goes up before the check, so repeated calls are counted too.
            initCounter++
            if (mInstance != null) {
                Logger.e(TAG, "NoonModelService already initialized. init triies = " + initCounter)
                return
            }

            // A fresh model replaces the one created when the class loaded, and the subjects are
            // created here. Because they are only created when no instance exists, existing
            // subscribers keep their stream.
            mInstance = NoonModelService()
            noonModel = NoonModel()
            /*
             * Observer Business
             */
            noonModelObservable = PublishSubject.create<NoonModel>()
            // Emits only after 250 ms with no new model: pushes at 0, 100 and 200 ms give one
            // emission at about 450 ms.
            noonModelDebounce = noonModelObservable.debounce(250L, TimeUnit.MILLISECONDS)

            noonModelMatchingGuidsObservable = PublishSubject.create<NoonModel>()
            noonModelMatchingGuidsDebounce = noonModelMatchingGuidsObservable.debounce(250L, TimeUnit.MILLISECONDS)

            noonLeaseAccessUserObservable = PublishSubject.create()
            noonLeaseAccessUsersDebounce = noonLeaseAccessUserObservable.debounce(250L, TimeUnit.MILLISECONDS)
        }

        @JvmStatic
        fun cleanup() {
            // The subjects are left as they are. The next init creates new ones, so subscribers of
            // the old streams stop receiving updates. The lease access list and the outgoing
            // invitations are not cleared either.
            initCounter = 0
            noonModel = null
            currentStructureGuid = null
            mInstance = null
        }
    }
}
