/*
 * Applies change notifications from a stream of NoonChange records to the app's shared model, held
 * by NoonModelService. The companion's init() builds the single instance around the stream, and
 * start() subscribes so that each change reaches processChange on the Android main thread.
 * processChange drops changes that KushHelper identifies as the app's own transactions. It then
 * looks up the change's guid as a structure, scene schedule, space, device, line, light, current
 * user, invitation and lease user, and sends every field of each match to a per-type handler.
 * Handlers update the model through NoonModelService, set a few properties directly, or query a
 * space through KushHelper and merge the reply asynchronously; stop() disposes the subscription.
 */
package co.evbedex.alaska.kush

import co.evbedex.alaska.model.NoonActiveSceneSchedule
import co.evbedex.alaska.model.NoonChange
import co.evbedex.alaska.model.NoonDevice
import co.evbedex.alaska.model.NoonIncomingInvitation
import co.evbedex.alaska.model.NoonLeaseAccessUser
import co.evbedex.alaska.model.NoonLight
import co.evbedex.alaska.model.NoonLine
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonMultiwayMaster
import co.evbedex.alaska.model.NoonOutgoingInvitation
import co.evbedex.alaska.model.NoonSceneSchedule
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.model.NoonUser
import co.evbedex.alaska.utils.BuildUtils
import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.NoonFieldConstants
import co.evbedex.alaska.utils.Tag
import co.evbedex.alaska.utils.logd

import com.google.gson.internal.LinkedTreeMap

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import javax.inject.Singleton
import javax.validation.constraints.NotNull

import org.apache.commons.lang.ObjectUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The constructor is private, so instances come only from the companion's init(), which takes the
 * change stream; getInstance() then returns that stored instance.
 */
@Singleton
class ModelViperObserver private constructor(private val viperObservable: Observable<NoonChange>) {
    /**
     * Stays null until the first start(). stop() disposes it but keeps the reference, so a later
     * start() sees isDisposed true and subscribes again.
     */
    private var mSubscription: Disposable? = null

