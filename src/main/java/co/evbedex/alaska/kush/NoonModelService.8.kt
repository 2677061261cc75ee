package co.evbedex.alaska.kush

import co.evbedex.alaska.model.NoonAlterSceneResponse
import co.evbedex.alaska.model.NoonLeaseAccessUser
import co.evbedex.alaska.model.NoonLightLevel
import co.evbedex.alaska.model.NoonLine
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonOutgoingInvitation
import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.Tag
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import javax.inject.Singleton

/**
 * Singleton helper for managing the noonModel local cache.
 *
 * Changes to the model are broadcast to subscribers through debounced observables.
 */
@Singleton
class NoonModelService private constructor() {

    /**
     * This reads a lateinit stream that init() assigns. It is always set once an instance exists,
     * because only init() constructs one.
     */
    private val noonModelServiceObservable: Observable<NoonModel>
        get() = noonModelDebounce

    private val noonLeaseAccessUsersServiceObservable: Observable<ArrayList<NoonLeaseAccessUser?>>
        get() = noonLeaseAccessUsersDebounce

    /**
     * The source is a PublishSubject, so a new subscriber sees only changes emitted after
     * subscribing. The returned Disposable is not kept.
     */
    fun subscribe(subscription: Consumer<NoonModel>) {
        noonModelServiceObservable.subscribe(subscription)
    }

    fun subscribeMatchingStructureGuid(subscription: Consumer<NoonModel>) {
        noonModelMatchingGuidsDebounce.subscribe(subscription)
    }

    fun subscribeMatchingLeaseAccessUsersChange(subscription: Consumer<ArrayList<NoonLeaseAccessUser?>>) {
        noonLeaseAccessUsersServiceObservable.subscribe(subscription)
    }

