/*
 * Acts as the single entry point for the app's server calls. Retrofit calls from the service
 * interfaces are wrapped in NoonRequest objects and put on one of two bounded queues, each handed
 * to a RequestConsumer running on its own thread. Light commands go through callBobbaJo onto
 * bobbajoQueue, while model, configuration, account and sharing requests go onto kushQueue. The
 * startup, model and query methods marked Sync run the call on the caller's thread and store their
 * results in fields here or in NoonModelService. start must run once before getInstance; login and
 * account work is passed through to an Authorization object built in the constructor. Light
 * commands carry increasing transaction ids so echoes can be matched with isOurTransaction.
 */
package co.evbedex.alaska.kush;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.evbedex.alaska.kush.retrofit.NoonRequest;
import co.evbedex.alaska.kush.retrofit.RequestConsumer;
import co.evbedex.alaska.kush.services.BobbajoService;
import co.evbedex.alaska.kush.services.DexService;
import co.evbedex.alaska.kush.services.FinnService;
import co.evbedex.alaska.kush.services.HanSoloService;
import co.evbedex.alaska.kush.services.ObiWanService;
import co.evbedex.alaska.kush.services.ReyService;
import co.evbedex.alaska.kush.services.ViperService;
import co.evbedex.alaska.kush.services.WatooService;
import co.evbedex.alaska.kush.services.YodaService;
import co.evbedex.alaska.model.NoonAcceptOrRejectStructureTransferRequest;
import co.evbedex.alaska.model.NoonAlterLightRequest;
import co.evbedex.alaska.model.NoonAlterLightResponse;
import co.evbedex.alaska.model.NoonAlterLineRequest;
import co.evbedex.alaska.model.NoonAlterLineResponse;
import co.evbedex.alaska.model.NoonAlterSceneRequest;
import co.evbedex.alaska.model.NoonAlterSceneResponse;
import co.evbedex.alaska.model.NoonAlterSpaceOrderRequest;
import co.evbedex.alaska.model.NoonAlterSpaceRequest;
import co.evbedex.alaska.model.NoonAlterStructureRequest;
import co.evbedex.alaska.model.NoonAlterWholeHomeSceneOrderRequest;
import co.evbedex.alaska.model.NoonAlterWholeHomeSceneRequest;
import co.evbedex.alaska.model.NoonBulbChange;
import co.evbedex.alaska.model.NoonBulbDetectionRequest;
import co.evbedex.alaska.model.NoonBulbDetectionResponse;
import co.evbedex.alaska.model.NoonChange;
import co.evbedex.alaska.model.NoonChangeLightsOnRequest;
import co.evbedex.alaska.model.NoonChangeSceneRequest;
import co.evbedex.alaska.model.NoonChangeWholeHomeSceneRequest;
import co.evbedex.alaska.model.NoonCreateDeviceResponse;
import co.evbedex.alaska.model.NoonCreateLightRequest;
import co.evbedex.alaska.model.NoonCreateLightResponse;
import co.evbedex.alaska.model.NoonCreateLineRequest;
import co.evbedex.alaska.model.NoonCreateLineResponse;
import co.evbedex.alaska.model.NoonCreateNewStructureRequest;
import co.evbedex.alaska.model.NoonCreateSceneRequest;
import co.evbedex.alaska.model.NoonCreateSceneResponse;
import co.evbedex.alaska.model.NoonCreateSceneScheduleResponse;
import co.evbedex.alaska.model.NoonCreateSpaceRequest;
import co.evbedex.alaska.model.NoonCreateSpaceResponse;
import co.evbedex.alaska.model.NoonCurrentSamplingRequest;
import co.evbedex.alaska.model.NoonDeleteLineResponse;
import co.evbedex.alaska.model.NoonDeleted;
import co.evbedex.alaska.model.NoonDeviceAttribute;
import co.evbedex.alaska.model.NoonDeviceAttributeResponse;
import co.evbedex.alaska.model.NoonDeviceNotificationRequest;
import co.evbedex.alaska.model.NoonDeviceNotificationResponse;
import co.evbedex.alaska.model.NoonDeviceRequest;
import co.evbedex.alaska.model.NoonDexResponse;
import co.evbedex.alaska.model.NoonDexUrls;
import co.evbedex.alaska.model.NoonFeature;
import co.evbedex.alaska.model.NoonFeatureFlag;
import co.evbedex.alaska.model.NoonFetchInvitationInformationResponse;
import co.evbedex.alaska.model.NoonGeofenceEvent;
import co.evbedex.alaska.model.NoonHueUrl;
import co.evbedex.alaska.model.NoonInitiateStructureAccessRequest;
import co.evbedex.alaska.model.NoonInitiateStructureAccessResponse;
import co.evbedex.alaska.model.NoonInitiateStructureTransferRequest;
import co.evbedex.alaska.model.NoonInitiateStructureTransferResponse;
import co.evbedex.alaska.model.NoonLease;
import co.evbedex.alaska.model.NoonLifxBulb;
import co.evbedex.alaska.model.NoonLifxUrl;
import co.evbedex.alaska.model.NoonLightsOnStructureRequest;
import co.evbedex.alaska.model.NoonLoginResponse;
import co.evbedex.alaska.model.NoonMobileTelemetryRequest;
import co.evbedex.alaska.model.NoonModel;
import co.evbedex.alaska.model.NoonOAuthClientResponse;
import co.evbedex.alaska.model.NoonOtaRequest;
import co.evbedex.alaska.model.NoonPreference;
import co.evbedex.alaska.model.NoonPreferenceRequest;
import co.evbedex.alaska.model.NoonProvisionedKeyHolder;
import co.evbedex.alaska.model.NoonPulseLineRequest;
import co.evbedex.alaska.model.NoonSceneScheduleRequest;
import co.evbedex.alaska.model.NoonSceneScheduleResponse;
import co.evbedex.alaska.model.NoonSetDeviceModeRequest;
import co.evbedex.alaska.model.NoonSetLineLightLevelRequest;
import co.evbedex.alaska.model.NoonSetLineLightsOnRequest;
import co.evbedex.alaska.model.NoonSetupEventRequest;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.model.NoonStructure;
import co.evbedex.alaska.model.NoonStructureInvitationsResponse;
import co.evbedex.alaska.model.NoonSystemEventRequest;
import co.evbedex.alaska.model.NoonUser;
import co.evbedex.alaska.model.NoonUserAccessListResponse;
import co.evbedex.alaska.model.NoonVersions;
import co.evbedex.alaska.model.NoonWatooInvitationRequest;
import co.evbedex.alaska.model.NoonWholeHomeCreateDefaultScenesRequest;
import co.evbedex.alaska.model.NoonWholeHomeSceneRequest;
import co.evbedex.alaska.model.NoonWholeHomeSceneResponse;
import co.evbedex.alaska.model.NoonWiFiEventRequest;
import co.evbedex.alaska.utils.BuildUtils;
import co.evbedex.alaska.utils.ModelUtils;
import co.evbedex.alaska.utils.SimpleCallback;
import co.evbedex.alaska.utils.Tag;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import kotlinx.coroutines.GlobalScope;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@Deprecated
public class KushHelperDep {

    /**
     * Intent action that signOut sends through LocalBroadcastManager once the stored preferences
     * have been cleared; receivers register for this exact string.
     */
    public static final String KUSH_SIGN_OUT = "KUSH_SIGN_OUT";
    /**
     * Log tag used by every Log call in this class. It is built from KushHelper.class, so these
     * lines appear under that class's tag.
     */
    private static final String TAG = Tag.make(KushHelper.class);
    /**
     * Key in the "ALASKA_PREFS" shared preferences. setServiceStack writes the stack name under it
     * and configureServiceStack reads it back.
     */
    private static final String SERVICE_STACK = "ServiceStack";
    /**
     * Offset added to the random start of the transaction counter. nextInt(Integer.MAX_VALUE / 2)
     * returns 0 to 1073741822, so the first id falls between 1000 and 1073742822. That leaves
     * about a billion increments before the int counter could overflow.
     */
    private static final int MIN_TID_VALUE = 1000;
    /**
     * Single instance; assigned only in start and returned by getInstance.
     */
    private static KushHelperDep instance;
    /**
     * GraphQL text for the lease's structure with its spaces, devices, lines, subspaces and
     * scenes. getModelSync sends it on its first call when no usable stored structure guid exists.
     */
    private final static String noonBasicLeaseQuery = "{ lease { structure { " +
            "guid, name, icon, sceneOrder, spaces { name, icon, guid, type, lightsOn, " +
            "lightingConfigModified, devices { name, guid, type, isMaster, isOnline, displayName, " +
            "softwareVersion, expectedSoftwareVersion, batteryLevel, expectedLinesGuid, " +
            "actualLinesGuid, expectedScenesGuid, actualScenesGuid, scenesAllowed, line { guid }, " +
            "otaState { guid, type, retryCount, installState, percentDownloaded }, " +
            "base { guid, firmwareVersion, serial, capabilities { dimming, powerRating } }, " +
            "capabilities { iconSet, maxScenes, hue, gridView, dimmingBase, dimming, wholeHomeScenes } }, " +
            "lines { " +
                " guid, displayName, lineState, dimmingLevel, dimmable, remoteControllable, " +
                "bulbType, multiwayMaster { guid }, lights { guid, fixtureType, bulbBrand, bulbQuantity }, " +
                "externalDevices { externalId, isOnline} " +
            "}, " +
            "subspaces { guid, name, lines { guid }, type }, sceneOrder,  activeSceneSchedule { guid }, " +
            "scenes { guid, icon, name, type, isActive, lightLevels { recommendedMax, " +
            "recommendedMin, value, lineState, line { guid, lineState, dimmingLevel, " +
            "displayName, bulbType, remoteControllable } } }, " +
            "activeScene { guid, name, icon } } } } }";
    /**
     * GraphQL text that queryUserInfo posts. It asks for the user's guid, name and email state
     * plus incoming and outgoing invitations with their structure guids.
     */
    private final static String noonUserQuery = "{ user { guid, name, emailValid, " +
    "incomingInvitations { guid, type, token, structure { guid }, state }, " +
    "outgoingInvitations { guid, type, token, structure { guid }, state } } }";
    /**
     * Full model query taken from the Environment in setupEnvironment. fetchModel, getModel and
     * every getModelSync call after the first one send it. It is static, so each construction
     * overwrites it.
     */
    private static String noonModelQuery;