    fun start() {
        logd("start:")

        // A live subscription means start() was already called, and returning here keeps a second
        // observer from applying every change twice.
        if (mSubscription != null && !mSubscription!!.isDisposed) {
            return
        }

        // observeOn moves delivery to the main thread whatever thread the upstream emits on, so
        // processChange and every model update below run there one change at a time.
        viperObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<NoonChange> {
                    override fun onSubscribe(d: Disposable) {
                        // The Disposable is stored before any onNext, so stop() can end the stream
                        // even before the first change arrives.
                        mSubscription = d
                    }

                    override fun onNext(noonChange: NoonChange) {
                        processChange(noonChange)
                    }

                    // Errors are only logged; under the Observable contract nothing further is
                    // delivered on this subscription after onError or onComplete.
                    override fun onError(e: Throwable) {
                        Logger.e(TAG, "onError: $e")
                    }

                    override fun onComplete() {
                        Logger.d(TAG, "onComplete")
                    }
                })
    }

    fun stop() {
        logd("stop:")

        // Disposing stops delivery of later changes; a change already being processed on the main
        // thread finishes normally.
        if (mSubscription != null) {
            mSubscription!!.dispose()
        }
    }

    /**
     * Each lookup block below runs on its own, so a guid found as more than one kind of object has
     * its fields applied to each one. All fields of the change go to each handler, and each
     * handler ignores names it does not recognize.
     */
    private fun processChange(change: NoonChange) {
        if (BuildUtils.isDebug()) {
            Logger.d(TAG, "ModelObserver guid: ${change.guid} tid: ${change.tid}")
        }

        // Only changes that carry a tid can be skipped here; a change with a null tid is always
        // applied.
        if (change.tid != null && KushHelper.getInstance().isOurTransaction(change.tid!!.toInt())) {
            Logger.d(TAG, "our transaction ID: ignore change")
            return
        } else {
            if (BuildUtils.isDebug() || "release".equals("staging", ignoreCase = true)) {
                for (field in change.fields) {
                    Logger.d(TAG, "    name: " + field.name + " value: " + field.value)
                }
                Logger.d(TAG, " -- ")
            }

            // The model is read once per change, so every handler in this call sees the same
            // instance even if the service swaps models later.
            val model = NoonModelService.getInstance().model
            val guid = change.guid

            // Every lookup below keys on the guid, so without one nothing can be matched and the
            // whole change is dropped.
            if (guid == null) {
                Logger.e(TAG, "guid is null")
                return
            }

            // Fields with a null name or value are skipped only in this block and in the
            // structure-invitation block. The other blocks pass the name with !! and may pass a
            // null value on to their handler.
            val structure = ModelUtils.findStructure(guid, model)
            if (structure != null) {
                for (field in change.fields) {
                    if (field.name == null || field.value == null) {
                        continue
                    }
                    val name = field.name!!
                    val value = field.value
                    // The order matters. usersData runs only when changeStructure returns false,
                    // and isStructureAccountInvitation only when usersData also returns false.
                    // changeStructure returns true only for nightlight and vacation maps and for a
                    // deleted space, and usersData returns false on every path. So every other
                    // structure field, such as STRUCTURE_DELETED, also reaches the
                    // account-invitation check.
                    if (changeStructure(model, structure!!, name, value)) {
                        Logger.d(TAG, "processChange: Change structure complete.")
                    } else if (usersData(name = name, value = value)) {
                        Logger.d(TAG, "processChange: Change users")
                    } else if (field.name != null && field.value != null) {
                        // Only an ACCOUNT_INVITE list whose first entry has type "access" leads to
                        // a model update; other names fall through quietly.
                        if (isStructureAccountInvitation(name = name, value = value!!)) {
                            Logger.d(TAG, "processChange: Change space complete.")
                        }
                    }
                }
            }

            // Scene schedules react only to the enabled flag; see changeSchedule.
            val schedule = ModelUtils.findSceneSchedule(guid, model)
            if (schedule != null) {
                for (field in change.fields) {
                    val name = field.name
                    val value = field.value
                    if (changeSchedule(schedule!!, name!!, value)) {
                        Logger.d(TAG, "processChange: updated scene schedule complete.")
                    }
                }
            }

            // Any space field that changeSpace recognizes is applied through NoonModelService or a
            // space query, whatever the returned flag.
            val space = ModelUtils.findSpace(guid, model)
            if (space != null) {
                for (field in change.fields) {
                    val name = field.name
                    val value = field.value
                    if (changeSpace(space!!, name!!, value)) {
                        Logger.d(TAG, "processChange: Change space complete.")
                    }
                }
            }

            // changeDevice returns true only for scene-guid updates, the APRSSI and capability
            // fields, and a changed sampling state. Other recognized fields still update the
            // device through NoonModelService.
            val device = ModelUtils.findDevice(guid, model)
            if (device != null) {
                for (field in change.fields) {
                    val name = field.name
                    val value = field.value
                    if (changeDevice(device!!, name!!, value)) {
                        Logger.d(TAG, "processChange: Change device complete.")
                    }
                }
            }

            // changeLine returns true only when the display name actually changed or when the
            // field is LINE_LIGHTS.
            val line = ModelUtils.findLine(guid, model)
            if (line != null) {
                for (field in change.fields) {
                    val name = field.name
                    val value = field.value
                    if (changeLine(line!!, name!!, value)) {
                        Logger.d(TAG, "processChange: line change complete.")
                    }
                }
            }

            val light = ModelUtils.findLight(guid, model)
            if (light != null) {
                for (field in change.fields) {
                    val name = field.name
                    val value = field.value
                    if (changeLight(model, light!!, name!!, value)) {
                        Logger.d(TAG, "processChange: Light change complete")
                    }
                }
            }

            // The guid must equal the signed-in user's guid, and only the email-validity flag is
            // acted on; see changeUser.
            if (isUser(model, guid)) {
                for (field in change.fields) {
                    val user = model!!.user
                    val name = field.name
                    val value = field.value
                    // A field with a null value is skipped, and the remaining fields are still
                    // applied.
                    if (value != null && changeUser(user!!, name!!, value)) {
                        Logger.d(TAG, "processChange: User change complete.")
                    }
                }
            }

            // Invitations are looked up by guid alone, with no model passed, unlike the lookups
            // above.
            val invitation = ModelUtils.findOutgoingInvite(guid)
            if (invitation != null) {
                for (field in change.fields) {
                    val name = field.name
                    val value = field.value
                    if (changeOutgoingInvitation(invitation!!, name!!, value)) {
                        Logger.d(TAG, "processChange: Outgoing invite change complete.")
                    }
                }
            }

            val incomingInvitation = ModelUtils.findIncomingInvite(guid)
            if (incomingInvitation != null) {
                for (field in change.fields) {
                    val name = field.name
                    val value = field.value
                    if (changeIncomingInvitation(incomingInvitation!!, name!!, value)) {
                        Logger.d(TAG, "processChange: Incoming invite change complete.")
                    }
                }
            }

            // For a structure invitation, a STATE field goes to changeOutgoingInvitation and
            // updates the invite's state. Any other field is read as an account-invitation list.
            val structureInvitation = ModelUtils.findStructureInvitation(guid)
            if (structureInvitation != null) {
                for (field in change.fields) {
                    if (field.name == null || field.value == null) {
                        continue
                    } else if (field.name == NoonFieldConstants.STATE) {
                        val name = field.name!!
                        val value = field.value
                        // changeOutgoingInvitation casts the value to String, so the state must
                        // arrive as a JSON string.
                        if (changeOutgoingInvitation(structureInvitation!!, name, value!!)) {
                            Logger.d(TAG, "processChange: Structure invite change complete.")
                        }
                    } else {
                        val name = field.name!!
                        val value = field.value
                        if (isStructureAccountInvitation(name = name, value = value!!)) {
                            Logger.d(TAG, "processChange: Change space complete.")
                        }
                    }
                }
            }

            // changeUserLeaseAccess looks only at the field. It answers true for GRANTS carrying a
            // Gson map, and only that case is logged.
            val user = ModelUtils.findLeaseUser(guid)
            if (user != null) {
                for (field in change.fields) {
                    val name = field.name
                    val value = field.value
                    if (changeUserLeaseAccess(user!!, name!!, value)) {
                        Logger.d(TAG, "changeUserLeaseAccess: success updating user lease grants")
                    }
                }
            }

        }
    }

    /**
     * This is false when the model, its user or the user's guid is null, so a null guid never
     * matches a missing user.
     */
    private fun isUser(model: NoonModel?, guid: String?): Boolean {
        return model != null && model.user != null && model.user!!.guid != null && model.user!!.guid == guid
    }

    /**
     * The user argument is not read; the result depends only on the field name and the value's
     * type.
     */
    private fun changeUserLeaseAccess(user: NoonLeaseAccessUser, name: String, value: Any): Boolean {
        if (name == NoonFieldConstants.GRANTS && value is LinkedTreeMap<*, *>) {
            return true
        }
        return false
    }

    /**
     * STATE updates an existing invitation by guid through alterOutgoingInvitation. ACCOUNT_INVITE
     * passes the whole invite object to alterNewInvitation. Either way the value must be a String,
     * or the cast throws ClassCastException. Any other name returns false with no change.
     */
    private fun changeOutgoingInvitation(invite: NoonOutgoingInvitation, name: String, value: Any): Boolean {
        if (name == NoonFieldConstants.STATE) {
            NoonModelService.getInstance().alterOutgoingInvitation(invite.guid, value as String, null)
            return true
        } else if (name == NoonFieldConstants.ACCOUNT_INVITE) {
            NoonModelService.getInstance().alterNewInvitation(invite, value as String, null)
            return true
        }
        return false
    }

    /**
     * This acts only when the field is USERS and the entry is flagged deleted; the lease user is
     * removed by guid.
     */
    private fun removeUser(name: String, deleted: Boolean, userGuid: String): Boolean {
        if (name == NoonFieldConstants.USERS && deleted) {
            NoonModelService.getInstance().removeLeaseAccessUser(userGuid)
            return true
        }
        return false
    }

    /**
     * Expects a list whose first element is a Gson map. For example, [{guid: u1, deleted: true}]
     * removes lease user u1, while entries after the first are not read. An empty list or an
     * element that is not a map throws inside the try and is only logged. Every path returns
     * false, so processChange goes on to the account-invitation check.
     */
    private fun usersData(name: String, value: Any?): Boolean {
        if(name == NoonFieldConstants.USERS && value is java.util.ArrayList<*>) {
            try {
                val holder = (value as ArrayList<Any>)[0] as com.google.gson.internal.LinkedTreeMap<String, Any>
                val deletedVal = holder[DELETED] as Boolean?
                val guidValue = holder[GUID] as String?

                if (guidValue != null && deletedVal != null && deletedVal) {
                    if (removeUser(name, deletedVal, guidValue)) {
                        Logger.d(TAG, "processChange: deleted ")
                    }
                }
            } catch (e: Exception) {
                Logger.e(TAG, "Exception parsing users data")
                e.printStackTrace()
            }

        }
        return false
    }

    /**
     * This builds a temporary NoonOutgoingInvitation from the first list entry and attaches the
     * service's current structure. It is passed as ACCOUNT_INVITE, so alterNewInvitation receives
     * it. For example, [{guid: g, type: access, state: S}] calls alterNewInvitation with an invite
     * of guid g and the state S. This method always returns false.
     */
    private fun isStructureAccountInvitation(name: String, value: Any): Boolean {
        if(name == NoonFieldConstants.ACCOUNT_INVITE && value is ArrayList<*>) {
            try {
                val holder = value[0] as LinkedTreeMap<String, Any>
                val typeVal = holder[NoonFieldConstants.TYPE] as String?
                val stateVal = holder[NoonFieldConstants.STATE]
                val guidValue = holder[GUID] as String?

                if (guidValue != null && typeVal != null) {
                    if (typeVal == "access") {
                        val outgoingInvitation = NoonOutgoingInvitation()
                        outgoingInvitation.guid = guidValue
                        // A state that is present but not a string fails this cast; the exception
                        // is caught below and only logged.
                        outgoingInvitation.state = stateVal as String?
                        outgoingInvitation.type = typeVal
                        outgoingInvitation.structure = NoonModelService.getInstance().currentStructure

                        // Without a state the built invitation is dropped and nothing reaches the
                        // service.
                        if (stateVal != null) {
                            if (changeOutgoingInvitation(outgoingInvitation!!, NoonFieldConstants.ACCOUNT_INVITE, stateVal)) {
                                Logger.d(TAG, "processChange: Outgoing invite change complete.")
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.e(TAG, "Exception parsing accountInvitations")
                e.printStackTrace()
            }

        }
        return false
    }

    /**
     * Only STATE is handled, and its value must be a String for the cast to succeed.
     */
    private fun changeIncomingInvitation(invite: NoonIncomingInvitation, name: String, value: Any): Boolean {
        if (name == NoonFieldConstants.STATE) {
            NoonModelService.getInstance().alterIncomingInvitation(invite, value as String, null)
            return true
        }
        return false
    }

    /**
     * The name is compared ignoring case, and the value must be a Boolean. alterUser receives only
     * isEmailValid; every other argument is null, including user.
     */
    private fun changeUser(user: NoonUser, name: String, value: Any): Boolean {
        if (name.equals(NoonFieldConstants.USER_VALID, ignoreCase = true) && value is Boolean) {
            NoonModelService.getInstance().alterUser(
                    user = null,
                    newGuid = null,
                    newName = null,
                    isEmailValid = value,
                    incomingInvites = null,
                    outgoingInvites = null)
            return true
        }
        return false
    }

    /**
     * The handler is picked by field name, and a value of an unexpected type is ignored. No path
     * returns true, so processChange never logs a space change.
     */
    private fun changeSpace(space: NoonSpace, name: String, value: Any?): Boolean {
        if (name == NoonFieldConstants.LIGHTS_ON) {
            if (value is Boolean) {
                val lightsOn = ModelUtils.value(value)
                NoonModelService.getInstance().alterViperLightsOn(space.guid, lightsOn)
            }
        } else if (name == NoonFieldConstants.ACTIVE_SCENE) {
            if(value is LinkedTreeMap<*,*>) {
                // The map's guid is cast to a non-null String. The scene must already exist in
                // this space, or the method returns false with no update.
                val activeSceneValue = (value as LinkedTreeMap<String, Any>)[GUID]
                val scene = ModelUtils.findScene((activeSceneValue as String), space)
                if (scene != null) {

                    NoonModelService.getInstance().alterViperSpaceActiveScene(
                            space.guid,
                            scene.guid)
                } else {
                    return false
                }
            }
        } else if(name == NoonFieldConstants.LIGHT_CONFIG_MODIFIED) {
            if(value is Boolean) {
                NoonModelService.getInstance().alterSpaceLightConfigModified(
                        space.guid,
                        value)
            }
        } else if (name == NoonFieldConstants.ACTIVE_SCENE_SCENEDULE) {
            Logger.d(TAG, "space: activeSceneSchedule")

            // Only the first list entry is read. If deleted is true the space's active schedule is
            // cleared, and if deleted is false nothing happens. If deleted is absent, a new
            // NoonActiveSceneSchedule carrying only the guid is set. For example, [{guid: s1}]
            // makes s1 active, and [{guid: s1, deleted: true}] clears it.
            if (value is java.util.ArrayList<*>) {
                try {
                    val holder = (value as ArrayList<Any>)[0] as com.google.gson.internal.LinkedTreeMap<String, Any>
                    val guidValue = holder[GUID] as String?
                    val deleted = holder[DELETED] as Boolean?

                    if (guidValue != null) {
                        if (deleted != null) {
                            if (deleted) {
                                NoonModelService.getInstance().alterSpaceActiveSceneSchedule(space.guid, null)
                            }
                        } else {
                            val activeSceneSchedule = NoonActiveSceneSchedule()
                            activeSceneSchedule.guid = guidValue
                            NoonModelService.getInstance().alterSpaceActiveSceneSchedule(space.guid, activeSceneSchedule)
                        }
                    }

                } catch (e: Exception) {
                    Logger.e(TAG, "Exception parsing activeSceneSchedule")
                    e.printStackTrace()
                }

            }

        } else if (name == NoonFieldConstants.DEVICES) {
            //New device
            if (value is ArrayList<*> && value.isNotEmpty()) {
                // Only the first entry is read, and the isNotEmpty check above guarantees it
                // exists. A guid not yet in this space is created as a bare NoonDevice holding
                // only its guid; a known guid changes nothing.
                val devicesMap = (value as ArrayList<LinkedTreeMap<String, Any>>?)!![0]
                val guid = devicesMap[GUID] as String?
                val device = ModelUtils.findDevice(guid, space)

                if (guid != null && device == null) {
                    val newDevice = NoonDevice(guid)
                    NoonModelService.getInstance().createDevice(newDevice, space.guid)
                }
            }
        } else if (name == NoonFieldConstants.SCENES) {
            if (value is ArrayList<*>) {
                // known becomes true as soon as any listed guid is already a scene in this space.
                // For example, with a known and b new, [{guid: a}, {guid: b}] triggers no query,
                // while [{guid: b}] does. An empty list leaves known false and so also queries.
                // Each entry's guid is cast to a non-null String.
                val values = value as ArrayList<LinkedTreeMap<String, Any>>
                var known = false
                for (map in values) {
                    val guid = map[GUID] as String
                    val scene = ModelUtils.findScene(guid, space)
                    if (scene != null) {
                        known = true
                    }
                }

                if (!known) {
                    //Need to call querySpace to refresh model
                    KushHelper.getInstance().querySpace(space.guid, object : Callback<NoonStructure> {
                        override fun onResponse(call: Call<NoonStructure>, response: Response<NoonStructure>) {
                            // The structure is looked up again when the reply arrives, so a space
                            // removed in the meantime is skipped. The first space in the reply
                            // replaces the model's copy through alterSpace, and a failed query is
                            // ignored.
                            val structure = ModelUtils.findStructureFromSpaceGuid(space.guid)
                            response.body()?.spaces?.let { spaces ->
                                val modelSpace: NoonSpace? = if (response != null && spaces != null) spaces.firstOrNull() else null
                                if (structure != null && modelSpace != null) {
                                    NoonModelService.getInstance().alterSpace(structure.guid, modelSpace)
                                }
                            }
                        }

                        override fun onFailure(call: Call<NoonStructure>, t: Throwable) {
                        }
                    })
                }

            }
        }
        return false
    }

    /**
     * Each alterDevice call below passes exactly one non-null attribute; all other arguments are
     * null.
     */
    private fun changeDevice(device: NoonDevice, name: String, value: Any?): Boolean {
        if (name == NoonFieldConstants.IS_ONLINE) {
            if (value is Boolean) {
                NoonModelService.getInstance().alterDevice(
                        device,
                        line = null,
                        type = null,
                        name = null,
                        displayName = null,
                        isOnLine = ModelUtils.value(value),
                        areScenesAllowed = null,
                        samplingState = null,
                        isDimmingAllowed = null)
            }
        } else if (name == NoonFieldConstants.ACTUAL_SCENES_GUID) {
            if (value is String) {
                // The actual scene guids go in the third argument and the expected ones in the
                // second; the same order is used for line guids below.
                NoonModelService.getInstance().alterDeviceSceneGuids(device, null, value)
                return true
            }
        } else if (name == NoonFieldConstants.EXPECTED_SCENES_GUID) {
            if (value is String) {
                NoonModelService.getInstance().alterDeviceSceneGuids(device, value, null)

                // Need to call query space to load new scene associations
                val space = ModelUtils.findSpaceFromDeviceGuid(device.guid!!)
                // device.guid must be non-null here. The method returns true whether or not the
                // space is found or the query succeeds.
                if (space != null) {
                    KushHelper.getInstance().querySpace(space!!.guid, object : Callback<NoonStructure> {
                        override fun onResponse(call: Call<NoonStructure>, response: Response<NoonStructure>) {
                            val structure = ModelUtils.findStructureFromSpaceGuid(space!!.guid)
                            val spaces = response.body()?.spaces
                            val modelSpace = if (response != null && spaces != null) spaces.firstOrNull() else null

                            if (structure != null && modelSpace != null) {
                                NoonModelService.getInstance().alterSpace(structure!!.guid, modelSpace!!)
                            }
                        }

                        override fun onFailure(call: Call<NoonStructure>, t: Throwable) {
                        }
                    })
                }

                return true
            }
        } else if (name == NoonFieldConstants.SCENES_ALLOWED) {
            if (value is Boolean) {
                NoonModelService.getInstance().alterDevice(
                        device,
                        line = null,
                        type = null,
                        name = null,
                        displayName = null,
                        isOnLine = null,
                        areScenesAllowed = value,
                        samplingState = null,
                        isDimmingAllowed = null)
            }
        } else if (name == NoonFieldConstants.ACTUAL_LINES_GUID) {
            if (value is String) {
                NoonModelService.getInstance().alterDeviceLineGuids(device, null, value)
            }
        } else if (name == NoonFieldConstants.EXPECTED_LINES_GUID) {
            if (value is String) {
                NoonModelService.getInstance().alterDeviceLineGuids(device, value, null)
            }
        } else if (name == NoonFieldConstants.DEVICE_APRSSI) {
            //Nothing to do
            return true
        } else if (name == NoonFieldConstants.DEVICE_CAPABILITIES) {
            Logger.d(TAG, "changeDevice: DEVICE_CAPABILITIES ")

            try {
                // A value that is not a Gson map fails this cast and returns false; any map
                // returns true.
                val holder = value as com.google.gson.internal.LinkedTreeMap<String, Any>
                val deviceWholeHome = holder[NoonFieldConstants.DEVICE_WHOLE_HOME_REQUEST]
                val wholeHomeSceneCount = holder[NoonFieldConstants.DEVICE_WHOLE_HOME_SCENE_COUNT]
                val wholeHomeState = holder[NoonFieldConstants.DEVICE_WHOLE_HOME_STATE]
                val deviceGridview = holder[NoonFieldConstants.DEVICE_GRID_VIEW]
                val deviceSceneOtaVersion = holder[NoonFieldConstants.DEVICE_SCENE_OTA_VERSION]
                val deviceEvlisCapability = holder[NoonFieldConstants.DEVICE_ELVIS_CAPABILITY_AVAILABLE]
                val deviceHueControl = holder[NoonFieldConstants.DEVICE_HUE_CONTROL]
                val deviceMaxSpaceScenes = holder[NoonFieldConstants.DEVICE_MAX_SPACE_SCENES]
                val deviceExtTofReporting = holder[NoonFieldConstants.DEVICE_EXT_TOF_REPORTING]
                return true

            } catch (e: Exception) {
                Logger.e(TAG, "changeDevice: unable to get value.")
                return false
            }

        } else if (name == NoonFieldConstants.DIMMING_ALLOWED) {
            if (value is Boolean) {
                NoonModelService.getInstance().alterDevice(
                        device,
                        line = null,
                        type = null,
                        name = null,
                        displayName = null,
                        isOnLine = null,
                        areScenesAllowed = null,
                        samplingState = null,
                        isDimmingAllowed = value)
            }
        } else if (name == NoonFieldConstants.MASTER) {
            if (value is String) {
                NoonModelService.getInstance().alterDeviceMaster(device, value)
            }
        } else if (name == NoonFieldConstants.OTA_INSTALL_STATE) {
            if (value is String) {
                NoonModelService.getInstance().alterDeviceOTAInstallState(device, value)
            }
        } else if (name == NoonFieldConstants.PERCENT_DOWNLOADED) {
            // Gson reads untyped JSON numbers as Double, which is why numeric fields here and in
            // changeLine are checked as Double.
            if (value is Double) {
                NoonModelService.getInstance().alterDeviceOTAPercentDownloaded(device, value)
            }
        } else if (name == NoonFieldConstants.SAMPLING_STATE) {
            if (value is String) {
                // The sampling state is set on the device object itself, not through
                // NoonModelService. It returns true only when the value is new. For example, a
                // null current state with the value A returns true; a current A and the value A
                // returns false.
                if (device.currentSamplingState == null) {
                    device.currentSamplingState = value
                    return true
                } else if (value != device.currentSamplingState) {
                    device.currentSamplingState = value
                    return true
                }
            }
        } else if (name == NoonFieldConstants.SOFTWARE_VERSION) {
            if (value is String) {
                // device.guid must be non-null; the hardware-version branch below has the same
                // requirement.
                NoonModelService.getInstance().alterDeviceSofwareVersion(device.guid!!, value, null)
            }
        } else if (name == NoonFieldConstants.HARDWARE_VERSION) {
            if (value is String) {
                NoonModelService.getInstance().alterDeviceHardwareVersion(device.guid!!, value)
            }
        }
        return false
    }

    /**
     * Recognized names update the line; only a changed display name and LINE_LIGHTS return true.
     */
    private fun changeLine(@NotNull line: NoonLine, name: String, value: Any?): Boolean {
        if (name == NoonFieldConstants.DIMMING_LEVEL) {
            if (value is Double) {
                // toLong() drops the fraction toward zero, so a level of 42.7 is stored as 42.
                NoonModelService.getInstance().alterViperDimmingLevel(line.guid, value.toLong())
            }
        } else if (name == NoonFieldConstants.DISPLAY_NAME) {
            if (value is String) {
                // ObjectUtils.equals is null-safe. The new name is written straight onto the line
                // object, and true is returned only when it differs.
                if (!ObjectUtils.equals(line.displayName, value)) {
                    Logger.d(TAG, "line display name has changed")
                    line.displayName = value
                    return true
                }
            }
        } else if (name == NoonFieldConstants.LINE_LIGHTS) {
            return true
        } else if (name == NoonFieldConstants.LINE_STATE) {
            if (value is String) {
                NoonModelService.getInstance().alterViperLineState(line.guid, value)
            }
        } else if (name == NoonFieldConstants.MULTIWAY_MASTER) {
            if(value is LinkedTreeMap<*,*>) {
                // The map must hold a string guid. It is wrapped in a NoonMultiwayMaster that
                // carries only that guid, and alterLine receives it with every other argument
                // null. The method returns false even after the update.
                val guid = (value as LinkedTreeMap<String, Any>)[GUID] as String
                val multiwayMasterGuid = NoonMultiwayMaster()
                multiwayMasterGuid.guid = guid

                NoonModelService.getInstance().alterLine(
                        lineGuid = line.guid,
                        lineState = null,
                        isRemoteControllable = null,
                        dimmingLevel = null,
                        bulbType = null,
                        lights = null,
                        externalDevices = null,
                        multiwayMaster = multiwayMasterGuid
                )

                return false
            }
        }

        return false
    }

    /**
     * Only nightlight and vacation maps and a deleted space return true. Every other recognized
     * field returns false even after it is applied, which lets processChange try its later checks.
     */
    private fun changeStructure(model: NoonModel, structure: NoonStructure, name: String, value : Any?): Boolean {
        if (name == NoonFieldConstants.STRUCTURE_DELETED) {
            if (value is Boolean && value) {
                // Deleting the currently selected structure uses the method that also updates the
                // current structure; other structures are simply deleted.
                if (NoonModelService.getInstance().currentStructure?.guid == structure.guid) {
                    NoonModelService.getInstance().deleteStructureAndUpdateCurrentStructure(structure.guid)
                } else {
                    NoonModelService.getInstance().deleteStructure(structure.guid)
                }
            }
        } else if (name == NoonFieldConstants.STRUCTURE_NIGHTLIGHT) {
            if(value is LinkedTreeMap<*,*>) {
                // The map holds a spaces list and an enabled flag. Guids that no space in the
                // model matches are dropped. For example, spaces [{guid: a}, {guid: z}] with z
                // unknown passes [a]. A missing list passes an empty list, and a missing enabled
                // passes null.
                val holder = value as Map<String, *>

                val spaces = holder[SPACES] as ArrayList<LinkedTreeMap<String, Any>>?
                val enabled = holder[ENABLED] as Boolean?

                val modelSpaces = ArrayList<NoonSpace>()
                spaces?.let {
                    for (map in spaces) {
                        val guid = map[GUID] as String?
                        val space = ModelUtils.findSpace(guid)
                        if (space != null) {
                            modelSpaces.add(space)
                        }
                    }
                }

                NoonModelService.getInstance().alterNightLight(structure.guid, enabled, modelSpaces)
                return true
            }

        } else if (name == NoonFieldConstants.STRUCTURE_VACATION) {
            // Same map layout and guid filtering as the nightlight branch, applied to vacation
            // mode.
            if (value is LinkedTreeMap<*, *>) {
                val holder = value as Map<String, *>

                val spaces = holder[SPACES] as ArrayList<LinkedTreeMap<String, Any>>?
                val enabled = holder[ENABLED] as Boolean?

                val modelSpaces = ArrayList<NoonSpace>()
                spaces?.let {
                    for (map in spaces) {
                        val guid = map[GUID] as String?
                        val space = ModelUtils.findSpace(guid)
                        if (space != null) {
                            modelSpaces.add(space)
                        }
                    }
                }

                NoonModelService.getInstance().alterVacationMode(structure.guid, enabled, modelSpaces)
                return true
            }

        } else if (name == NoonFieldConstants.STRUCTURE_SPACES) {
            try {
                // Only the first list entry is read. If the space exists and is flagged deleted,
                // it is removed. If it exists without that flag, nothing happens. If it is
                // unknown, it is queried and created. A value that is not a non-empty list of maps
                // throws and is only logged.
                val holder = (value as ArrayList<Any>)[0] as com.google.gson.internal.LinkedTreeMap<String, Any>
                val guidValue = holder[GUID] as String?
                val deleted = holder[DELETED] as Boolean?

                val spaces = ModelUtils.findSpace(guidValue, model)
                if (spaces != null) { //DELETE
                    if (guidValue != null && deleted != null && deleted) {
                        NoonModelService.getInstance().deleteSpace(structure.guid, guidValue)
                        return true
                    }

                } else { //CREATE
                    KushHelper.getInstance().querySpace(guidValue, object : Callback<NoonStructure> {
                        override fun onResponse(call: Call<NoonStructure>, response: Response<NoonStructure>) {
                            if (response.isSuccessful) {

                                //Update model
                                val foundStructure = response.body()

                                // The structure checked here is the one captured when the change
                                // arrived. The new space is created only for a successful reply
                                // and only if that structure's space list is non-null.
                                if (foundStructure != null && structure.spaces != null) {
                                    // The fetched space is added only if the response holds at
                                    // least one space and its first space has both a name and a
                                    // guid.
                                    if (foundStructure.spaces.isEmpty() || foundStructure.spaces[0] == null) {
                                        return
                                    }
                                    val newSpace = foundStructure.spaces[0]
                                    if (newSpace!!.name != null && newSpace!!.guid != null) {
                                        NoonModelService.getInstance().createSpace(structure.guid, newSpace)
                                    }
                                }
                            }
                        }

                        override fun onFailure(call: Call<NoonStructure>, t: Throwable) {
                            Logger.e(TAG, "Unable to find space.")
                        }
                    })
                }
            } catch (e: Exception) {
                Logger.e(TAG, "Exception parsing deleted space guid from structure")
            }

        } else if (name == NoonFieldConstants.STRUCTURE_ICON) {
            if (value is String) {
                NoonModelService.getInstance().alterStructureIcon(structure.guid, value)
            }
        }

        return false
    }

    private fun changeSchedule(schedule: NoonSceneSchedule, name: String, value: Any?): Boolean {
        // The schedule object is updated directly, and true is returned only when enabled actually
        // flips. For example, a stored true with the value true returns false.
        if (ObjectUtils.equals(name, NoonFieldConstants.SCENE_SCHEDULE_ENABLED)) {
            if (value is Boolean) {
                if (value != schedule.enabled) {
                    schedule.enabled = value
                    return true
                }
            }
        }
        return false
    }

    private fun changeLight(model: NoonModel, light: NoonLight, name: String, value: Any?): Boolean {
        // This returns true for LIGHTS_BULB_QTY whatever the value; no other name is recognized.
        if (ObjectUtils.equals(name, NoonFieldConstants.LIGHTS_BULB_QTY)) {
            return true
        }
        return false
    }

    companion object {
        /**
         * These keys are read from the Gson maps found inside change values.
         */
        private const val DELETED = "deleted"
        private const val ENABLED = "enabled"
        private const val GUID = "guid"
        private const val SPACES = "spaces"

        /**
         * Volatile makes an instance set by init() on one thread visible to getInstance() on
         * another. Each init() call replaces the stored instance and does not stop the one it
         * replaces.
         */
        @Volatile
        private var instance: ModelViperObserver? = null

        private val TAG = Tag.make(ModelViperObserver::class.java)

        // Requires init() to have been called first
        @JvmStatic
        @Synchronized
        fun getInstance(): ModelViperObserver {
            // Exception is unchecked in Kotlin, so callers are not forced to handle this failure.
            if (instance == null) {
                throw Exception("Error. Model Viper observer was not initialized before getting instance.")
            }
            return instance!!
        }

        @JvmStatic
        fun init(vo: Observable<NoonChange>) {
            // init() is not synchronized, unlike getInstance(); it just stores a new observer that
            // has not been started.
            instance = ModelViperObserver(vo)
        }
    }
}