    fun alterScene(spaceGuid: String, sceneGuid: String, responseBody: NoonAlterSceneResponse?) {
        val space = ModelUtils.findSpace(spaceGuid, noonModel)
        if (space != null) {
            val scene = ModelUtils.findScene(sceneGuid, space)
            if (scene != null) {
                // A null response leaves the scene unchanged and emits no change.
                if (null == responseBody) {
                    return
                }

                scene.name = responseBody.name
                scene.guid = responseBody.guid
                scene.icon = responseBody.icon

                // Only the exact name "Night Light" gives the "nightlight" type. Every other name
                // becomes "user".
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
                    // Compare with the requested sceneGuid, not scene.guid, because scene.guid may
                    // already hold responseBody.guid. The updated scene goes back at the same
                    // index, so the list order is kept.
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

    fun deleteScene(structureGuid: String, spaceGuid: String, sceneGuid: String) {
        val structure = ModelUtils.findStructure(structureGuid, noonModel)
        val space = ModelUtils.findSpaceInStructure(structure, spaceGuid)
        if (space != null) {
            val scene = ModelUtils.findScene(sceneGuid, space)

            // The active scene is cleared even when the scene is not in the space's list. A change
            // is emitted whenever the space is found.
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
        // Always returns a list, never null. Null input gives an empty list.
        val outgoingInvites = ArrayList<NoonOutgoingInvitation>()

        if (invites != null) {
            val acceptedInvites = invites.filter {
                    it.type == "access" && (it.state == "accepted"
                            || it.state == "sent")
                }

            // Invites without a structure are dropped.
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
        // If the structure is not in the local model, the result is empty whatever the invites
        // are.
        val modelStructure = ModelUtils.findStructure(structureGuid, noonModel)
        val outgoingInvites = ArrayList<NoonOutgoingInvitation>()

        if (invites != null && modelStructure != null) {
            val l = invites.size
            for (i in 0 until l) {
                // contains() skips invites already collected, as judged by equals.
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
        // The list passed in is reordered in place and then stored, so the caller's list and the
        // cache are the same object.
        mLeaseAccessUsers = bubbleUpCurrentUser(users)
        notifyLeaseAccessChange()
    }

    /*
     * Moves the logged in user to the top of the lease access list.
     */
    private fun bubbleUpCurrentUser(users: ArrayList<NoonLeaseAccessUser?>?): ArrayList<NoonLeaseAccessUser?>? {
        val userEmail = KushHelper.getInstance().userEmail
        if (users != null && !users.isEmpty()) {
            /*
             * Bubble sort that moves the current user to the top.
             */
            var swapped = true

            while (swapped) {
                swapped = false
                // Each pass compares neighbouring pairs and moves a matching entry one slot toward
                // the front. Passes repeat until one makes no swap. With the current user at index
                // 3, it takes three swapping passes plus one clean pass.
                val end = users.indices.last
                for (i in 0 until end) {
                    if (users[i + 1]?.email == userEmail) {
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

    fun getLeaseAccessUsers(): ArrayList<NoonLeaseAccessUser?>? {
        return mLeaseAccessUsers
    }

    fun removeLeaseAccessUser(userGuid: String?) {
        val user = ModelUtils.findLeaseUser(userGuid)
        if (user != null) {
            mLeaseAccessUsers?.remove(user)
            notifyLeaseAccessChange()
        }
    }

    fun removeLeaseAccessUserByEmail(email: String?) {
        val user = ModelUtils.findLeaseUserByEmail(email)
        if (user != null) {
            mLeaseAccessUsers?.remove(user)
            notifyLeaseAccessChange()
        }
    }

    fun removeLeaseAccessUserByInviteGuid(inviteGuid: String?) {
        val user = ModelUtils.findLeaseUserByInviteGuid(inviteGuid)
        if (user != null) {
            mLeaseAccessUsers?.remove(user)
            notifyLeaseAccessChange()
        }
    }

    fun alterLeaseAccessUserGrants(userGuid: String?, grants: ArrayList<String>) {
        val user = ModelUtils.findLeaseUser(userGuid)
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
        if (mLeaseAccessUsers != null) {
            if (!mLeaseAccessUsers!!.isEmpty()) {
                var changedCache = false
                if (invitedUsers != null) {
                    for (user in invitedUsers) {
                        // An invited user is added only if no cached user has the same email.
                        // Subscribers are notified only if something was added.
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
            // With no cache yet, the invited users are stored as given, without the email check.
            mLeaseAccessUsers = ArrayList()
            if (invitedUsers != null) {
                for (user in invitedUsers) {
                    mLeaseAccessUsers!!.add(user)
                }
            }
            notifyLeaseAccessChange()
        }
    }

    fun getStructureOutgoingInvitations(): ArrayList<NoonOutgoingInvitation>? {
        return mStructureOutgoingInvitations
    }

    fun setStructureOutgoingInvitations(structureOutgoingInvitations: ArrayList<NoonOutgoingInvitation>?) {
        mStructureOutgoingInvitations = structureOutgoingInvitations
    }

    companion object {

        private val TAG = Tag.make(NoonModelService::class.java)
        private var initCounter: Int = 0

        private var currentStructureGuid: String? = null
        private var mLeaseAccessUsers: ArrayList<NoonLeaseAccessUser?>? = null
        private var mStructureOutgoingInvitations: ArrayList<NoonOutgoingInvitation>? = null

        /**
         * The model and caches live in the companion object, so every caller shares the same
         * state.
         */
        private var noonModel: NoonModel? = NoonModel()

        /*
         * Observer Business
         */
        private lateinit var noonModelObservable: PublishSubject<NoonModel>
        private lateinit var noonModelDebounce: Observable<NoonModel>

        /*
         * Updates sent to subscribers matching structure guids.
         */
        private lateinit var noonModelMatchingGuidsObservable: PublishSubject<NoonModel>
        private lateinit var noonModelMatchingGuidsDebounce: Observable<NoonModel>

        /*
         * Lease access user changes.
         */
        private lateinit var noonLeaseAccessUserObservable: PublishSubject<ArrayList<NoonLeaseAccessUser?>>
        private lateinit var noonLeaseAccessUsersDebounce: Observable<ArrayList<NoonLeaseAccessUser?>>

        /*
         * Singleton Business
         */

        private var instance: NoonModelService? = null

        @Synchronized
        @JvmStatic
        fun getInstance(): NoonModelService {
            // Throws before init() and again after cleanup().
            if (instance == null) {
                throw Exception("ERROR: NoonModelService not initialized.")
            }
            return instance!!
        }

        @JvmStatic
        fun init() {
            // Counts every init() call, including repeated ones, and is reset by cleanup().
            initCounter++
            if (instance != null) {
                Logger.e(TAG, "NoonModelService already initialized. init triies = " + initCounter)
                return
            }

            instance = NoonModelService()
            // The model starts empty on each real initialisation.
            noonModel = NoonModel()
            /*
             * Observer Business
             */
            noonModelObservable = PublishSubject.create<NoonModel>()
            // Debounce lets a model through only after 250 ms with no newer emission, so a burst
            // of changes reaches subscribers as the single latest value. Without a scheduler
            // argument, RxJava delivers it on the computation scheduler.
            noonModelDebounce = noonModelObservable.debounce(250L, TimeUnit.MILLISECONDS)

            noonModelMatchingGuidsObservable = PublishSubject.create<NoonModel>()
            noonModelMatchingGuidsDebounce = noonModelMatchingGuidsObservable.debounce(250L, TimeUnit.MILLISECONDS)

            noonLeaseAccessUserObservable = PublishSubject.create()
            noonLeaseAccessUsersDebounce = noonLeaseAccessUserObservable.debounce(250L, TimeUnit.MILLISECONDS)
        }

        @JvmStatic
        fun cleanup() {
            initCounter = 0
            noonModel = null
            currentStructureGuid = null
            instance = null
        }
    }
}