    /**
     * Stack passed to KushServices by every get*Service helper, so it decides which endpoints each
     * new Call targets. Set from preferences at construction and changed through setServiceStack.
     */
    private KushStack serviceStack;

    /**
     * Result of the last retrieveUrlsSync; null until that succeeds, and returned as-is by
     * getUrls.
     */
    private NoonDexUrls urls;

    /**
     * Result of the last retrieveVersionsSync, read by getRequiredVersion.
     */
    private NoonVersions versions;

    /**
     * OAuth clients keyed by integration id; getOAuth returns null while this map is null.
     */
    private Map<String, NoonOAuthClientResponse> oAuthClients;
    /**
     * OAuth resources keyed by integration id, searched the same way by getOAuthResource.
     */
    private Map<String, NoonOAuthClientResponse> oAuthResources;
    /**
     * Feature status keyed by lowercased feature name; rebuilt by fetchFeatures and read by
     * hasFeature.
     */
    private Map<String, Boolean> features;
    /**
     * Application context from the Environment; used for shared preferences, broadcasts and the
     * stored structure guid.
     */
    private Context mContext;
    /**
     * Last status given to setKushStatus; starts as NOT_READY.
     */
    private KushStatus mKushStatus = KushStatus.NOT_READY;

    /**
     * Holds the login state and token and makes the account calls. It is given kushQueue, so its
     * queued requests share the same consumer as the model requests.
     */
    private Authorization authorization;

    /**
     * Built once by createViper. It publishes changes into viperObservable, and setForeground and
     * setBackground switch its foreground flag.
     */
    private ViperListener viperListener;
    /**
     * Subject from the Environment that ViperListener publishes to and getViperObservable exposes.
     */
    private PublishSubject<NoonChange> viperObservable;
    private Random random;
    /**
     * Next transaction id to hand out. Every command that sets a tid uses post-increment, so ids
     * already issued lie in [startId, mTransactionID).
     */
    private int mTransactionID;
    /**
     * First transaction id of this instance; together with mTransactionID it bounds the range that
     * isOurTransaction accepts.
     */
    private int startId;
    /**
     * Queue for REST and GraphQL requests, holding at most 100 entries. ArrayBlockingQueue.add
     * throws IllegalStateException when it is full, and the methods that add here do not catch it.
     */
    private BlockingQueue<NoonRequest> kushQueue = new ArrayBlockingQueue<>(100);
    /**
     * Queue with its own consumer thread for light and device commands, so they run apart from the
     * requests on kushQueue. callBobbaJo catches the full-queue exception for it.
     */
    private BlockingQueue<NoonRequest> bobbajoQueue = new ArrayBlockingQueue<>(100);

    /**
     * Errors are published here by setKushError and setKushNoError. As a PublishSubject, it
     * delivers only to observers that were subscribed at the time of emission.
     */
    private PublishSubject<KushError> kushErrorObservable = PublishSubject.create();
    /**
     * Only the difference between zero and non-zero matters: at zero, getModelSync takes its
     * first-call path. It is incremented only when that path does not return early.
     */
    private int queryCount = 0;
    /**
     * Counts setKushStatus calls; used only in its log line.
     */
    private int broadcastCount = 0;

    /**
     * Order matters. setupEnvironment sets mContext, which configureServiceStack needs to read
     * preferences. The stack must be known before getFinnService and getObiWanService build the
     * services given to Authorization.
     */
    private KushHelperDep(@NotNull Environment environment) {
        setupEnvironment(environment);
        configureServiceStack();
        // Drops cached service instances, so the lookups below are built for the stack just read.
        KushServices.clearCache();
        authorization = new Authorization(mContext, kushQueue, GlobalScope.INSTANCE, getFinnService(), getObiWanService());
        authorization.init();
        random = new Random();
        // Worked example: if nextInt returns 5000, the first id is 6000. startId keeps 6000 while
        // mTransactionID moves on.
        mTransactionID = random.nextInt(Integer.MAX_VALUE / 2) + MIN_TID_VALUE;
        startId = mTransactionID;
    }

    /**
     * Throws if an instance already exists, so a second start fails instead of creating a second
     * set of consumer threads. The constructor runs network-free setup only.
     */
    public static void start(ApiClient apiClient, Environment environment) {
        if (instance != null) {
            throw new RuntimeException("KushHelper already started");
        }
        instance = new KushHelperDep(environment);
    }

    /**
     * Throws until start has run. Callers that may run early must be ordered after start.
     */
    public static KushHelperDep getInstance() {
        if (instance == null) {
            throw new RuntimeException("Kush not started");
        }
        return instance;
    }

    /**
     * True only for ids this instance has issued. Example: startId 6000 and three commands sent
     * leaves mTransactionID at 6003, so 6000 to 6002 match but 6003, not yet used, does not.
     */
    public boolean isOurTransaction(int transactionId) {
        return transactionId >= startId && transactionId < mTransactionID;
    }

    private void setupEnvironment(@NotNull Environment environment) {
        // Each queue gets its own RequestConsumer from the Environment's factory, and each
        // consumer runs on a new thread. This class keeps no reference to the threads.
        this.mContext = environment.getApplicationContext();
        noonModelQuery = environment.getNoonModelGraphQLString();
        viperObservable = environment.getViperObservable();

        RequestConsumer consumer = environment.getRequestConsumer().getInstance(kushQueue);
        RequestConsumer bobbajoConsumer = environment.getRequestConsumer().getInstance(bobbajoQueue);
        // Threads start here, before the service stack is configured. Anything queued later is
        // picked up by these consumers.
        new Thread(consumer).start();
        new Thread(bobbajoConsumer).start();
    }

    /**
     * Fetches URLs, then versions. Because of &&, versions are not requested when the URL fetch
     * fails.
     */
    private boolean preLoginTasks() {
        return retrieveUrlsSync() && retrieveVersionsSync();
    }

    /**
     * Runs the blocking startup steps in order and returns false at the first failure, skipping
     * the rest. Endpoints come first because createViper reads the notification socket URL from
     * the endpoints they store. repairAccount runs only when every step has passed. The calls
     * block, so this belongs on a background thread.
     */
    boolean startupTasks() {
        if (!retrieveEndpointsSync())
            return false;

        if (!retrieveVersionsSync())
            return false;

        // Placed after retrieveEndpointsSync so the listener gets the freshly stored notification
        // URL.
        createViper();

        // getModelSync returns an empty model rather than null on failure, so this step passes in
        // that case too.
        if (!updateModelSync())
            return false;

        if (!retrieveOAuthClientsSync())
            return false;

        // URLs are fetched again here even though preLoginTasks also fetches them; a failure still
        // stops startup.
        if (!retrieveUrlsSync())
            return false;

        if (!fetchFeatures())
            return false;

        // Reached only when all the earlier fetches have succeeded.
        AccountUtils.repairAccount();

        return true;
    }


