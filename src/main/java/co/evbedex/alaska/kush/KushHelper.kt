/*
 * Acts as a process-wide facade between the app and its backend HTTP services. start() builds the
 * single instance, and init() wires in the Environment, restores the saved service stack, builds
 * Authorization, then runs either the full startup sequence or the pre-login fetches in the
 * supplied coroutine scope. Most public methods turn their arguments into a Retrofit Call and put
 * it, wrapped in a NoonRequest with the caller's callback, on one of two bounded queues drained by
 * consumer threads. A few Sync and Async variants execute calls directly instead. Endpoints,
 * versions, URLs, OAuth maps and feature flags are filled during startup and read afterwards.
 */
package co.evbedex.alaska.kush

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import co.evbedex.alaska.kush.retrofit.NoonRequest
import co.evbedex.alaska.kush.services.BobbajoService
import co.evbedex.alaska.kush.services.DexService
import co.evbedex.alaska.kush.services.FinnService
import co.evbedex.alaska.kush.services.HanSoloService
import co.evbedex.alaska.kush.services.ObiWanService
import co.evbedex.alaska.kush.services.ReyService
import co.evbedex.alaska.kush.services.ViperService
import co.evbedex.alaska.kush.services.WatooService
import co.evbedex.alaska.kush.services.YodaService
import co.evbedex.alaska.model.NoonAcceptOrRejectStructureTransferRequest
import co.evbedex.alaska.model.NoonAccountInvitation
import co.evbedex.alaska.model.NoonAlterLightRequest
import co.evbedex.alaska.model.NoonAlterLightResponse
import co.evbedex.alaska.model.NoonAlterLineRequest
import co.evbedex.alaska.model.NoonAlterLineResponse
import co.evbedex.alaska.model.NoonAlterSceneRequest
import co.evbedex.alaska.model.NoonAlterSceneResponse
import co.evbedex.alaska.model.NoonAlterSpaceOrderRequest
import co.evbedex.alaska.model.NoonAlterSpaceRequest
import co.evbedex.alaska.model.NoonAlterStructureRequest
import co.evbedex.alaska.model.NoonAlterWholeHomeSceneOrderRequest
import co.evbedex.alaska.model.NoonAlterWholeHomeSceneRequest
import co.evbedex.alaska.model.NoonBulbChange
import co.evbedex.alaska.model.NoonBulbDetectionRequest
import co.evbedex.alaska.model.NoonBulbDetectionResponse
import co.evbedex.alaska.model.NoonChange
import co.evbedex.alaska.model.NoonChangeLightsOnRequest
import co.evbedex.alaska.model.NoonChangeSceneRequest
import co.evbedex.alaska.model.NoonChangeWholeHomeSceneRequest
import co.evbedex.alaska.model.NoonCreateDeviceResponse
import co.evbedex.alaska.model.NoonCreateLightRequest
import co.evbedex.alaska.model.NoonCreateLightResponse
import co.evbedex.alaska.model.NoonCreateLineRequest
import co.evbedex.alaska.model.NoonCreateLineResponse
import co.evbedex.alaska.model.NoonCreateNewStructureRequest
import co.evbedex.alaska.model.NoonCreatePreference
import co.evbedex.alaska.model.NoonCreateSceneRequest
import co.evbedex.alaska.model.NoonCreateSceneResponse
import co.evbedex.alaska.model.NoonCreateSceneScheduleResponse
import co.evbedex.alaska.model.NoonCreateSpaceRequest
import co.evbedex.alaska.model.NoonCreateSpaceResponse
import co.evbedex.alaska.model.NoonCurrentSamplingRequest
import co.evbedex.alaska.model.NoonDeleteLineResponse
import co.evbedex.alaska.model.NoonDeleted
import co.evbedex.alaska.model.NoonDeviceAttribute
import co.evbedex.alaska.model.NoonDeviceAttributeResponse
import co.evbedex.alaska.model.NoonDeviceNotificationRequest
import co.evbedex.alaska.model.NoonDeviceNotificationResponse
import co.evbedex.alaska.model.NoonDeviceRequest
import co.evbedex.alaska.model.NoonDexResponse
import co.evbedex.alaska.model.NoonDexUrls
import co.evbedex.alaska.model.NoonFeatureFlag
import co.evbedex.alaska.model.NoonFetchInvitationInformationResponse
import co.evbedex.alaska.model.NoonGeofenceEvent
import co.evbedex.alaska.model.NoonHueUrl
import co.evbedex.alaska.model.NoonInitiateStructureAccessRequest
import co.evbedex.alaska.model.NoonInitiateStructureAccessResponse
import co.evbedex.alaska.model.NoonInitiateStructureTransferRequest
import co.evbedex.alaska.model.NoonInitiateStructureTransferResponse
import co.evbedex.alaska.model.NoonLease
import co.evbedex.alaska.model.NoonLifxBulb
import co.evbedex.alaska.model.NoonLifxUrl
import co.evbedex.alaska.model.NoonLightsOnStructureRequest
import co.evbedex.alaska.model.NoonLoginResponse
import co.evbedex.alaska.model.NoonMobileTelemetryRequest
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonOAuthClientResponse
import co.evbedex.alaska.model.NoonOtaRequest
import co.evbedex.alaska.model.NoonPreference
import co.evbedex.alaska.model.NoonProvisionedKeyHolder
import co.evbedex.alaska.model.NoonPulseLineRequest
import co.evbedex.alaska.model.NoonSceneScheduleRequest
import co.evbedex.alaska.model.NoonSceneScheduleResponse
import co.evbedex.alaska.model.NoonSetDeviceModeRequest
import co.evbedex.alaska.model.NoonSetLineLightLevelRequest
import co.evbedex.alaska.model.NoonSetLineLightsOnRequest
import co.evbedex.alaska.model.NoonSetupEventRequest
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.model.NoonSystemEventRequest
import co.evbedex.alaska.model.NoonUser
import co.evbedex.alaska.model.NoonUserAccessListResponse
import co.evbedex.alaska.model.NoonVersions
import co.evbedex.alaska.model.NoonWatooInvitationRequest
import co.evbedex.alaska.model.NoonWholeHomeCreateDefaultScenesRequest
import co.evbedex.alaska.model.NoonWholeHomeSceneRequest
import co.evbedex.alaska.model.NoonWholeHomeSceneResponse
import co.evbedex.alaska.model.NoonWiFiEventRequest
import co.evbedex.alaska.utils.BuildUtils
import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.MessagingServiceUtils
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.SimpleCallback
import co.evbedex.alaska.utils.Tag
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.Random
import java.util.concurrent.ArrayBlockingQueue
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.apache.commons.lang.builder.ToStringBuilder
import org.apache.commons.lang.builder.ToStringStyle
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The constructor is private, so start() is the only way to create an instance. It passes
 * scope.coroutineContext as coroutineCtx, which lets startupTasksAsync cancel the scope's children
 * when a startup step fails.
 */
class KushHelper private constructor(
    private val environment: Environment,
    private val scope: CoroutineScope,
    private val coroutineCtx: CoroutineContext
) {

    /**
     * Filled by retrieveUrlsSync. A response without a body overwrites it with null; a call that
     * throws leaves the earlier value in place.
     */
    var urls: NoonDexUrls? = null
    /**
     * Starts as NOT_READY. The coroutine launched in init sets it to READY or FAIL, and
     * broadcastKushStatus assigns it again before broadcasting.
     */
    var kushStatus: KushStatus = KushStatus.NOT_READY
    /**
     * Holds at most 100 pending requests. ArrayBlockingQueue.add throws IllegalStateException when
     * the queue is full, and the kushQueue call sites below let that exception reach their caller.
     */
    private val kushQueue = ArrayBlockingQueue<NoonRequest>(100)
    /**
     * Drained by its own consumer thread started in setupEnvironment. Light commands, OTA and
     * telemetry therefore wait only behind each other, never behind the structure and model
     * traffic on kushQueue.
     */
    private val bobbajoQueue = ArrayBlockingQueue<NoonRequest>(100)
    /**
     * A PublishSubject keeps no history, so a subscriber sees only the errors emitted after it
     * subscribes.
     */
    private val kushErrorObservable: PublishSubject<KushError> = PublishSubject.create()
    /**
     * Supplied by the Environment in setupEnvironment and handed to ViperListener by createViper;
     * it is null until then.
     */
    private var mViperObservable: PublishSubject<NoonChange>? = null

    /** Kotlin reads this as viperObservable; Java calls getViperObservable(). */
    val viperObservable: Observable<NoonChange>
        @JvmName("viperObservable") get() = getViperObservable()
    /**
     * Replaced by each retrieveVersionsSync and read by requiredVersion.
     */
    internal var versions: NoonVersions? = null
    // OAuth clients by ID
    internal var oAuthClients: MutableMap<String, NoonOAuthClientResponse>? = null
    /**
     * Keyed by response id like oAuthClients. retrieveOAuthClientsSync rebuilds both maps from
     * scratch, and getOAuthResource searches this one.
     */
    internal var oAuthResources: MutableMap<String, NoonOAuthClientResponse>? = null
    // Feature Flags
    internal var features: MutableMap<String, Boolean>? = null

    /**
     * The application context from the Environment. Most methods that use it assert it is
     * non-null, so they throw if called before init has run.
     */
    private var mContext: Context? = null
    /**
     * The next transaction id to hand out. Each light, scene and line-level command takes the
     * current value and then increments it, so consecutive commands get consecutive ids.
     */
    private var mTransactionID: Int = 0
    /**
     * The first id this instance issued. Together with mTransactionID it brackets the range that
     * isOurTransaction accepts.
     */
    private var startId: Int = 0
    private var broadcastCount: Int = 0
    /**
     * Created on the first createViper call and kept for the life of the instance. setForeground
     * and setBackground forward to it and do nothing while it is still null.
     */
    private var viperListener: ViperListener? = null

    /**
     * Rebuilt by init and by setServiceStack, so it holds the Finn and ObiWan services of the
     * current stack. Most delegating methods below skip silently while it is null and never invoke
     * their callback. login, signOut and retrieveOAuthClientsSync assert it is non-null instead.
     */
    internal var authorization: Authorization? = null

    // The first model query uses the lighter lease query; later queries use the full model query.
    private var queryCount = 0

    /**
     * The GraphQL document sent by queryUserInfo. It asks for the user with incoming and outgoing
     * invitations, plus the preference key/value list.
     */
    private val noonUserQuery = "{ user { guid, name, emailValid, incomingInvitations { guid, type, token, structure { guid }, state }, outgoingInvitations { guid, type, token, structure { guid }, state } }, preferences { key, value } }"
    /**
     * Sent by the first getModelSync call and always by queryUserLeases, getModel and
     * getNoonModelAsync. Unlike the full model query, it is built into this class and does not
     * come from the Environment.
     */
    private val noonBasicLeaseQuery = "{ leases { grants, structure { guid, name, icon, vacationMode { enabled }, nightLightMode { enabled }, scenes { guid, name, type }, spaces { guid, name, icon, type, lightsOn, lines { guid, bulbType, preconfigured, lights { fixtureType }, multiwayMaster { guid } }, activeScene { guid }, scenes { guid, name, icon }, devices { guid, type, isMaster, isOnline, capabilities { wholeHomeScenes } } } } } }"
    private val noonLeaseQuery = "{ leases { grants, structure { guid, name, icon, vacationMode { enabled }, nightLightMode { enabled }, scenes { guid, name }, spaces { guid, name, type, lightsOn, lines { guid, bulbType, lights { fixtureType } }, activeScene { guid }, scenes { guid, name, icon }, devices { guid, type, isMaster, isOnline } } } } }"
    /**
     * Used only in init, once, to pick the starting transaction id.
     */
    private var random: Random? = null
    /**
     * Selects which backend each KushServices lookup targets. configureServiceStack restores it
     * from SharedPreferences during init, and setServiceStack changes it.
     */
    private var serviceStack: KushStack? = null

    /**
     * Read from KushServices on every access rather than stored here.
     */
    val vaderUrl: String
        get() = KushServices.getVaderUrl()

    /**
     * True when tid lies in the range this instance has already issued, from startId through
     * mTransactionID - 1. Example: with a start of 5000 and three commands sent, mTransactionID is
     * 5003, so 5000, 5001 and 5002 match, 5003 does not yet, and 4999 never does.
     */
    fun isOurTransaction(tid: Int): Boolean {
        return startId <= tid && mTransactionID - 1 >= tid
    }

    /**
     * Asserts the stack is non-null. configureServiceStack sets it during init, so this throws
     * only before start().
     */
    fun getServiceStack(): KushStack {
        return serviceStack!!
    }

    /**
     * Switches every service to another backend stack and persists the choice so the next init
     * restores it. mContext must already be set, so this works only after init.
     */
    fun setServiceStack(serviceStack: KushStack) {

        // Set serviceStack variable first, since the services below depend on it
        this.serviceStack = serviceStack

        // clear out previous dex services from cache and create new
        KushServices.clearCache()

        // Replace the current authorization
        authorization = Authorization(
            mContext!!,
            kushQueue,
            scope,
            getFinnService(),
            obiWanService
        )

        // Save to SharedPreferences
        val settings = mContext!!.getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE)
        // The name is stored under SERVICE_STACK in the same ALASKA_PREFS file that
        // configureServiceStack reads at startup. apply() writes to disk asynchronously.
        val editor = settings.edit()
        editor.putString(SERVICE_STACK, serviceStack.getName())
        editor.apply()
    }

    /**
     * Maps a stack name through KushStack.whichStack, then runs the full switch above.
     */
    fun setServiceStack(serviceStack: String) {
        setServiceStack(KushStack.whichStack(serviceStack))
    }

    /**
     * Exposed as a plain Observable, so callers can subscribe but not emit. Emissions go through
     * setKushError and setKushNoError.
     */
    fun getKushErrorObservable(): Observable<KushError> {
        return kushErrorObservable
    }

    /**
     * Asserts the observable is non-null, so this throws before setupEnvironment has run or when
     * the Environment supplied no observable.
     */
    fun getViperObservable(): Observable<NoonChange> {
        return mViperObservable!!
    }

    fun setKushError(error: KushError) {
        kushErrorObservable.onNext(error)
    }

    /**
     * Reports the all-clear on the same stream as real errors by emitting a KushError with code
     * 200. Subscribers tell it apart by that code.
     */
    fun setKushNoError() {
        var error: KushError = KushError(200)
        kushErrorObservable.onNext(error)
    }

    // if app is in foreground, we want to both set the listener to foreground and restart the model
    // viper observer, in case it had an error.
    private fun setForeground(foreground: Boolean) {
        viperListener?.setForeground(foreground)

        // In case the Viper Observer didn't start correctly, this is a good place to restart it.
        try {
            // This runs on every move to the foreground. If start() throws, the observer is
            // re-initialised with the current viper observable and started once more; an exception
            // from that second start propagates to the caller.
            ModelViperObserver.getInstance().start()
        } catch (e: Exception) {
            if (BuildUtils.isDebug) Logger.d(TAG, "setForeground: ModelViperObserver was unable to restart properly.")
            // Reinitialize, then start again
            ModelViperObserver.init(getViperObservable())
            ModelViperObserver.getInstance().start()
        }
    }

    /**
     * The public entry for coming to the foreground. Unlike setBackground, it also restarts
     * ModelViperObserver.
     */
    fun setForeground() {
        setForeground(true)
    }

    /**
     * Only the listener is told; ModelViperObserver is left running.
     */
    fun setBackground() {
        viperListener?.setForeground(false)
    }

    /**
     * Each service getter here and below passes the current serviceStack to KushServices, so it
     * follows setServiceStack with no extra bookkeeping.
     */
    private fun getFinnService(): FinnService {
        return KushServices.Finn.getService(serviceStack) as FinnService
    }

    private fun getViperService(): ViperService {
        return KushServices.Viper.getService(serviceStack) as ViperService
    }

    private val hanSoloService: HanSoloService
        get() = KushServices.HanSolo.getService(serviceStack) as HanSoloService

    internal fun getDexService(): DexService {
        return KushServices.Dex.getService(serviceStack) as DexService
    }

    /**
     * Only debug builds on the DEV stack get the dev service. Release builds, and debug builds on
     * any other stack, use the production service, which takes no stack argument.
     */
    private val watooService: WatooService
        get() = if (BuildUtils.isDebug) {
            if (serviceStack === KushStack.DEV) {
                KushServices.WatooDev.getWatooDevService(serviceStack) as WatooService
            } else {
                KushServices.WatooProd.getWatooProdService() as WatooService
            }
        } else {
            KushServices.WatooProd.getWatooProdService() as WatooService
        }

    /**
     * Blocking fetch of URLs, then versions. The && stops at the first failure, so versions are
     * not fetched when the URL fetch fails.
     */
    private fun preLoginTasks(): Boolean {
        return retrieveUrlsSync() && retrieveVersionsSync()
    }

    /**
     * Each retrieve...Async call is awaited as soon as it starts, so the six fetches run one after
     * another, endpoints first. All six results are gathered before any is checked. A failed
     * endpoint fetch aborts before the model is fetched. The other failures are acted on only
     * later: by then the model update and account repair have already run, and for every failure
     * except versions, createViper has too.
     */
    suspend fun startupTasksAsync(): Boolean {
        val endpointsSuccess = retrieveEndpointsAsync().await()
        val versionsSuccess = retrieveVersionsAsync().await()
        val oAuthClientSuccess = retrieveOAuthClientsAsync().await()
        val urlsSuccess = retrieveUrlsAsync().await()
        val dexSuccess = retrieveUrlsAsync().await()
        val featureFlagsSuccess = fetchFeaturesAsync().await()

        // Kept for the final return. By the time that line is reached every flag has been checked,
        // so the value is true there.
        val success = endpointsSuccess && versionsSuccess && oAuthClientSuccess && urlsSuccess && dexSuccess && featureFlagsSuccess

        // Check if any of the API calls failed and throw error.
        if (!endpointsSuccess) {
            // cancelChildren cancels each child job of the scope's Job before false is reported.
            // The same call appears after every failed check below.
            coroutineCtx.cancelChildren()
            return false
        }

        // if endpointSuccess, then proceed to retrieving the Model
        val modelSuccess = updateModelAsync().await()

        // The model is fetched only once endpoints are confirmed, and its failure ends startup
        // before account repair.
        if (!modelSuccess) {
            coroutineCtx.cancelChildren()
            return false
        }

        // Runs only after the model has been loaded into NoonModelService. It also runs before the
        // versions check, so it happens even when the version fetch failed.
        AccountUtils.repairAccount()

        // Verify that the versions have been retrieved
        if (!versionsSuccess) {
            coroutineCtx.cancelChildren()
            return false
        }

        // This method requires that Kush has all endpoints
        createViper()

        // By this point the viper listener has already been created or re-pointed, even though
        // startup will still report failure.
        if (!oAuthClientSuccess) {
            coroutineCtx.cancelChildren()
            return false
        }

        // Check if we have all URLs setup
        if (!urlsSuccess) {
            coroutineCtx.cancelChildren()
            return false
        }

        // Verify that the second URL retrieval succeeded
        if (!dexSuccess) {
            coroutineCtx.cancelChildren()
            return false
        }

        // Verify that FeatureFlags have been setup
        if (!featureFlagsSuccess) {
            coroutineCtx.cancelChildren()
            return false
        }

        return success
    }

    /**
     * This and the other account delegates are skipped silently while authorization is null, in
     * which case the callback is never invoked.
     */
    fun renewToken(token: NoonLoginResponse, callback: Callback<NoonLoginResponse>) {
        authorization?.renewToken(token, callback)
    }

    fun renewTokenSync() {
        authorization?.renewTokenSync()
    }

    fun getToken(): String? {
        return authorization?.getToken()
    }

    fun verifyRequest(email: String, callback: Callback<ResponseBody>) {
        authorization?.verifyRequest(email, callback)
    }

    fun createUser(email: String, password: String, callback: Callback<ResponseBody>) {
        authorization?.createUser(email, password, callback)
    }

    fun forgotPassword(email: String, callback: Callback<ResponseBody>) {
        authorization?.forgotPassword(email, callback)
    }

    fun resetPassword(token: String, password: String, confirmPassword: String, callback: Callback<ResponseBody>) {
        authorization?.resetPassword(token, password, confirmPassword, callback)
    }

    fun changePassword(email: String, oldPassword: String, newPassword: String, callback: Callback<ResponseBody>) {
        authorization?.changePassword(email, oldPassword, newPassword, callback)
    }

    /**
     * Unlike the neighbouring delegates, this asserts authorization, so calling it before init
     * throws instead of doing nothing.
     */
    fun login(email: String, password: String, callback: Callback<NoonLoginResponse>) {
        authorization!!.login(email, password, callback)
    }

    /**
     * The steps run in order. The model service is reset first. The messaging token is then
     * unregistered and the stored current structure cleared. Authorization then logs out, and
     * KUSH_SIGN_OUT is broadcast last, after the state above has been cleared.
     */
    @SuppressLint("ApplySharedPref")
    fun signOut() {

        NoonModelService.cleanup()
        NoonModelService.init()

        // The token and stored-structure steps are skipped when there is no context. The logout
        // and broadcast that follow still assert authorization and mContext are non-null.
        val context = mContext?.applicationContext
        if (context != null) {
            // Unregister the messaging token with Kush
            MessagingServiceUtils.unregisterTokenToKush(context)

            // Clean up Noon Model Local Storage
            NoonModelService.getInstance().setCurrentStructure(null, context)
        }

        authorization!!.logout()

        LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(Intent(KUSH_SIGN_OUT))
    }

    /**
     * Sets kushStatus and sends a local broadcast whose action is the status's status string, so
     * receivers register for that string. Only the logged-in branch of init calls it.
     */
    private fun broadcastKushStatus(status: KushStatus) {
        broadcastCount++
        kushStatus = status
        LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(Intent(status.status))
    }

    /**
     * The local model is changed right away, whatever the server later answers. If the request
     * fails, the local given name stays changed. It is also changed when authorization is null and
     * no request is sent.
     */
    fun setUserName(givenName: String, familyName: String, callback: Callback<ResponseBody>) {
        authorization?.setUserName(givenName, familyName, callback)

        // Update the user name in the local model right away
        NoonModelService.getInstance().alterUser(null, null, givenName, null, null, null)
    }

    val userEmail: String?
        get() = authorization?.email

    // Kotlin callers use both forms; the JVM names keep them apart.
    @JvmName("userEmailOf")
    fun getUserEmail(): String? = userEmail

    @JvmName("kushStatusOf")
    fun getKushStatus(): KushStatus = kushStatus

    @JvmName("urlsOf")
    fun getUrls(): NoonDexUrls? = urls

    /**
     * False while authorization is null, which is only before init.
     */
    val isLoggedIn: Boolean
        get() = authorization?.isLoggedIn() ?: false

    /**
     * Falls back to 1 when versions have not been fetched or carry no requiredVersion.
     */
    val requiredVersion: Int
        get() = versions?.requiredVersion?.toInt() ?: 1

    fun getLifxUrl(callback: Callback<NoonLifxUrl>) {
        authorization?.getLifxUrl(callback)
    }

    fun getHueUrl(callback: Callback<NoonHueUrl>) {
        authorization?.getHueUrl(callback)
    }

    @Synchronized fun retrieveEndpointsSync(): Boolean {
        Logger.d(TAG, "retrieveEndpointsSync")
        val endpointCall = getDexService().retrieveEndpoints()
        try {
            val response = endpointCall.execute()
            val endpointsResponse: NoonDexResponse? = response.body()
            if (endpointsResponse != null) {
                KushServices.setEndpoints(endpointsResponse.endpoints)
                return true
            }
        } catch (e: IOException) {
            e.printStackTrace()
            Logger.d(TAG, "exception in retrieveEndpoints")
        } catch (e: IllegalThreadStateException) {
            e.printStackTrace()
            Logger.d(TAG, "exception in retrieveEndpoints")
        }

        return false
    }

    /**
     * Only wraps the blocking call in scope.async. The caller's await decides when the result is
     * consumed.
     */
    @Synchronized suspend fun retrieveEndpointsAsync(): Deferred<Boolean> {
        Logger.d(TAG, "retrieveEndpointsSync")
        return scope.async {
            retrieveEndpointsSync()
        }
    }

    /**
     * versions is overwritten even with null, so a bodiless reply clears the previous value. A
     * thrown IOException leaves the previous value in place.
     */
    @Synchronized public fun retrieveVersionsSync(): Boolean {
        Logger.d(TAG, "retrieveVersionsSync")
        val versionCall = getDexService().retrieveVersions()
        try {
            versions = versionCall.execute().body()
            if (versions != null) {
                return true
            }
            Logger.d(TAG, "Versions retrieved")
        } catch (e: IOException) {
            e.printStackTrace()
            Logger.d(TAG, "exception in retrieveVersionsSync")
        } catch (e: IllegalThreadStateException) {
            e.printStackTrace()
            Logger.d(TAG, "exception in retrieveVersionsSync")
        }

        return false
    }

    /**
     * As with the endpoints variant, the blocking fetch runs inside scope.async on whatever
     * dispatcher the scope uses.
     */
    @Synchronized public fun retrieveVersionsAsync(): Deferred<Boolean> {
        Logger.d(TAG, "retrieveVersionsSync")
        return scope.async {
            retrieveVersionsSync()
        }
    }

    /**
     * The first call creates the listener, hands it the viper observable, puts it in foreground
     * mode and starts it. Every call, the first included, points it at the current notification_ws
     * endpoint, so retrieveEndpointsSync must have succeeded beforehand.
     */
    fun createViper() {
        if (viperListener == null) {
            viperListener = ViperListener()
            viperListener?.setObservable(mViperObservable)
            viperListener!!.setForeground(true)
            viperListener!!.start()
        }

        viperListener!!.setURL(KushServices.getEndpoints().notification_ws)
    }

    /** Updates the Model synchronously. Should be called from a background thread */
    fun updateModelSync(): Boolean {
        // Fetches the model first, then the user through queryUserInfo, which itself stores that
        // response's preferences and creates the user in NoonModelService. User, leases and
        // preferences are applied only when the model came back, so the model's preferences
        // replace the ones queryUserInfo stored. Returns false without touching leases when the
        // model fetch fails.
        val noonModelSync = getInstance().getModelSync()
        val noonUser = queryUserInfo()
        if (noonModelSync != null) {
            NoonModelService.getInstance().alterUser(noonUser)
            NoonModelService.getInstance().alterLeases(noonModelSync.leases as ArrayList<NoonLease>)
            NoonModelService.getInstance().alterPreferences(noonModelSync.preferences as ArrayList<NoonPreference>)
            return true
        }
        return false
    }

    /**
     * Runs the blocking update inside scope.async. Because it calls getInstance, it works only
     * after start() has stored the instance.
     */
    internal suspend fun updateModelAsync(): Deferred<Boolean> {
        return scope.async { updateModelSync() }
    }

    internal suspend fun retrieveOAuthClientsAsync(): Deferred<Boolean> {
        return scope.async { retrieveOAuthClientsSync() }
    }

    /**
     * Rebuilds both maps from blocking Authorization calls, keyed by response id; a later response
     * with an id already seen replaces the earlier one. A null response list leaves its map empty
     * but still counts as success, so this returns true whenever neither call throws.
     */
    public fun retrieveOAuthClientsSync(): Boolean {
        val responses = authorization!!.getOAuthClientsSync()
        oAuthClients = HashMap()

        if (oAuthClients == null) {
            return false
        }

        if (responses != null) {
            for (response in responses) {
                oAuthClients!![response.id] = response
            }
        }

        val resourceResponses = authorization!!.getOAuthResourcesSync()
        oAuthResources = HashMap()

        if (oAuthResources == null) {
            return false
        }

        if (resourceResponses != null) {
            for (response in resourceResponses) {
                oAuthResources!![response.id] = response
            }
        }

        return true
    }

    /**
     * Looks only at the clients map, not at oAuthResources.
     */
    fun isOAuthConfigured(integration: Integration): Boolean {
        return getOAuth(integration) != null
    }

    fun deleteOAuthClient(oAuthClientId: String, callback: Callback<ResponseBody>) {
        authorization?.deleteOAuthClient(oAuthClientId, callback)
    }

    fun deleteOAuthResource(oAuthClientId: String, callback: Callback<ResponseBody>) {
        authorization?.deleteOAuthResource(oAuthClientId, callback)
    }

    /**
     * Same pattern as retrieveVersionsSync: urls is overwritten even with null, and IO or
     * thread-state exceptions leave it unchanged.
     */
    @Synchronized public fun retrieveUrlsSync(): Boolean {
        val urlsCall = getDexService().retrieveUrls()
        try {
            urls = urlsCall.execute().body()
            if (urls != null) {
                return true
            }
        } catch (e: IOException) {
            e.printStackTrace()
            Logger.d(TAG, "exception in retrieveUrlsSync")
        } catch (e: IllegalThreadStateException) {
            e.printStackTrace()
            Logger.d(TAG, "exception in retrieveUrlsSync")
        }

        return false
    }

    @Synchronized public fun retrieveUrlsAsync(): Deferred<Boolean> {
        return scope.async {
            retrieveUrlsSync()
        }
    }

    /**
     * Replaces features with an empty map before fetching, so a failed fetch leaves no flags
     * rather than the old ones. Names become lower-case keys, so two flags that differ only in
     * case collapse into the one stored last. Each flag's name and status are asserted non-null.
     */
    private fun fetchFeatures(): Boolean {
        features = HashMap()
        val featureFlagResponse = getFeatureFlagsSync()
        if (featureFlagResponse != null) {
            for (feature in featureFlagResponse.features) {
                features!![feature.name!!.toLowerCase()] = feature.status!!
            }
            return true
        }
        return false
    }

    internal suspend fun fetchFeaturesAsync(): Deferred<Boolean> {
        return scope.async { fetchFeatures() }
    }

    /**
     * Lower-cases the query the same way, so "NightMode" and "nightmode" find the same entry.
     * Returns false when flags were never fetched or the name is null.
     */
    fun hasFeature(featureName: String?): Boolean {
        if (features != null && featureName != null) {
            return ModelUtils.value(features!![featureName.toLowerCase()], false)
        }
        return false
    }

    /**
     * Blocking. Returns null for a non-2xx reply, which has no body, and for caught IO or
     * thread-state exceptions.
     */
    public fun getFeatureFlagsSync(): NoonFeatureFlag? {
        val featureFlagsCall = obiWanService.featureFlags
        try {
            val responseBody = featureFlagsCall.execute().body()
            if (responseBody != null) {
                return responseBody
            }
        } catch (e: IOException) {
            e.printStackTrace()
            Logger.d(TAG, "exception in getFeatureFlagsSync")
        } catch (e: IllegalThreadStateException) {
            e.printStackTrace()
            Logger.d(TAG, "exception in getFeatureFlagsSync")
        }

        return null
    }

    /**
     * Tries the integration's ids in order and returns the first one registered. Example: with ids
     * [a, b] and only b in the map, b's client is returned; with neither present, null.
     */
    fun getOAuth(integration: Integration): NoonOAuthClientResponse? {
        if (oAuthClients == null) {
            return null
        }
        for (id in integration.getIDs()) {
            val response = oAuthClients!![id]
            if (response != null) {
                return response
            }
        }
        return null
    }

    /**
     * Same first-match search as getOAuth, but over the resource map filled by
     * retrieveOAuthClientsSync.
     */
    fun getOAuthResource(integration: Integration): NoonOAuthClientResponse? {
        if (oAuthResources == null) {
            return null
        }
        for (id in integration.getIDs()) {
            val response = oAuthResources!![id]
            if (response != null) {
                return response
            }
        }
        return null
    }

    private fun getYodaService(): YodaService {
        return KushServices.Yoda.getService(serviceStack) as YodaService
    }

    /**
     * Picks the query by call count. The first call in the instance's life sends
     * noonBasicLeaseQuery and raises queryCount to 1. Every later call sends noonModelQuery from
     * the Environment, which must therefore be set. An exception from execute is logged and gives
     * null. Otherwise the headers and any error body are logged, and the body is returned; it is
     * null for non-2xx replies.
     */
    private fun getModelSync(): NoonModel? {
        var requestBody: RequestBody
        if (queryCount == 0) {
            requestBody = RequestBody.create(MediaType.parse("application/graphql"), noonBasicLeaseQuery)
            // The counter is only ever raised from 0 to 1 here, so the basic query is sent at most
            // once by this path.
            queryCount++
        } else {
            // Use the normal query for the rest of the queries
            requestBody = RequestBody.create(MediaType.parse("application/graphql"), noonModelQuery!!)
        }

        val modelCall = getYodaService().query(requestBody)
        val response = try {
            modelCall.execute()
        } catch (e: Exception) {
            Logger.e(TAG, "getModelSync: ${e.message}")
            return null
        }
        if (response != null) {
            if (response.headers() != null) {
                Logger.d(TAG, response.headers().toString())
            }
            if (response.errorBody() != null) {
                try {
                    Logger.e(TAG, response.errorBody()!!.string())
                } catch (e: IOException) {
                    Logger.e(TAG, "onFailure: " + response.errorBody()!!)
                }
            }
            if (response.body() != null) {
                return response.body()
            }
        }
        return null
    }

    /**
     * Asynchronous. The leases call is queued on kushQueue and its outcome is left to the
     * callback.
     */
    fun queryUserLeases(callback: Callback<NoonModel>) {
        val requestBody = RequestBody.create(MediaType.parse("application/graphql"), noonBasicLeaseQuery)
        val modelCall = getYodaService().queryLeases(requestBody)
        val request = NoonRequest(modelCall, callback, false)
        kushQueue.add(request)
    }

    /**
     * Blocking. Besides returning the user, it writes the response's preferences into
     * NoonModelService and creates the user there. When execute throws it returns null without
     * touching the model.
     */
    fun queryUserInfo(): NoonUser? {
        val requestBody = RequestBody.create(MediaType.parse("application/graphql"), noonUserQuery)
        val modelCall = getYodaService().queryUser(requestBody)
        var response: Response<NoonModel>? = null
        try {
            response = modelCall.execute()
        } catch (e: Exception) {
            Logger.e(TAG, "onFailure: ${e.message}")
        }
        if (response != null) {
            Logger.d(TAG, "onResponse: Response HTTP code: " + response.code())
            if (response.errorBody() != null) {
                try {
                    Logger.e(TAG, response.errorBody()!!.string())
                } catch (e: IOException) {
                    Logger.e(TAG, "onFailure: Error querying NoonUser" + response.errorBody()!!)
                }
            }

            var noonUser: NoonUser? = null
            if (response.body() != null) {
                noonUser = response.body()!!.user
            }

            val preferences = response.body()?.preferences as ArrayList<NoonPreference>?
            NoonModelService.getInstance().alterPreferences(preferences)
            if (noonUser != null) {
                NoonModelService.getInstance().createUser(noonUser)
                return noonUser
            }
        }
        return null
    }

    /**
     * Returns null at once for a null guid. Otherwise it runs the blocking query on the IO
     * dispatcher and yields the structure's invitation list, or null on any exception or a missing
     * body.
     */
    suspend fun queryStructureOutgoingInvitationsAsync(structureGuid: String?): ArrayList<NoonAccountInvitation>? {
        if (structureGuid == null) {
            return null
        }
        return withContext(Dispatchers.IO) {
            val queryStructure = "{ structure (guid: \"" + structureGuid + "\") { name, accountInvitations { guid, state, type, structure { guid } } } }"
            val requestBody = RequestBody.create(MediaType.parse("application/graphql"), queryStructure)
            val modelCall = getYodaService().queryAllStructureInvitations(requestBody)
            try {
                val response = modelCall.execute()
                response.body()?.structure?.accountInvitations as ArrayList<NoonAccountInvitation>?
            } catch (e: Exception) {
                Logger.e(TAG, "onFailure: ${e.message}")
                null
            }
        }
    }

    /**
     * The guid is joined into the GraphQL text as is; a null deviceGuid becomes the text null.
     */
    fun fetchKey(deviceGuid: String?, callback: Callback<NoonProvisionedKeyHolder>) {
        val queryStructure = "{ provisionedKey(guid: \"" + deviceGuid + "\") { key serial } }"
        val requestBody = RequestBody.create(MediaType.parse("application/graphql"), queryStructure)
        val modelCall = getYodaService().queryKey(requestBody)
        val request = NoonRequest(modelCall, callback, false)
        kushQueue.add(request)
    }

    /**
     * Asks for one space with its devices, lines, subspaces, scenes and light levels. The answer
     * arrives through the callback once the kushQueue consumer has run the call.
     */
    fun querySpace(spaceGuid: String?, callback: Callback<NoonStructure>) {
        val structureQuery = "{ spaces (guid: \"" + spaceGuid + "\") { name, icon, guid, type, lightsOn, lightingConfigModified, devices { name, guid, type, isMaster, isOnline, serial, displayName, softwareVersion, expectedSoftwareVersion, batteryLevel, expectedLinesGuid, actualLinesGuid, expectedScenesGuid, actualScenesGuid, scenesAllowed, line { guid, preconfigured }, otaState { guid, type, retryCount, installState, percentDownloaded }, base { guid, firmwareVersion, serial, capabilities { dimming, powerRating } }, capabilities { iconSet, maxScenes, hue, gridView, dimmingBase, dimming, wholeHomeScenes } }, lines {  guid, displayName, lineState, dimmingLevel, dimmable, remoteControllable, preconfigured, bulbType, multiwayMaster { guid }, lights { guid, fixtureType, bulbBrand, bulbQuantity }, externalDevices { externalId, isOnline} }, subspaces { guid, name, lines { guid }, type }, sceneOrder,  activeSceneSchedule { guid }, scenes { guid, icon, name, type, isActive, lightLevels { recommendedMax, recommendedMin, value, lineState, line { guid, lineState, dimmingLevel, displayName, bulbType, remoteControllable } } }, activeScene { guid, name, icon } } }"
        val requestBody = RequestBody.create(MediaType.parse("application/graphql"), structureQuery)
        val modelCall = getYodaService().querySpace(requestBody)
        val request = NoonRequest(modelCall, callback, false)
        kushQueue.add(request)
    }

    /**
     * Setting queryCount to 1 first makes getModelSync send the full noonModelQuery even when it
     * is the very first call.
     */
    @Throws(IOException::class)
    fun getModelSyncForTest(): NoonModel? {
        queryCount = 1
        return getModelSync()
    }

    /**
     * Always sends the full noonModelQuery, whatever queryCount is. getModel below always sends
     * the basic lease query to the same endpoint.
     */
    fun fetchModel(callback: Callback<NoonModel>?) {
        val requestBody = RequestBody.create(MediaType.parse("application/graphql"), noonModelQuery!!)
        val modelCall = getYodaService().query(requestBody)
        kushQueue.add(NoonRequest(modelCall, callback, false))
    }

    fun getModel(callback: Callback<NoonModel>) {
        val requestBody = RequestBody.create(MediaType.parse("application/graphql"), noonBasicLeaseQuery)
        val modelCall = getYodaService().query(requestBody)
        val request = NoonRequest(modelCall, callback, false)
        kushQueue.add(request)
    }

    /**
     * Runs on the IO dispatcher without going through a queue. A 404 maps to null explicitly,
     * other non-2xx replies give null through the empty body, and any exception is logged and
     * gives null.
     */
    suspend fun getNoonModelAsync(): NoonModel? {
        return withContext(Dispatchers.IO) {
            val requestBody = RequestBody.create(MediaType.parse("application/graphql"), noonBasicLeaseQuery)
            val call = getYodaService().query(requestBody)
            try {
                val response = call.execute()
                if (response.code() == 404) {
                    return@withContext null
                }
                response.body()
            } catch (e: Exception) {
                Logger.e(TAG, "Error: unable to query model.")
                null
            }
        }
    }

    /**
     * A null guid is logged and dropped, so the callback is never called. This uses the
     * two-argument NoonRequest constructor, as do deletePreference and the callback form of
     * getUserAccessInvitationStatus.
     */
    fun queryStructure(structureGuid: String?, callback: Callback<NoonLease>) {
        if (structureGuid == null) {
            Logger.e(TAG, "queryStructure: structure guid is null")
            return
        }
        val structureQuery = "{ structure (guid: \"" + structureGuid + "\") { name, guid, zipcode, timezone, icon, sceneOrder, sceneSchedules { guid, name, enabled, onTime { hour, minute, relativeTo, type }, offTime { hour,  minute, relativeTo, type }, daysOfWeek, space { guid, name }, scene { guid, name } }, vacationMode { enabled, spaces { guid } }, nightLightMode { enabled, spaces { guid }, scheduleOn { hour, minute }, scheduleOff { hour, minute } }, scenes { guid, name, type, controlSpaces { guid }, spaces {allOff, spaceGuid, sceneGuid } }, spaces { name, icon, guid, type, lightsOn, occupancyDetected, lightingConfigModified, activeScene { guid }, lines { bulbType, dimmingLevel, displayName, externalDevices { externalId, isOnline }, guid, lights { bulbBrand, bulbQuantity, bulbType, fixtureType, guid }, lineState, multiwayMaster { guid }, remoteControllable }, subspaces { guid, name, lines { guid }, type }, sceneOrder, activeSceneSchedule { guid }, scenes { name, guid, icon, type, lightLevels { lineState, recommendedMax, recommendedMin, value, line { guid } } }, devices { accessoryControlGuid, activeDimmingCurve, actualLinesGuid, actualScenesGuid, apRssi, base { capabilities { dimming, powerRating }, firmwareVersion, guid, serial }, baseSerial, batteryLevel, capabilities { elvisCapability, gridView, hue, iconSet, maxScenes, wholeHomeRequest, wholeHomeScenes, wholeHomeState }, currentSamplingState, dimmingAllowed, displayName, expectedLinesGuid, expectedScenesGuid, expectedSoftwareVersion, guid, hardwareRevision, isActive, isMaster, isOnline, line { guid }, mode, modelNumber, name, otaState { guid, installState, percentDownloaded, retryCount, type }, pairingToken, scenesAllowed, serial, smartBulbs { attributes { key, value  }, brand, fixtureType, guid, name }, softwareVersion, type } } } }"
        val requestBody = RequestBody.create(MediaType.parse("application/graphql"), structureQuery)
        val modelCall = getYodaService().queryStructure(requestBody)
        val request = NoonRequest(modelCall, callback)
        kushQueue.add(request)
    }

    private val bobbajoService: BobbajoService
        get() = KushServices.Bobbajo.getService(serviceStack) as BobbajoService

    /**
     * Queues on bobbajoQueue. When the queue already holds 100 requests, add throws
     * IllegalStateException. The callback then gets onFailure immediately with a Throwable
     * wrapping that exception's cause. With a null callback the request is dropped after the log
     * line.
     */
    private fun callBobbaJo(call: Call<ResponseBody>, callback: Callback<ResponseBody>?) {
        try {
            val request = NoonRequest(call, callback, false)
            bobbajoQueue.add(request)
        } catch (e: IllegalStateException) {
            Logger.e(TAG, "Unable to callBobbaJo:" + e)
            if (callback != null) {
                val t = Throwable(e.cause)
                callback.onFailure(call, t)
            }
        }
    }

    /**
     * Switches one space's lights. It needs a context and the space in the local model; otherwise
     * it returns and the callback is never called. The space's lightsOn is read before sending so
     * that BobbajoPiggyBack can write it back into NoonModelService if the request fails.
     */
    fun setLight(spaceGuid: String, onOff: Boolean, callback: Callback<ResponseBody>) {
        if (mContext == null) {
            return
        }

        val space = ModelUtils.findSpace(spaceGuid, NoonModelService.getInstance().model)
        if (space != null) {
            val oldOnOff = ModelUtils.value(space.lightsOn, !onOff)
            val noonOnRequest = NoonChangeLightsOnRequest()
            noonOnRequest.space = spaceGuid
            // Takes the current id and then increments it, so the id sent falls inside the range
            // isOurTransaction accepts.
            noonOnRequest.tid = (mTransactionID++).toLong()
            noonOnRequest.lightsOn = onOff

            val piggyBackCallback: Callback<ResponseBody> = BobbajoPiggyBack(spaceGuid, oldOnOff, callback)

            val call = bobbajoService.changeLight(noonOnRequest)
            callBobbaJo(call, piggyBackCallback)
        }
    }

    /**
     * Switches a whole structure. There is no local model lookup and no caller callback; the
     * outcome is only logged. The tid is assigned as an Int, whereas the other commands convert it
     * to Long.
     */
    fun setStructureLights(structureGuid: String, onOff: Boolean) {

        val noonOnRequest = NoonLightsOnStructureRequest()
        noonOnRequest.structure = structureGuid
        noonOnRequest.lightsOn = onOff
        noonOnRequest.tid = mTransactionID++

        val call = bobbajoService.changeLightsStructure(noonOnRequest)
        callBobbaJo(call, object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                Logger.d(TAG, "setStructureLights: $structureGuid lightsOn: $onOff")
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Logger.e(TAG, "setStructureLights failed: $structureGuid lightsOn: $onOff")
            }
        })
    }

    /**
     * Queued through callBobbaJo, so a full bobbajoQueue reports onFailure to the callback at
     * once.
     */
    fun setScene(spaceGuid: String?, sceneGuid: String?, on: Boolean, callback: Callback<ResponseBody>) {
        val noonChangeSceneRequest = NoonChangeSceneRequest()
        noonChangeSceneRequest.space = spaceGuid
        noonChangeSceneRequest.activeScene = sceneGuid
        noonChangeSceneRequest.on = on
        noonChangeSceneRequest.tid = (mTransactionID++).toLong()

        if (BuildUtils.isDebug) Logger.d(TAG, "setScene - request: " + ToStringBuilder.reflectionToString(noonChangeSceneRequest, ToStringStyle.MULTI_LINE_STYLE))

        val call = bobbajoService.setScene(noonChangeSceneRequest)
        callBobbaJo(call, callback)
    }

    /**
     * Skips bobbajoQueue. It executes on the IO dispatcher and invokes the callback on that
     * thread, passing the caught exception straight to onFailure. Its request log is not gated on
     * BuildUtils.isDebug, unlike setScene.
     */
    suspend fun setSceneAsync(spaceGuid: String?, sceneGuid: String?, on: Boolean, callback: Callback<ResponseBody>) {
        val noonChangeSceneRequest = NoonChangeSceneRequest()
        noonChangeSceneRequest.space = spaceGuid
        noonChangeSceneRequest.activeScene = sceneGuid
        noonChangeSceneRequest.on = on
        noonChangeSceneRequest.tid = (mTransactionID++).toLong()

        Logger.d(TAG, "setScene - request: " + ToStringBuilder.reflectionToString(noonChangeSceneRequest, ToStringStyle.MULTI_LINE_STYLE))

        val call = bobbajoService.setScene(noonChangeSceneRequest)
        withContext(Dispatchers.IO) {
            try {
                val response = call.execute()
                callback.onResponse(call, response)
            } catch (e: Exception) {
                callback.onFailure(call, e)
            }
        }
    }

    /**
     * Each typed overload wraps its event in a fresh NoonMobileTelemetryRequest, fills only the
     * matching field, and hands it to the overload that sends it.
     */
    fun sendTelemetryData(request: NoonSystemEventRequest) {
        if (BuildUtils.isDebug) Logger.d(TAG, "sendTelemetryData: " + ToStringBuilder.reflectionToString(request, ToStringStyle.MULTI_LINE_STYLE))

        val noonRequest = NoonMobileTelemetryRequest()
        noonRequest.system_event = request

        sendTelemetryData(noonRequest)
    }

    fun sendTelemetryData(request: NoonSetupEventRequest) {
        if (BuildUtils.isDebug) Logger.d(TAG, "sendTelemetryData: " + ToStringBuilder.reflectionToString(request, ToStringStyle.MULTI_LINE_STYLE))

        val noonRequest = NoonMobileTelemetryRequest()
        noonRequest.setup_event = request

        sendTelemetryData(noonRequest)
    }

    fun sendTelemetryData(request: NoonWiFiEventRequest) {
        if (BuildUtils.isDebug) Logger.d(TAG, "sendTelemetryData: " + ToStringBuilder.reflectionToString(request, ToStringStyle.MULTI_LINE_STYLE))

        val noonRequest = NoonMobileTelemetryRequest()
        noonRequest.wifi_event = request

        sendTelemetryData(noonRequest)
    }

    /**
     * No caller callback is involved; the result goes to a SimpleCallback labelled
     * sendTelemetryData.
     */
    fun sendTelemetryData(request: NoonMobileTelemetryRequest) {
        val call = bobbajoService.storeTelemetryData(request)
        val callback = SimpleCallback<ResponseBody>("sendTelemetryData")
        callBobbaJo(call, callback)
    }

    /**
     * Uses the Bobbajo service but queues on kushQueue, so callBobbaJo's full-queue handling does
     * not cover it.
     */
    fun sendGeofenceCrossedEvent(request: NoonGeofenceEvent, callback: Callback<ResponseBody>) {
        val call = bobbajoService.geofenceCrossed(request)
        val newRequest = NoonRequest(call, callback, false)
        kushQueue.add(newRequest)
    }

    /**
     * Both OTA requests carry only the device guid, wrapped in NoonOtaRequest.
     */
    fun forceOtaDownload(deviceGuid: String, callback: Callback<ResponseBody>) {
        val request = NoonOtaRequest(deviceGuid)
        val call = bobbajoService.forceOtaDownload(request)
        callBobbaJo(call, callback)
    }

    fun forceOtaDeploy(deviceGuid: String, callback: Callback<ResponseBody>) {
        val request = NoonOtaRequest(deviceGuid)
        val call = bobbajoService.forceOtaDeploy(request)
        callBobbaJo(call, callback)
    }

    /**
     * Overwrites any tid the caller put in the request with the next transaction id.
     */
    fun setLineLightLevel(noonSetLineLightLevelRequest: NoonSetLineLightLevelRequest, callback: Callback<ResponseBody>) {
        noonSetLineLightLevelRequest.tid = (mTransactionID++).toLong()
        if (BuildUtils.isDebug) Logger.d(TAG, "setLineLightLevel - request: " + ToStringBuilder.reflectionToString(noonSetLineLightLevelRequest, ToStringStyle.MULTI_LINE_STYLE))

        val call = bobbajoService.setLineLightLevel(noonSetLineLightLevelRequest)
        callBobbaJo(call, callback)
    }

    /**
     * Unlike the level and on/off line commands, this assigns no transaction id to the request.
     */
    fun pulseLine(noonPulseLineRequest: NoonPulseLineRequest, callback: Callback<ResponseBody>) {
        val call = bobbajoService.pulseLineLight(noonPulseLineRequest)
        callBobbaJo(call, callback)
    }

    fun setLineLightsOn(noonSetLineLightsOnRequest: NoonSetLineLightsOnRequest, callback: Callback<ResponseBody>) {
        noonSetLineLightsOnRequest.tid = (mTransactionID++).toLong()
        if (BuildUtils.isDebug) Logger.d(TAG, "setLineLightsOn - request: " + ToStringBuilder.reflectionToString(noonSetLineLightsOnRequest, ToStringStyle.MULTI_LINE_STYLE))

        val call = bobbajoService.setLineLightsOn(noonSetLineLightsOnRequest)
        callBobbaJo(call, callback)
    }

    fun setDeviceMode(guid: String, mode: String, callback: Callback<ResponseBody>) {
        val request = NoonSetDeviceModeRequest()
        request.device = guid
        request.mode = mode

        val call = bobbajoService.setDeviceMode(request)
        callBobbaJo(call, callback)
    }

    /**
     * line is set only when it is non-null, so passing null sends the same request as the
     * three-argument overload.
     */
    fun setDeviceMode(guid: String, mode: String, line: String?, callback: Callback<ResponseBody>) {
        val request = NoonSetDeviceModeRequest()
        request.device = guid
        request.mode = mode
        if (line != null) request.line = line

        val call = bobbajoService.setDeviceMode(request)
        callBobbaJo(call, callback)
    }

    fun requestCurrentSampling(currentSamplingRequest: NoonCurrentSamplingRequest, callback: Callback<ResponseBody>) {

        if (BuildUtils.isDebug) Logger.d(TAG, "requestCurrentSampling - request: " + ToStringBuilder.reflectionToString(currentSamplingRequest, ToStringStyle.MULTI_LINE_STYLE))

        val call = bobbajoService.requestCurrentSampling(currentSamplingRequest)
        callBobbaJo(call, callback)
    }

    /**
     * Has its own enqueue helper because its response type is NoonBulbDetectionResponse rather
     * than ResponseBody. The callback may be null.
     */
    fun requestBulbDetection(bulbDetectionRequest: NoonBulbDetectionRequest, callback: Callback<NoonBulbDetectionResponse>?) {
        if (BuildUtils.isDebug) Logger.d(TAG, "requestBulbDetection - request: " + ToStringBuilder.reflectionToString(bulbDetectionRequest, ToStringStyle.MULTI_LINE_STYLE))

        val call = bobbajoService.requestBulbDetection(bulbDetectionRequest)
        callBobbaJoBulbDetection(call, callback)
    }

    /**
     * Same full-queue handling as callBobbaJo, including the wrapped cause, but without the log
     * line.
     */
    private fun callBobbaJoBulbDetection(call: Call<NoonBulbDetectionResponse>, callback: Callback<NoonBulbDetectionResponse>?) {
        try {
            val request = NoonRequest(call, callback, false)
            bobbajoQueue.add(request)
        } catch (e: IllegalStateException) {
            if (callback != null) {
                val t = Throwable(e.cause)
                callback.onFailure(call, t)
            }
        }
    }

    fun getLifxBulbs(callback: Callback<List<NoonLifxBulb>>) {
        val bulbsCall = hanSoloService.lifxBulbs
        kushQueue.add(NoonRequest(bulbsCall, callback, false))
    }

    fun getHueBulbs(callback: Callback<List<NoonLifxBulb>>) {
        val bulbsCall = hanSoloService.hueBulbs
        kushQueue.add(NoonRequest(bulbsCall, callback, false))
    }

    private val reyService: ReyService
        get() = KushServices.Rey.getService(serviceStack) as ReyService

    /**
     * Each Rey call from here on builds the Call and queues it on kushQueue. Success and failure
     * are left to the caller's callback, and a full queue throws back to the caller.
     */
    fun createStructure(request: NoonCreateNewStructureRequest, callback: Callback<NoonStructure>) {
        val call = reyService.createStructure(request)
        kushQueue.add(NoonRequest(call, callback, false))
    }

    fun deleteStructure(id: String?, callback: Callback<ResponseBody>) {
        val call = reyService.deleteStructure(id)
        val request = NoonRequest(call, callback, false)
        kushQueue.add(request)
    }

    fun alterStructure(id: String?, alterStructureRequest: NoonAlterStructureRequest, callback: Callback<NoonStructure>?) {
        val call = reyService.alterStructure(id, alterStructureRequest)
        kushQueue.add(NoonRequest(call, callback, false))
    }

    fun alterStructureSpacesOrder(alterSpaceOrderRequest: NoonAlterSpaceOrderRequest, callback: Callback<NoonStructure>) {
        val call = reyService.alterStructureSpacesOrder(alterSpaceOrderRequest)
        kushQueue.add(NoonRequest(call, callback, false))
    }

    // Space Calls
    fun createSpace(space: NoonCreateSpaceRequest, callback: Callback<NoonCreateSpaceResponse>) {
        val call = reyService.createSpace(space)
        val request = NoonRequest(call, callback, false)
        kushQueue.add(request)
    }

    fun deleteSpace(id: String, callback: Callback<ResponseBody>) {
        val call = reyService.deleteSpace(id)
        val request = NoonRequest(call, callback, false)
        kushQueue.add(request)
    }

    /**
     * Blocks the calling thread. Returns null only for an IOException; other exceptions propagate,
     * and a non-2xx reply comes back as a Response for the caller to inspect.
     */
    fun deleteSpaceSync(id: String): Response<ResponseBody>? {
        val call = reyService.deleteSpace(id)
        var response: Response<ResponseBody>? = null
        try {
            response = call.execute()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return response
    }

    fun alterSpace(id: String, noonSpace: NoonAlterSpaceRequest, callback: Callback<NoonSpace>) {
        val call = reyService.alterSpace(id, noonSpace)
        kushQueue.add(NoonRequest(call, callback, false))
    }

    // Device Calls
    fun createDevice(deviceRequest: NoonDeviceRequest, callback: Callback<NoonCreateDeviceResponse>) {
        val call = reyService.createDevice(deviceRequest)
        val request = NoonRequest(call, callback, false)
        kushQueue.add(request)
    }

    fun deleteDevice(id: String, callback: Callback<ResponseBody>) {
        val call = reyService.deleteDevice(id)
        kushQueue.add(NoonRequest(call, callback, false))
    }

    fun alterDevice(id: String, deviceAttribute: NoonDeviceAttribute, callback: Callback<NoonDeviceAttributeResponse>) {
        val call = reyService.alterDevice(id, deviceAttribute)
        kushQueue.add(NoonRequest(call, callback, false))
    }

    // Line Calls
    fun alterLine(id: String?, alterLineRequest: NoonAlterLineRequest, callback: Callback<NoonAlterLineResponse>) {
        val call = reyService.alterLine(id, alterLineRequest)
        val request = NoonRequest(call, callback, false)
        kushQueue.add(request)
    }

    fun createLine(createLineRequest: NoonCreateLineRequest, callback: Callback<NoonCreateLineResponse>) {
        val call = reyService.createLine(createLineRequest)
        kushQueue.add(NoonRequest(call, callback, false))
    }

    fun createLines(createLineRequest: List<NoonCreateLineRequest>, callback: Callback<List<NoonCreateLineResponse>>) {
        val call = reyService.createLines(createLineRequest)
        kushQueue.add(NoonRequest(call, callback, false))
    }

    /**
     * Sends to the same createLines endpoint as createLines, with the same list body.
     */
    fun createSmartBulbLines(createLineRequest: List<NoonCreateLineRequest>, callback: Callback<List<NoonCreateLineResponse>>) {
        val call = reyService.createLines(createLineRequest)
        kushQueue.add(NoonRequest(call, callback, false))
    }

    fun deleteLine(id: String?, callback: Callback<NoonDeleteLineResponse>) {
        val call = reyService.deleteLine(id)
        kushQueue.add(NoonRequest(call, callback, false))
    }

    /**
     * Uses the same deleteLine endpoint as deleteLine; only the parameter is non-null here.
     */
    fun deleteSmartBulbLine(id: String, callback: Callback<NoonDeleteLineResponse>) {
        val call = reyService.deleteLine(id)
        kushQueue.add(NoonRequest(call, callback, false))
    }

    fun syncExternalLines(bulbType: String, callback: Callback<List<NoonBulbChange>>) {
        val call = reyService.syncExternalLines(bulbType)
        kushQueue.add(NoonRequest(call, callback, false))
    }

    // Light Calls
    fun createLights(lights: List<NoonCreateLightRequest>, callback: Callback<List<NoonCreateLightResponse>>) {
        val call = reyService.createLights(lights)
        val request = NoonRequest(call, callback, false)
        kushQueue.add(request)
    }

    fun deleteLight(id: String, callback: Callback<ResponseBody>) {
        val call = reyService.deleteLight(id)
        kushQueue.add(NoonRequest(call, callback, false))
    }

    fun alterLight(id: String, lightRequest: NoonAlterLightRequest, callback: Callback<NoonAlterLightResponse>) {
        val call = reyService.alterLight(id, lightRequest)
        kushQueue.add(NoonRequest(call, callback, false))
    }

    // Scene Calls
    fun createDefaultScenes(spaceGuid: String, callback: Callback<ArrayList<NoonCreateSceneResponse>>) {
        // The request body is a single-entry map from "space" to the space guid.
        val map = HashMap<String, String>()
        map["space"] = spaceGuid
        val call = reyService.createDefaultScenes(map)
        kushQueue.add(NoonRequest(call, callback, false))
    }

    fun createScene(sceneRequest: NoonCreateSceneRequest, callback: Callback<NoonCreateSceneResponse>) {
        if (BuildUtils.isDebug) Logger.d(TAG, "createScene - createSceneRequest: " + ToStringBuilder.reflectionToString(sceneRequest, ToStringStyle.MULTI_LINE_STYLE))
        val call = reyService.createScene(sceneRequest)
        kushQueue.add(NoonRequest(call, callback, false))
    }

    fun alterScene(id: String, sceneRequest: NoonAlterSceneRequest, callback: Callback<NoonAlterSceneResponse>) {
        if (BuildUtils.isDebug) Logger.d(TAG, "alterScene - alterSceneRequest: " + ToStringBuilder.reflectionToString(sceneRequest, ToStringStyle.MULTI_LINE_STYLE))
        val call = reyService.alterScene(id, sceneRequest)
        kushQueue.add(NoonRequest(call, callback, false))
    }

    fun deleteScene(id: String, callback: Callback<ResponseBody>) {
        val call = reyService.deleteScene(id)
        kushQueue.add(NoonRequest(call, callback, false))
    }

    // SceneSchedule Calls

    fun createSceneSchedule(request: NoonSceneScheduleRequest, callback: Callback<NoonCreateSceneScheduleResponse>) {
        if (BuildUtils.isDebug) Logger.d(TAG, "createSceneSchedule request: " + ToStringBuilder.reflectionToString(request, ToStringStyle.MULTI_LINE_STYLE))
        val call = reyService.createSceneSchedule(request)
        kushQueue.add(NoonRequest(call, callback, false))
    }

    fun alterSceneSchedule(id: String, request: NoonSceneScheduleRequest, callback: Callback<NoonSceneScheduleResponse>) {
        if (BuildUtils.isDebug) Logger.d(TAG, "alterSceneSchedule request: " + ToStringBuilder.reflectionToString(request, ToStringStyle.MULTI_LINE_STYLE))
        val call = reyService.alterSceneSchedule(id, request)
        kushQueue.add(NoonRequest(call, callback, false))
    }

    fun deleteSceneSchedule(id: String, callback: Callback<ResponseBody>) {
        val call = reyService.deleteSceneSchedule(id)
        kushQueue.add(NoonRequest(call, callback, false))
    }

    fun createWholeHomeScene(guid: String, request: NoonWholeHomeSceneRequest,
                             callback: Callback<NoonWholeHomeSceneResponse>) {
        if (BuildUtils.isDebug) Logger.d(TAG, "createWholeHomeScene - NoonWholeHomeSceneRequest: " +
            ToStringBuilder.reflectionToString(request, ToStringStyle.MULTI_LINE_STYLE))
        val call = reyService.createWholeHomeScene(guid, request)
        kushQueue.add(NoonRequest(call, callback, false))
    }

    fun deleteWholeHomeScene(structureGuid: String, sceneGuid: String,
                             callback: Callback<NoonWholeHomeSceneResponse>) {
        val call = reyService.deleteWholeHomeScene(structureGuid, sceneGuid)
        kushQueue.add(NoonRequest(call, callback, false))
    }

    fun alterWholeHomeScene(structureGuid: String, sceneGuid: String,
                            request: NoonAlterWholeHomeSceneRequest,
                            callback: Callback<NoonWholeHomeSceneResponse>) {
        val call = reyService.alterWholeHomeScene(structureGuid, sceneGuid, request)
        kushQueue.add(NoonRequest(call, callback, false))
    }

    fun alterWholeHomeSceneOrder(guid: String, request: NoonAlterWholeHomeSceneOrderRequest,
                                 callback: Callback<NoonWholeHomeSceneRequest>) {
        if (BuildUtils.isDebug) Logger.d(TAG, "alterWholeHomeSceneOrder - " +
            "NoonAlterWholeHomeSceneOrderRequest: " + ToStringBuilder.reflectionToString(request,
                ToStringStyle.MULTI_LINE_STYLE))
        val call = reyService.alterWholeHomeSceneOrder(guid, request)
        kushQueue.add(NoonRequest(call, callback, false))
    }

    fun createDefaultWholeHomeScenes(structure: String,
                                     request: NoonWholeHomeCreateDefaultScenesRequest,
                                     callback: Callback<ResponseBody>) {
        if (BuildUtils.isDebug) Logger.d(TAG, "createDefaultWholeHomeScenes - " +
            "NoonWholeHomeCreateDefaultScenesRequest: " + ToStringBuilder.reflectionToString(request,
            ToStringStyle.MULTI_LINE_STYLE))
        val call = reyService.createDefaultWholeHomeScenes(structure, request)
        kushQueue.add(NoonRequest(call, callback, false))
    }

    /**
     * A Bobbajo command queued on kushQueue; its callback expects a Void body.
     */
    fun setWholeHomeScene(request: NoonChangeWholeHomeSceneRequest, callback: Callback<Void>) {
        val call = bobbajoService.setWholeHomeScene(request)
        kushQueue.add(NoonRequest(call, callback, false))
    }

    // Notification calls

    fun registerDevice(request: NoonDeviceNotificationRequest, callback: Callback<NoonDeviceNotificationResponse>) {
        // The request is logged only in debug builds, then queued on kushQueue like the Rey calls
        // above.
        if (BuildUtils.isDebug) Logger.d(TAG, "registerDevice - NoonDeviceNotificationRequest: " + ToStringBuilder.reflectionToString(request, ToStringStyle.MULTI_LINE_STYLE))
        val call = reyService.registerDevice(request)
        kushQueue.add(NoonRequest(call, callback, false))
    }

    fun deRegisterDevice(token: String, callback: Callback<NoonDeviceNotificationResponse>) {
        val call = reyService.deRegisterDevice(token)
        kushQueue.add(NoonRequest(call, callback, false))
    }

    // Watoo Calls
    fun verifyTransferInvite(request: NoonWatooInvitationRequest, callback: Callback<ResponseBody>) {
        // Mirrors the watooService choice. Debug builds on the DEV stack call verifyDev; every
        // other case calls verify.
        if (BuildUtils.isDebug) Logger.d(TAG, "verifyTransferInvite - NoonWatooInvitationRequest: " + ToStringBuilder.reflectionToString(request, ToStringStyle.MULTI_LINE_STYLE))
        if (BuildUtils.isDebug) {
            if (KushStack.DEV === serviceStack) {
                val call = watooService.verifyDev(request)
                val kushRequest = NoonRequest(call, callback, false)
                kushQueue.add(kushRequest)
            } else {
                val call = watooService.verify(request)
                val kushRequest = NoonRequest(call, callback, false)
                kushQueue.add(kushRequest)
            }
        } else {
            val call = watooService.verify(request)
            val kushRequest = NoonRequest(call, callback, false)
            kushQueue.add(kushRequest)
        }
    }

    /**
     * Obi-wan Calls
     */
    fun deleteInvitation(invitationGuid: String, callback: Callback<ResponseBody>) {
        val call = obiWanService.deleteInvitation(invitationGuid)
        val request = NoonRequest(call, callback, false)
        kushQueue.add(request)
    }

    fun deleteUserAccessToStructure(structureGuid: String, userGuid: String, callback: Callback<ResponseBody>) {
        val call = obiWanService.deleteUserAccessToStructure(structureGuid, userGuid)
        val request = NoonRequest(call, callback, false)
        kushQueue.add(request)
    }

    /**
     * Blocking. Returns the raw Response, non-2xx replies included, and null only when execute
     * throws.
     */
    fun getUserAccessInvitationStatus(inviteGuid: String): Response<NoonFetchInvitationInformationResponse>? {
        val call = obiWanService.getStructureAccessInvitationStatus(inviteGuid)
        try {
            return call.execute()
        } catch (e: Exception) {
            Logger.e(TAG, "getUserAccessInvitationStatus: onFailure " + e.message)
        }

        return null
    }

    fun getUserAccessInvitationStatus(inviteGuid: String, callback: Callback<NoonFetchInvitationInformationResponse>?) {
        val call = obiWanService.getStructureAccessInvitationStatus(inviteGuid)
        val request = NoonRequest(call, callback)
        kushQueue.add(request)
    }

    fun getUsersForStructure(structureGuid: String, callback: Callback<NoonUserAccessListResponse>) {
        val call = obiWanService.getUsersForStructure(structureGuid)
        val request = NoonRequest(call, callback, false)
        kushQueue.add(request)
    }

    /**
     * Blocking. The body is null for non-2xx replies, and any exception gives null.
     */
    fun getUsersForStructure(structureGuid: String): NoonUserAccessListResponse? {
        val call = obiWanService.getUsersForStructure(structureGuid)
        return try {
            val accessListResponse = call.execute()
            return accessListResponse?.body()
        } catch (e: Exception) {
            Logger.e(TAG, "Exception: Unable to get users for structure")
            null
        }
    }

    /**
     * Runs on a new thread rather than a queue, so the callback is invoked on that thread. The
     * whole Response, error statuses included, goes to SimpleCallback.onCallback.
     */
    fun initiateUserAccess(request: NoonInitiateStructureAccessRequest, callback: SimpleCallback<NoonInitiateStructureAccessResponse>) {
        if (BuildUtils.isDebug) Logger.d(TAG, "initiateStructureTransfer - NoonInitiateStructureTransferRequest: " + ToStringBuilder.reflectionToString(request, ToStringStyle.MULTI_LINE_STYLE))
        val call = obiWanService.initiateUserAccess(request)
        Thread(Runnable {
            try {
                val response = call.execute()
                callback.onCallback(response)
            } catch (e: Exception) {
                callback.onFailure(call, e)
            }
        }).start()
    }

    /**
     * Also runs on its own new thread, reporting through the standard onResponse and onFailure on
     * that thread.
     */
    fun setPreferences(request: NoonCreatePreference, callback: Callback<NoonCreatePreference>) {
        val call = reyService.createPreference(request)
        Thread(Runnable {
            try {
                val response = call.execute()
                callback.onResponse(call, response)
            } catch (e: Exception) {
                callback.onFailure(call, e)
            }
        }).start()
    }

    fun deletePreference(preferenceKey: String, callback: Callback<NoonDeleted>) {
        val call = reyService.deletePreference(preferenceKey)
        kushQueue.add(NoonRequest(call, callback))
    }

    /**
     * This service is also handed to Authorization, which is why setServiceStack rebuilds
     * Authorization when the stack changes.
     */
    private val obiWanService: ObiWanService
        get() = KushServices.ObiWan.getService(serviceStack) as ObiWanService

    /**
     * Same threading as initiateUserAccess: a new thread executes the call, and the callback runs
     * on it.
     */
    fun initiateStructureTransfer(request: NoonInitiateStructureTransferRequest, callback: SimpleCallback<NoonInitiateStructureTransferResponse>) {
        if (BuildUtils.isDebug) Logger.d(TAG, "initiateStructureTransfer - NoonInitiateStructureTransferRequest: " + ToStringBuilder.reflectionToString(request, ToStringStyle.MULTI_LINE_STYLE))
        val call = obiWanService.initiateStructureTransfer(request)
        Thread(Runnable {
            try {
                val response = call.execute()
                callback.onCallback(response)
            } catch (e: Exception) {
                callback.onFailure(call, e)
            }
        }).start()
    }


    fun deleteStructureTransferInvitation(invitationGuid: String, callback: Callback<ResponseBody>) {
        val call = obiWanService.deleteStructureTransferInvitation(invitationGuid)
        val request = NoonRequest(call, callback, false)
        kushQueue.add(request)
    }

    fun getStructureTransferInvitationStatus(invitationGuid: String, callback: Callback<NoonFetchInvitationInformationResponse>) {
        val call = obiWanService.getStructureTransferInvitationStatus(invitationGuid)
        val request = NoonRequest(call, callback, false)
        kushQueue.add(request)
    }

    fun acceptOrRejectStructureTransferRequest(request: NoonAcceptOrRejectStructureTransferRequest, callback: Callback<ResponseBody>) {
        if (BuildUtils.isDebug) Logger.d(TAG, "acceptOrRejectStructureTransferRequest - NoonAcceptOrRejectStructureTransferRequest: " + ToStringBuilder.reflectionToString(request, ToStringStyle.MULTI_LINE_STYLE))
        val call = obiWanService.acceptOrRejectStructureTransferRequest(request)
        val _request = NoonRequest(call, callback, false)
        kushQueue.add(_request)
    }

    /**
     * Wraps the caller's callback for setLight. Both outcomes run the base PiggyBackCallback
     * handling first. On failure it then writes mOnOff, the lightsOn value read before the
     * request, back to the space in NoonModelService.
     */
    private inner class BobbajoPiggyBack(internal var mSpaceGuid: String, internal var mOnOff: Boolean, callback: Callback<ResponseBody>) : PiggyBackCallback<ResponseBody>(callback) {

        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            super.onResponse(call, response)
            Logger.d(TAG, "Bobbajo success!")
        }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            super.onFailure(call, t)
            Logger.e(TAG, "onFailure: Bobbajo call failed. reverting lights OnOff")
            NoonModelService.getInstance().alterLightsOn(mSpaceGuid, mOnOff)
        }
    }

    companion object {

        /**
         * Added to the random start, so the first transaction id is at least 1000.
         */
        private const val MIN_TID_VALUE = 1000
        /**
         * Action of the local broadcast sent at the end of signOut.
         */
        const val KUSH_SIGN_OUT = "KUSH_SIGN_OUT"
        /**
         * SharedPreferences key under which setServiceStack saves the stack name and
         * configureServiceStack reads it back.
         */
        private const val SERVICE_STACK = "ServiceStack"
        internal val TAG = Tag.make(KushHelper::class.java)
        /**
         * Stored in the companion but set by setupEnvironment. getModelSync and fetchModel assert
         * it is non-null.
         */
        private var noonModelQuery: String? = null
        @SuppressLint("StaticFieldLeak")
        private var mInstance: KushHelper? = null

        /** Kotlin reads this as KushHelper.instance; Java calls getInstance(). */
        val instance: KushHelper
            @JvmName("instance") get() = getInstance()

        @JvmStatic
        @Synchronized
        fun getInstance(): KushHelper {
            // Throws until start() has run. Synchronized on the companion, as is the reading of
            // mInstance.
            return mInstance
                ?: throw RuntimeException("Kush not started")
        }

        // This must called be prior to launching and will initialize the Kush subsystem
        @JvmStatic
        fun start(environment: Environment, scope: CoroutineScope) {
            // Allows one instance per process; a second start throws. mInstance is assigned
            // nowhere else in this class.
            if (mInstance != null) {
                throw RuntimeException("KushHelper already started")
            }

            mInstance = KushHelper(environment, scope, scope.coroutineContext)
            // init runs only after mInstance is stored, so code reached from init that calls
            // getInstance, such as updateModelSync, finds the instance.
            mInstance!!.init()
        }
    }

    /**
     * Order matters. setupEnvironment supplies the context and the queue consumers.
     * configureServiceStack needs that context. Authorization needs the services of the restored
     * stack, and the login check needs Authorization to be initialised.
     */
    private fun init() {
        setupEnvironment(environment)

        // This must be done after setupEnvironment, since it needs the context,
        // so we do this here, after construction
        configureServiceStack()

        // clear out dex services from cache to deal with a change in service stack
        KushServices.clearCache()

        random = Random()
        // nextInt gives 0 to 1073741822, so the start lies between 1000 and 1073742822. That
        // leaves more than a billion increments before an Int overflow.
        mTransactionID = random!!.nextInt(1073741823) + MIN_TID_VALUE
        startId = mTransactionID // Used to determine if a transaction was initiated by Kush

        // Built only after the stack is configured, so its Finn and ObiWan services belong to the
        // restored stack.
        authorization = Authorization(
            mContext!!,
            kushQueue,
            scope,
            getFinnService(),
            obiWanService
        )

        authorization?.init()
        // The logged-in branch runs the full startup sequence and broadcasts the result.
        if (authorization!!.isLoggedIn()) {
            scope.launch {
                val success = startupTasksAsync()
                kushStatus = if (success) KushStatus.READY else KushStatus.FAIL
                broadcastKushStatus(kushStatus)
            }.start()
        } else {
            // The logged-out branch only fetches URLs and versions, then sets kushStatus without
            // sending a broadcast.
            scope.launch {
                val success = preLoginTasks()
                kushStatus = if (success) KushStatus.READY else KushStatus.FAIL
            }.start()
        }
    }

    /**
     * Takes the application context, model query string and viper observable from the Environment.
     * It then starts one consumer thread per queue, built by the Environment's requestConsumer, so
     * queued requests are processed from here on.
     */
    private fun setupEnvironment(environment: Environment) {
        mContext = environment.applicationContext

        // Setup required Static strings
        noonModelQuery = environment.noonModelGraphQLString
        mViperObservable = environment.viperObservable

        // Start Queue thread listeners
        val reqConsumer = environment.requestConsumer.getInstance(kushQueue)
        val bjConsumer = environment.requestConsumer.getInstance(bobbajoQueue)

        Thread(reqConsumer).start()
        Thread(bjConsumer).start()
    }

    ////////////////////////////////// Setup Service Stack //////////////////////////////////////////

    private fun configureServiceStack() {
        // Reads back the stack name setServiceStack stored, and lets KushStack.whichStack map it,
        // including when nothing has been stored yet.
        val settings = mContext!!.getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE)
        var stack = settings.getString(SERVICE_STACK, "")
        this.serviceStack = KushStack.whichStack(stack)
    }
}