    protected void configureServiceStack() {
        // Reads the stored stack name, or "" when none is stored (for example right after signOut
        // cleared the preferences), and lets KushStack.whichStack pick the stack.
        this.serviceStack = KushStack.whichStack(
                mContext.getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE).getString(SERVICE_STACK, ""));
    }

    /**
     * Subscribe here to receive KushError values from setKushError and setKushNoError.
     */
    public Observable<KushError> getKushErrorObservable() {
        return kushErrorObservable;
    }

    public Observable<NoonChange> getViperObservable() {
        return viperObservable;
    }

    /**
     * Pushes the error to current subscribers only.
     */
    public void setKushError(KushError error) {
        kushErrorObservable.onNext(error);
    }

    void setKushNoError() {
        // Code 200 is the value subscribers receive as the "no error" signal.
        KushError error = new KushError(200);
        kushErrorObservable.onNext(error);
    }

    public void fetchModel(Callback<NoonModel> callback) {
        // Sends the full model query as an application/graphql body through the queue; the
        // callback gets the parsed NoonModel.
        RequestBody body = RequestBody.create(MediaType.parse("application/graphql"),
                noonModelQuery);
        Call<NoonModel> call = getYodaService().query(body);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public KushStack getServiceStack() {
        return this.serviceStack;
    }

    /**
     * Assigns the stack first, then clears the service cache so the next get*Service call builds
     * services for it. The name is persisted with apply, which writes to disk asynchronously.
     * Calls built before this still target the old stack.
     */
    public void setServiceStack(KushStack serviceStack) {
        this.serviceStack = serviceStack;
        KushServices.clearCache();
        SharedPreferences.Editor editor = mContext.getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE).edit();
        editor.putString(SERVICE_STACK, serviceStack.getName());
        editor.apply();
    }

    /**
     * Maps the name through KushStack.whichStack and then takes the same path as the enum
     * overload.
     */
    public void setServiceStack(String serviceStack) {
        KushStack theStack = KushStack.whichStack(serviceStack);
        setServiceStack(theStack);
    }

    public void fetchKey(String serialNumber, Callback<NoonProvisionedKeyHolder> callback) {
        // The serial is placed between quotes as the guid argument of provisionedKey. The reply
        // carries the key and serial.
        String query = "{ provisionedKey(guid: \"" + serialNumber + "\") { key serial } }";
        RequestBody body = RequestBody.create(MediaType.parse("application/graphql"), query);
        Call<NoonProvisionedKeyHolder> call = getYodaService().queryKey(body);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void queryUserleases(Callback<NoonModel> callback) {
        // Lightweight query: only the guid, name and icon of each structure the user leases, not
        // the spaces or devices.
        String query = "{ leases { structure { guid, name, icon } } }";

        RequestBody body = RequestBody.create(MediaType.parse("application/graphql"),
                query);
        Call<NoonModel> call = getYodaService().queryLeases(body);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    /**
     * Tries each id from integration.getIDs() in order and returns the first client found. It
     * returns null when the map is unset or no id matches; an integration with ids A and B where
     * only B is present yields B's client.
     */
    public NoonOAuthClientResponse getOAuth(Integration integration) {
        if (oAuthClients == null)
            return null;

        for (String id : integration.getIDs()) {
            NoonOAuthClientResponse result = oAuthClients.get(id);
            if (result != null)
                return result;
        }

        return null;
    }

    /**
     * Same search as getOAuth, but over oAuthResources.
     */
    public NoonOAuthClientResponse getOAuthResource(Integration integration) {
        if (oAuthResources == null)
            return null;

        for (String id : integration.getIDs()) {
            NoonOAuthClientResponse result = oAuthResources.get(id);
            if (result != null)
                return result;
        }

        return null;
    }

    /**
     * True when getOAuth finds a client for any of the integration's ids.
     */
    public boolean isOAuthConfigured(Integration integration) {
        return getOAuth(integration) != null;
    }

    /**
     * True when getOAuthResource finds an entry for any of the integration's ids.
     */
    public boolean isOAuthResourceConfigured(Integration integration) {
        return getOAuthResource(integration) != null;
    }

    /**
     * Resets the local model (cleanup, then init), logs out, and then clears every ALASKA_PREFS
     * entry with a synchronous commit, which the lint suppression allows. This also erases the
     * stored service stack, so a later configureServiceStack reads "". The in-memory serviceStack
     * is left as is. The broadcast goes last, so receivers already see the cleared preferences.
     */
    @SuppressLint("ApplySharedPref")
    public void signOut() {
        NoonModelService.cleanup();
        NoonModelService.init();
        authorization.logout();

        mContext.getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE).edit().clear().commit();
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(KUSH_SIGN_OUT));
    }

    /**
     * Package-level access to the current token held by Authorization.
     */
    String getToken() {
        return authorization.getToken();
    }

    public boolean isLoggedIn() {
        // Delegates to Authorization; reflects its stored login state, not a server check.
        return authorization.isLoggedIn();

    }

    public String getUserEmail() {
        return authorization.getEmail();
    }

    public void getLifxUrl(final Callback<NoonLifxUrl> callback) {
        // Delegates to Authorization; the callback gets the URL response.
        authorization.getLifxUrl(callback);
    }

    public void getHueUrl(Callback<NoonHueUrl> callback) {
        authorization.getHueUrl(callback);
    }

    public void login(String email, String password, Callback<NoonLoginResponse> callback) {
        // Login, token renewal and the account calls below are handled by Authorization; these
        // methods only forward their arguments.
        authorization.login(email, password, callback);
    }

    public void renewToken(NoonLoginResponse oldAuth, Callback<NoonLoginResponse> callback) {
        authorization.renewToken(oldAuth, callback);
    }

    void renewTokenSync() {
        // Blocking renewal; call it off the main thread.
        authorization.renewTokenSync();
    }

    public void verifyEmail(String email, Callback<ResponseBody> callback) {
        authorization.verifyEmail(email, callback);
    }

    public void createUser(String email, String password, Callback<ResponseBody> callback) {
        authorization.createUser(email, password, callback);
    }

    public void forgotPassword(String email, Callback<ResponseBody> callback) {
        authorization.forgotPassword(email, callback);
    }

    public void resetPassword(final String email, String resetCode, String newPassword, final Callback<ResponseBody> callback) {
        authorization.resetPassword(email, resetCode, newPassword, callback);
    }

    public void changePassword(final String oldPassword, final String newPassword, final String email, Callback<ResponseBody> callback) {
        authorization.changePassword(oldPassword, newPassword, email, callback);
    }

    public void verifyRequest(final String newEmail, Callback<ResponseBody> callback) {
        authorization.verifyRequest(newEmail, callback);
    }

    public void setUserName(final String putParams, final String newEmail, Callback<ResponseBody> callback) {
        // The name goes to the server through Authorization, and the local user is updated at once
        // with putParams as the name argument, without waiting for the server reply. If the server
        // call fails, the local model keeps the new value.
        authorization.setUserName(putParams, newEmail, callback);
        NoonModelService.getInstance().alterUser(null, null, putParams, null, null, null);
    }

    public void getOAuthClients(Callback<List<NoonOAuthClientResponse>> callback) {
        authorization.getOAuthClients(callback);
    }

    public void deleteOAuthClient(String id, Callback<ResponseBody> callback) {
        authorization.deleteOAuthClient(id, callback);
    }

    public void deleteOAuthResource(String id, Callback<ResponseBody> callback) {
        authorization.deleteOAuthResource(id, callback);
    }

    public void setPreferences(List<NoonPreferenceRequest> preferences,
                               Callback<List<NoonPreferenceRequest>> callback) {
        Log.d(TAG, "setPreference");
        // Preference calls use the two-argument NoonRequest constructor, unlike most requests
        // here, which pass false as a third argument.
        Call<List<NoonPreferenceRequest>> call =  getReyService().assertPreference(preferences);
        NoonRequest noonRequest = new NoonRequest(call, callback);
        kushQueue.add(noonRequest);
    }

    public void deletePreference(List<NoonPreference> preference, Callback<NoonDeleted> callback){
        Log.d(TAG, "deletePreference");
        // Deletes the preferences given as a list; the overload below deletes one preference by
        // id.
        Call<NoonDeleted> call =  getReyService().deletePreferences(preference);
        NoonRequest noonRequest = new NoonRequest(call, callback);
        kushQueue.add(noonRequest);
    }

    public void deletePreference(String preferenceId, Callback<NoonDeleted> callback){
        Log.d(TAG, "deletePreference");
        // Deletes a single preference by its id.
        Call<NoonDeleted> call =  getReyService().deletePreference(preferenceId);
        NoonRequest noonRequest = new NoonRequest(call, callback);
        kushQueue.add(noonRequest);
    }

    public void createStructure(NoonCreateNewStructureRequest createNewStructureRequest,
                                Callback<NoonStructure> callback) {
        // The structure, space, device, line, light and scene methods below follow one pattern:
        // build a call on the Rey service and queue it on kushQueue. The callback gets the parsed
        // reply, and the local model is not changed here.
        Call<NoonStructure> call = getReyService().createStructure(createNewStructureRequest);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);

    }

    public void deleteStructure(String structureId, Callback<ResponseBody> callback) {
        // Queues deletion of the structure; the callback gets the raw response body.
        Call<ResponseBody> call = getReyService().deleteStructure(structureId);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void alterStructure(String structureId, NoonAlterStructureRequest alterStructure,
                               Callback<NoonStructure> callback) {
        // Sends the changed structure fields; the reply is the updated NoonStructure.
        Call<NoonStructure> call = getReyService().alterStructure(structureId, alterStructure);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void alterStructureSpacesOrder(NoonAlterSpaceOrderRequest noonAlterSpaceOrderRequest,
                                          Callback<NoonStructure> callback) {
        // The new space order travels in the request object, so no structure id is passed
        // separately.
        Call<NoonStructure> call = getReyService().alterStructureSpacesOrder(noonAlterSpaceOrderRequest);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void createSpace(NoonCreateSpaceRequest noonCreateSpaceRequest, Callback<NoonCreateSpaceResponse> callback) {
        // The reply carries the created space.
        Call<NoonCreateSpaceResponse> call = getReyService().createSpace(noonCreateSpaceRequest);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void deleteSpace(String spaceGuid, Callback<ResponseBody> callback) {
        // Asynchronous form of the space delete; deleteSpaceSync below sends the same request and
        // blocks.
        Call<ResponseBody> call = getReyService().deleteSpace(spaceGuid);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public Response<ResponseBody> deleteSpaceSync(String spaceGuid) {
        // Runs on the caller's thread and blocks until the reply arrives. It returns null after an
        // IOException, which is only printed. Other exceptions propagate, including Android's
        // network-on-main-thread error, so call it off the main thread.
        Call<ResponseBody> deleteSpaceResponse = getReyService().deleteSpace(spaceGuid);
        Response<ResponseBody> response = null;
        try {
            response = deleteSpaceResponse.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    public void alterSpace(String spaceId, NoonAlterSpaceRequest alterSpaceRequest, Callback<NoonSpace> callback) {
        // Sends the changed space fields; the reply is the updated NoonSpace.
        Call<NoonSpace> call = getReyService().alterSpace(spaceId, alterSpaceRequest);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void createDevice(NoonDeviceRequest noonDeviceRequest, Callback<NoonCreateDeviceResponse> callback) {
        // Queues device creation; the reply carries the created device.
        Call<NoonCreateDeviceResponse> call = getReyService().createDevice(noonDeviceRequest);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void deleteDevice(String deviceId, Callback<ResponseBody> callback) {
        // Queues deletion of the device by id; the callback gets the raw response body.
        Call<ResponseBody> call = getReyService().deleteDevice(deviceId);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void alterDevice(String deviceId, NoonDeviceAttribute attribute, Callback<NoonDeviceAttributeResponse> callback) {
        // Sends one device attribute change for the given device id.
        Call<NoonDeviceAttributeResponse> call = getReyService().alterDevice(deviceId, attribute);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void alterLine(String lineId, NoonAlterLineRequest alterLineRequest, Callback<NoonAlterLineResponse> callback) {
        // Sends the changed line fields for the given line id.
        Call<NoonAlterLineResponse> call = getReyService().alterLine(lineId, alterLineRequest);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void createLine(NoonCreateLineRequest createLineRequest, Callback<NoonCreateLineResponse> callback) {
        // Creates one line; createLines sends several in one request.
        Call<NoonCreateLineResponse> call = getReyService().createLine(createLineRequest);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void createLines(List<NoonCreateLineRequest> createLineRequests, Callback<List<NoonCreateLineResponse>> callback) {
        // Sends every line request in a single call; the reply is a list of created lines.
        Call<List<NoonCreateLineResponse>> call = getReyService().createLines(createLineRequests);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    // Same as createLines, named for Smart Bulbs
    public void createSmartBulbLines(List<NoonCreateLineRequest> createLineRequests, Callback<List<NoonCreateLineResponse>> callback) {
        // Sends the same createLines request as createLines.
        Call<List<NoonCreateLineResponse>> call = getReyService().createLines(createLineRequests);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void deleteLine(String lineId, Callback<NoonDeleteLineResponse> callback) {
        // Queues deletion of the line by id.
        Call<NoonDeleteLineResponse> call = getReyService().deleteLine(lineId);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    // Same as deleteLine, named for Smart Bulbs
    public void deleteSmartBulbLine(String lineId, Callback<NoonDeleteLineResponse> callback) {
        // Sends the same deleteLine request as deleteLine.
        Call<NoonDeleteLineResponse> call = getReyService().deleteLine(lineId);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    /**
     * Syncs the external (smart bulb) lines of a line.
     *
     * @param lineId   Guid of the Line to be synced.
     * @param callback receives the list of NoonBulbChange
     */
    public void syncExternalLines(
            String lineId,
            Callback<List<NoonBulbChange>> callback) {

        // Queued like the other Rey calls; the list of bulb changes arrives in the callback.
        Call<List<NoonBulbChange>> call = getReyService().syncExternalLines(lineId);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void createLights(List<NoonCreateLightRequest> lightRequest, final Callback<List<NoonCreateLightResponse>> callback) {
        // All lights go in one request, and the reply lists the created lights.
        Call<List<NoonCreateLightResponse>> call = getReyService().createLights(lightRequest);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void deleteLight(String lightId, Callback<ResponseBody> callback) {
        // Queues deletion of the light by id.
        Call<ResponseBody> call = getReyService().deleteLight(lightId);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void alterLight(String lightId, NoonAlterLightRequest alterLightRequest, Callback<NoonAlterLightResponse> callback) {
        // Sends the changed light fields for the given light id.
        Call<NoonAlterLightResponse> call = getReyService().alterLight(lightId, alterLightRequest);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }


    public void createDefaultScenes(String spaceGuid, Callback<ArrayList<NoonCreateSceneResponse>> callback) {
        // The body is a one-entry JSON map, for example {"space": "<spaceGuid>"}, and the reply
        // lists the scenes the server made.
        HashMap<String, String> body = new HashMap<>();
        body.put("space", spaceGuid);
        Call<ArrayList<NoonCreateSceneResponse>> call = getReyService().createDefaultScenes(body);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void createScene(NoonCreateSceneRequest createSceneRequest, Callback<NoonCreateSceneResponse> callback) {
        // Dumps every field of the request on separate lines through reflection. The same logging
        // is used before the other scene, schedule and whole-home calls.
        Log.d(TAG, "createScene - createSceneRequest: " + ToStringBuilder.reflectionToString(createSceneRequest, ToStringStyle.MULTI_LINE_STYLE));
        Call<NoonCreateSceneResponse> call = getReyService().createScene(createSceneRequest);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void alterScene(String sceneId, NoonAlterSceneRequest alterSceneRequest, Callback<NoonAlterSceneResponse> callback) {
        Log.d(TAG, "alterScene - alterSceneRequest: " + ToStringBuilder.reflectionToString(alterSceneRequest, ToStringStyle.MULTI_LINE_STYLE));
        // Sends the scene changes for the given scene id.
        Call<NoonAlterSceneResponse> call = getReyService().alterScene(sceneId, alterSceneRequest);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void deleteScene(String sceneGuid, Callback<ResponseBody> callback) {
        // Queues deletion of the scene; the callback gets the raw response body.
        Call<ResponseBody> call = getReyService().deleteScene(sceneGuid);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void createSceneSchedule(
            NoonSceneScheduleRequest createSequenceRequest,
            Callback<NoonCreateSceneScheduleResponse> callback) {

        Log.d(TAG, "createSceneSchedule request: " + ToStringBuilder.reflectionToString(createSequenceRequest, ToStringStyle.MULTI_LINE_STYLE));
        // Sends the schedule request; the reply describes the created schedule.
        Call<NoonCreateSceneScheduleResponse> call = getReyService().createSceneSchedule(createSequenceRequest);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void alterSceneSchedule(
            String sceneSchedule,
            NoonSceneScheduleRequest sceneScheduleRequest,
            Callback<NoonSceneScheduleResponse> callback) {

        Log.d(TAG, "alterSceneSchedule request: " + ToStringBuilder.reflectionToString(sceneScheduleRequest, ToStringStyle.MULTI_LINE_STYLE));
        // The schedule id goes in the path and the new schedule in the body.
        Call<ResponseBody> call = getReyService().alterSceneSchedule(sceneSchedule, sceneScheduleRequest);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void deleteSceneSchedule(String sceneScheduleId, Callback<ResponseBody> callback) {
        // Queues deletion of the scene schedule by id.
        Call<ResponseBody> call = getReyService().deleteSceneSchedule(sceneScheduleId);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }


    // Retrieves the model synchronously; the first call only fetches the basic lease
    @SuppressWarnings("unused")
    public NoonModel getModelSync(){
        RequestBody body;
        // On the first call it looks for a stored current-structure guid. A guid longer than one
        // character returns getBasicCurrentLease directly without incrementing queryCount, so the
        // next call takes this path again. A null or one-character guid sends the basic lease
        // query and sets queryCount to 1, and from then on the full model query is sent.
        if(queryCount == 0) {
            String structureGuid = NoonModelService.getInstance().getCurrentStructureStoredGuid(mContext);

            if(structureGuid != null) {
                if (structureGuid.length() > 1) {
                    return getBasicCurrentLease();
                } else {
                    body = RequestBody.create(MediaType.parse("application/graphql"),
                            noonBasicLeaseQuery);
                }
            }else{
                body = RequestBody.create(MediaType.parse("application/graphql"),
                        noonBasicLeaseQuery);
            }
            queryCount ++;
        } else {
            body = RequestBody.create(MediaType.parse("application/graphql"),
                    noonModelQuery);
        }

        Call<NoonModel> call = getYodaService().query(body);

        Response<NoonModel> response = null;

            // Blocks on the caller's thread. Any exception is only logged and leaves response
            // null, which leads to an empty NoonModel.
            try {
                response = call.execute();
            } catch (Exception e){
                Log.e(TAG, "getModelSync: " + e.getMessage() );
            }

        if( response != null ) {
            if (response.headers() != null){
                Log.d(TAG, response.headers().toString());
            }
            Log.d(TAG, "onResponse: status code = " + response.code());

            // errorBody().string() reads and consumes the error body; it is used only for the log.
            if(response.errorBody() != null){
                try {
                    Log.e(TAG, response.errorBody().string());
                } catch (IOException e) {
                    Log.e(TAG, "onFailure: " + response.errorBody());
                }
            }

            // A non-null body is returned; an error status with no body falls through to an empty
            // NoonModel, so this method never returns null.
            if (response.body() != null) {
                    return response.body();
                }
            } else {
                return new NoonModel();
            }
        return new NoonModel();
    }

    public void getModel(@NonNull Callback<NoonModel> callback) {
        // Same request as fetchModel. It is always the full model query, independent of
        // queryCount.
        RequestBody body = RequestBody.create(MediaType.parse("application/graphql"),
                noonModelQuery);
        Call<NoonModel> call = getYodaService().query(body);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    /**
     * Fetches the stored current structure by guid and wraps the reply in a new NoonModel whose
     * lease list holds exactly that one body. On an error status the list holds one null entry.
     * After a thrown exception, an empty NoonModel is returned instead, so the result is never
     * null.
     */
    @Nullable
    private NoonModel getBasicCurrentLease() {
        // The guid is read again from NoonModelService at this point, not passed in by
        // getModelSync.
        String query =
        "{ structure (guid: \"" + NoonModelService.getInstance().
                getCurrentStructureStoredGuid(mContext) + "\") { guid, name, icon, sceneOrder, spaces { name, icon, guid, type, lightsOn, lightingConfigModified, devices { name, guid," +
                " type, isMaster, isOnline, displayName, softwareVersion, expectedSoftwareVersion, batteryLevel, " +
                "expectedLinesGuid, actualLinesGuid, expectedScenesGuid, actualScenesGuid, scenesAllowed, line { guid }, otaState { guid, type, retryCount, installState, percentDownloaded }, base { guid, firmwareVersion, serial, capabilities { dimming, powerRating } }, capabilities { iconSet, maxScenes, hue, gridView, dimmingBase, dimming, wholeHomeScenes } }, " +
                "lines {  guid, displayName, lineState, dimmingLevel, dimmable, remoteControllable, bulbType, multiwayMaster { guid }, lights { guid, fixtureType, bulbBrand, bulbQuantity }," +
                " externalDevices { externalId, isOnline} }, subspaces {guid, name, lines { guid }, type }, sceneOrder,  activeSceneSchedule { guid }, scenes { guid, icon, name, type, isActive, lightLevels { recommendedMax, recommendedMin, value, lineState, line { guid, displayName, lineState, remoteControllable, bulbType, multiwayMaster { guid } } } }, activeScene { guid, name, icon, lightLevels { recommendedMax, recommendedMin, value, lineState, line { guid } } } } } }";
        RequestBody body = RequestBody.create(MediaType.parse("application/graphql"),
                query);
        Call<NoonLease> call = getYodaService().queryStructure(body);

        Response<NoonLease> response = null;

        try {
            response = call.execute();
        } catch (Exception e){
            Log.e(TAG, "getBasicCurrentLease: " + e.getMessage() );
        }

        if( response != null ) {
            if (response.headers() != null){
                Log.d(TAG, response.headers().toString());
            }
            Log.d(TAG, "onResponse: status code = " + response.code());

            if(response.errorBody() != null){
                try {
                    Log.e(TAG, response.errorBody().string());
                } catch (IOException e) {
                    Log.e(TAG, "onFailure: " + response.errorBody());
                }
            }
            NoonModel model = new NoonModel();
            ArrayList<NoonLease> leases = new ArrayList<>();
            leases.add(response.body());
            model.setLeases(leases);
            return model;
            } else {
            return new NoonModel();
        }
    }

    @Nullable
    public NoonStructure querySingleStructure(@NonNull String structureGuid) {
        String query =
        "{ structure (guid: \"" + structureGuid + "\") { name, guid, icon, zipcode, timezone, sceneOrder, spaces { name, icon, guid, type, " +
                "lightsOn, lightingConfigModified, devices { name, guid, isMaster, isOnline, displayName, softwareVersion, expectedSoftwareVersion, batteryLevel, " +
                "expectedLinesGuid, actualLinesGuid, expectedScenesGuid, actualScenesGuid, scenesAllowed, line { guid }, otaState { guid, type, retryCount, installState, percentDownloaded } }, " +
                "lines {  guid, displayName, lineState, remoteControllable, bulbType, multiwayMaster { guid }, lights { guid, fixtureType }, externalDevices { externalId, isOnline} }, subspaces " +
                "{guid, name, lines { guid }, type }, sceneOrder,  activeSceneSchedule { guid }, scenes { guid, icon, name }, activeScene { guid, name, icon } } } } }";

        RequestBody body = RequestBody.create(MediaType.parse("application/graphql"), query);
        Call<NoonLease> call = getYodaService().queryStructure(body);

        Response<NoonLease> response = null;
        try {
            response = call.execute();
        } catch (Exception e) {
            Log.e(TAG, "getBasicCurrentLease: " + e.getMessage());
        }

        if (response != null) {
            if (response.headers() != null) {
                Log.d(TAG, response.headers().toString());
            }
            Log.d(TAG, "onResponse: status code = " + response.code());

            if (response.errorBody() != null) {
                try {
                    Log.e(TAG, response.errorBody().string());
                } catch (IOException e) {
                    Log.e(TAG, "onFailure: " + response.errorBody());
                }
            }
            if(response.body() != null && response.body().getStructure() != null){
                return response.body().getStructure();
            }
        }
        return null;
    }

    @Nullable
    public NoonUser queryUserInfo(){
        RequestBody body = RequestBody.create(MediaType.parse("application/graphql"), noonUserQuery);
        Call<NoonModel> call = getYodaService().queryUser(body);
        Response<NoonModel> response = null;
        try {
            response = call.execute();
        } catch (Exception e){
            Log.e(TAG, "onFailure: " + e.getMessage());
        }

        if( response != null ) {
            Log.d(TAG, "onResponse: Response HTTP code: " + response.code());
            if(response.errorBody() != null){
                try {
                    Log.e(TAG, response.errorBody().string());
                } catch (IOException e) {
                    Log.e(TAG, "onFailure: Error querying NoonUser" + response.errorBody());
                }
            }
            NoonUser user = null;
            if ( response.body() != null ) {
                user = response.body().getUser();
            }
            if (user != null) {
                NoonModelService.getInstance().createUser(user);
                return user;
            }
        }
        return null;
    }

    //Retrieves the specified structure information
    public void getBasicStructureInfo(@NonNull String structureGuid, Callback<NoonLease> callback){

        // Same field list as querySingleStructure, but queued, with the reply passed to the
        // callback.
        String query =
                "{ structure (guid: \"" + structureGuid + "\") { name, guid, icon, zipcode, timezone, sceneOrder, spaces { name, icon, guid, type, " +
                        "lightsOn, lightingConfigModified, devices { name, guid, isMaster, isOnline, displayName, softwareVersion, expectedSoftwareVersion, batteryLevel, " +
                        "expectedLinesGuid, actualLinesGuid, expectedScenesGuid, actualScenesGuid, scenesAllowed, line { guid }, otaState { guid, type, retryCount, installState, percentDownloaded } }, " +
                        "lines {  guid, displayName, lineState, remoteControllable, bulbType, multiwayMaster { guid }, lights { guid, fixtureType }, externalDevices { externalId, isOnline} }, subspaces " +
                        "{guid, name, lines { guid }, type }, sceneOrder,  activeSceneSchedule { guid }, scenes { guid, icon, name }, activeScene { guid, name, icon } } } } }";

        RequestBody body = RequestBody.create(MediaType.parse("application/graphql"), query);
        Call<NoonLease> call = getYodaService().queryStructure(body);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void querySpace(String spaceGuid, Callback<NoonStructure> callback) {
        // Queries one space by guid with the same device, line and scene fields as the basic lease
        // query. The reply is parsed as a NoonStructure.
        String query =
        "{ spaces (guid: \"" + spaceGuid + "\") { name, icon, guid, type, lightsOn, lightingConfigModified, " +
                "devices { name, guid, type, isMaster, isOnline, displayName, softwareVersion, expectedSoftwareVersion, batteryLevel, " +
                "expectedLinesGuid, actualLinesGuid, expectedScenesGuid, actualScenesGuid, scenesAllowed, line { guid }, otaState { guid, type, retryCount, installState," +
                " percentDownloaded }, base" +
                " { guid, firmwareVersion, serial, capabilities { dimming, powerRating } }, " +
                "capabilities { iconSet, maxScenes, hue, gridView, dimmingBase, dimming, wholeHomeScenes } }, lines {  guid, displayName, lineState, dimmingLevel, dimmable, remoteControllable, bulbType, multiwayMaster " +
                "{ guid }, lights { guid, fixtureType, bulbBrand, bulbQuantity }, externalDevices { externalId, isOnline} }, subspaces { guid, name, lines { guid }, type }, sceneOrder,  activeSceneSchedule { guid }, scenes { guid, icon, name, " +
                "type, isActive, lightLevels { recommendedMax, recommendedMin, value, lineState, line { guid, lineState, dimmingLevel, displayName, bulbType, remoteControllable } } }, " +
                "activeScene { guid, name, icon } } }";
        RequestBody body = RequestBody.create(MediaType.parse("application/graphql"), query);
        Call<NoonStructure> call = getYodaService().querySpace(body);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void queryOutgoingInvitations(@Nullable String structureGuid, Callback<NoonStructureInvitationsResponse> callback){
        // A null guid returns at once without queuing anything, so the callback is never called in
        // that case.
        if(structureGuid == null){
            return;
        }
        // Asks only for the structure's name and its account invitations with their guid, state,
        // type and structure guid.
        String query = "{ structure (guid:\"" + structureGuid + "\"){ name, accountInvitations { guid, state, type, structure { guid } } } }";

        RequestBody body = RequestBody.create(MediaType.parse("application/graphql"), query);
        Call<NoonStructureInvitationsResponse> call = getYodaService().queryAllStructureInvitations(body);
        NoonRequest noonRequest = new NoonRequest(call, callback);
        kushQueue.add(noonRequest);
    }

    /**
     * Goes through getModelSync, so it advances queryCount exactly as a normal call would.
     */
    public NoonModel getModelSyncForTest() throws IOException {
        return getModelSync();
    }

    public boolean updateModelSync() {
        // Blocks for the model and then for the user. queryUserInfo also stores the user it finds.
        // The leases and preferences are cast to ArrayList, so the model's lists must be ArrayList
        // instances. Because getModelSync returns an empty model rather than null, this returns
        // true on that path as well.
        NoonModel noonModel = getModelSync();
        noonModel.setUser(queryUserInfo());

        if (noonModel != null ) {
            NoonModelService.getInstance().alterLeases((ArrayList<NoonLease>)noonModel.getLeases());
            NoonModelService.getInstance().alterPreferences((ArrayList<NoonPreference>)noonModel.getPreferences());

            return true;
        }
        return false;
    }

    @NotNull
    public int getRequiredVersion() {
        // Returns the server's required version as an int, or 1 when versions are not fetched yet
        // or the field is null. intValue keeps only the low 32 bits of the Long.
        if (versions != null) {
            Long requiredVersion = versions.getRequiredVersion();
            if (requiredVersion != null) {
                return requiredVersion.intValue();
            }
        }

        return 1;
    }

    /**
     * Callback for setLight that lets PiggyBackCallback handle the caller's callback first. On
     * failure it writes back the space's lights-on value captured before the command, so the local
     * model returns to its earlier state.
     */
    private class BobbajoPiggyBack extends PiggyBackCallback {

        /**
         * Value to restore into the local model if the command fails.
         */
        boolean mOnOff;
        String mSpaceGuid;

        public BobbajoPiggyBack(String spaceId, boolean onOff, Callback callback) {
            super(callback);
            mOnOff = onOff;
            mSpaceGuid = spaceId;
        }

        @Override
        public void onResponse(Call call, Response response) {
            // A reply of any HTTP status arrives here, not in onFailure, so no revert happens for
            // server error codes.
            super.onResponse(call, response);
            Log.d(TAG, "Bobbajo success!" );
        }

        @Override
        public void onFailure(Call call, Throwable t) {
            super.onFailure(call, t);
            Log.e(TAG, "onFailure: Bobbajo call failed. reverting lights OnOff" );
            // Only a transport failure reaches this point and restores the space's previous on/off
            // value.
            NoonModelService.getInstance().alterLightsOn(mSpaceGuid, mOnOff);
        }
    }

    public void setLight(String spaceId, boolean onOff, Callback<ResponseBody> callback) {
        // Returns without calling the callback when there is no context.
        if(mContext == null){
            return;
        }
        // Opposite of the requested state; used only as the fallback revert value when the space's
        // lightsOn is null.
        boolean setOnOff = onOff?false:true;
        // The space is looked up in the local model. An unknown space id sends nothing and never
        // calls the callback.
        NoonSpace space = ModelUtils.findSpace( spaceId, NoonModelService.getInstance().getModel());
        if( space != null) {
            // Example: turning on (onOff true) a space whose lightsOn is null gives a revert value
            // of false. A space already at true keeps true.
            boolean revertValue = ModelUtils.value(space.getLightsOn(), setOnOff);
            NoonChangeLightsOnRequest changeLightsOnRequest = new NoonChangeLightsOnRequest();
            changeLightsOnRequest.setSpace(spaceId);
            // Each command takes the current id and advances the counter, so isOurTransaction will
            // recognise it.
            changeLightsOnRequest.setTid((long)mTransactionID++);
            changeLightsOnRequest.setLightsOn(onOff);
            BobbajoPiggyBack piggyBack = new BobbajoPiggyBack(spaceId, revertValue, callback);
            Call<ResponseBody> call = getBobbajoService().changeLight(changeLightsOnRequest);
            callBobbaJo( call, piggyBack);
        }
    }

    public void setStructureLights(String structureGuid, boolean onOff) {
        // Turns every light in the structure on or off, with no caller callback. Only a received
        // reply updates the local model. A transport failure is just logged and leaves the model
        // unchanged.
        NoonLightsOnStructureRequest noonLightsOnStructureRequest = new NoonLightsOnStructureRequest();
        noonLightsOnStructureRequest.setStructure(structureGuid);
        noonLightsOnStructureRequest.setLightsOn(onOff);
        noonLightsOnStructureRequest.setTid(mTransactionID++);

        callBobbaJo(getBobbajoService().changeLightsStructure(noonLightsOnStructureRequest), new
                Callback(){
                    // Runs for any HTTP status. It updates each space of the structure found in
                    // the local model; if the structure is not in the model, nothing is changed.
                    @Override
                    public void onResponse(Call call, Response response) {
                        Log.d(TAG, "onResponse: turning lights to = " + onOff);
                        NoonStructure structure = ModelUtils.findStructure(structureGuid, NoonModelService.getInstance().getModel());
                        if( structure != null && structure.getSpaces() != null){
                            for(NoonSpace space : structure.getSpaces()){

                                NoonModelService.getInstance().alterLightsOn(space.getGuid(), onOff);
                                // Reads each space's active scene from the local model and, when
                                // the space has one, stores its guid.
                                if (space.getActiveScene() != null) {
                                    NoonModelService.getInstance().alterSpaceActiveScene(space.getGuid(), space.getActiveScene().getGuid());
                                }
                                // Clears the lighting-modified flag on each space after the
                                // structure-wide change.
                                NoonModelService.getInstance().alterSpaceLightConfigModified(space.getGuid(), false);

                            }
                        }
                    }

                    @Override
                    public void onFailure(Call call, Throwable t) {
                        Log.e(TAG, "onFailure: Unable to turn off all lights in structure.");
                    }
                });
    }

    public void setScene(String spaceGuid, String sceneId, boolean on, Callback<ResponseBody> callback) {
        // Builds the scene change with its own transaction id and sends it on the light queue. The
        // local model is not touched here, so updates must come from the callback or the change
        // stream.
        NoonChangeSceneRequest changeSceneRequest = new NoonChangeSceneRequest();
        changeSceneRequest.setSpace(spaceGuid);
        changeSceneRequest.setActiveScene(sceneId);
        changeSceneRequest.setOn(on);
        changeSceneRequest.setTid((long)mTransactionID++);
        Log.d(TAG, "setScene - request: " + ToStringBuilder.reflectionToString(changeSceneRequest, ToStringStyle.MULTI_LINE_STYLE));
        callBobbaJo(getBobbajoService().setScene(changeSceneRequest), callback);
    }


    /**
     * Each event overload wraps its event in a NoonMobileTelemetryRequest with only the matching
     * field set. Debug builds log the full event.
     */
    public void sendTelemetryData(NoonSystemEventRequest action) {

        if (BuildUtils.isDebug()) {
            Log.d(TAG, "sendTelemetryData: " + ToStringBuilder.reflectionToString(action, ToStringStyle.MULTI_LINE_STYLE));
        }

        NoonMobileTelemetryRequest request = new NoonMobileTelemetryRequest();
        request.setSystem_event(action);
        sendTelemetryData(request);
    }

    public void sendTelemetryData(NoonSetupEventRequest action){

        if (BuildUtils.isDebug()) {
            Log.d(TAG, "sendTelemetryData: " + ToStringBuilder.reflectionToString(action, ToStringStyle.MULTI_LINE_STYLE));
        }

        NoonMobileTelemetryRequest request = new NoonMobileTelemetryRequest();
        // Only the setup-event field of the wrapper is set.
        request.setSetup_event(action);
        sendTelemetryData(request);
    }

    public void sendTelemetryData(NoonWiFiEventRequest action) {

        if (BuildUtils.isDebug()) {
            Log.d(TAG, "sendTelemetryData: " + ToStringBuilder.reflectionToString(action, ToStringStyle.MULTI_LINE_STYLE));
        }

        NoonMobileTelemetryRequest request = new NoonMobileTelemetryRequest();
        // Only the Wi-Fi event field of the wrapper is set.
        request.setWifi_event(action);
        sendTelemetryData(request);
    }

    public void sendTelemetryData(NoonMobileTelemetryRequest request) {
        // Sent on the light queue with a SimpleCallback labelled "sendTelemetryData", so callers
        // get no result back.
        callBobbaJo(getBobbajoService().storeTelemetryData(request), new SimpleCallback<>("sendTelemetryData"));
    }

    public void sendGeofenceCrossedEvent(NoonGeofenceEvent event, Callback<ResponseBody> callback) {
        // Built on the Bobbajo service but queued on kushQueue rather than through callBobbaJo. A
        // full queue therefore throws to the caller instead of reaching onFailure.
        Call<NoonGeofenceEvent> call = getBobbajoService().geofenceCrossed(event);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void forceOtaDownload(@NonNull String deviceGuid, Callback<ResponseBody> callback) {
        // The device guid is wrapped in a NoonOtaRequest and sent on the light queue; deploy below
        // does the same.
        NoonOtaRequest otaRequest = new NoonOtaRequest(deviceGuid);
        callBobbaJo(getBobbajoService().forceOtaDownload(otaRequest), callback);
    }

    public void forceOtaDeploy(@NonNull String deviceGuid, Callback<ResponseBody> callback) {
        // Same request type as forceOtaDownload, sent to the deploy call.
        NoonOtaRequest otaRequest = new NoonOtaRequest(deviceGuid);
        callBobbaJo(getBobbajoService().forceOtaDeploy(otaRequest), callback);
    }

    public void getLifxBulbs(Callback<List<NoonLifxBulb>> callback){
        // Lists bulbs from the HanSolo service through kushQueue; the bulb lists below are both
        // parsed as NoonLifxBulb.
        Log.d(TAG, "deletePreference");
        Call<List<NoonLifxBulb>> call =  getHanSoloService().getLifxBulbs();
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void getHueBulbs(Callback <List<NoonLifxBulb>> callback){
        Log.d(TAG, "deletePreference");
        // Queued the same way as getLifxBulbs, parsed into the same bulb type.
        Call<List<NoonLifxBulb>> call =  getHanSoloService().getHueBulbs();
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void setLineLightLevel(NoonSetLineLightLevelRequest request, Callback<ResponseBody> callback) {
        // Writes a new tid into the caller's request object and overwrites any earlier value.
        // Sending the same object twice gives it two different ids.
        request.setTid((long)mTransactionID++);
        Log.d(TAG, "setLineLightLevel - request: " + ToStringBuilder.reflectionToString(request, ToStringStyle.MULTI_LINE_STYLE));
        callBobbaJo(getBobbajoService().setLineLightLevel(request), callback);
    }

    public void pulseLine(NoonPulseLineRequest pulseLineRequest, Callback<ResponseBody> callback) {
        // Sent as given; no transaction id is set for a pulse.
        callBobbaJo(getBobbajoService().pulseLineLight(pulseLineRequest), callback);
    }

    public void setLineLightsOn(NoonSetLineLightsOnRequest request, Callback<ResponseBody> callback) {
        // Like setLineLightLevel, it stamps a fresh transaction id into the caller's request.
        request.setTid((long)mTransactionID++);
        Log.d(TAG, "setLineLightsOn - request: " + ToStringBuilder.reflectionToString(request, ToStringStyle.MULTI_LINE_STYLE));
        callBobbaJo(getBobbajoService().setLineLightsOn(request), callback);
    }

    public void setDeviceMode(String deviceGuid, String mode, Callback<ResponseBody> callback) {
        // Builds the mode request from the device guid and mode string; no transaction id is set.
        NoonSetDeviceModeRequest noonSetDeviceModeRequest = new NoonSetDeviceModeRequest();
        noonSetDeviceModeRequest.setDevice(deviceGuid);
        noonSetDeviceModeRequest.setMode(mode);
        callBobbaJo(getBobbajoService().setDeviceMode(noonSetDeviceModeRequest), callback);
    }

    public void requestCurrentSampling(NoonCurrentSamplingRequest noonCurrentSamplingRequest, Callback<ResponseBody> callback) {
        // Sent on the light queue after logging the full request.
        Log.d(TAG, "requestCurrentSampling - request: " + ToStringBuilder.reflectionToString(noonCurrentSamplingRequest, ToStringStyle.MULTI_LINE_STYLE));
        callBobbaJo(getBobbajoService().requestCurrentSampling(noonCurrentSamplingRequest), callback);
    }

    public void requestBulbDetection(NoonBulbDetectionRequest noonBulbDetectionRequest, Callback<NoonBulbDetectionResponse> callback) {
        Log.d(TAG, "requestBulbDetection - request: " + ToStringBuilder.reflectionToString(noonBulbDetectionRequest, ToStringStyle.MULTI_LINE_STYLE));
        // The reply is parsed as NoonBulbDetectionResponse and passed to the callback.
        callBobbaJo(getBobbajoService().requestBulbDetection(noonBulbDetectionRequest), callback);
    }

    /**
     * Synchronized with the other retrieve*Sync methods, so these blocking fetches on this
     * instance run one at a time. Endpoints are stored in KushServices only when a body arrives;
     * on failure the old endpoints stay. Only IOException and IllegalThreadStateException are
     * caught, and other exceptions reach the caller.
     */
    public synchronized boolean retrieveEndpointsSync() {
        Log.d(TAG, "retrieveEndpointsSync");

        Call<NoonDexResponse> call = getDexService().retrieveEndpoints();
        boolean success = false;
        try {
            Response<NoonDexResponse> response = call.execute();
            NoonDexResponse dex = response.body();
            if (dex != null ) {
                KushServices.setEndpoints(dex.getEndpoints());
                success = true;
            }
        } catch (IOException|java.lang.IllegalThreadStateException e) {
            e.printStackTrace();
            Log.d(TAG, "exception in retrieveEndpoints");
        }
        return success;
    }

    public NoonFeatureFlag getFeatureFlagsSync() {
        Log.d(TAG, "getFeatureFlagsSync");

        // Returns the flags body, or null when the call throws one of the caught exceptions or the
        // body is empty.
        Call<NoonFeatureFlag> call = getObiWanService().getFeatureFlags();
        NoonFeatureFlag flags = null;

        try {
            Response<NoonFeatureFlag> response = call.execute();
            flags = response.body();
            if (flags != null ) {
                Log.d(TAG, "end of retrieveEndpoints");
            }
        } catch (IOException|java.lang.IllegalThreadStateException e) {
            e.printStackTrace();
            Log.d(TAG, "exception in getFeatureFlagsSync");
        }
        return flags;
    }

    public void createViper() {
        // The listener is created and started only on the first call. Every call then sets its URL
        // from the current endpoints, so running startupTasks again points it at the latest
        // notification socket.
        if (viperListener == null) {
            viperListener = new ViperListener();
            viperListener.setObservable(viperObservable);
            viperListener.setForeground(true);
            viperListener.start();
        }

        viperListener.setURL(KushServices.getEndpoints().getNotification_ws());
    }

    public NoonDexUrls getUrls() {
        return urls;
    }

    /**
     * On a reply, the field takes the body even when it is null, so an empty reply clears earlier
     * URLs. An exception leaves the previous value in place.
     */
    public synchronized boolean retrieveUrlsSync() {
        Log.d(TAG, "retrieveUrlsSync");

        Call<NoonDexUrls> call = getDexService().retrieveUrls();

        try {
            Response<NoonDexUrls> response = call.execute();
            this.urls = response.body();
            Log.d(TAG, "URLs retrieved");
            if (urls != null ) {
                return true;
            }
        } catch (IOException|java.lang.IllegalThreadStateException e) {
            e.printStackTrace();
            Log.d(TAG, "exception in retrieveUrlsSync");
        }
        return false;
    }

    /**
     * Same pattern as retrieveUrlsSync: the field takes the reply body, and the method returns
     * true only when it is non-null.
     */
    public synchronized boolean retrieveVersionsSync() {
        Log.d(TAG, "retrieveVersionsSync");

        Call<NoonVersions> call = getDexService().retrieveVersions();

        try {
            Response<NoonVersions> response = call.execute();
            this.versions = response.body();
            if (versions != null ) {
                return true;
            }
            Log.d(TAG, "Versions retrieved");
        } catch (IOException|java.lang.IllegalThreadStateException e) {
            e.printStackTrace();
            Log.d(TAG, "exception in retrieveVersionsSync");
        }
        return false;
    }

    public boolean retrieveOAuthClientsSync() {
        return true;
    }

    private boolean fetchFeatures() {
        // A new empty map is assigned before the fetch. After a failed fetch, hasFeature answers
        // false for every name and earlier flags are dropped.
        features = new HashMap<>();

        NoonFeatureFlag flags = getFeatureFlagsSync();
        if (flags != null) {
            for (NoonFeature feature : flags.getFeatures()) {
                // Names are lowercased, so "DarkMode" is stored as "darkmode". If a name repeats,
                // the later entry wins.
                features.put(feature.getName().toLowerCase(), feature.getStatus());
            }

            return true;
        }

        return false;
    }

    public boolean hasFeature(String featureName) {
        // The lookup is case-insensitive through the same lowercasing. A missing feature, a null
        // status or a null name all give false.
        if (features == null || featureName == null) {
            return false;
        }

        return ModelUtils.value(features.get(featureName.toLowerCase()), false);
    }

    private void setKushStatus(KushStatus status) {
        // Stores the status and sends its getStatus() string as a local broadcast action; the
        // counter only numbers the log lines.
        broadcastCount++;
        Log.d(TAG, "sendBroadcast KUSH_STATUS: " + status.name() + " " + broadcastCount );
        mKushStatus = status;
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(status.getStatus()));
    }

    public KushStatus getKushStatus() {
        return mKushStatus;
    }

    //region HELPERS

    private void callBobbaJo(Call call, @Nullable Callback callback){
        // Used by every command sent on the light queue. add throws IllegalStateException once 100
        // requests are waiting. That is caught here and reported through callback.onFailure with a
        // Throwable built from the exception's cause, so callers are told instead of the exception
        // reaching them.
        try {
            NoonRequest noonRequest = new NoonRequest(call, callback, false);
            bobbajoQueue.add(noonRequest);
        } catch (IllegalStateException e) {
            Log.e(TAG, "Unable to callBobbaJo:" + e.toString());
            if (callback != null) callback.onFailure(call, new Throwable(e.getCause()));
        }
    }

    private FinnService getFinnService() {
        // Each getter below reads serviceStack at call time, so calls built after setServiceStack
        // use the new stack.
        return (FinnService) KushServices.Finn.getService(serviceStack);
    }

    private ObiWanService getObiWanService() {
        // Returns the ObiWan service for the current stack.
        return (ObiWanService) KushServices.ObiWan.getService(serviceStack);
    }

    private BobbajoService getBobbajoService() {
        // Returns the Bobbajo service for the current stack.
        return (BobbajoService) KushServices.Bobbajo.getService(serviceStack);
    }

    private ReyService getReyService() {
        // Returns the Rey service for the current stack.
        return (ReyService) KushServices.Rey.getService(serviceStack);
    }

    private YodaService getYodaService() {
        // Returns the Yoda service for the current stack.
        return (YodaService) KushServices.Yoda.getService(serviceStack);
    }

    /**
     * Returns the Viper service for the current stack.
     */
    private ViperService getViperService() { return (ViperService) KushServices.Viper.getService(serviceStack); }

    private HanSoloService getHanSoloService() {
        // Returns the HanSolo service for the current stack.
        return (HanSoloService) KushServices.HanSolo.getService(serviceStack);
    }

    private DexService getDexService() {
        // Returns the Dex service for the current stack.
        return (DexService) KushServices.Dex.getService(serviceStack);
    }

    private WatooService getWatooService() {
        // The dev service is used only in debug builds on the DEV stack. Every other case gets the
        // production service, which takes no stack argument.
        if (BuildUtils.isDebug() && serviceStack == KushStack.DEV) {
            return (WatooService) KushServices.WatooDev.getWatooDevService(serviceStack);
        } else {
            return (WatooService) KushServices.WatooProd.getWatooProdService();
        }
    }
    public String getVaderUrl() {
        // Passes through the URL held by KushServices.
        return KushServices.getVaderUrl();
    }

    //endregion


    //region Foreground / background

    private void setForeground(boolean foreground) {
        // Does nothing but log while createViper has not yet built the listener.
        Log.d(TAG, "setForeground: " + foreground);
        if (viperListener != null) {
            viperListener.setForeground(foreground);
        }
    }

    @SuppressWarnings("unused")
    public void setForeground() {
        // Public form that puts the listener back into foreground mode.
        setForeground(true);
    }

    public void setBackground() {
        // Switches the listener to background mode. Before createViper this is only a log line.
        Log.d(TAG, "setBackground");
        if (viperListener != null) {
            viperListener.setForeground(false);
        }
    }

    //endregion


    //region DEVICE REGISTRATION

    public void registerDevice( NoonDeviceNotificationRequest noonDeviceNotificationRequest, final Callback<NoonDeviceNotificationResponse>callback){
        // Registers this device for notifications through the Rey service after logging the full
        // request.
        Log.d(TAG, "registerDevice - NoonDeviceNotificationRequest: " + ToStringBuilder.reflectionToString(noonDeviceNotificationRequest, ToStringStyle.MULTI_LINE_STYLE));
        Call<NoonDeviceNotificationResponse> call =  getReyService().registerDevice(noonDeviceNotificationRequest);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void deRegisterDevice(String deviceId, final Callback<NoonDeviceNotificationResponse> callback){
        // Removes the device registration by id; the reply type matches registerDevice.
        Call<NoonDeviceNotificationResponse> call =  getReyService().deRegisterDevice(deviceId);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    //endregion

    //region Whole Home Scenes
    public void createWholeHomeScene(
            @NonNull String structureId,
            NoonWholeHomeSceneRequest noonWholeHomeSceneRequest,
            Callback<NoonWholeHomeSceneResponse> callback){

        // The whole-home scene calls below build Rey service calls keyed by structure id and queue
        // them on kushQueue.
        Log.d(TAG, "createWholeHomeScene - NoonWholeHomeSceneRequest: " + ToStringBuilder.reflectionToString(noonWholeHomeSceneRequest, ToStringStyle.MULTI_LINE_STYLE));
        Call<NoonWholeHomeSceneResponse> call = getReyService().createWholeHomeScene(structureId, noonWholeHomeSceneRequest);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void deleteWholeHomeScene(
            @NonNull String structureId,
            @NonNull String wholeHomeSceneGuid,
            Callback<NoonWholeHomeSceneResponse> callback){

        // The structure id and scene guid go in the path; nothing is sent in the body.
        Call<NoonWholeHomeSceneResponse> call = getReyService().deleteWholeHomeScene(structureId, wholeHomeSceneGuid);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void alterWholeHomeScene(
            @NonNull String structureId,
            @NonNull String wholeHomeSceneGuid,
            NoonAlterWholeHomeSceneRequest noonAlterWholeHomeSceneRequest,
            Callback<NoonWholeHomeSceneResponse> callback){

        // Sends the scene changes for one whole-home scene of the structure.
        Call<NoonWholeHomeSceneResponse> call = getReyService().alterWholeHomeScene(structureId, wholeHomeSceneGuid, noonAlterWholeHomeSceneRequest);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void alterWholeHomeSceneOrder(
            @NonNull String structureId,
            NoonAlterWholeHomeSceneOrderRequest noonAlterWholeHomeSceneOrderRequest,
            Callback<NoonWholeHomeSceneRequest> callback){
        Log.d(TAG, "alterWholeHomeSceneOrder - NoonAlterWholeHomeSceneOrderRequest: " + ToStringBuilder.reflectionToString(noonAlterWholeHomeSceneOrderRequest, ToStringStyle.MULTI_LINE_STYLE));

        // Sends the new scene order for the structure.
        Call<NoonWholeHomeSceneResponse> call = getReyService().alterWholeHomeSceneOrder(structureId, noonAlterWholeHomeSceneOrderRequest);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void createDefaultWholeHomeScenes(
            @NonNull String structureId,
            @NonNull NoonWholeHomeCreateDefaultScenesRequest noonWholeHomeCreateDefaultScenesRequest,
            Callback<ResponseBody> callback) {
        Log.d(TAG, "createDefaultWholeHomeScenes - NoonWholeHomeCreateDefaultScenesRequest: " + ToStringBuilder.reflectionToString(noonWholeHomeCreateDefaultScenesRequest, ToStringStyle.MULTI_LINE_STYLE));
        // The reply is the raw response body.
        Call<ResponseBody> call = getReyService().createDefaultWholeHomeScenes(structureId, noonWholeHomeCreateDefaultScenesRequest);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void setWholeHomeScene(
            @NonNull NoonChangeWholeHomeSceneRequest noonChangeWholeHomeSceneRequest,
            Callback<Void> callback) {
        // Built on the Bobbajo service but queued on kushQueue with no transaction id. The reply
        // body is Void.
        Call<Void> call = getBobbajoService().setWholeHomeScene(noonChangeWholeHomeSceneRequest);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    //endregion

    //region Structure Transfer

    public void initiateStructureTransfer(
            @NonNull NoonInitiateStructureTransferRequest noonInitiateStructureTransferRequest,
            @NonNull SimpleCallback<NoonInitiateStructureTransferResponse>callback) {

        Log.d(TAG, "initiateStructureTransfer - NoonInitiateStructureTransferRequest: " + ToStringBuilder.reflectionToString(noonInitiateStructureTransferRequest, ToStringStyle.MULTI_LINE_STYLE));

        // Runs on a new thread instead of a queue. onCallback gets the Response for any HTTP
        // status and runs on that background thread. An IOException is only logged, and the
        // callback is then not called.
        final Call<NoonInitiateStructureTransferResponse> call = getObiWanService().initiateStructureTransfer(noonInitiateStructureTransferRequest);

        Thread thread = new Thread(() -> {
            try {
                Response<NoonInitiateStructureTransferResponse> response = call.execute();
                callback.onCallback(response);


            } catch (IOException e) {
                Log.e(TAG, "initiateStructureTransfer: " + e.getMessage());
            }
        });
        thread.start();
    }

    public void cancelStructureTransferInvitation(
            @NonNull String invitationGuid,
            @NonNull Callback<ResponseBody> callback) {
        // Queues deletion of the transfer invitation by guid.
        Call<ResponseBody> call = getObiWanService().deleteStructureTransferInvitation(invitationGuid);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void getStructureTransferInvitationStatus(
            @NonNull String invitationGuid,
            @NonNull Callback<NoonFetchInvitationInformationResponse> callback){
        // The reply describes the invitation's current state.
        Call<NoonFetchInvitationInformationResponse> call = getObiWanService().getStructureTransferInvitationStatus(invitationGuid);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void acceptOrRejectStructureTransferRequest(
            @NonNull NoonAcceptOrRejectStructureTransferRequest noonAcceptOrRejectStructureTransferRequest,
            @NonNull Callback<ResponseBody> callback) {
        Log.d(TAG, "acceptOrRejectStructureTransferRequest - NoonAcceptOrRejectStructureTransferRequest: " + ToStringBuilder.reflectionToString(noonAcceptOrRejectStructureTransferRequest, ToStringStyle.MULTI_LINE_STYLE));
        // Sends the acceptance or rejection held in the request object.
        Call<ResponseBody> call = getObiWanService().acceptOrRejectStructureTransferRequest(noonAcceptOrRejectStructureTransferRequest);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void verifyTransferInvite(
            @NonNull NoonWatooInvitationRequest noonWatooInvitationRequest,
            @NonNull Callback<ResponseBody> callback) {
        Log.d(TAG, "verifyTransferInvite - NoonWatooInvitationRequest: " + ToStringBuilder.reflectionToString(noonWatooInvitationRequest, ToStringStyle.MULTI_LINE_STYLE));

        // Debug builds on the DEV stack send verifyDev. Every other combination sends verify,
        // matching the service choice made in getWatooService.
        if (BuildUtils.isDebug()) {
            if (KushStack.DEV == serviceStack) {
                Call<ResponseBody> verifyDev = getWatooService().verifyDev(noonWatooInvitationRequest);
                NoonRequest request = new NoonRequest(verifyDev, callback, false);
                kushQueue.add(request);
            } else {
                Call<ResponseBody> verify = getWatooService().verify(noonWatooInvitationRequest);
                NoonRequest request = new NoonRequest(verify, callback, false);
                kushQueue.add(request);
            }
        } else {
            Call<ResponseBody> verify = getWatooService().verify(noonWatooInvitationRequest);
            NoonRequest request = new NoonRequest(verify, callback, false);
            kushQueue.add(request);
        }
    }

    //endregion

    //region User Access

    public void cancelInvitation(
            @NonNull String invitationGuid,
            @NonNull Callback<ResponseBody> callback) {

        // Queues deletion of the access invitation by guid.
        Call<ResponseBody> call = getObiWanService().deleteInvitation(invitationGuid);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }


    public void deleteUserAccessToStructure(
            @NonNull String structureGuid,
            @NonNull String userGuid,
            Callback <ResponseBody>callback) {

        // Both the call and the callback objects are logged in full through reflection before
        // queuing.
        Call<ResponseBody> call = getObiWanService().deleteUserAccessToStructure(structureGuid, userGuid);
        Log.d(TAG, "CALL - getUsersForStructure: " + ToStringBuilder.reflectionToString(call, ToStringStyle.MULTI_LINE_STYLE));
        Log.d(TAG, "CALLBACK - getUsersForStructure: " + ToStringBuilder.reflectionToString(callback, ToStringStyle.MULTI_LINE_STYLE));
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    public void getUserAccessInvitationStatus(
            @NonNull String invitationGuid,
            @NonNull Callback<NoonFetchInvitationInformationResponse> callback){
        // Queued form; the blocking overload below sends the same request.
        Call<NoonFetchInvitationInformationResponse> call = getObiWanService().getStructureAccessInvitationStatus(invitationGuid);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    @Nullable
    public Response<NoonFetchInvitationInformationResponse> getUserAccessInvitationStatus(@NonNull String invitationGuid){
        // Blocks on the caller's thread and returns null on any exception, including a network
        // call made from the main thread.
        Call<NoonFetchInvitationInformationResponse> call = getObiWanService().getStructureAccessInvitationStatus(invitationGuid);
        try {
            return call.execute();
        } catch (Exception e){
            return null;
        }
    }

    public void getUsersForStructure(
            @NonNull String structureGuid,
            @NonNull Callback<NoonUserAccessListResponse> callback){
        // Queued form; the reply lists the users who can access the structure.
        Call<NoonUserAccessListResponse> call = getObiWanService().getUsersForStructure(structureGuid);
        NoonRequest noonRequest = new NoonRequest(call, callback, false);
        kushQueue.add(noonRequest);
    }

    @Nullable
    public Response<NoonUserAccessListResponse> getUsersForStructure(@NonNull String structureGuid){
        // Blocking form; null means the call threw, while an error status still returns a
        // Response.
        Call<NoonUserAccessListResponse> call = getObiWanService().getUsersForStructure(structureGuid);
        try {
            return call.execute();
        } catch (Exception e) {
            return null;
        }
    }

    public void initiateUserAccess(
            @NonNull NoonInitiateStructureAccessRequest noonInitiateStructureAccessRequest,
            @NonNull SimpleCallback<NoonInitiateStructureAccessResponse> callback) {

        Log.d(TAG, "initiateStructureTransfer - NoonInitiateStructureTransferRequest: " + ToStringBuilder.reflectionToString(noonInitiateStructureAccessRequest, ToStringStyle.MULTI_LINE_STYLE));

        // Same thread-per-call pattern as initiateStructureTransfer. The callback runs on the new
        // thread and is skipped when an IOException is logged.
        final Call<NoonInitiateStructureAccessResponse> call = getObiWanService().initiateUserAccess(noonInitiateStructureAccessRequest);
        Thread thread = new Thread(() -> {
            try {
                Response<NoonInitiateStructureAccessResponse> response = call.execute();
                callback.onCallback(response);
            } catch (IOException e) {
                Log.e(TAG, "initiateStructureTransfer: " + e.getMessage());
            }
        });
        thread.start();
    }
    //endregion
}
